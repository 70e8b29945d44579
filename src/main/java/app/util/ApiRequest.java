/*
 * Wraps Volley's JsonObjectRequest so that every backend call gets the shared retry policy when
 * built and AppUtils' headers when sent.
 */
package app.util;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request to the backend: the app's headers and the default retry policy.
 */
public class ApiRequest extends JsonObjectRequest {

    public ApiRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        // This is set after super so it replaces the policy that Volley's constructor installed.
        AppUtils.applyDefaultRetryPolicy(this);
    }

    public ApiRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body means the request sends no body, as a GET does.
        this(method, url, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return AppUtils.getAuthHeaders();
    }
}
