package com.google.android.gms.maps.g;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public final class g_2 extends c.e.a.b.f.f.a_2 implements a_2 {
  /**
   * The descriptor must match the remote ICameraUpdateFactoryDelegate, or calls are rejected.
   */
  g_2(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
  }

  @Override
  public final c.e.a.b.e.b_2 j0(LatLng latLng, float f) throws RemoteException {
    Parcel data = j();
    c.e.a.b.f.f.c_2.b(data, latLng);
    data.writeFloat(f);
    // Transaction code 9 selects the remote method and must match the remote side.
    Parcel reply = k(9, data);
    c.e.a.b.e.b_2 result = c.e.a.b.e.b_2.a_2.k(reply.readStrongBinder());
    reply.recycle();
    return result;
  }
}
