/*
 * Each test opens one drawer screen as the logged-in admin for a given operator and drives it
 * through its views and dialogs. It checks the result on screen and in the JSON state that
 * backend.state() returns. Server answers arrive asynchronously, so each check first waits,
 * through waitFor-based helpers, for a row, a dialog or a label to appear. The searchable-list
 * helper and the row helper are shared by the form, report, review and notification tests.
 */
package com.velvilix.bussewaoperator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/** Drawer screens: open-date ticket form and report, customer reviews, notification history. */
public class OpenDateReviewNotificationsTest extends BackendTestBase {

    /** Started from the drawer with the selected operator, as TripsActivity.startActivityForOperator does. */
    private <T extends Activity> T open(Class<T> screen, int operatorId) throws Exception {
        // The admin login prefs and the device-id file are written before setup(), so they already
        // exist when the activity is created.
        loginAdmin();
        // Only the id varies between calls; the name and admin flag are fixed.
        OperatorDTO.OperatorsBean op = new Gson().fromJson("{\"id\":" + operatorId + ",\"name\":\"Himal Yatayat\",\"admin\":true}", OperatorDTO.OperatorsBean.class);
        // setup() runs create, start and resume, so the views exist when this returns, though list
        // data may still be loading.
        return Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("operatorDTO", op)).setup().get();
    }

    /**
     * A view holder exists only after the list has been laid out with data, so this waits up to
     * waitFor's 10 seconds before reading it.
     */
    private static View row(RecyclerView list, int i) {
        waitFor(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Looks the view up under the activity's whole window, through the base class overload.
     */
    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /**
     * With null as previous, any showing dialog counts. Otherwise the dialog must be a different
     * object from previous.
     */
    private static Dialog nextDialog(Dialog previous) {
        waitFor(() -> dialog() != null && dialog() != previous);
        return dialog();
    }

    /** Opens a searchable list, narrows it with the search text and picks the first entry. */
    private static void pick(Activity a, int opener, String search) {
        a.findViewById(opener).performClick();
        // The dialog counts as ready only once it contains the rVData list.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.rVData) != null);
        Dialog d = dialog();
        RecyclerView list = d.findViewById(R.id.rVData);
        ((EditText) d.findViewById(R.id.eTSearchList)).setText(search);
        // The search text must leave exactly one entry; zero or several entries make the wait time
        // out.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        // Tapping an entry must close the picker dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void issueAnOpenDateTicket() throws Exception {
        // Operator 3 is the operator whose routes and agents the backend serves for these
        // searches.
        OpenDateFormActivity a = open(OpenDateFormActivity.class, 3);
        pick(a, R.id.rLSelectRoute, "pok");
        pick(a, R.id.rLSelectAgent, "tha");
        assertEquals("Pokhara - Kathmandu", text(a, R.id.tVSelectRoute));
        assertEquals("Thamel Tours", text(a, R.id.tVSelectedAgent));
        ((EditText) a.findViewById(R.id.eTPaxName)).setText("Bina Shrestha");
        ((EditText) a.findViewById(R.id.eTPaxContact)).setText("9841000002");
        ((EditText) a.findViewById(R.id.eTSeatCount)).setText("2");
        ((EditText) a.findViewById(R.id.eTSeatNumbers)).setText("A1,A2");
        a.findViewById(R.id.lLTravelDate).performClick();   // no date setting stored: the Nepali picker, on today
        ((android.app.AlertDialog) nextDialog(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label still shows the R.string.date placeholder until the picker's choice is
        // applied.
        waitFor(() -> !text(a, R.id.tVTravelDate).equals(context.getString(R.string.date)));
        a.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.added_date_ticket)));
        Dialog done = dialog();
        assertTrue(dialogText(done).contains(context.getString(R.string.success)));
        // The first element of openTickets in the backend state, which this test's submit created.
        JsonObject t = backend.state().getAsJsonArray("openTickets").get(0).getAsJsonObject();
        assertEquals(3, t.get("routeId").getAsInt());
        assertEquals(2, t.get("agentId").getAsInt());
        assertEquals(2, t.get("noOfSeat").getAsInt());
        // The date chosen on the Nepali picker reaches the server as today's Gregorian date in ISO
        // yyyy-mm-dd form.
        assertEquals(LocalDate.now().toString(), t.get("tripDate").getAsString());
        ((androidx.appcompat.app.AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(a, R.id.tVSelectedAgent).equals(context.getString(R.string.agent_name)));   // the form is reset
    }

    @Test
    public void missingFieldOrInvalidPhoneIsRefusedOnTheForm() throws Exception {
        // The name is left blank and the phone has only five digits, while the seat count and seat
        // numbers are valid.
        OpenDateFormActivity a = open(OpenDateFormActivity.class, 3);
        ((EditText) a.findViewById(R.id.eTPaxContact)).setText("98412");
        ((EditText) a.findViewById(R.id.eTSeatCount)).setText("1");
        ((EditText) a.findViewById(R.id.eTSeatNumbers)).setText("B4");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(context.getString(R.string.required), ((EditText) a.findViewById(R.id.eTPaxName)).getError().toString());
        assertEquals(context.getString(R.string.invalid_no), ((EditText) a.findViewById(R.id.eTPaxContact)).getError().toString());
        // Gives any request the form might have sent time to finish before checking that nothing
        // happened.
        settle(300);
        assertNull(dialog());
        // No openTickets key at all, not just an empty array, so nothing reached the server.
        assertNull(backend.state().get("openTickets"));
    }

    @Test
    public void openDateReportListsTheTicketsIssuedAndSaysWhenThereAreNone() throws Exception {
        // Posted straight to the server before the screen opens, so the first load already
        // includes it.
        post("api/opendate/add", "{\"agentId\":1,\"routeId\":1,\"seatNo\":\"C3\",\"noOfSeat\":\"1\",\"passengerName\":\"Maya Rai\","
                + "\"contactNumber\":\"9841000001\",\"operatorId\":3,\"tripDate\":\"2024-06-01\"}");
        OpenFormReportActivity a = open(OpenFormReportActivity.class, 3);
        View r = row(a.findViewById(R.id.rVReport), 0);
        // The report shows the route's name, not the routeId 1 that was posted.
        assertEquals("Kathmandu - Pokhara", text(r, R.id.tVRoute));
        // tVSeat shows noOfSeat, "1", not the seat number C3.
        assertEquals("1", text(r, R.id.tVSeat));
        assertEquals("Maya Rai", text(r, R.id.tVPaxName));
        assertEquals("9841000001", text(r, R.id.tVContact));
        // Operator 4 has no tickets, so the screen shows the info panel instead of the list.
        OpenFormReportActivity none = open(OpenFormReportActivity.class, 4);
        waitFor(() -> none.findViewById(R.id.lLInfo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.rVReport).getVisibility());
    }

    @Test
    public void reviewsSeenAndNotSeenAndTappingAnUnseenOneMarksItSeen() throws Exception {
        ReviewListActivity a = open(ReviewListActivity.class, 3);
        RecyclerView list = a.findViewById(R.id.rVReviews);
        // Row 0 is the unseen review and row 1 the seen one, as the server lists them.
        View unseen = row(list, 0), seen = row(list, 1);
        assertEquals(context.getString(R.string.not_seen), text(unseen, R.id.tVReadStatus));
        assertEquals(context.getString(R.string.seen), text(seen, R.id.tVReadStatus));
        seen.performClick();   // already seen: shown at once, nothing sent
        assertTrue(dialogText(dialog()).contains("The AC did not work for the first hour."));
        // reviews[0] is the unseen review. Its status is still false, so opening the other one
        // sent nothing.
        assertFalse(backend.state().getAsJsonArray("reviews").get(0).getAsJsonObject().get("status").getAsBoolean());
        Dialog first = dialog();
        first.dismiss();
        unseen.performClick();
        dialogWith("Clean bus and we reached Pokhara on time.");   // after the loading dialog
        // Opening the unseen review updated its status on the server before its text showed.
        assertTrue(backend.state().getAsJsonArray("reviews").get(0).getAsJsonObject().get("status").getAsBoolean());
        // The row is fetched again on each try because the list may rebind it with a new view.
        waitFor(() -> text(row(list, 0), R.id.tVReadStatus).equals(context.getString(R.string.seen)));
    }

    @Test
    public void notificationHistoryShowsTheAlertsSentAfterAnEmptyLoad() throws Exception {
        NotificationsActivity a = open(NotificationsActivity.class, 3);
        // Before any booking the history is empty, so the empty-state panel shows first.
        waitFor(() -> a.findViewById(R.id.lLNoNotifications).getVisibility() == View.VISIBLE);
        // the staff phone sells a seat and locks the trip: the admin gets a ticket alert and the chalani report
        String trip = "101_" + LocalDate.now();
        // The trip id is "101_" plus today's date. Booking from STAFF_DEVICE means the alert goes
        // to the admin device this screen runs as.
        post("api/book", "{\"id\":\"" + trip + "\",\"mobileSrlNo\":\"" + STAFF_DEVICE + "\",\"seat\":[\"A1\"],\"pickupPointId\":1,\"priceDefined\":1200,"
                + "\"passengerBasicDetail\":{\"passengerName\":\"Hari Karki\",\"phoneNo\":\"9841000003\"}}");
        post("api/trip/lock", "{\"id\":\"" + trip + "\"}");
        SwipeRefreshLayout refresh = a.findViewById(R.id.refresh);
        // The listener sits in a private field, so it is read by reflection and called as a
        // pull-down would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The count of Volley network dispatcher threads is taken before the refresh.
        long threads = volleyThreads();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();   // the pull-down
        RecyclerView list = a.findViewById(R.id.rVNotifications);
        // The chalani report from the later lock is row 0, above the ticket alert from the
        // booking.
        View chalani = row(list, 0), ticket = row(list, 1);
        assertEquals(threads, volleyThreads());   // the refresh started no request threads of its own
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lLNoNotifications).getVisibility());
        assertEquals("Chalani Report", text(chalani, R.id.tVTitle));
        assertEquals("Ticket Issuance Alert", text(ticket, R.id.tVTitle));
        ticket.performClick();
        String detail = dialogText(dialog());
        for (String s : new String[]{context.getString(R.string.ticket_issued), "Himal Express", "Kathmandu - Pokhara", LocalDate.now().toString(),
                "Hari Karki", "9841000003", "A1", "Kalanki"}) assertTrue(s, detail.contains(s));
        Dialog first = dialog();
        first.dismiss();
        chalani.performClick();
        // Waits for a dialog that is not the dismissed first one, so the report dialog is the one
        // inspected.
        Dialog report = nextDialog(first);
        // Row 1 of the summary list is Ram Thapa's entry.
        View ram = row(report.findViewById(R.id.rVChalaniSummary), 1);
        assertTrue(dialogText(report).contains("Ba 2 Kha 1234"));
        assertEquals("Ram Thapa", text(ram, R.id.tVIssuedBy));
        assertEquals("1", text(ram, R.id.tVTicket));   // the ticket count, then the amount
        assertEquals("1200", text(ram, R.id.tVAmount));
    }
}
