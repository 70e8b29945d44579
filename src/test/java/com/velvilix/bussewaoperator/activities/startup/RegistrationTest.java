/*
 * Robolectric tests drive the registration and token-validation screens against the fake backend
 * from BackendTestBase. They assert which screen starts next, what lands in shared preferences and
 * which dialog or field error appears. registration() sets the device id and may grant permissions
 * before building the screen, and register() types a number and taps register. push() hands a data
 * message to the messaging service as if it had arrived from outside. Some tests seed backend
 * state first, and the ones that wait on network replies poll through waitFor until the dialog
 * appears.
 */
package com.velvilix.bussewaoperator.activities.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.tripBasics.TripsActivity;
import com.velvilix.bussewaoperator.services.FCMListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Locale;

/** Registration, token validation, push messages and the language dialog. */
public class RegistrationTest extends BackendTestBase {
    /**
     * The order matters: the test of the permission request compares this array element by element
     * with what the screen asked for, and the same array feeds the grant and the result callback.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The device id is set before the activity is built so that every request it sends carries
     * device-new-0003, which later assertions look up in backend state. Without a grant, tapping
     * register makes the screen request both permissions.
     */
    private Activity registration(boolean granted) throws Exception {
        deviceId("device-new-0003");
        if (granted) shadowOf((Application) context).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    /**
     * Returns the field so a caller can read the error the screen set on it after the click.
     */
    private static EditText register(Activity a, String number) {
        EditText field = a.findViewById(R.id.phonenumber_edit_text);
        field.setText(number);
        a.findViewById(R.id.register_button).performClick();
        return field;
    }

    /**
     * Only explicit intents have a component, so every screen compared here must have been started
     * by class.
     */
    private static String screenOf(Intent i) { return i.getComponent().getClassName(); }

    /** The messaging service handed a data message, as FCM delivers it. */
    private FCMListenerService push(String data) {
        // Each call builds and creates a fresh service, then passes a message whose only data key,
        // "message", holds the given JSON text.
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("message", data).build());
        return service;
    }

    @Test
    public void adminNumberAsksForPermissionsThenLogsInAsAdmin() throws Exception {
        // Permissions are left ungranted, so the first tap on register has to ask for them before
        // any login can happen.
        Activity a = registration(false);
        register(a, "9800000001");
        assertArrayEquals(PERMISSIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Drops the started permission screen so that nextStarted afterwards sees the screen
        // opened after login.
        shadowOf(a).getNextStartedActivity();   // the system's permission screen
        // Grants in the shadow as well as in the result array, so the callback's grant results and
        // any later permission check agree.
        shadowOf((Application) context).grantPermissions(PERMISSIONS);
        a.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(TripsActivity.class.getName(), screenOf(nextStarted(a)));
        assertTrue(prefs().getBoolean("loggedIn", false));
        assertEquals("admin", prefs().getString("userType", ""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void permissionsRefusedForGoodAreNotAskedAgainAtOnce() throws Exception {
        Activity a = registration(false);
        register(a, "9800000001");
        shadowOf(a).getNextStartedActivity();
        // Both permissions come back denied, which brings up the allow_permission dialog.
        a.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        press(dialogWith(context.getString(R.string.allow_permission)), AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(a).getNextStartedActivity());   // "don't ask again" would refuse it at once, endlessly
        assertNull(dialog());
        assertFalse(a.isFinishing());
    }

    @Test
    public void staffNumberGetsATokenByPushThatLogsIn() throws Exception {
        // Issues the messaging token before the screen exists; the registration request is then
        // expected to carry it, and the backend's recorded push is checked for it.
        Robolectric.buildService(FCMListenerService.class).create().get().onNewToken("fcm-new-0003");
        Activity a = registration(true);
        register(a, "9800000003");
        assertEquals(TokenValidationActivity.class.getName(), screenOf(nextStarted(a)));
        assertTrue(a.isFinishing());
        List<JsonObject> pushes = backend.pushes();
        // The backend keeps every push it sent, so the last one belongs to this registration.
        JsonObject push = pushes.get(pushes.size() - 1);
        assertEquals("fcm-new-0003", push.get("fcmToken").getAsString());
        // the push reaches the phone: the token screen opens with the token filled in
        push(push.get("data").getAsString());
        // The service starts the token screen from the application context, so it is read from the
        // application shadow, not from the activity.
        Intent otp = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(TokenValidationActivity.class.getName(), screenOf(otp));
        assertEquals(backend.lastToken("device-new-0003"), otp.getStringExtra("otp"));
        // The screen is built with the very intent the push produced, so its token field shows the
        // token the backend issued for device-new-0003.
        Activity t = Robolectric.buildActivity(TokenValidationActivity.class, otp).setup().get();
        assertEquals(otp.getStringExtra("otp"), ((EditText) t.findViewById(R.id.eTToken)).getText().toString());
        t.findViewById(R.id.btnValidateToken).performClick();
        assertEquals(TripsActivity.class.getName(), screenOf(nextStarted(t)));
        assertTrue(prefs().getBoolean("loggedIn", false));
        assertEquals("staff", prefs().getString("userType", ""));
        assertEquals("3", prefs().getString("userId", ""));
    }

    @Test
    public void emptyAndInvalidNumbersAreRefusedOnTheField() throws Exception {
        Activity a = registration(true);
        assertEquals(context.getString(R.string.enter_number), register(a, "").getError().toString());
        // "98000" has five digits and is refused on the field, like the empty input, before any
        // request is made.
        assertEquals(context.getString(R.string.not_valid_number), register(a, "98000").getError().toString());
        // Gives any stray asynchronous request time to finish, so the negative checks below cannot
        // pass just because nothing had happened yet.
        settle(300);
        assertNull(dialog());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The device id never reaches backend state, which shows no registration request went out.
        assertFalse(backend.state().toString().contains("device-new-0003"));
    }

    @Test
    public void unknownNumberShowsTheServerMessageAndStays() throws Exception {
        Activity a = registration(true);
        register(a, "9811122233");
        // The reply arrives asynchronously, so the test polls until a dialog naming the number is
        // shown.
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("9811122233"));
        assertTrue(dialogText(dialog()).contains("not registered"));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void alreadyHaveATokenOpensTheTokenScreen() throws Exception {
        Activity a = registration(true);
        a.findViewById(R.id.tv_already_have_token).performClick();
        assertEquals(TokenValidationActivity.class.getName(), screenOf(shadowOf(a).getNextStartedActivity()));
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongOrEmptyTokenIsRefusedAndTheScreenStays() throws Exception {
        deviceId("device-new-0003");
        JsonObject issued = new JsonObject();
        issued.addProperty("token", "123456");
        issued.addProperty("userId", 3);
        issued.addProperty("fcm", "");
        backend.state().getAsJsonObject("issued").add("device-new-0003", issued);
        Activity t = Robolectric.buildActivity(TokenValidationActivity.class).setup().get();
        EditText token = t.findViewById(R.id.eTToken);
        t.findViewById(R.id.btnValidateToken).performClick();
        assertEquals(context.getString(R.string.token_empty), token.getError().toString());
        token.setText("654321");
        t.findViewById(R.id.btnValidateToken).performClick();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("not correct"));
        assertFalse(t.isFinishing());
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void alertPushesPostNotificationsThatEachOpenTheirOwnAlertInTrips() {
        // The first column is the title and type sent. The second is the notification title
        // expected, where empty means the tap carries no alert extras.
        String[][] kinds = {{"Fare Change", ""}, {"Add Bus No Remainder", "Add Bus Number Reminder"}, {"Chalani Report", "Chalani Report"},
                {"Ticket Issuance Alert", "Ticket Issued Alert"}, {"Customer Feedback Alert To Operator", "Customer Feedback"}};
        org.robolectric.shadows.ShadowNotificationManager posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        for (String[] kind : kinds) {
            JsonObject body = new JsonObject();
            body.addProperty("busName", "Himal Express");
            JsonObject data = new JsonObject();
            data.addProperty("title", kind[0]);
            data.addProperty("type", kind[0]);
            data.add("message", body);
            data.addProperty("send_date", "2024-05-02 10:00");
            data.addProperty("image", "");
            push(data.toString());
        }
        // each push gets its own notification id, and its tap keeps its own alert once later ones are posted
        assertEquals(kinds.length, posted.size());
        for (int i = 0; i < kinds.length; i++) {
            Notification n = posted.getNotification(i);
            // The notification's pending intent is unwrapped to the intent it would start, which
            // must open the trips screen.
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(TripsActivity.class.getName(), screenOf(open));
            // A notification without a title reads as empty here, matching the empty expectation
            // for the fare change.
            assertEquals(kinds[i][1], String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE, "")));
            boolean known = !kinds[i][1].isEmpty();
            assertEquals(known, open.getBooleanExtra("hasFCM", false));
            if (known) {
                assertEquals(kinds[i][0], open.getStringExtra("fcmTitle"));
                // The message object travels as its JSON text in a string extra.
                assertEquals("{\"busName\":\"Himal Express\"}", open.getStringExtra("fcmMessage"));
            }
        }
        // Pushes only post notifications and start no screen themselves.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void languageDialogKeepsTheLanguage() throws Exception {
        // The default locale is restored in finally, so later tests run under the same locale even
        // if an assertion fails.
        Locale before = Locale.getDefault();
        try {
            Activity a = registration(true);
            a.findViewById(R.id.tVChangeLanguage).performClick();
            AlertDialog languages = (AlertDialog) dialog();
            assertEquals("English", languages.getListView().getAdapter().getItem(1));
            shadowOf(languages).clickOnItem(1);
            // Runs the work the item click posted to the main looper before the stored language
            // and the resources are read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The default is null, so this checks that picking English wrote the key rather than
            // leaving it unset.
            assertEquals("", context.getSharedPreferences("languageSettings", Context.MODE_PRIVATE).getString("language", null));
            assertEquals("Register", a.getResources().getString(R.string.register));
        } finally {
            Locale.setDefault(before);
        }
    }
}
