package com.google.android.datatransport.cct.b;

public class o {
  /**
   * Pairs each of six classes with a new instance of a matching class.
   */
  public static c.e.b.f.a_2 a() {
    return new c.e.b.f.g.c_2()
        .f(e_2.class, new l())
        .f(h_2.class, new s())
        .f(f_2.class, new n())
        .f(g_2.class, new q())
        .f(d_2.class, new c_2())
        .f(j_2.class, new v())
        .c();
  }
}
