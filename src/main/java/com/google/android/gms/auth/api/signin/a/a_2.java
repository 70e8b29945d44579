package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.p;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

/**
 * Process-wide single instance that reads sign-in entries from the "com.google.android.gms.signin"
 * preferences file.
 */
public class a_2 {
  /**
   * Static lock a guards the singleton b. The instance lock c guards reads of d.
   */
  private static final Lock a = new ReentrantLock();

  @GuardedBy("sLk")
  private static a_2 b;

  private final Lock c = new ReentrantLock();

  @GuardedBy("mLk")
  private final SharedPreferences d;

  private a_2(Context context) {
    d = context.getSharedPreferences("com.google.android.gms.signin", 0);
  }

  /**
   * Created lazily under the lock. It keeps the application context, so a passed-in activity is
   * not retained.
   */
  public static a_2 a(Context context) {
    p.k(context);
    Lock lock = a;
    lock.lock();
    try {
      if (b == null) {
        b = new a_2(context.getApplicationContext());
      }
      return b;
    } finally {
      a.unlock();
    }
  }

  /**
   * Builds "prefix:suffix", for example "googleSignInAccount:42". String.valueOf lets a null part
   * count as "null" in the capacity.
   */
  private static String c(String prefix, String suffix) {
    int capacity = String.valueOf(prefix).length() + 1 + String.valueOf(suffix).length();
    StringBuilder stringBuilder = new StringBuilder(capacity);
    stringBuilder.append(prefix);
    stringBuilder.append(":");
    stringBuilder.append(suffix);
    return stringBuilder.toString();
  }

  @Nullable
  private final GoogleSignInAccount d(String id) {
    if (TextUtils.isEmpty(id)) {
      return null;
    }
    String json = e(c("googleSignInAccount", id));
    if (json != null) {
      try {
        return GoogleSignInAccount.D(json);
      } catch (JSONException e) {
        return null;
      }
    }
    return null;
  }

  @Nullable
  private final String e(String key) {
    c.lock();
    try {
      return d.getString(key, null);
    } finally {
      c.unlock();
    }
  }

  @Nullable public GoogleSignInAccount b() {
    // Two lookups: first the default account id, then the account JSON stored under that id.
    return d(e("defaultGoogleSignInAccount"));
  }
}
