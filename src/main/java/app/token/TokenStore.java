/*
 * Keeps one token string in the app's private shared preferences, in a file named after the
 * package, under the key "token", and reports its state. saveToken writes it with apply and
 * getToken reads it back. checkTokenStatus parses it as a JWT and classifies it as VALID, EXPIRED
 * or MISSING.
 */
package app.token;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.auth0.android.jwt.JWT;

public class TokenStore {
   public static String getToken(Activity activity) {
      return activity.getSharedPreferences(activity.getPackageName(), 0).getString("token", (String)null);
   }

   public static void saveToken(Activity activity, String token) {
      SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), 0).edit();
      editor.putString("token", token);
      // apply persists in the background, but the in-memory preferences are updated at once, so a
      // getToken right after sees the new value.
      editor.apply();
      Log.i("promise2secure", "Token saved successfully aa key token");
   }

   public static String checkTokenStatus(Activity activity) {
      String token = activity.getSharedPreferences(activity.getPackageName(), 0).getString("token", (String)null);
      String tag = "promise2secure";
      String status = "VALID";
      StringBuilder message = new StringBuilder();
      // Only whether a token exists is logged, never its value.
      message.append(token != null ? "<token hidden>" : "null");
      message.append("   ///");
      Log.d(tag, message.toString());
      if (token != null) {
         JWT jwt = new JWT(token);
         // 10 seconds of leeway when checking the expiry
         if (jwt.isExpired(10L)) {
            Log.w("promise2secure", "Token has expired!!\nConsider calling RenewToken() funtion");
            status = "EXPIRED";
         } else {
            Log.i("promise2secure", "Token is Valid!!");
         }

         return status;
      } else {
         Log.e("promise2secure", "Token is Missing!!");
         return "MISSING";
      }
   }
}
