package com.google.android.gms.maps.g;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Binder interface; g_2 is its proxy to the remote delegate.
 */
public interface a_2 extends IInterface {
  c.e.a.b.e.b_2 j0(LatLng latLng, float f) throws RemoteException;
}
