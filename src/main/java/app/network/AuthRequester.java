/*
 * Sends a username and password as a JSON POST to the tracker's auth endpoint through the shared
 * Volley request queue, and reports the outcome to a listener. The custom response parser runs
 * before the success callback. It stores the Authorization response header as the token through
 * TokenStore, then turns the body into a JSONObject. On success it logs and calls the listener
 * with true. Failures go to NetworkErrorHandler, which shows a toast, and in that case the
 * listener is not called at all.
 */
package app.network;

import android.app.Activity;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import app.callbacks.AuthResultListener;
import app.token.TokenStore;
import app.util.ApiUrls;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import lib.request.queue.core.RequestQueueProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequester {
   public static void authenticate(final AuthResultListener listener, final Activity activity, String username, String password) {
      try {
         JSONObject body = new JSONObject();
         body.put("username", username);
         body.put("password", password);
         // Method 1 is POST in Volley's method constants; the request runs asynchronously, so
         // authenticate returns before either callback fires.
         JsonObjectRequest request = new JsonObjectRequest(1, ApiUrls.trackerUrl + "auth", body, response -> {
            Log.i("promise2secure", "User Authenticated!!");
            listener.onResult(true);
         }, error -> NetworkErrorHandler.showNetworkError(error, activity)) {
            @Override
            public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
               ParseError parseError;
               try {
                  // the server returns the token in the Authorization header
                  Map<String, String> headers = response.headers;
                  if (headers != null) {
                     // The token is stored even when the header is absent, because get then
                     // returns null and that null overwrites any earlier token.
                     TokenStore.saveToken(activity, headers.get("Authorization"));
                  }

                  String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                  // An empty body gives a null success payload rather than a parse error.
                  return Response.success(json.length() > 0 ? new JSONObject(json) : null, HttpHeaderParser.parseCacheHeaders(response));
               } catch (UnsupportedEncodingException e) {
                  parseError = new ParseError(e);
               } catch (JSONException e) {
                  parseError = new ParseError(e);
               }

               // Reached only after the charset or JSON parsing failed; Volley then sends this
               // error to the error listener above.
               return Response.error(parseError);
            }

            @Override
            public String getBodyContentType() {
               return "application/json";
            }
         };
         RequestQueueProvider.getInstance(activity).getRequestQueue().add(request);
      } catch (Throwable thrown) {
         // Anything thrown while building the body or the request, such as a JSONException from
         // put, is rethrown unchanged without being wrapped.
         throw sneakyThrow(thrown);
      }
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
