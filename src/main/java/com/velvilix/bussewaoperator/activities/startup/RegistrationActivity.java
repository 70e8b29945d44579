/*
 * Registers this device with the server using a typed phone number. Pressing register checks two
 * runtime permissions, then the network and the number. Only then does it post the device id, the
 * number, the stored FCM token and an empty operator id. The reply either marks the user as a
 * logged-in admin and opens the trips screen, opens token validation, or shows an info message. A
 * loading dialog is created for each request, and both the success and the error listener dismiss
 * it. Request code 1 is used both for the permission request and for starting token validation.
 */
package com.velvilix.bussewaoperator.activities.startup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.LanguageSelector;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.tripBasics.TripsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener {

    private AlertDialog progressDialog;
    private EditText phoneNumberEdit;

    /**
     * Created once in initViews and reused for every registration request.
     */
    private RequestQueue requestQueue;
    private TextView languageTextView;
    private RegistrationActivity activity = RegistrationActivity.this;


    private Response.ErrorListener createErrorListener() {
        return RegistrationActivity.this::onRegistrationError;
    }

    private void sendRegistrationRequest() {
        // A new dialog for each request; both network listeners dismiss this field, so it must be
        // set before the request is queued.
        progressDialog = AppUtils.createLoadingDialog(activity);
        progressDialog.show();

        JSONObject params = new JSONObject();

        // If a put fails, the error is only printed and the request is still sent with the keys
        // added before it.
        try {
            params.put("mobileSrlNo", AppUtils.readDeviceId(activity));
            params.put("mobileNumber", phoneNumberEdit.getText().toString());
            // The FCM token comes from preferences; an unset token is sent as an empty string.
            params.put("tokenId", AppUtils.getPreferences(activity).getString("fcmToken", ""));
            params.put("operatorId", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is the stored default server address followed by the register path; Volley
        // delivers both callbacks on the main thread.
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.registerUrl, params, createResponseListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    private void checkPermissionsAndProceed() {
        // Before Android M permissions are granted at install, so validation runs at once; from M
        // on, if either permission is missing, both are asked for together under request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            validateInput();
        }
    }

    private void initViews() {

        Button registerButton = findViewById(R.id.register_button);
        phoneNumberEdit = findViewById(R.id.phonenumber_edit_text);
        TextView tvHaveToken = findViewById(R.id.tv_already_have_token);
        languageTextView = findViewById(R.id.tVChangeLanguage);

        registerButton.setOnClickListener(activity);
        tvHaveToken.setOnClickListener(activity);

        requestQueue = Volley.newRequestQueue(activity);

        languageTextView.setOnClickListener(activity);
    }

    private void onRegistrationError(VolleyError error) {

        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showMessageDialog(activity, getString(R.string.error), AppUtils.getErrorMessage(error));
    }

    private void onPermissionDialogOk(DialogInterface dialog, int which) {
        // Dismisses the notice, then goes back through checkPermissionsAndProceed only if a
        // rationale may be shown for either permission.
        dialog.dismiss();
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            checkPermissionsAndProceed();
    }

    private void handleRegistrationResponse(JSONObject response) {

        // Dismissed first, so a JSONException below leaves no dialog open and shows nothing else.
        progressDialog.dismiss();
        System.out.println("response:: " + response);

        try {

            if (response.getString("status").equals("success")) {

                // redirect_index is read as text and compared ignoring case, token_index as a
                // number; a missing key throws and ends in the catch.
                if (response.getString("redirect_index").equalsIgnoreCase("1")) {

                    // loggedIn is the flag StarterActivity reads on the next launch to go straight
                    // to TripsActivity.
                    SharedPreferences.Editor editor = AppUtils.getPreferences(activity).edit();
                    editor.putBoolean("loggedIn", true).apply();
                    editor.putString("userType", "admin").apply();

                    startActivity(new Intent(activity, TripsActivity.class));

                } else if (response.getInt("token_index") == 1) {

                    // Opened under request code 1; onActivityResult closes this screen on
                    // RESULT_OK.
                    startActivityForResult(new Intent(activity, TokenValidationActivity.class), 1);

                } else {

                    String message = getString(R.string.notification_token_msg);

                    AppUtils.createMessageDialogBuilder(activity, getString(R.string.info), message).setPositiveButton(getString(R.string.ok), (dialog, which) -> finish()).show();
                    // Returns early so finish is not called while the message is still on screen.
                    return;
                }

                // Runs for the two branches that open another screen; the info message closes this
                // screen when its OK is pressed.
                finish();

            } else {

                AppUtils.showMessageDialog(activity, getString(R.string.error), response.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createResponseListener() {
        return RegistrationActivity.this::handleRegistrationResponse;
    }

    public void validateInput() {

        String mobileNumber;

        // Hides the keyboard from whichever view has focus before any error or dialog is shown.
        AppUtils.hideKeyboard(activity, activity.getCurrentFocus());

        // If no network of any type is connected, the no-internet dialog is shown and the number
        // is not checked.
        if (AppUtils.isNetworkTypeAvailable(activity, ConnectivityManager.TYPE_MOBILE)) {

            mobileNumber = phoneNumberEdit.getText().toString();

            // An empty field and a field that fails isValidPhone get different error texts on the
            // field itself; only a valid number sends the request.
            if (mobileNumber.isEmpty()) {

                phoneNumberEdit.setError(getString(R.string.enter_number));

            } else if (AppUtils.isValidPhone(mobileNumber)) {

                sendRegistrationRequest();

            } else {

                phoneNumberEdit.setError(getString(R.string.not_valid_number));
            }

        } else {

            AppUtils.showNoInternetDialog(activity);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 marks the token validation screen; any other result code keeps this
        // screen open.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View clickedView) {

        switch (clickedView.getId()) {

            case R.id.tv_already_have_token:

                // Opens token validation and closes this screen at once, without waiting for its
                // result.
                startActivityForResult(new Intent(activity, TokenValidationActivity.class), 1);
                finish();
                break;

            case R.id.tVChangeLanguage:

                LanguageSelector.showLanguageDialog(RegistrationActivity.this);

                break;

            case R.id.register_button:

                // Registration always starts with the permission check, which leads on to
                // validateInput.
                checkPermissionsAndProceed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // Index 0 and 1 follow the order asked for: phone state, then storage; both must be
            // granted to continue.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                validateInput();
            } else {
                String message = getString(R.string.allow_permission);
                AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.info), message);
                builder.setCancelable(false);
                // The dialog cannot be cancelled. OK reruns the check while the system may still
                // ask; after "don't ask again" it leaves the user on this screen.
                builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onPermissionDialogOk(dialog, which));
                builder.show();
            }
        }
    }
}
