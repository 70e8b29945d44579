/*
 * Drives TripsActivity under Robolectric against a test backend whose JSON state the tests read
 * and edit directly. The screen is checked for its daily trip list, date navigation, per-row
 * actions, settings, drawer screens and notification dialogs. Most tests begin with
 * adminWithOperator, which logs in when needed, picks an operator from the searchable picker and
 * waits for the list to load; row, rows, label and iconRes then read what was drawn. The asked
 * helper confirms which trips the app requested, looking up keys built as template id, underscore
 * and ISO date, such as "101_" plus today.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.CancelReportActivity;
import com.velvilix.bussewaoperator.activities.NotificationsActivity;
import com.velvilix.bussewaoperator.activities.OpenDateFormActivity;
import com.velvilix.bussewaoperator.activities.OpenFormReportActivity;
import com.velvilix.bussewaoperator.activities.ReviewListActivity;
import com.velvilix.bussewaoperator.activities.SummaryReportActivity;
import com.velvilix.bussewaoperator.activities.startup.RegistrationActivity;
import com.velvilix.bussewaoperator.activities.templateSetting.AddImageActivity;
import com.velvilix.bussewaoperator.activities.templateSetting.TemplateSetupActivity;
import com.velvilix.bussewaoperator.activities.userSetting.RoleSettingActivity;
import com.velvilix.bussewaoperator.activities.userSetting.UsersActivity;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;
import com.velvilix.bussewaoperator.services.FCMListenerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class TripsActivityTest extends BackendTestBase {
    /**
     * ISO date from LocalDate.toString, such as 2024-05-03, in the same form as the date part of
     * the backend's trip keys.
     */
    private final String today = LocalDate.now().toString();

    @Before
    public void emptyHeldTrips() {
        // The holder's list is static and outlives any one activity, so it is emptied before each
        // test to keep trips from an earlier test out of the list.
        TripListHolder.trips = new ArrayList<>();
    }

    private TripsActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and its first load has begun when this returns.
        return Robolectric.buildActivity(TripsActivity.class, intent).setup().get();
    }

    /** Admin: opens the home screen, searches the operator picker and picks Himal Yatayat. */
    private TripsActivity adminWithOperator() throws Exception {
        // Login runs only when no "loggedIn" key is stored, so a test that seeded its own prefs
        // beforehand keeps its device and user type.
        if (!prefs().contains("loggedIn")) loginAdmin();
        TripsActivity a = open(new Intent(context, TripsActivity.class));
        View bar = a.findViewById(R.id.lLOperators);
        // The operator bar becoming visible is the signal that the screen is ready for the picker
        // tap.
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        bar.performClick();
        Dialog[] shown = new Dialog[1];   // the picker, whatever dialog came up after it
        // Other dialogs may be shown too, so the picker is the showing dialog that contains the
        // rVData list. The match is stored in a one-element array because a lambda can only
        // capture effectively final locals.
        waitFor(() -> (shown[0] = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.rVData) != null).findFirst().orElse(null)) != null);
        Dialog picker = shown[0];
        RecyclerView list = picker.findViewById(R.id.rVData);
        // The admin is offered two operators, and both must be listed before the filter can be
        // shown to reduce them.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        ((EditText) picker.findViewById(R.id.eTSearchList)).setText("HIMAL y");
        // The search text has mixed case and only part of a word, yet exactly one entry is
        // expected. The view holder must also exist before its item view can be clicked.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Waits for the chosen operator's trips to finish loading before any test inspects the
        // list.
        loaded(a);
        return a;
    }

    /**
     * Waits for the refresh spinner to stop, then allows a short settle so the adapter can bind
     * the rows it received.
     */
    private static void loaded(TripsActivity a) {
        SwipeRefreshLayout refresh = a.findViewById(R.id.refresh);
        waitFor(() -> !refresh.isRefreshing());
        settle(100);
    }

    private static View row(Activity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rVTrips);
        // RecyclerView creates view holders only for positions that are laid out, so the list
        // scrolls first; otherwise findViewHolderForAdapterPosition would return null for an
        // off-screen row.
        rv.scrollToPosition(i);
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static int rows(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.rVTrips)).getAdapter().getItemCount();
    }

    private static String label(Activity a) {
        return text(a.getWindow().getDecorView(), R.id.tVToolbarDate);
    }

    private static int iconRes(View row) {
        // getCreatedFromResId gives the resource id the icon was loaded from, so rows are compared
        // with R.drawable ids. A bitmap that was not loaded from a resource matches none of them.
        return shadowOf(((ImageView) row.findViewById(R.id.iVTripsIcon)).getDrawable()).getCreatedFromResId();
    }

    private static Intent started(Activity a, Class<?> screen) {
        // Each call takes the next queued start, so repeated calls check screens in the order they
        // were opened. A null here means nothing was started.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Works for any android.app.AlertDialog, including the English DatePickerDialog, which extends
     * it; the settle lets the click's work run.
     */
    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    /**
     * A template marked daily yields a trip on every date, which is why tests calling
     * runsDaily("103") expect 3 rows where others expect 2.
     */
    private void runsDaily(String templateId) {
        for (JsonElement t : backend.state().getAsJsonArray("templates"))
            if (t.getAsJsonObject().get("id").getAsString().equals(templateId)) t.getAsJsonObject().addProperty("daily", true);
    }

    private boolean asked(String tripId) {
        // The backend's trips object gains a "<template>_<date>" key when that trip is requested,
        // and the tests treat its presence as proof that the app asked for that day.
        return backend.state().getAsJsonObject("trips").has(tripId);
    }

    /**
     * Acts as a separate client outside the app. setDoOutput makes HttpURLConnection send a POST,
     * and reading the input stream sends the body and returns the reply, which is parsed as a
     * UTF-8 JSON object.
     */
    private JsonObject send(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        c.getOutputStream().write(body);
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), UTF_8)).getAsJsonObject();
    }

    /**
     * No public getter exposes the refresh listener, so the private mListener field is read by
     * reflection and called directly. setRefreshing(true) comes first so that loaded() has a
     * spinner to wait on until the reload clears it.
     */
    private static void pullToRefresh(Activity a) throws Exception {
        SwipeRefreshLayout refresh = a.findViewById(R.id.refresh);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
    }

    @Test
    public void adminGetsAllOperatorsAndPicksOneFromTheSearchablePicker() throws Exception {
        TripsActivity a = adminWithOperator();
        assertEquals("Himal Yatayat", text(a.getWindow().getDecorView(), R.id.tVSelectedOP));
        NavigationView nav = a.findViewById(R.id.navMenu);
        assertEquals("Himal Yatayat", text(nav.getHeaderView(0), R.id.tVHeaderOpName));
        // An admin's stored role list holds every role id from 1 to 11.
        assertEquals("[1,2,3,4,5,6,7,8,9,10,11]", prefs().getString("roleArray", ""));
        assertTrue(nav.getMenu().findItem(R.id.roleSetting).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.smsReport).isVisible());
        assertEquals(2, rows(a));
        // Choosing the operator requests today's trip for template 101.
        assertTrue(asked("101_" + today));
    }

    @Test
    public void aStaffDeviceGetsItsOneOperatorPickedByItselfAndItsRolesDecideTheActions() throws Exception {
        deviceId(STAFF_DEVICE);
        // Gives the second user role profile 2. The checks below show that this profile lacks role
        // setting, summary report and trip locking, but has the SMS report.
        backend.state().getAsJsonArray("users").get(1).getAsJsonObject().addProperty("roleProfileId", 2);
        // The login flow is skipped: the prefs are written as a logged-in staff user would leave
        // them.
        prefs().edit().putBoolean("loggedIn", true).putString("userType", "staff").apply();
        TripsActivity a = open(new Intent(context, TripsActivity.class));
        loaded(a);
        NavigationView nav = a.findViewById(R.id.navMenu);
        // A staff device serves a single operator, so the operator bar stays hidden and the
        // operator is filled in without any tap.
        assertEquals(View.GONE, a.findViewById(R.id.lLOperators).getVisibility());
        assertEquals("Ram Thapa", text(nav.getHeaderView(0), R.id.tVOpName));
        assertEquals("Himal Yatayat", text(nav.getHeaderView(0), R.id.tVHeaderOpName));
        assertFalse(nav.getMenu().findItem(R.id.roleSetting).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.summaryReport).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.smsReport).isVisible());
        assertEquals(2, rows(a));
        // no LOCK_UNLOCK role: the bus icon opens booking instead of the lock dialog
        row(a, 0).findViewById(R.id.iVTripsIcon).performClick();
        ShadowActivity.IntentForResult booking = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SeatLayoutActivity.class.getName(), booking.intent.getComponent().getClassName());
        // Booking is started for a result with request code 5, the same code used by the drawer
        // screens.
        assertEquals(5, booking.requestCode);
        // The backend still shows the trip unlocked, so tapping the icon did not lock it.
        assertFalse(backend.trip("101", today).get("isLocked").getAsBoolean());
        // but not on a past day's trip, as a row tap
        a.findViewById(R.id.image_button_previous).performClick();
        loaded(a);
        row(a, 0).findViewById(R.id.iVTripsIcon).performClick();
        assertTrue(dialogText(dialog()).contains(context.getString(R.string.previous_trip_msg)));
        // A null means no screen was started for a result, because the past-day message replaced
        // booking.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void theDaysTripsFollowPreviousNextTheNepaliPickerAndPullToRefresh() throws Exception {
        TripsActivity a = adminWithOperator();
        Calendar c = Calendar.getInstance();
        // The label is checked against the library's Nepali year for the current date, so with no
        // stored date type the toolbar shows that calendar.
        com.hornet.dateconverter.PersianDate bs = new com.hornet.dateconverter.DateConverter().getNepaliDate(c);
        assertTrue(label(a).endsWith(" " + bs.getYear()));
        // Next, then previous twice, lands on yesterday; each step waits for its load so the
        // request for that day can be checked.
        a.findViewById(R.id.image_button_next).performClick();
        loaded(a);
        assertTrue(asked("101_" + LocalDate.now().plusDays(1)));
        a.findViewById(R.id.image_button_previous).performClick();
        loaded(a);
        a.findViewById(R.id.image_button_previous).performClick();
        loaded(a);
        assertTrue(asked("101_" + LocalDate.now().minusDays(1)));
        // the Nepali (BS) picker: 1 Baisakh 2082 is 14 April 2025
        a.findViewById(R.id.tVToolbarDate).performClick();
        settle(200);
        // The Nepali picker is a DialogFragment found by its "DatePicker" tag; its wheels are
        // NumberPickers, not the platform date picker.
        Dialog picker = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        // Wheels are collected depth-first in view order, which the next lines take as year,
        // month, day.
        collectWheels(picker.getWindow().getDecorView(), wheels);
        wheels.get(0).setValue(2082);
        // Month index 0 with day 1 gives the label "1 Baisakh 2082" checked below.
        wheels.get(1).setValue(0);
        wheels.get(2).setValue(1);
        ok(picker);
        loaded(a);
        assertEquals("1 Baisakh 2082", label(a));
        assertTrue(asked("101_2025-04-14"));
        // pull to refresh asks the server again
        backend.state().getAsJsonObject("trips").getAsJsonObject("101_2025-04-14").addProperty("isLocked", true);
        pullToRefresh(a);
        loaded(a);
        assertEquals(context.getString(R.string.locked), text(row(a, 0), R.id.tVLockStatus));
    }

    /**
     * Walks the view tree recursively and adds each NumberPicker it finds, in child order.
     */
    private static void collectWheels(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectWheels(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void failureCode3ShowsTheMessageAndSendsTheUserToRegistration() throws Exception {
        // A device id the backend has not bound, so the trip request fails.
        deviceId("device-not-bound");
        // Seeded prefs make adminWithOperator skip the login step.
        prefs().edit().putBoolean("loggedIn", true).putString("userType", "admin").apply();
        TripsActivity a = adminWithOperator();
        // The failure message from the backend is shown in the info text.
        assertEquals("This device is not registered", text(a.getWindow().getDecorView(), R.id.tVInfo));
        Dialog d = dialog();
        assertTrue(dialogText(d).contains(context.getString(R.string.account_details_changed)));
        ok(d);
        // getBoolean defaults to true here, so false proves the flag was written as logged out,
        // not merely removed.
        assertFalse(prefs().getBoolean("loggedIn", true));
        started(a, RegistrationActivity.class);
    }

    @Test
    public void eachRowShowsSeatsPricesIconOrPictureAndOpensSetupReportAndBooking() throws Exception {
        // Adds the Pokhara trip as a third row for today.
        runsDaily("103");
        TripsActivity a = adminWithOperator();
        assertEquals(3, rows(a));
        View r0 = row(a, 0);
        assertEquals("Kathmandu - Pokhara", text(r0, R.id.tVRoute));
        // The first trip starts with 2 booked seats and 34 available.
        assertEquals("2", text(r0, R.id.tVBookedSeats));
        assertEquals("34", text(r0, R.id.tVAvailableSeats));
        // Each row's icon follows its trip's bus type: rows 0, 1 and 2 get three different
        // drawables.
        assertEquals(R.drawable.ac_deluxe, iconRes(r0));
        assertEquals(R.drawable.hiace, iconRes(row(a, 1)));
        assertEquals(R.drawable.tatasumo, iconRes(row(a, 2)));
        assertEquals("1500", text(row(a, 2), R.id.tVTicketPrice));
        r0.findViewById(R.id.tVMultiPrice).performClick();
        // Tapping the multi-price text lists the trip's prices one per line.
        assertTrue(dialogText(dialog()).contains("1000\n1200"));
        dialog().dismiss();
        r0.findViewById(R.id.iVSetting).performClick();
        Intent setup = started(a, BusSetupActivity.class);
        // Bus setup receives the whole trip as a parcelable and the chosen operator as a
        // serializable.
        assertEquals("101_" + today, ((TripsDTO) setup.getParcelableExtra("tripDetail")).getId());
        assertEquals("Himal Yatayat", ((OperatorDTO.OperatorsBean) setup.getSerializableExtra("operatorDTO")).getName());
        r0.findViewById(R.id.iVReport).performClick();
        assertEquals("101_" + today, ((TripsDTO) started(a, ReportActivity.class).getParcelableExtra("tripDetail")).getId());
        // tapping the row opens booking; its result updates the row
        row(a, 1).performClick();
        ShadowActivity.IntentForResult booking = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SeatLayoutActivity.class.getName(), booking.intent.getComponent().getClassName());
        // The selectedTrip extra is the row's adapter position, 1 here, which the result must
        // carry back.
        assertEquals(1, booking.intent.getIntExtra("selectedTrip", -1));
        // Plays the part of SeatLayoutActivity: the booking is made at the backend and its result
        // is handed back as that screen would return it.
        shadowOf(a).receiveResult(booking.intent, Activity.RESULT_OK, bookingResult(booking.intent, "102", "A1"));
        // After one seat is booked on trip 102, the row shows the count taken from the result's
        // toChange trip.
        assertEquals("1", text(row(a, 1), R.id.tVBookedSeats));
        // the trip's picture replaces the bus-type icon
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // An 8 by 8 blank JPEG is enough image data for the upload.
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand around boundary b0. ISO_8859_1 maps each header
        // character to one byte. The file name carries template id 102, the trip in row 1.
        body.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"image.102.jpg\"\r\n\r\n".getBytes(ISO_8859_1));
        body.write(jpg.toByteArray());
        body.write("\r\n--b0--\r\n".getBytes(ISO_8859_1));
        assertEquals(1, send("api/templates/image", "multipart/form-data; boundary=b0", body.toByteArray()).get("status").getAsInt());
        pullToRefresh(a);
        loaded(a);
        ImageView picture = row(a, 1).findViewById(R.id.iVTripsIcon);
        // A BitmapDrawable shows that a downloaded picture has replaced the resource icon, which
        // would come from R.drawable.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
    }

    /** Books the seat at the backend and returns what SeatLayoutActivity returns for it. */
    private Intent bookingResult(Intent booking, String templateId, String seat) throws Exception {
        // Books the seat for today's trip of that template, using the admin device's serial
        // number.
        JsonObject r = post("api/book", "{\"id\":\"" + templateId + "_" + today + "\",\"mobileSrlNo\":\"" + ADMIN_DEVICE
                + "\",\"seat\":[\"" + seat + "\"],\"passengerBasicDetail\":{\"passengerName\":\"Maya\",\"phoneNo\":\"9841000002\"}}");
        assertEquals("success", r.get("status").getAsString());
        Gson gson = new Gson();
        // The parcelable trip is turned into a JsonObject through Gson so its bookedSeat can be
        // overwritten with the backend's new count, then turned back into a TripsDTO.
        JsonObject trip = JsonParser.parseString(gson.toJson((TripsDTO) booking.getParcelableExtra("busDetails"))).getAsJsonObject();
        trip.addProperty("bookedSeat", r.getAsJsonObject("trip").get("bookedSeat").getAsInt());
        // Carries the same selectedTrip position that the booking intent was given, as the
        // activity expects back.
        return new Intent().putExtra("update", true).putExtra("selectedTrip", booking.getIntExtra("selectedTrip", 0))
                .putExtra("toChange", gson.fromJson(trip, TripsDTO.class));
    }

    @Test
    public void aBookingResultWithTheRouteFilterOnUpdatesTheBookedTrip() throws Exception {
        runsDaily("103");
        TripsActivity a = adminWithOperator();
        Spinner from = a.findViewById(R.id.spinnerTripFrom);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lLTripsFilter).getVisibility());
        // Position 2 of the "from" spinner is Pokhara, which leaves only the Pokhara - Kathmandu
        // trip in the list.
        from.setSelection(2);
        assertEquals("Pokhara", from.getSelectedItem());
        waitFor(() -> rows(a) == 1);
        row(a, 0).performClick();
        ShadowActivity.IntentForResult booking = shadowOf(a).getNextStartedActivityForResult();
        // In the filtered list that trip sits at position 0, while in the full list it is at
        // position 2.
        assertEquals(0, booking.intent.getIntExtra("selectedTrip", -1));
        shadowOf(a).receiveResult(booking.intent, Activity.RESULT_OK, bookingResult(booking.intent, "103", "A1"));
        // After the result the filter no longer holds and all three rows return. The booking must
        // land on the Pokhara trip at row 2, not on row 0, which is the position it had in the
        // filtered list.
        waitFor(() -> rows(a) == 3);
        assertEquals("Kathmandu - Pokhara", text(row(a, 0), R.id.tVRoute));
        assertEquals("2", text(row(a, 0), R.id.tVBookedSeats));
        assertEquals("Pokhara - Kathmandu", text(row(a, 2), R.id.tVRoute));
        assertEquals("1", text(row(a, 2), R.id.tVBookedSeats));
    }

    @Test
    public void theBusIconLocksAndUnlocksTheTripAtTheBackend() throws Exception {
        TripsActivity a = adminWithOperator();
        // Lock comes before unlock because the trip starts unlocked. Each pass goes through
        // confirm, result dialog, backend state and row label.
        for (boolean lock : new boolean[]{true, false}) {
            row(a, 0).findViewById(R.id.iVTripsIcon).performClick();
            assertTrue(dialogText(dialog()).contains(context.getString(lock ? R.string.lock_trip : R.string.unlock_trip)));
            ok(dialog());
            // The result dialog appears only after the backend replies, so the test waits for its
            // text instead of reading it at once.
            waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(lock ? R.string.trip_locked : R.string.trip_unlocked)));
            dialog().dismiss();
            assertEquals(lock, backend.trip("101", today).get("isLocked").getAsBoolean());
            waitFor(() -> text(row(a, 0), R.id.tVLockStatus).equals(context.getString(lock ? R.string.locked : R.string.open)));
        }
    }

    @Test
    public void aPastDateAllowsOnlyTheReport() throws Exception {
        TripsActivity a = adminWithOperator();
        a.findViewById(R.id.image_button_previous).performClick();
        loaded(a);
        View r0 = row(a, 0);
        // On a past day, tapping the row, the settings icon or the bus icon each show the
        // past-trip message and start nothing.
        for (int id : new int[]{R.id.lLTrip, R.id.iVSetting, R.id.iVTripsIcon}) {
            (id == R.id.lLTrip ? r0 : r0.findViewById(id)).performClick();
            assertTrue(dialogText(dialog()).contains(context.getString(R.string.previous_trip_msg)));
            dialog().dismiss();
        }
        assertNull(shadowOf(a).getNextStartedActivity());
        r0.findViewById(R.id.iVReport).performClick();
        started(a, ReportActivity.class);
    }

    @Test
    public void theSettingsDialogStoresTheDateTypeAndPassengerSwitchesAndTheyTakeEffect() throws Exception {
        TripsActivity a = adminWithOperator();
        a.findViewById(R.id.imageViewSetting).performClick();
        Dialog d = dialog();
        // The date and passenger sections are tapped open before their controls are used.
        d.findViewById(R.id.rLSettingDate).performClick();
        d.findViewById(R.id.radioButtonEnglish).performClick();
        d.findViewById(R.id.rLSettingPaxInfo).performClick();
        for (int id : new int[]{R.id.checkboxPickupPoint, R.id.checkboxAgentName, R.id.checkboxTicketNumber})
            d.findViewById(id).performClick();
        d.findViewById(R.id.buttonSettings).performClick();
        assertFalse(d.isShowing());
        assertEquals("English", prefs().getString("dateSetting", ""));
        // Saving stores each ticked switch as true, along with containsData.
        for (String key : new String[]{"pickUpPoint", "checkAgentName", "ticketNumber", "containsData"})
            assertTrue(key, prefs().getBoolean(key, false));
        // A switch that was never ticked is not written at all.
        assertFalse(prefs().contains("passengerName"));
        // With the English date type, the label uses the "d MMM yyyy" pattern for today.
        assertEquals(new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()), label(a));
        // English date type: the toolbar date opens the English picker
        a.findViewById(R.id.tVToolbarDate).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog();
        // Month 0 is January, so picking the 5th of next year gives the label "5 Jan <year>" and a
        // request keyed "101_<year>-01-05".
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 5);
        ok(picker);
        loaded(a);
        assertTrue(label(a).startsWith("5 Jan "));
        assertTrue(asked("101_" + (LocalDate.now().getYear() + 1) + "-01-05"));
        // reopened, the dialog shows the stored switches
        a.findViewById(R.id.imageViewSetting).performClick();
        assertTrue(((android.widget.CheckBox) dialog().findViewById(R.id.checkboxAgentName)).isChecked());
        // Remarks was never ticked, so reopening shows it cleared while agent name stays ticked.
        assertFalse(((android.widget.CheckBox) dialog().findViewById(R.id.checkboxRemarks)).isChecked());
    }

    @Test
    public void savingTheSettingsWithTheDateSectionClosedKeepsTheDateType() throws Exception {
        // Nepali is stored as the date type before the screen opens.
        prefs().edit().putString("dateSetting", context.getString(R.string.nepali)).apply();
        TripsActivity a = adminWithOperator();
        a.findViewById(R.id.imageViewSetting).performClick();
        Dialog d = dialog();
        // Only the passenger section is opened; saving must not replace the date type, since the
        // date section was never opened.
        d.findViewById(R.id.rLSettingPaxInfo).performClick();
        d.findViewById(R.id.checkboxRemarks).performClick();
        d.findViewById(R.id.buttonSettings).performClick();
        assertEquals(context.getString(R.string.nepali), prefs().getString("dateSetting", ""));
        assertTrue(prefs().getBoolean("remarks", false));
    }

    @Test
    public void theDrawerOpensEachScreenWithTheChosenOperator() throws Exception {
        TripsActivity a = adminWithOperator();
        // A LinkedHashMap keeps the insertion order, so the menu items are tried in a fixed
        // sequence, each paired with the screen it should open.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.summaryReport, SummaryReportActivity.class);
        screens.put(R.id.smsReport, SMSReportActivity.class);
        screens.put(R.id.cancelReport, CancelReportActivity.class);
        screens.put(R.id.openDateForm, OpenDateFormActivity.class);
        screens.put(R.id.openDateReport, OpenFormReportActivity.class);
        screens.put(R.id.roleSetting, RoleSettingActivity.class);
        screens.put(R.id.userSetting, UsersActivity.class);
        screens.put(R.id.trackBus, TrackBusActivity.class);
        screens.put(R.id.staffDuty, StaffDutyRosterActivity.class);
        screens.put(R.id.notification, NotificationsActivity.class);
        screens.put(R.id.tripImage, AddImageActivity.class);
        screens.put(R.id.customerReview, ReviewListActivity.class);
        screens.put(R.id.templateSetting, TemplateSetupActivity.class);
        NavigationView nav = a.findViewById(R.id.navMenu);
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            // performIdentifierAction runs the item as if it had been chosen in the drawer.
            nav.getMenu().performIdentifierAction(e.getKey(), 0);
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(e.getValue().getName(), next.intent.getComponent().getClassName());
            assertEquals(5, next.requestCode);
            // Each screen receives the chosen operator, whose id is 3.
            assertEquals(3, ((OperatorDTO.OperatorsBean) next.intent.getSerializableExtra("operatorDTO")).getId());
        }
    }

    /** The notification FCMListenerService posts for the backend's push, and the intent its tap starts. */
    private Intent notificationTap(String data) {
        // The service is created directly and fed a data message, as the push from the backend
        // would arrive.
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("bsop@fcm").addData("message", data).build());
        List<android.app.Notification> posted = shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last posted notification belongs to this call, since each earlier call posted its
        // own; its content intent is what a tap would start.
        return shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
    }

    private String push(String title) {
        // Returns the data payload of the first push with that title sent to recipient 1, and
        // fails the test when there is none.
        for (JsonObject p : backend.pushes())
            if (p.get("title").getAsString().equals(title) && p.get("to").getAsInt() == 1) return p.get("data").getAsString();
        throw new AssertionError("no push " + title);
    }

    @Test
    public void aNotificationTapShowsTheDialogOfEachAlertKind() throws Exception {
        loginAdmin();
        // Booking and then locking trip 102 make the backend send the ticket and report pushes
        // read below.
        post("api/book", "{\"id\":\"102_" + today + "\",\"mobileSrlNo\":\"" + ADMIN_DEVICE
                + "\",\"seat\":[\"A1\"],\"passengerBasicDetail\":{\"passengerName\":\"Maya\",\"phoneNo\":\"9841000002\"}}");
        post("api/trip/lock", "{\"id\":\"102_" + today + "\",\"mobileSrlNo\":\"" + ADMIN_DEVICE + "\"}");
        String feedback = "{\"title\":\"Customer Feedback Alert To Operator\",\"message\":{\"rating\":\"4\",\"seat\":\"B5\","
                + "\"route\":\"Kathmandu - Pokhara\",\"passenger\":\"Suman P.\",\"tripDate\":\"2024-05-03\",\"feedback\":\"Good ride\"}}";
        // Each entry holds the push payload, the expected dialog title text and a detail that must
        // appear in the dialog.
        String[][] kinds = {
                {push("Ticket Issuance Alert"), context.getString(R.string.ticket_issued), "Maya"},
                {push("Chalani Report"), context.getString(R.string.chalani_report), "Himal Admin"},
                {feedback, "4 / 5", "Good ride"},
                {push("Add Bus No Remainder"), context.getString(R.string.bus_number_remainder), "Kathmandu - Chitwan"}};
        TripsActivity a = null;
        for (String[] kind : kinds) {
            a = open(notificationTap(kind[0]));
            Dialog d = dialog();
            // The detail may appear only after the dialog fills in, so it is waited for before the
            // title text is checked.
            waitFor(() -> dialogText(d).contains(kind[2]));
            assertTrue(dialogText(d).contains(kind[1]));
        }
        // The last dialog is the bus number reminder; confirming it opens bus number setup for
        // trip 102 and operator 3.
        ok(dialog());
        Intent setup = started(a, BusNumberSetupActivity.class);
        assertEquals("102_" + today, setup.getStringExtra("tripDetail"));
        assertEquals(3, setup.getIntExtra("operatorId", -1));
    }
}
