package com.velvilix.bussewaoperator.model;

/**
 * A staff member added to a trip (operatorTripStaffUrl "detail" items).
 */
public class AddedStaffDTO {

    private String name;
    private String phoneNo;
    private int staffTypeId;

    public String getName() {
        return name;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public int getStaffTypeId() {
        return staffTypeId;
    }
}
