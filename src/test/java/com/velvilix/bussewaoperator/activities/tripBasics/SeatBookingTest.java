/*
 * Robolectric tests that drive the seat screen, the trips list and the per-seat detail screen
 * against the test backend from BackendTestBase, then check both the widgets and the tickets the
 * backend records. Each test logs in through preferences, builds a TripsDTO for today from a
 * backend template and launches SeatLayoutActivity with it. Results between activities are handed
 * back by hand with receiveResult, because the test builds every activity itself. Network work is
 * asynchronous, so each check that follows a click or post waits with waitFor or settle before
 * asserting.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripsDTO;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class SeatBookingTest extends BackendTestBase {

    // ---- helpers shared with ReportActivityTest ----

    static TripsDTO trip(backend.Backend b, String template) {
        // Asks the backend for the template's trip on today's date and round-trips its JSON text
        // through Gson into the app's DTO, so the backend's field names must match TripsDTO.
        return new Gson().fromJson(b.trip(template, today()).toString(), TripsDTO.class);
    }

    static View seat(Activity a, String name) {
        RecyclerView rv = a.findViewById(R.id.rVSeatLayout);
        // Only children the RecyclerView has laid out are searched, so the wait ensures the grid
        // is bound, and a seat scrolled off screen is reported as missing.
        waitFor(() -> rv.getChildCount() > 0);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i).findViewById(R.id.rLSeat);   // a gap ("na") may keep a recycled label but can't be touched
            // The first visible seat whose label equals the name exactly is returned; invisible
            // gap cells are skipped even when their recycled label matches.
            if (v.getVisibility() == View.VISIBLE && ((TextView) v.findViewById(R.id.tVSeat)).getText().toString().equals(name)) return v;
        }
        throw new AssertionError("no seat " + name + " on screen");
    }

    static int seatIcon(Activity a, String name) {
        // Robolectric's drawable shadow reports the resource id the drawable was created from,
        // which lets tests compare a seat's state against R.drawable constants.
        return shadowOf(((ImageView) seat(a, name).findViewById(R.id.iVSeat)).getDrawable()).getCreatedFromResId();
    }

    static void type(View root, int id, String text) { ((EditText) root.findViewById(id)).setText(text); }

    static String today() { return LocalDate.now().toString(); }

    /**
     * The trip is passed as "busDetails" with index 0 and the current time, under the extra keys
     * the activity reads; waiting for seat A1 means the grid has loaded before the caller touches
     * it.
     */
    private Activity seatScreen(String template) throws Exception {
        Intent i = new Intent(context, SeatLayoutActivity.class).putExtra("busDetails", trip(backend, template))
                .putExtra("selectedTrip", 0).putExtra("currentTIme", System.currentTimeMillis());
        Activity a = Robolectric.buildActivity(SeatLayoutActivity.class, i).setup().get();
        seat(a, "A1");
        return a;
    }

    private void passengerSwitches() {
        // Turns on all six passenger-field switches; commit writes synchronously, so the activity
        // built afterwards already sees them.
        prefs().edit().putBoolean("passengerName", true).putBoolean("passengerPhoneNum", true).putBoolean("ticketNumber", true)
                .putBoolean("remarks", true).putBoolean("checkAgentName", true).putBoolean("pickUpPoint", true).commit();
    }

    /** Picks the seats, opens the booking form and fills it; returns the form. */
    private Dialog bookingForm(Activity a, String... seats) {
        // A click toggles a seat, so each seat passed here must start unpicked.
        for (String s : seats) seat(a, s).performClick();
        a.findViewById(R.id.btnConfirmBooking).performClick();
        settle(200);
        // The form is opened asynchronously, hence the settle before taking the latest dialog.
        return dialog();
    }

    private JsonObject lastTicket() {
        List<JsonObject> t = backend.tickets();
        // The backend appends tickets in order, so the last one is the newest booking; an empty
        // list makes get(-1) throw.
        return t.get(t.size() - 1);
    }

    // ---- job 1: the grid, refreshed on demand ----

    @Test
    public void showsTheGridWithGapsSoldAndBookedSeatsAndRefreshes() throws Exception {
        loginAdmin();
        Activity a = seatScreen("101");
        RecyclerView rv = a.findViewById(R.id.rVSeatLayout);
        // The count covers every cell of the layout, gaps included, not just bookable seats.
        assertEquals(45, rv.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, rv.getChildAt(2).findViewById(R.id.rLSeat).getVisibility());   // "AB_CD": the aisle
        assertEquals(R.drawable.sold_seats_image, seatIcon(a, "C1"));
        assertEquals(R.drawable.available_seat_index, seatIcon(a, "A2"));
        // The booking goes straight to the backend, so the open screen only learns of it through
        // the refresh menu item below.
        post("api/book", "{\"id\":\"101_" + today() + "\",\"mobileSrlNo\":\"" + ADMIN_DEVICE + "\",\"seat\":[\"A2\"],\"priceDefined\":1200,\"discount\":0}");
        shadowOf(a).clickMenuItem(R.id.refresh_button_heavy_vehicle);
        // The refresh is asynchronous, so the icon is polled until it turns to the booked
        // drawable.
        waitFor(() -> seatIcon(a, "A2") == R.drawable.booked_seat_index);
    }

    // ---- job 2: book with the passenger basics, and the trips row changes ----

    @Test
    public void booksSeatsWithPassengerBasicsAndTheTripsRowChanges() throws Exception {
        deviceId(STAFF_DEVICE);
        // Logs in as staff by writing the same preferences the app reads at start.
        prefs().edit().putBoolean("loggedIn", true).putString("userType", "staff").commit();
        passengerSwitches();
        // Clears the shared trip holder so TripsActivity loads its rows from the backend instead
        // of reusing another test's list.
        TripListHolder.trips = new ArrayList<>();
        Activity trips = Robolectric.buildActivity(TripsActivity.class).setup().get();
        RecyclerView list = trips.findViewById(R.id.rVTrips);
        waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("Kathmandu - Pokhara", ((TextView) row.findViewById(R.id.tVRoute)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tVBookedSeats)).getText().toString());
        row.performClick();
        // Tapping a trip row starts the seat screen for a result; that exact intent is used to
        // build it so the result can later be delivered back.
        Intent started = shadowOf(trips).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(SeatLayoutActivity.class, started).setup().get();

        seat(a, "C1").performClick();   // a sold seat can't be picked
        assertFalse(a.findViewById(R.id.btnConfirmBooking).isEnabled());
        Dialog form = bookingForm(a, "A2", "B2");
        // Picked seats are shown in pick order, joined by ", ".
        assertEquals("A2, B2", ((TextView) a.findViewById(R.id.tVSelectedSeats)).getText().toString());
        type(form.getWindow().getDecorView(), R.id.eTPassengerName, "Bishnu Rai");
        type(form.getWindow().getDecorView(), R.id.eTPassPhoneNum, "9841234567");
        type(form.getWindow().getDecorView(), R.id.eTicketNumber, "T-77");
        type(form.getWindow().getDecorView(), R.id.eTRemarks, "window please");
        type(form.getWindow().getDecorView(), R.id.eTPrice, "1000");
        type(form.getWindow().getDecorView(), R.id.eTDiscount, "100");
        form.findViewById(R.id.buttonContinue).performClick();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.booked_successfully)));

        JsonObject k = lastTicket();
        assertEquals("[\"A2\",\"B2\"]", k.get("seats").toString());
        assertEquals("Bishnu Rai", k.get("passengerName").getAsString());
        assertEquals("Ram Thapa", k.get("issuedBy").getAsString());
        assertEquals("Ram Thapa", k.get("agent").getAsString());   // the agent field starts with the trips call's agent
        assertEquals("9841234567|T-77|window please|Kalanki|Damauli", k.get("phoneNo").getAsString() + "|" + k.get("ticketNo").getAsString() + "|"
                + k.get("remark").getAsString() + "|" + k.get("pickupPoint").getAsString() + "|" + k.get("dropPoint").getAsString());
        // The amount is the total for both seats at the typed price of 1000 after the typed
        // discount of 100.
        assertEquals(1800.0, k.get("amount").getAsDouble(), 0.001);
        assertEquals("100002", k.get("id").getAsString());
        waitFor(() -> seatIcon(a, "A2") == R.drawable.booked_seat_index);

        a.onBackPressed();
        // Robolectric does not route results between separately built activities, so the seat
        // screen's result code and intent are passed to the trips screen explicitly.
        shadowOf(trips).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        settle(200);
        View updated = list.getChildAt(0);
        // Booked seats go from 2 to 4 after the two new seats, and available seats drop to 32.
        assertEquals("4", ((TextView) updated.findViewById(R.id.tVBookedSeats)).getText().toString());
        assertEquals("32", ((TextView) updated.findViewById(R.id.tVAvailableSeats)).getText().toString());
    }

    @Test
    public void noSeatPickedLeavesConfirmOffAndASeatTakenMeanwhileFails() throws Exception {
        loginAdmin();
        Activity a = seatScreen("101");
        assertFalse(a.findViewById(R.id.btnConfirmBooking).isEnabled());
        seat(a, "A3").performClick();
        seat(a, "A3").performClick();   // unpicked again
        assertFalse(a.findViewById(R.id.btnConfirmBooking).isEnabled());

        Dialog form = bookingForm(a, "A3");
        // Another device takes A3 between opening the form and pressing Continue.
        post("api/book", "{\"id\":\"101_" + today() + "\",\"mobileSrlNo\":\"" + STAFF_DEVICE + "\",\"seat\":[\"A3\"],\"priceDefined\":1200,\"discount\":0}");
        int before = backend.tickets().size();
        form.findViewById(R.id.buttonContinue).performClick();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("Seat A3 is already booked"));
        // An unchanged ticket count shows the refused booking wrote nothing.
        assertEquals(before, backend.tickets().size());
    }

    // ---- job 3: per-seat details, by input type ----

    private Intent handedOn;

    /**
     * For these templates, Continue on the booking form starts MultiDetailActivity for a result
     * instead of booking; its intent is stored in handedOn so a test can return that activity's
     * result to the seat screen.
     */
    private Activity multiDetail(Activity seats, String... picks) {
        Dialog form = bookingForm(seats, picks);
        form.findViewById(R.id.buttonContinue).performClick();
        Intent i = handedOn = shadowOf(seats).getNextStartedActivityForResult().intent;
        assertEquals(MultiDetailActivity.class.getName(), i.getComponent().getClassName());
        Activity m = Robolectric.buildActivity(MultiDetailActivity.class, i).setup().get();
        RecyclerView rv = m.findViewById(R.id.rVMultiDetails);
        waitFor(() -> rv.getChildCount() > 0);
        return m;
    }

    private static View row(Activity m, int i) { return ((RecyclerView) m.findViewById(R.id.rVMultiDetails)).getChildAt(i); }

    /**
     * Each passenger field is a row of the inner list that reuses the eTCustomerName id; the wait
     * for exactly one row per value keeps values aligned with fields in order.
     */
    private static void fields(View row, String... values) {
        RecyclerView inner = row.findViewById(R.id.rVPassengerDetails);
        waitFor(() -> inner.getChildCount() == values.length);
        for (int i = 0; i < values.length; i++) ((EditText) ((ViewGroup) inner.getChildAt(i)).findViewById(R.id.eTCustomerName)).setText(values[i]);
    }

    /**
     * Changing the passenger type recomputes the price, so a short settle follows the selection.
     */
    private static void pick(View row, int item) {
        ((Spinner) row.findViewById(R.id.spinnerPassengerType)).setSelection(item);
        settle(100);
    }

    @Test
    public void perSeatDetailsForEachInputTypeRefuseIncompleteFormsAndBook() throws Exception {
        loginAdmin();
        // The third template gets today added to its dates so a trip exists for it today.
        JsonObject tp103 = backend.state().getAsJsonArray("templates").get(2).getAsJsonObject();
        tp103.getAsJsonArray("dates").add(today());

        // 3: passenger type (price) and name per seat; the total follows the types chosen
        Activity seats = seatScreen("102");
        Activity m = multiDetail(seats, "A1", "B1");
        pick(row(m, 0), 1);
        pick(row(m, 1), 2);
        assertEquals("Rs.1300.0", ((TextView) m.findViewById(R.id.tVFinalPrice)).getText().toString());   // Mugling: 800 + 500
        ((EditText) row(m, 0).findViewById(R.id.eTCustomerName)).setText("Hari");
        m.findViewById(R.id.btnContinue).performClick();   // the second name is missing
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.fill_form_reqd)));
        dialog().dismiss();
        ((EditText) row(m, 1).findViewById(R.id.eTCustomerName)).setText("Gita");
        m.findViewById(R.id.btnContinue).performClick();
        // A successful booking finishes the detail screen, which is the signal that the ticket was
        // written.
        waitFor(m::isFinishing);
        JsonObject k = lastTicket();
        // Passenger types and names are joined with ", " in seat order.
        assertEquals("Adult, Child", k.get("passengerType").getAsString());
        assertEquals("Hari, Gita", k.get("passengerName").getAsString());
        assertEquals(1300.0, k.get("amount").getAsDouble(), 0.001);
        // Returning the detail screen's result makes the seat screen show its success message.
        shadowOf(seats).receiveResult(handedOn, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.booked_successfully)));
        dialog().dismiss();

        // 2: the trip's passenger fields per seat, sent as passengerTypeDetail
        m = multiDetail(seatScreen("103"), "A1");
        assertEquals(View.GONE, row(m, 0).findViewById(R.id.lLMPName).getVisibility());   // no name field
        // The second field is left empty so that the form is incomplete.
        fields(row(m, 0), "Sita Rai", "");
        m.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.fill_form_reqd)));
        dialog().dismiss();
        fields(row(m, 0), "Sita Rai", "Nepali");
        m.findViewById(R.id.btnContinue).performClick();
        // m is reassigned later, so an effectively final copy is needed for the method reference.
        Activity m2 = m;
        waitFor(m2::isFinishing);
        // Each field is sent with its id, 1 and 2 here in field order, under the seat it belongs
        // to.
        assertEquals(JsonParser.parseString("[{\"seat\":\"A1\",\"passengerDetail\":[{\"id\":1,\"detail\":\"Sita Rai\"},{\"id\":2,\"detail\":\"Nepali\"}]}]"),
                lastTicket().get("detail"));

        // 4: both, sent as passengerFullDetail; no type chosen is incomplete
        m = multiDetail(seatScreen("104"), "A1");
        assertEquals(View.GONE, row(m, 0).findViewById(R.id.lLMPName).getVisibility());
        // Both fields are filled but no passenger type is picked, which still counts as
        // incomplete.
        fields(row(m, 0), "Kiran", "ID-9");
        m.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.fill_form_reqd)));
        dialog().dismiss();
        pick(row(m, 0), 2);
        assertEquals("Rs.1400.0", ((TextView) m.findViewById(R.id.tVFinalPrice)).getText().toString());
        m.findViewById(R.id.btnContinue).performClick();
        // Another effectively final copy, for the same reason as m2.
        Activity m4 = m;
        waitFor(m4::isFinishing);
        k = lastTicket();
        assertEquals("Senior", k.get("passengerType").getAsString());
        // The trip id is the template id and today's date joined by an underscore.
        assertEquals("104_" + today(), k.get("tripId").getAsString());
        assertNotNull(k.getAsJsonArray("detail").get(0).getAsJsonObject().get("passengerDetail"));
    }

    @Test
    public void detailsOfManySeatsStayWithTheirOwnSeats() throws Exception {
        loginAdmin();
        // Twelve seats give more rows than fit on screen, so rows are recycled while scrolling.
        Activity m = multiDetail(seatScreen("102"), "A1", "B1", "C1", "A2", "B2", "C2", "A3", "B3", "C3", "A4", "B4", "C4");
        RecyclerView rv = m.findViewById(R.id.rVMultiDetails);
        for (int i = 0; i < 12; i++) {   // each row is filled when it is scrolled into view
            rv.scrollToPosition(i);
            settle(100);
            // After scrolling, the holder is looked up by adapter position, since child indexes
            // shift as rows recycle.
            View r = rv.findViewHolderForAdapterPosition(i).itemView;
            pick(r, 1);
            ((EditText) r.findViewById(R.id.eTCustomerName)).setText("P" + i);
        }
        m.findViewById(R.id.btnContinue).performClick();
        waitFor(m::isFinishing);
        // Names come back in seat order, showing that no recycled row took another seat's input.
        assertEquals("P0, P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11", lastTicket().get("passengerName").getAsString());
        // Twelve seats at the first type's 800 each give 9600.
        assertEquals(9600.0, lastTicket().get("amount").getAsDouble(), 0.001);
    }
}
