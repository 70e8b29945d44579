package c.e.a.a.i;

import android.content.Context;

import c.e.a.a.i.v.j.a0;
import c.e.a.a.i.v.j.f0;
import c.e.a.a.i.v.j.z;

import java.util.concurrent.Executor;

/**
 * Wires one object graph from a single Context. Build it through n(), then b(context), then a().
 */
final class d_2 extends r {
  private f.a.a_2<Executor> b;

  private f.a.a_2<Context> c_4;

  private f.a.a_2 d_4;

  private f.a.a_2 e;

  private f.a.a_2 f;

  private f.a.a_2<z> g;

  private f.a.a_2<com.google.android.datatransport.runtime.scheduling.jobscheduling.g_2> h;

  private f.a.a_2<com.google.android.datatransport.runtime.scheduling.jobscheduling.s> i;

  private f.a.a_2<c.e.a.a.i.v.c_2> j;

  private f.a.a_2<com.google.android.datatransport.runtime.scheduling.jobscheduling.m> k;

  private f.a.a_2<com.google.android.datatransport.runtime.scheduling.jobscheduling.q> l_2;

  private f.a.a_2<q> m;

  private d_2(Context context) {
    t(context);
  }

  public static r.a_2 n() {
    return new b_2();
  }

  /**
   * The fields are assigned in dependency order, because each provider takes ones set above it.
   * Moving a line earlier would pass a field that is still null.
   */
  private void t(final Context context) {
    this.b = d.a.a_2.a(j_2.a());
    this.c_4 = d.a.c_2.a(context);
    this.d_4 =
        com.google.android.datatransport.runtime.backends.j_2.a(
            c_4, c.e.a.a.i.x.c_2.a(), c.e.a.a.i.x.d_2.a());
    this.e =
        d.a.a_2.a(
            com.google.android.datatransport.runtime.backends.l.a(
                c_4, (com.google.android.datatransport.runtime.backends.j_2) d_4));
    this.f = f0.a(c_4, c.e.a.a.i.v.j.f_2.a());
    this.g =
        d.a.a_2.a(
            a0.a(c.e.a.a.i.x.c_2.a(), c.e.a.a.i.x.d_2.a(), c.e.a.a.i.v.j.g_2.a(), f));
    this.h = c.e.a.a.i.v.g_2.b(c.e.a.a.i.x.c_2.a());
    this.i =
        c.e.a.a.i.v.i_2.a(
            c_4, (f.a.a_2) g, (c.e.a.a.i.v.g_2) h, c.e.a.a.i.x.d_2.a());
    // g is passed in two separate parameter slots.
    this.j =
        c.e.a.a.i.v.d_2.a(
            b,
            e,
            (c.e.a.a.i.v.i_2) i,
            (f.a.a_2) g,
            (f.a.a_2) g);
    this.k =
        com.google.android.datatransport.runtime.scheduling.jobscheduling.n.a(
            c_4,
            e,
            (f.a.a_2) g,
            i,
            b,
            (f.a.a_2) g,
            c.e.a.a.i.x.c_2.a());
    this.l_2 =
        com.google.android.datatransport.runtime.scheduling.jobscheduling.r.a(
            b, (f.a.a_2) g, i, (f.a.a_2) g);
    // m is what h() returns, and so what q.c() hands out.
    this.m =
        d.a.a_2.a(
            s.a(c.e.a.a.i.x.c_2.a(), c.e.a.a.i.x.d_2.a(), (f.a.a_2) j, k, l_2));
  }

  @Override
  c.e.a.a.i.v.j.c_2 a() {
    return g.get();
  }

  @Override
  q h() {
    return m.get();
  }

  private static final class b_2 implements r.a_2 {
    private Context a;

    /**
     * Must be called before a(), which builds the graph from the context stored here.
     */
    @Override
    public b_2 b(Context context) {
      this.a = d.a.d_2.b(context);
      return this;
    }

    @Override
    public r a() {
      d.a.d_2.a(a, Context.class);
      return new d_2(a);
    }
  }
}
