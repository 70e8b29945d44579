package com.google.android.gms.maps.g;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Methods of the remote IMapViewDelegate, implemented by the proxy in o.java.
 */
public interface c_2 extends IInterface {
  c.e.a.b.e.b_2 T() throws RemoteException;

  void c0(e_2 callback) throws RemoteException;

  void g() throws RemoteException;

  void n() throws RemoteException;

  void o(Bundle bundle) throws RemoteException;
}
