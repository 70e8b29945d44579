package c.e.a.a.i;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class q implements p {

  /**
   * volatile, so the double-checked set in f() shows other threads a fully built instance.
   */
  private static volatile r a = null;
  private final c.e.a.a.i.x.a_2 b;
  private final c.e.a.a.i.x.a_2 c_4;
  private final c.e.a.a.i.v.e_2 d;
  private final com.google.android.datatransport.runtime.scheduling.jobscheduling.m e;

  q(
      c.e.a.a.i.x.a_2 uptimeClock,
      c.e.a.a.i.x.a_2 wallClock,
      c.e.a.a.i.v.e_2 eventStore,
      com.google.android.datatransport.runtime.scheduling.jobscheduling.m scheduler,
      com.google.android.datatransport.runtime.scheduling.jobscheduling.q syncJob) {
    this.b = uptimeClock;
    this.c_4 = wallClock;
    this.d = eventStore;
    this.e = scheduler;
    // syncJob.a() runs once, during construction, before any event is scheduled here.
    syncJob.a();
  }

  @Override
  public void a(k jobInfo, final c.e.a.a.h_2 callback) {
    d.a(
        jobInfo.f().e(jobInfo.c().c()),
        b(jobInfo),
        callback);
  }

  public com.google.android.datatransport.runtime.scheduling.jobscheduling.m e() {
    return e;
  }

  /**
   * Each call reads both clocks at scheduling time.
   */
  private h_2 b(k jobInfo) {
    return h_2.a()
        .i(b.a())
        .k(c_4.a())
        .j(jobInfo.g())
        .h(new g_2(jobInfo.b(), jobInfo.d()))
        .g(jobInfo.c().a())
        .d();
  }

  /**
   * Throws until f(Context) has run at least once.
   */
  public static q c() {
    r result = a;
    if (result == null) {
      throw new IllegalStateException("Not initialized!");
    }
    return result.h();
  }

  // Backends that do not list their encodings get the default "proto" one.
  private static Set<c.e.a.a.b_2> d(e_2 backend) {
    if (backend instanceof f_2) {
      return Collections.unmodifiableSet(((f_2) backend).a());
    } else {
      return Collections.singleton(c.e.a.a.b_2.b("proto"));
    }
  }

  /** Initializes the runtime instance. */
  public static void f(Context context) {
    // The first call wins. Contexts passed in later calls are ignored.
    if (a == null) {
      synchronized (q.class) {
        if (a == null) {
          a = d_2.n().b(context).a();
        }
      }
    }
  }

  public c.e.a.a.g_2 g(e_2 backendFactory) {

    return new m(
        d(backendFactory),
        l.a()
            .b(backendFactory.b())
            .c(backendFactory.getExtras())
            .a(),
        this);
  }
}
