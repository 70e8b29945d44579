/*
 * Holds one tracker's attribute record, filled by Gson from the REST result or from a socket
 * message. JSON keys map onto the public fields by name, and missing keys leave Java defaults such
 * as 0 and null. Getters exist only for address, course, IMEI, position, speed and name; getSpeed
 * also logs each read.
 */
package com.zenriro.p2s_plugin.model;

import android.util.Log;

public class AttributeDataSet {

    public String address;
    public int course;
    public String icon;
    public String imeiNumber;
    public double lat;
    public String latDirection;
    public double lng;
    public String lngDirection;
    public String modelNumber;
    public boolean positioned;
    public int speed;
    public String systemTime;
    public String trackerCode;
    public String trackerId;
    public String trackerName;
    public String trackerTime;


    public String getAddress() {
        return address;
    }



    public int getCourse() {
        return course;
    }



    public String getImeiNumber() {
        return imeiNumber;
    }

    public double getLat() {
        return lat;
    }



    public double getLng() {
        return lng;
    }

    public int getSpeed() {
        Log.d("TrackerPlugin","Speed "+speed);
        return speed;
    }



    public String getTrackerName() {
        return trackerName;
    }

}
