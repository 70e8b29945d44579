/*
 * Holds one public static, mutable list of trips that any class can read or replace.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.ArrayList;
import java.util.List;

public class TripListHolder {
    public static List<TripsDTO> trips = new ArrayList<>();
}
