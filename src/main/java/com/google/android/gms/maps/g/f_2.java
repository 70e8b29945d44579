package com.google.android.gms.maps.g;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * Stub that receives the remote IOnMapReadyCallback. Only transaction code 1 is handled.
 */
public abstract class f_2 extends c.e.a.b.f.f.b_2 implements e_2 {
  public f_2() {
    super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
  }

  @Override
  protected final boolean j(int code, Parcel data, Parcel reply, int flags) {
    if (code != 1) {
      // Returning false lets Binder treat the code as unknown.
      return false;
    }
    b_2 delegate;
    IBinder binder = data.readStrongBinder();
    if (binder == null) {
      delegate = null;
    } else {
      IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
      // A binder from the same process is used directly; otherwise it is wrapped in proxy l.
      delegate = local instanceof b_2 ? (b_2) local : new l(binder);
    }
    a0(delegate);
    reply.writeNoException();
    return true;
  }
}
