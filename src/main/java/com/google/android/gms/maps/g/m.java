package com.google.android.gms.maps.g;

import android.os.IInterface;

/**
 * Callback interface served by the stub in n.java.
 */
public interface m extends IInterface {
  c.e.a.b.e.b_2 g0(c.e.a.b.f.f.g_2 marker) ;

  c.e.a.b.e.b_2 w0(c.e.a.b.f.f.g_2 marker) ;
}
