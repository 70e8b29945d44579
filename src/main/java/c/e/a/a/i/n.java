package c.e.a.a.i;

/**
 * A single shared callback that ignores every exception.
 */
final class n implements c.e.a.a.h_2 {
  private static final n a = new n();

  private n() {}

  public static c.e.a.a.h_2 b() {
    return a;
  }

  @Override
  public void a(Exception exception) {
    // noop
  }
}
