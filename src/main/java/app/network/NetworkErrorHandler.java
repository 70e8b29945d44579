/*
 * Turns a Volley error into a user-facing message taken from string resources, then shows it as a
 * long toast and logs it. The message is chosen by a priority chain. A missing connection comes
 * first, checked against the device's active network. Then come connection-related failures,
 * malformed URLs, parsing failures, out-of-memory, authentication failures, server errors and
 * timeouts, with a generic message for anything else. Both the error type and its cause are
 * tested, so an exception wrapped inside a plain VolleyError is classified by its cause.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import app.ids.ErrorStringIds;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkErrorHandler {
   public static void showNetworkError(VolleyError error, Context context) {
      String message;
      // A NoConnectionError is split by whether the device reports an active network. If it is
      // connected or connecting, the connection message is shown; otherwise the device is treated
      // as offline.
      if (error instanceof NoConnectionError) {
         ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo networkInfo;
         if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
         } else {
            networkInfo = null;
         }

         if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            message = context.getResources().getString(ErrorStringIds.connectionError);
         } else {
            message = context.getResources().getString(ErrorStringIds.noNetworkError);
         }
      } else if (!(error instanceof NetworkError) && !(error.getCause() instanceof ConnectException) && (error.getCause() == null || error.getCause().getMessage() == null || !error.getCause().getMessage().contains("connection"))) {
         if (error.getCause() instanceof MalformedURLException) {
            message = context.getResources().getString(ErrorStringIds.malformedUrlError);
         } else if (!(error instanceof ParseError) && !(error.getCause() instanceof IllegalStateException) && !(error.getCause() instanceof JSONException) && !(error.getCause() instanceof XmlPullParserException)) {
            if (error.getCause() instanceof OutOfMemoryError) {
               message = context.getResources().getString(ErrorStringIds.outOfMemoryError);
            } else if (error instanceof AuthFailureError) {
               message = context.getResources().getString(ErrorStringIds.authFailureError);
            } else if (!(error instanceof ServerError) && !(error.getCause() instanceof ServerError)) {
               // Timeouts are recognized by the TimeoutError type, by a socket-timeout or
               // connect-timeout cause, by any SocketException cause, or by a cause message
               // containing "Connection timed out". Anything else gets the generic message.
               if (!(error instanceof TimeoutError) && !(error.getCause() instanceof SocketTimeoutException) && !(error.getCause() instanceof ConnectTimeoutException) && !(error.getCause() instanceof SocketException) && (error.getCause() == null || error.getCause().getMessage() == null || !error.getCause().getMessage().contains("Connection timed out"))) {
                  message = context.getResources().getString(ErrorStringIds.genericError);
               } else {
                  message = context.getResources().getString(ErrorStringIds.timeoutError);
               }
            } else {
               message = context.getResources().getString(ErrorStringIds.serverError);
            }
         } else {
            message = context.getResources().getString(ErrorStringIds.parseError);
         }
      } else {
         message = context.getResources().getString(ErrorStringIds.noNetworkError);
      }

      showToast(message, context);
   }

   public static void showToast(String message, Context context) {
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
      Log.e("promise2secure", message);
   }
}
