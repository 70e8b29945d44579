package com.velvilix.bussewaoperator.activities.startup;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.tripBasics.TripsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the verification token the server issued for this device. The token is typed in, or
 * filled in from the "otp" extra of the push message. On success the user is logged in, trips
 * open and this screen returns RESULT_OK.
 */
public class TokenValidationActivity extends AppCompatActivity implements View.OnClickListener {

    private AlertDialog progressDialog;
    private EditText tokenEdit;

    private RequestQueue requestQueue;
    private TokenValidationActivity activity = TokenValidationActivity.this;


    private Response.ErrorListener createErrorListener() {
        return TokenValidationActivity.this::onValidationError;
    }

    private Response.Listener<JSONObject> createResponseListener() {
        return TokenValidationActivity.this::handleValidationResponse;
    }

    private void sendValidationRequest(String token) {
        progressDialog = AppUtils.createLoadingDialog(activity);
        progressDialog.show();

        JSONObject params = new JSONObject();

        try {
            params.put("mobileSrlNo", AppUtils.readDeviceId(activity));
            params.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.tokenValidationUrl, params, createResponseListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    private void initViews() {
        tokenEdit = findViewById(R.id.eTToken);
        findViewById(R.id.btnValidateToken).setOnClickListener(activity);

        // The push message hands the token over as "otp"; without it the field starts empty.
        String otp = getIntent().getStringExtra("otp");
        if (otp != null) {
            tokenEdit.setText(otp);
        }

        requestQueue = Volley.newRequestQueue(activity);
    }

    private void onValidationError(VolleyError error) {
        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showMessageDialog(activity, getString(R.string.error), AppUtils.getErrorMessage(error));
    }

    private void handleValidationResponse(JSONObject response) {

        progressDialog.dismiss();
        System.out.println("response:: " + response);

        try {

            if (response.getString("status").equals("success")) {

                // userId is kept as text, the form AppUtils.getUserId hands to its callers.
                SharedPreferences.Editor editor = AppUtils.getPreferences(activity).edit();
                editor.putBoolean("loggedIn", true).apply();
                editor.putString("userType", response.getString("userType")).apply();
                editor.putString("userId", response.getString("userId")).apply();

                startActivity(new Intent(activity, TripsActivity.class));
                setResult(RESULT_OK, new Intent());
                finish();

            } else {

                // A wrong token keeps the screen open, so the user can type it again.
                AppUtils.showMessageDialog(activity, getString(R.string.error), response.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showResponseExceptionDialog(activity);
        }
    }

    public void validateInput() {

        AppUtils.hideKeyboard(activity, activity.getCurrentFocus());

        if (AppUtils.isNetworkTypeAvailable(activity, ConnectivityManager.TYPE_MOBILE)) {

            String token = tokenEdit.getText().toString().trim();

            if (token.isEmpty()) {

                tokenEdit.setError(getString(R.string.token_empty));

            } else {

                sendValidationRequest(token);
            }

        } else {

            AppUtils.showNoInternetDialog(activity);
        }
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.btnValidateToken) {
            validateInput();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_validation);

        initViews();
    }
}
