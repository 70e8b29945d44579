package com.google.android.gms.maps.g;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Methods of the remote IGoogleMapDelegate; l.java sends each one with a fixed transaction code.
 */
public interface b_2 extends IInterface {
  void R(int first, int second, int third, int fourth) throws RemoteException;

  void W(c.e.a.b.e.b_2 wrapper) throws RemoteException;

  void X(c.e.a.b.e.b_2 wrapper) throws RemoteException;

  void h0(m adapter) throws RemoteException;

  c.e.a.b.f.f.g_2 v0(com.google.android.gms.maps.model.d_2 options) throws RemoteException;
}
