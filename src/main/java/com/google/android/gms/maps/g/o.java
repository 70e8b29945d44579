package com.google.android.gms.maps.g;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for IMapViewDelegate. Codes 2, 3, 5, 8 and 9 must match the remote interface.
 */
public final class o extends c.e.a.b.f.f.a_2 implements c_2 {
  o(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.maps.internal.IMapViewDelegate");
  }

  @Override
  public final c.e.a.b.e.b_2 T() throws RemoteException {
    // Sends an empty argument parcel and reads back one strong binder before recycling the reply.
    Parcel reply = k(8, j());
    c.e.a.b.e.b_2 result = c.e.a.b.e.b_2.a_2.k(reply.readStrongBinder());
    reply.recycle();
    return result;
  }

  @Override
  public final void c0(e_2 callback) throws RemoteException {
    Parcel data = j();
    c.e.a.b.f.f.c_2.a(data, callback);
    p(9, data);
  }

  @Override
  public final void g() throws RemoteException {
    p(3, j());
  }

  @Override
  public final void n() throws RemoteException {
    p(5, j());
  }

  @Override
  public final void o(Bundle bundle) throws RemoteException {
    Parcel data = j();
    c.e.a.b.f.f.c_2.b(data, bundle);
    p(2, data);
  }
  
}
