package com.google.android.gms.maps.g;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for IGoogleMapDelegate. The order in which arguments are written and each transaction code
 * must match what the remote side reads.
 */
public final class l extends c.e.a.b.f.f.a_2 implements b_2 {
  l(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.maps.internal.IGoogleMapDelegate");
  }

  @Override
  public final void R(int first, int second, int third, int fourth) throws RemoteException {
    Parcel data = j();
    data.writeInt(first);
    data.writeInt(second);
    data.writeInt(third);
    data.writeInt(fourth);
    p(39, data);
  }

  @Override
  public final void W(c.e.a.b.e.b_2 wrapper) throws RemoteException {
    Parcel data = j();
    c.e.a.b.f.f.c_2.a(data, wrapper);
    p(4, data);
  }

  @Override
  public final void X(c.e.a.b.e.b_2 wrapper) throws RemoteException {
    Parcel data = j();
    c.e.a.b.f.f.c_2.a(data, wrapper);
    p(5, data);
  }

  @Override
  public final void h0(m adapter) throws RemoteException {
    Parcel data = j();
    c.e.a.b.f.f.c_2.a(data, adapter);
    p(33, data);
  }

  @Override
  public final c.e.a.b.f.f.g_2 v0(com.google.android.gms.maps.model.d_2 options) throws RemoteException {
    Parcel data = j();
    c.e.a.b.f.f.c_2.b(data, options);
    Parcel reply = k(11, data);
    // The reply is recycled only after its binder has been read.
    c.e.a.b.f.f.g_2 result = c.e.a.b.f.f.h_2.k(reply.readStrongBinder());
    reply.recycle();
    return result;
  }

}
