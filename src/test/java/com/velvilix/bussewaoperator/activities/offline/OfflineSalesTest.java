package com.velvilix.bussewaoperator.activities.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.startup.StarterActivity;
import com.velvilix.bussewaoperator.activities.tripBasics.TripListHolder;
import com.velvilix.bussewaoperator.activities.tripBasics.TripsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;

import app.offline.db.OfflineBookingsDao;

public class OfflineSalesTest extends BackendTestBase {
    private final String trip = "101_" + LocalDate.now();
    private final File offlineFile = new File(Environment.getExternalStorageDirectory(), "BSOP/bsop-offline");

    @Before
    public void counterDevice() throws Exception {
        TripListHolder.trips = new ArrayList<>();
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        deviceId(STAFF_DEVICE);   // Ram Thapa: his role profile has OFFLINE_TICKETING
        prefs().edit().putBoolean("loggedIn", true).putString("userType", "staff").commit();
    }

    private static TripsActivity trips() {
        TripsActivity a = Robolectric.buildActivity(TripsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rVTrips);
        waitFor(() -> list.getChildCount() > 0);
        settle(100);
        return a;
    }

    /** Drawer "go offline", then the day's first trip (Kathmandu - Pokhara) from the list it shows. */
    private OfflineSeatLayoutActivity goOffline() {
        TripsActivity a = trips();
        ((NavigationView) a.findViewById(R.id.navMenu)).getMenu().performIdentifierAction(R.id.goOffline, 0);
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.rVOfflineTrips) != null
                && ((RecyclerView) dialog().findViewById(R.id.rVOfflineTrips)).getChildCount() == 2);
        RecyclerView list = dialog().findViewById(R.id.rVOfflineTrips);
        assertEquals("Kathmandu - Pokhara", text(list.getChildAt(0), R.id.tVRoute));
        list.getChildAt(0).findViewById(R.id.lLTrip).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertTrue(a.isFinishing());
        return open(next[0]);
    }

    private static OfflineSeatLayoutActivity open(Intent i) {
        assertEquals(OfflineSeatLayoutActivity.class.getName(), i.getComponent().getClassName());
        OfflineSeatLayoutActivity a = Robolectric.buildActivity(OfflineSeatLayoutActivity.class, i).setup().get();
        seat(a, "A1");
        return a;
    }

    private static View seat(Activity a, String name) {
        RecyclerView rv = a.findViewById(R.id.rVSeatLayout);
        waitFor(() -> rv.getChildCount() > 0);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (text(rv.getChildAt(i), R.id.tVSeat).equals(name)) return rv.getChildAt(i).findViewById(R.id.rLSeat);
        throw new AssertionError("no seat " + name);
    }

    private static int icon(Activity a, String name) {
        return shadowOf(((ImageView) seat(a, name).findViewById(R.id.iVSeat)).getDrawable()).getCreatedFromResId();
    }

    /** Picks the seats and opens the confirmation form. */
    private static View form(Activity a, String... seats) {
        for (String s : seats) seat(a, s).performClick();
        a.findViewById(R.id.btnConfirmBooking).performClick();
        settle(100);
        return dialog().getWindow().getDecorView();
    }

    /** Books the seats offline with a drop point from the list (its price) and a discount; leaves the "print?" dialog up. */
    private static void sell(Activity a, String name, String phone, String discount, String... seats) {
        View f = form(a, seats);
        ((EditText) f.findViewById(R.id.eTPassengerName)).setText(name);
        ((EditText) f.findViewById(R.id.eTPassPhoneNum)).setText(phone);
        ((Spinner) f.findViewById(R.id.spinnerDropPoint)).setSelection(1);   // Damauli, Rs 1000
        settle(100);
        ((EditText) f.findViewById(R.id.eTDiscount)).setText(discount);
        f.findViewById(R.id.buttonContinue).performClick();
        settle(100);
    }

    private static void button(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle(100);
    }

    @Test
    public void goingOfflineStoresTheTripAndARestartOpensItsSeatScreen() {
        OfflineSeatLayoutActivity a = goOffline();
        assertTrue(prefs().getBoolean("offlineMode", false));
        assertTrue(prefs().getString("offlineData", "").contains("\"noOfColumn\":5"));
        assertTrue(prefs().getString("offlineReport", "").contains("Maya Rai"));
        assertEquals("Kathmandu - Pokhara", text(a.getWindow().getDecorView(), R.id.tVRouteName));
        assertEquals(R.drawable.booked_seat, icon(a, "C1"));   // sold online before going offline
        assertEquals(R.drawable.available_seat_index, icon(a, "A1"));
        // the next start goes straight to the offline seat screen
        Activity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(starter).getNextStartedActivity()) != null);
        open(next[0]);
    }

    @Test
    public void sellsSeatsIntoTheLocalStoreAndFreesThemAgainAlsoAfterARestart() {
        OfflineSeatLayoutActivity a = goOffline();
        seat(a, "C1").performClick();   // booked online: not selectable
        assertFalse(a.findViewById(R.id.btnConfirmBooking).isEnabled());
        sell(a, "Bishnu Rai", "9841234567", "50", "A1", "B1");
        assertTrue(dialogText(dialog()).contains(context.getString(R.string.booked_successfully)));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.drawable.booked_seat_index, icon(a, "A1"));
        OfflineBookingsDao store = new OfflineBookingsDao(context);
        assertEquals("Damauli", store.loadBookings().get(0).getDropPoint());
        assertEquals(1000.0, store.loadBookings().get(0).getPrice(), 0.001);
        assertEquals(50.0, store.loadBookings().get(0).getDiscount(), 0.001);

        // a restart in offline mode shows the seats booked offline; freeing one takes it out of the store
        OfflineSeatLayoutActivity again = open(new Intent(context, OfflineSeatLayoutActivity.class));
        assertEquals(R.drawable.booked_seat_index, icon(again, "B1"));
        View f = form(again, "B1");
        assertEquals(context.getString(R.string.free_seats), text(again.getWindow().getDecorView(), R.id.btnConfirmBooking));
        f.findViewById(R.id.buttonContinue).performClick();
        settle(100);
        assertEquals(R.drawable.available_seat_index, icon(again, "B1"));
        assertEquals("[A1]", store.loadBookings().get(0).getSeat().toString());
    }

    @Test
    public void anEmptyBookingFormSavesNothing() {
        OfflineSeatLayoutActivity a = goOffline();
        View f = form(a, "A2");
        f.findViewById(R.id.buttonContinue).performClick();   // no drop point: the list says so
        assertEquals(context.getString(R.string.select_drop_point),
                ((TextView) ((Spinner) f.findViewById(R.id.spinnerDropPoint)).getSelectedView()).getError().toString());
        ((Spinner) f.findViewById(R.id.spinnerDropPoint)).setSelection(2);
        settle(100);
        f.findViewById(R.id.buttonContinue).performClick();
        assertEquals(context.getString(R.string.required), ((TextInputLayout) f.findViewById(R.id.iLName)).getError().toString());
        assertEquals(context.getString(R.string.required), ((TextInputLayout) f.findViewById(R.id.iLPhone)).getError().toString());
        assertTrue(new OfflineBookingsDao(context).loadBookings().isEmpty());
        assertEquals(R.drawable.selected_seat_index, icon(a, "A2"));
    }

    @Test
    public void theOfflineReportShowsTheDownloadedReportBesideTheLocalBookings() {
        OfflineSeatLayoutActivity a = goOffline();
        sell(a, "Bishnu Rai", "9841234567", "0", "A1");
        button(DialogInterface.BUTTON_NEGATIVE);
        a.findViewById(R.id.btn_viewreport).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        Activity r = Robolectric.buildActivity(OfflineReportActivity.class, i).setup().get();
        ListView online = r.findViewById(R.id.listViewSeatsReport);
        assertEquals(1, online.getAdapter().getCount());
        assertTrue(screenText(r).contains("C1,D1"));
        r.findViewById(R.id.rBOffline).performClick();
        settle(100);
        RecyclerView local = r.findViewById(R.id.rVOfflineReport);
        assertEquals(View.GONE, online.getVisibility());
        assertEquals("Bishnu Rai (9841234567)", text(local.getChildAt(0), R.id.passenger));
        assertEquals("Damauli", text(local.getChildAt(0), R.id.boarding_point));
    }

    @Test
    public void printsTheReceiptOnAPairedPrinter() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Receipt printer");
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        OfflineSeatLayoutActivity a = goOffline();
        sell(a, "Bishnu Rai", "9841234567", "50", "A1", "B1");
        button(DialogInterface.BUTTON_POSITIVE);
        Dialog p = dialog();
        Spinner list = p.findViewById(R.id.spinnerBTList);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("Receipt printer#00:11:22:33:44:55", list.getAdapter().getItem(1));
        list.setSelection(1);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(null);   // the one the app gets
        shadowOf(socket).blockConnect();   // a slow printer: it answers after 3 s
        new Thread(() -> { try { Thread.sleep(3000); } catch (InterruptedException ignored) { } shadowOf(socket).unblockConnect(); }).start();
        p.findViewById(R.id.lLConnectPrinter).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // the screen runs on while the printer connects
        assertEquals(context.getString(R.string.printer_connecting), text(p.getWindow().getDecorView(), R.id.tVPrintStatus));
        waitFor(() -> text(p.getWindow().getDecorView(), R.id.tVPrintStatus).equals(context.getString(R.string.connected)));
        Field f = OfflineSeatLayoutActivity.class.getDeclaredField("socket");
        f.setAccessible(true);
        InputStream paper = shadowOf((BluetoothSocket) f.get(a)).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try { for (int b; (b = paper.read()) >= 0; ) synchronized (printed) { printed.write(b); } } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        p.findViewById(R.id.lLPrintData).performClick();
        assertEquals(context.getString(R.string.actionCompleted), text(p.getWindow().getDecorView(), R.id.tVPrintStatus));
        waitFor(() -> { synchronized (printed) { return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1).split("Total Price: 1900.0").length == 3; } });
        String receipt = new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(receipt.startsWith("\u001ba\u0000\nKathmandu - Pokhara"));
        assertTrue(receipt.contains("Seat No.(s): A1,B1\n\nRate: 1000,1200\n\nNo. of Pax.: 2"));
        assertTrue(receipt.contains("Passenger Name: Bishnu Rai"));
        assertTrue(receipt.contains("Departure Time: 6:30 AM\n\nArrival Time: 6:00 AM"));
    }

    @Test
    public void uploadingBooksTheSeatsEndsOfflineModeAndIsNotSentAgain() {
        OfflineSeatLayoutActivity a = goOffline();
        sell(a, "Bishnu Rai", "9841234567", "50", "A1", "B1");
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(offlineFile.exists());
        a.findViewById(R.id.iVUpload).performClick();
        assertTrue(dialogText(dialog()).contains("A1, B1"));
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.offline_successfully_synced)));
        JsonObject sold = backend.tickets().get(backend.tickets().size() - 1);
        assertEquals("[\"A1\",\"B1\"]", sold.get("seats").toString());
        assertEquals(1900.0, sold.get("amount").getAsDouble(), 0.001);
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("offlineMode", true));
        assertFalse(offlineFile.exists());
        assertTrue(new OfflineBookingsDao(context).loadBookings().isEmpty());
        assertEquals(StarterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the trips screen counts the uploaded seats; nothing is offered for upload again
        int tickets = backend.tickets().size();
        TripsActivity t = trips();
        assertEquals("4", text(((RecyclerView) t.findViewById(R.id.rVTrips)).getChildAt(0), R.id.tVBookedSeats));
        assertNull(dialog());
        assertEquals(tickets, backend.tickets().size());
    }

    @Test
    public void anUploadTheBackendRefusesKeepsOfflineMode() throws Exception {
        OfflineSeatLayoutActivity a = goOffline();
        sell(a, "Bishnu Rai", "9841234567", "0", "A1");
        button(DialogInterface.BUTTON_NEGATIVE);
        post("api/book", "{\"id\":\"" + trip + "\",\"mobileSrlNo\":\"" + ADMIN_DEVICE + "\",\"seat\":[\"A1\"],\"priceDefined\":1200}");
        a.findViewById(R.id.iVUpload).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("Seat A1 is already booked; nothing was uploaded"));
        assertTrue(prefs().getBoolean("offlineMode", false));
        assertEquals(1, new OfflineBookingsDao(context).loadBookings().size());
    }

    @Test
    public void aLeftOverOfflineFileIsUploadedFromTheTripsScreenOnce() throws Exception {
        OfflineSeatLayoutActivity a = goOffline();
        sell(a, "Bishnu Rai", "9841234567", "0", "A1");
        button(DialogInterface.BUTTON_NEGATIVE);
        prefs().edit().putBoolean("offlineMode", false).commit();   // the app's data was cleared; the file stays
        TripsActivity t = trips();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.offline_booking_pending)));
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.offline_booking_synced)));
        assertEquals("[\"A1\"]", backend.tickets().get(backend.tickets().size() - 1).get("seats").toString());
        assertFalse(offlineFile.exists());
        dialog().dismiss();
        trips();
        assertNull(dialog());
    }

}
