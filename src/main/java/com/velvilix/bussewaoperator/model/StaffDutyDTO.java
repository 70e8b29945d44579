/*
 * Holds a staff-duty answer: a status, then one BusBean per bus in detail, each with its name,
 * route, departure time, type and its own staff list. It offers getters only, so nothing here
 * changes the values it was filled with.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

/**
 * The staff on duty on a day (operatorTripStaffUrl2), bus by bus.
 */
public class StaffDutyDTO {

    private int status;
    private List<BusBean> detail;

    public int getStatus() {
        return status;
    }

    public List<BusBean> getDetail() {
        return detail;
    }

    public static class BusBean {
        private String busName;
        private String route;
        private String depTime;
        private String busType;
        /**
         * The staff of this bus only; a bus and its crew always come together in one entry.
         */
        private List<StaffDetailBean> staffDetail;

        public String getBusName() {
            return busName;
        }

        public String getRoute() {
            return route;
        }

        public String getDepTime() {
            return depTime;
        }

        public String getBusType() {
            return busType;
        }

        public List<StaffDetailBean> getStaffDetail() {
            return staffDetail;
        }

        /**
         * One crew member, whose role is the text designation rather than a numeric type id as in
         * AddedStaffDTO.
         */
        public static class StaffDetailBean {
            private String name;
            private String phoneNo;
            private String designation;

            public String getName() {
                return name;
            }

            public String getPhoneNo() {
                return phoneNo;
            }

            public String getDesignation() {
                return designation;
            }
        }
    }
}
