package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvilix.bussewaoperator.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the screens: the backend address, preferences, device id, permission
 * checks, dialogs and Volley settings. Where two names do the same job, one calls the other.
 */
public class AppUtils {

    private static final int REQUEST_TIMEOUT_MS = 30000;

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The backend's base address, which every ApiUrls path is appended to. StarterActivity stores
     * it under "defaultIp".
     */
    public static String getDefaultIp(Context context) {
        return getPreferences(context).getString("defaultIp", ApiUrls.baseUrl);
    }

    public static String getBaseUrl(Context context) {
        return getDefaultIp(context);
    }

    /**
     * The first line of the device-id file that StarterActivity writes at the external storage
     * root.
     */
    public static String readDeviceId(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(), ".bsop-device-id");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getUserId(Context context) {
        return getPreferences(context).getString("userId", "");
    }

    /**
     * True when the permission code is among the role codes stored under "roleArray" (a JSON list
     * of ints).
     */
    public static boolean hasPermission(Context context, int permission) {
        String roleArray = getPreferences(context).getString("roleArray", "[]");
        List<Integer> roles = new Gson().fromJson(roleArray, new TypeToken<List<Integer>>() {
        }.getType());
        return roles != null && roles.contains(permission);
    }

    /**
     * True whenever any network is connected, whatever the type asked for.
     */
    public static boolean isNetworkTypeAvailable(Context context, int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An optional leading + or digit, any dashes, one digit, then 9 to 13 more characters.
     */
    public static boolean isValidPhone(String mobile) {
        if (mobile == null || mobile.isEmpty())
            return false;
        return mobile.matches("([+0-9]?)(-*)[0-9].{9,13}$");
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * True when today is after the given day, that is, when the day is already past.
     */
    public static boolean isBeforeToday(Calendar day) {
        Calendar today = Calendar.getInstance();
        clearTime(today);
        Calendar given = (Calendar) day.clone();
        clearTime(given);
        return today.after(given);
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static RetryPolicy createRetryPolicy() {
        // No retries, so a slow POST is never sent twice.
        return new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    public static void applyDefaultRetryPolicy(Request<?> request) {
        request.setRetryPolicy(createRetryPolicy());
    }

    public static void prepareRequest(Request<?> request) {
        applyDefaultRetryPolicy(request);
    }

    /**
     * Headers every backend request carries. No Content-Type here: each request sets its own
     * (JSON, or multipart with its boundary), and Volley lets a header given here replace it.
     */
    public static Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("user", "mobile");
        return headers;
    }

    /**
     * A "please wait" dialog with a spinner and the message. It is built, not shown.
     */
    public static AlertDialog createProgressDialog(Context context, String message) {
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        return new AlertDialog.Builder(context).setView(layout).create();
    }

    public static AlertDialog createLoadingDialog(Context context, String message) {
        return createProgressDialog(context, message);
    }

    public static android.app.AlertDialog createLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.please_wait));
        return dialog;
    }

    public static android.app.AlertDialog.Builder createMessageDialogBuilder(Context context, String title, String message) {
        return new android.app.AlertDialog.Builder(context).setTitle(title).setMessage(message);
    }

    /**
     * A view with the title, the message and the buttons btnOK and btnCancel; Cancel is shown only
     * when showCancel is true. The caller wires the buttons and puts the view in a dialog.
     */
    public static View createConfirmationView(Context context, String title, String message, boolean showCancel) {
        View view = LayoutInflater.from(context).inflate(R.layout.confirmation_view, null);
        ((TextView) view.findViewById(R.id.tVDialogTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tVDialogMessage)).setText(message);
        view.findViewById(R.id.btnCancel).setVisibility(showCancel ? View.VISIBLE : View.GONE);
        return view;
    }

    public static void showMessageDialog(Context context, String title, String message) {
        createMessageDialogBuilder(context, title, message)
                .setPositiveButton(context.getString(R.string.ok), null)
                .show();
    }

    public static void showAlert(Context context, String title, String message) {
        showMessageDialog(context, title, message);
    }

    public static void showMessage(Context context, String message) {
        showInfoAlert(context, message);
    }

    public static void showErrorAlert(Context context, String message) {
        showMessageDialog(context, context.getString(R.string.error), message);
    }

    public static void showInfoAlert(Context context, String message) {
        showMessageDialog(context, context.getString(R.string.info), message);
    }

    public static void showSuccessAlert(Context context, String message) {
        showMessageDialog(context, context.getString(R.string.success), message);
    }

    public static void showErrorDialog(Context context, VolleyError error) {
        showErrorAlert(context, getErrorMessage(error));
    }

    public static void handleVolleyError(Context context, VolleyError error) {
        showErrorDialog(context, error);
    }

    /**
     * Shown when a server answer could not be read (a JSONException).
     */
    public static void showResponseExceptionDialog(Context context) {
        showErrorAlert(context, context.getString(R.string.SERVER_ERROR_MESSAGE));
    }

    public static void showNoInternetDialog(Context context) {
        showErrorAlert(context, context.getString(R.string.no_internet_connection));
    }

    /**
     * A readable message for the kind of Volley error.
     */
    public static String getErrorMessage(VolleyError error) {
        if (error instanceof NoConnectionError) {
            return "Cannot reach the server. Please check your internet connection and try again.";
        } else if (error instanceof TimeoutError) {
            return "The server took too long to respond. Please try again.";
        } else if (error instanceof AuthFailureError) {
            return "The server refused the request: authentication failed.";
        } else if (error instanceof ServerError) {
            return "The server could not handle the request. Please try again later.";
        } else if (error instanceof NetworkError) {
            return "A network error occurred. Please try again.";
        } else if (error instanceof ParseError) {
            return "The server's answer could not be read.";
        }
        return "Something went wrong. Please try again.";
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static Animation createSlideInFromRight() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(300);
        return animation;
    }

    public static Animation createSlideOutToRight() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(300);
        return animation;
    }
}
