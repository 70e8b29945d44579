// Stand-in for Google Maps (com.google.android.gms.maps), whose map needs Google Play services, which the Robolectric
// host lacks: nothing is drawn; a marker icon, kept as its drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only: the drawable the icon was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
