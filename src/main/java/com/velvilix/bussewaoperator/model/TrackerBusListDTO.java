package com.velvilix.bussewaoperator.model;

/**
 * A bus of the tracker list (trackerBusListUrl "busList" items). An empty or missing IMEI means
 * the bus has no tracking device.
 */
public class TrackerBusListDTO {

    private String busNo;
    private String trackingDeviceImei;

    public String getBusNo() {
        return busNo;
    }

    public String getTrackingDeviceImei() {
        return trackingDeviceImei;
    }
}
