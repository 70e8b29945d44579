package com.google.android.gms.maps.g;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

/**
 * Binder interface whose Z and e return the c_2 and a_2 interfaces.
 */
public interface j_2 extends IInterface {
  c_2 Z(c.e.a.b.e.b_2 wrapper, GoogleMapOptions googleMapOptions) throws RemoteException;

  void d0(c.e.a.b.e.b_2 wrapper, int i) throws RemoteException;

  a_2 e() throws RemoteException;

  c.e.a.b.f.f.d_2 m() throws RemoteException;
}
