/*
 * Decides where the app goes at launch. It first applies the saved language and stores the default
 * server address. Unless offline mode is set, it then asks the server for its version, and a
 * mismatch shows an update notice pointing to the store. On a match it looks for a hidden device
 * id file at the root of external storage; if the file is missing it gets write permission, writes
 * either the phone's IMEI or a generated UUID into it, and polls until the file exists. Once the
 * file is there, the saved login flag chooses between the trips screen and registration, and this
 * screen finishes.
 */
package com.velvilix.bussewaoperator.activities.startup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.bus.core.util.UuidGenerator;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.offline.OfflineSeatLayoutActivity;
import com.velvilix.bussewaoperator.activities.tripBasics.TripsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StarterActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView retryTextView;
    /**
     * Loaded in initViews; read by the routing, id and navigation steps.
     */
    private SharedPreferences preferences;
    private String currentIpLabel = "currentIP: ";
    private StarterActivity activity = StarterActivity.this;
    private boolean isStarted = false;

    // creates IMEI or UUID and writes it to file
    private void decideNextStep() {
        // From Android Q on, a generated UUID is always used; up to P, the IMEI is used only for a
        // logged-in user, otherwise a UUID.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            //android version Q

            System.out.println("android Q");

            writeUuidFile();

        } else {

            //android version till P
            System.out.println("below or equals android P");

            if (preferences.getBoolean("loggedIn", false)) {

                System.out.println("is logged in");
                writeImeiFile();

            } else {

                System.out.println("not logged in");
                writeUuidFile();
            }
        }
    }

    private Response.ErrorListener createErrorListener() {
        return StarterActivity.this::onRequestError;
    }

    private void checkDeviceIdFile() {

        System.out.println("inside check file");

        File directory = new File(Environment.getExternalStorageDirectory().toString());
        // The file's existence alone marks the id step as done; its contents are not read here.
        File file = new File(directory, ".bsop-device-id");

        //noinspection ConstantConditions
        if (file.exists()) {

            System.out.println("file exists");
            // An existing file skips the permission and writing steps.
            navigateToNextScreen();

        } else {

            System.out.println("file does not exists");

            ensureStoragePermission();
        }
    }

    private void routeByOfflineMode() {
        if (preferences.getBoolean("offlineMode", false)) {
            // Offline mode opens the offline seat layout without the version check and without
            // finishing this screen.
            startActivity(new Intent(activity, OfflineSeatLayoutActivity.class));
        } else {
            checkServerVersion();
        }
    }

    private void ensureStoragePermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            System.out.println("above or equals android M");

            // Missing permission is requested under code 1; the answer comes back in
            // onRequestPermissionsResult, which continues with decideNextStep.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                System.out.println("no write permission");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            } else {

                System.out.println("has write permission");
                decideNextStep();
            }

        } else {

            // Before Android M the storage permission is granted at install, so the IMEI path is
            // taken directly whatever the login state.
            System.out.println("below android M");
            //noinspection ConstantConditions
            writeImeiFile();
        }
    }

    private void checkServerVersion() {

        // Each attempt, including a retry, hides the retry text and shows the progress bar.
        retryTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        if (AppUtils.isNetworkTypeAvailable(activity, ConnectivityManager.TYPE_MOBILE)) {

            System.out.println("has internet");

            // GET to the stored default server address plus the version path; a new Volley queue
            // is made for each attempt.
            ApiRequest apiRequest = new ApiRequest(Request.Method.GET, AppUtils.getDefaultIp(activity) + ApiUrls.getVersionUrl, createVersionListener(), createErrorListener());
            AppUtils.applyDefaultRetryPolicy(apiRequest);

            Volley.newRequestQueue(activity).add(apiRequest);

        } else {

            System.out.println("no internet");

            progressBar.setVisibility(View.GONE);
            retryTextView.setVisibility(View.VISIBLE);

            AppUtils.showNoInternetDialog(activity);
        }
    }

    private void writeDeviceIdFile(String id) {
        System.out.println("in createDeviceIdFile");

        File folder = new File(Environment.getExternalStorageDirectory().toString());

        File file = new File(folder, ".bsop-device-id");

        try {

            FileOutputStream fos = new FileOutputStream(file);

            final PrintWriter writer = new PrintWriter(fos);
            // The id is written as one line followed by a line separator.
            writer.println(id);
            writer.flush();
            writer.close();

            fos.flush();

            fos.close();
            // Requests a media scan of the new file's path.
            MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, null);

            // Any exception above skips this call and shows the retry with an error instead.
            waitForFileCreation();

        } catch (Exception e) {

            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            retryTextView.setVisibility(View.VISIBLE);
            AppUtils.showErrorAlert(activity, getString(R.string.no_external_storage));
        }
    }

    @SuppressLint("HardwareIds")
    private void writeImeiFile() {
        System.out.println("in createFileWithIMEI");

        // Without phone state permission this returns without writing a file or navigating, so the
        // progress bar stays shown.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        String imei;

        // getImei exists from Android O; older versions use getDeviceId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imei = telephonyManager.getImei();
        } else {
            //noinspection deprecation
            imei = telephonyManager.getDeviceId();
        }

        System.out.println("imei:: " + imei);

        writeDeviceIdFile(imei);
    }

    private void writeUuidFile() {
        System.out.println("in createFileWithUUID");

        try {

            // If generation throws either checked exception, the trace is printed and no file is
            // written, so no next screen opens.
            String deviceUuid = UuidGenerator.generate();
            System.out.println("uuid:: " + deviceUuid);

            writeDeviceIdFile(deviceUuid);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void waitForFileCreation() {

        System.out.println("in fileCreationWaitMethod");

        // A Handler made without a looper uses the calling thread's looper, here the main thread,
        // so the check and the navigation run on the UI thread.
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                File directory = new File(Environment.getExternalStorageDirectory().toString());
                File file = new File(directory, ".bsop-device-id");

                //noinspection ConstantConditions
                if (file.exists()) {
                    System.out.println("file successfully created");
                    navigateToNextScreen();
                } else {
                    System.out.println("file not created yet");
                    // Schedules another check; this repeats every 200 ms with no limit until the
                    // file appears, then navigates once.
                    waitForFileCreation();
                }
            }
        }, 200);
    }

    private void initViews() {

        retryTextView = findViewById(R.id.tVTryAgain);
        progressBar = findViewById(R.id.progress_bar);

        preferences = AppUtils.getPreferences(activity);

        // Prints the stored FCM token to standard output, empty if none is stored.
        System.out.println("token:: " + preferences.getString("fcmToken", ""));

        // Retry reruns only the version check, which then repeats the whole file flow.
        retryTextView.setOnClickListener(StarterActivity.this::onRetryClick);
    }

    private void onRequestError(VolleyError error) {

        error.printStackTrace();

        progressBar.setVisibility(View.GONE);
        retryTextView.setVisibility(View.VISIBLE);

        AppUtils.showErrorDialog(activity, error);
    }

    private void onRetryClick(View view) {
        checkServerVersion();
    }

    private void openPlayStore(DialogInterface dialog, int which) {

        final String appPackageName = getPackageName();

        try {
            // Opens the store app through a market URI; if no activity handles it, the web store
            // page opens instead, and either way this screen then closes.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        finish();
    }

    private void onPermissionDenied(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ensureStoragePermission();
        } else {
            // Retry leads back through the version check, which asks for the permission again if
            // the file is still missing.
            progressBar.setVisibility(View.GONE);
            retryTextView.setVisibility(View.VISIBLE);
        }
    }

    private void handleVersionResponse(JSONObject response) {

        System.out.println("response:: " + response);

        try {

            // Here success is status 1 as a number; any other value shows the server's message and
            // the retry.
            if (response.getInt("status") == 1) {

                String versionName = String.valueOf(59);
                System.out.println("versionCode:: " + versionName);

                // The fixed number 59 as text is compared with the server's version string,
                // ignoring case: a reply of 59 goes on to the file check, 60 shows the update
                // notice.
                if (versionName.equalsIgnoreCase(response.getString("version"))) {

                    checkDeviceIdFile();

                } else {

                    DialogInterface.OnClickListener okListener = (dialog, which) -> openPlayStore(dialog, which);

                    // The notice cannot be cancelled; its only button goes to the store and closes
                    // this screen.
                    AppUtils.createMessageDialogBuilder(activity, getString(R.string.info), getString(R.string.update_msg)).setCancelable(false).setPositiveButton(getString(R.string.ok), okListener).show();

                    progressBar.setVisibility(View.GONE);
                    retryTextView.setVisibility(View.VISIBLE);
                }

            } else {

                progressBar.setVisibility(View.GONE);
                retryTextView.setVisibility(View.VISIBLE);

                AppUtils.showMessageDialog(activity, getString(R.string.info), response.getString("message"));
            }

        } catch (JSONException e) {

            e.printStackTrace();

            // A missing or mistyped field lands here and shows the generic response error with the
            // retry.
            AppUtils.showResponseExceptionDialog(activity);

            progressBar.setVisibility(View.GONE);
            retryTextView.setVisibility(View.VISIBLE);
        }
    }

    private void saveDefaultIp() {

        SharedPreferences.Editor editor = preferences.edit();
        // Overwritten with ApiUrls.baseUrl on every launch, before any request is built.
        editor.putString("defaultIp", ApiUrls.baseUrl).apply();
    }

    private static void setAppLocale(Context context, String localeCode) {

        Locale locale = new Locale(localeCode);
        // Sets both the JVM default locale and the resources' configuration, so later getString
        // calls return text in that language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        Resources resources = context.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    private Response.Listener<JSONObject> createVersionListener() {
        return StarterActivity.this::handleVersionResponse;
    }

    public void navigateToNextScreen() {

        System.out.println("in checkRegistrationAndTakeAction");

        // A missing key and a false value both lead to registration; only a stored true opens the
        // trips screen.
        if (preferences.contains("loggedIn")) {

            if (preferences.getBoolean("loggedIn", false)) {

                startActivity(new Intent(activity, TripsActivity.class));

            } else {

                startActivity(new Intent(activity, RegistrationActivity.class));
            }

        } else {

            startActivity(new Intent(activity, RegistrationActivity.class));
        }

        // Finished after starting either screen, so back does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language lives in its own preferences file and is applied before setContentView so
        // the layout inflates with it.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("languageSettings", MODE_PRIVATE);
        String languageCode = sharedPreferences.getString("language", "");

        setAppLocale(activity, languageCode);

        setContentView(R.layout.activity_main);

        initViews();
        saveDefaultIp();

        // Routing starts at once in onCreate; every later step runs from callbacks, the permission
        // result or the retry.
        routeByOfflineMode();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {

            // Only one permission is asked here, so only index 0 is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                System.out.println("permission granted");
                decideNextStep();

            } else {

                System.out.println("permission denied");

                String message = getString(R.string.allow_permission);

                AlertDialog.Builder alertBuilder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.info), message);
                alertBuilder.setCancelable(false);
                // OK asks for the permission again while the system may still ask; after "don't ask
                // again" it shows the retry.
                alertBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onPermissionDenied(dialog, which));
                alertBuilder.show();
            }
        }
    }
}
