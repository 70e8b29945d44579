package c.e.a.a.i;

/**
 * Holds fixed transport settings and passes each event, bundled with them, to the scheduler.
 */
final class o<T> implements c.e.a.a.f_2<T> {
  private final l a;
  private final String b;
  private final c.e.a.a.b_2 c_4;
  private final c.e.a.a.e_2<T, byte[]> d;
  private final p e;

  o(
      l transportContext,
      String transportName,
      c.e.a.a.b_2 encoding,
      c.e.a.a.e_2<T, byte[]> transformer,
      p scheduler) {
    this.a = transportContext;
    this.b = transportName;
    this.c_4 = encoding;
    this.d = transformer;
    this.e = scheduler;
  }

  @Override
  public void a(c.e.a.a.c_2<T> event) {
    // Uses a callback that does nothing, so send failures never reach the caller.
    c(event, n.b());
  }

  public void c(c.e.a.a.c_2<T> event, c.e.a.a.h_2 callback) {
    e.a(
        k.a()
            .e(a)
            .c(event)
            .f(b)
            .d(d)
            .b(c_4)
            .a(),
        callback);
  }
}
