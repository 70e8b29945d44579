package com.google.android.gms.maps.g;

import android.os.Parcel;

/**
 * Stub for IInfoWindowAdapter: code 1 goes to g0, code 2 to w0, and other codes return false.
 */
public abstract class n extends c.e.a.b.f.f.b_2 implements m {
  public n() {
    super("com.google.android.gms.maps.internal.IInfoWindowAdapter");
  }

  @Override
  protected final boolean j(int code, Parcel data, Parcel reply, int flags) {
    c.e.a.b.e.b_2 info;
    if (code != 1) {
      if (code != 2) {
        return false;
      }
      info = w0(c.e.a.b.f.f.h_2.k(data.readStrongBinder()));
    } else {
      info = g0(c.e.a.b.f.f.h_2.k(data.readStrongBinder()));
    }
    // The status must be written before the result, because the caller reads them in that order.
    reply.writeNoException();
    c.e.a.b.f.f.c_2.a(reply, info);
    return true;
  }
}
