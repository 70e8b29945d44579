// Stand-in for Google Maps (com.google.android.gms.maps), whose map needs Google Play services, which the Robolectric
// host lacks: nothing is drawn; a camera move: the target and zoom the camera goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
