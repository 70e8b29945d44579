// Stand-in for Google Maps (com.google.android.gms.maps), whose map needs Google Play services, which the Robolectric
// host lacks: nothing is drawn; MapView hands its GoogleMap to this callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
