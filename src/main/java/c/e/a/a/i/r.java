package c.e.a.a.i;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

abstract class r implements Closeable {
  abstract c.e.a.a.i.v.j.c_2 a();
  abstract q h();

  interface a_2 {
    a_2 b(Context context);
    r a();
  }

  @Override
  public void close() throws IOException {
    a().close();
  }
}
