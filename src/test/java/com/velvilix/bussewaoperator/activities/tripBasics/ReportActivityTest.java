/*
 * Tests the trip report: the list of a trip's tickets and the options dialog behind each row's
 * seat icon. Each test books tickets through the backend's booking API as the admin device, then
 * opens the report with chosen role codes and preferences. It drives one option at a time: editing
 * details, editing seats in UpdateSeatsActivity, sending an SMS, downloading a PDF or printing. It
 * checks both the list rows and the backend's ticket records. Trip, seat lookup, typing and
 * today's date come from SeatBookingTest.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import static com.velvilix.bussewaoperator.activities.tripBasics.SeatBookingTest.seat;
import static com.velvilix.bussewaoperator.activities.tripBasics.SeatBookingTest.today;
import static com.velvilix.bussewaoperator.activities.tripBasics.SeatBookingTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class ReportActivityTest extends BackendTestBase {
    /**
     * The report most recently built by open(); row() and options() read from it.
     */
    private Activity report;

    /** A ticket booked by the admin's counter; returns its id. */
    private String book(String template, String seats, String phone) throws Exception {
        // Each seat is booked at 1000 with pickup point 1 and agent, remark and ticket number set;
        // the response's ticketId is returned.
        return post("api/book", "{\"id\":\"" + template + "_" + today() + "\",\"mobileSrlNo\":\"" + ADMIN_DEVICE + "\",\"seat\":[" + seats
                + "],\"priceDefined\":1000,\"discount\":0,\"pickupPointId\":1,\"detailStatus\":2,\"passengerBasicDetail\":{\"passengerName\":\"Bishnu Rai\","
                + "\"phoneNo\":\"" + phone + "\",\"agent\":\"Thamel Tours\",\"remark\":\"front\",\"ticketNo\":\"T-5\"}}").get("ticketId").getAsString();
    }

    private JsonObject ticket(String id) {
        // Linear search over the backend's tickets; null when no ticket has the id.
        for (JsonObject k : backend.tickets()) if (k.get("id").getAsString().equals(id)) return k;
        return null;
    }

    /** The report as a trip row's report icon opens it, with these role codes granted. */
    private void open(String template, long day, boolean sms, Integer... roles) throws Exception {
        // All preferences are committed synchronously before the activity is built, so the report
        // reads them on creation.
        loginAdmin();
        prefs().edit().putString("roleArray", Arrays.toString(roles)).putBoolean("smsAuthorization", sms).putString("agentName", "Himal Admin")
                .putBoolean("containsData", true).putBoolean("checkAgentName", true).putBoolean("pickUpPoint", true).putBoolean("ticketNumber", true)
                .putString("operatorSelected", "Himal Yatayat").commit();
        // The storage permission is granted so the PDF download can write its file.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "currentTIme" gives the report its reference time; passing one a day earlier makes the
        // trip count as past.
        Intent i = new Intent(context, ReportActivity.class).putExtra("tripDetail", SeatBookingTest.trip(backend, template)).putExtra("currentTIme", day);
        report = Robolectric.buildActivity(ReportActivity.class, i).setup().get();
        ListView list = report.findViewById(R.id.listViewSeatsReport);
        // Rows fill asynchronously; this waits until at least one row is laid out.
        waitFor(() -> list.getChildCount() > 0);
    }

    /**
     * Defaults: template 101, the current time and SMS authorization on.
     */
    private void open(Integer... roles) throws Exception { open("101", System.currentTimeMillis(), true, roles); }

    /**
     * getChildAt indexes visible children, so index i equals list position i only while the list
     * is not scrolled.
     */
    private View row(int i) { return ((ListView) report.findViewById(R.id.listViewSeatsReport)).getChildAt(i); }

    private Dialog options(int row) {
        row(row).findViewById(R.id.iVSeat).performClick();
        settle(100);
        return dialog();
    }

    /**
     * The top dialog may be a framework or an AppCompat AlertDialog, and each class has its own
     * getButton, so both are handled.
     */
    private static void positive() {
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        settle(100);
    }

    private static void waitForText(String s) { waitFor(() -> dialog() != null && dialogText(dialog()).contains(s)); }

    // ---- job 1 ----

    @Test
    public void listsTheTripsTicketsWithTheIssueDateInBs() throws Exception {
        String id = book("101", "\"A2\",\"B2\"", "9841234567");
        // The issue date is overwritten in the backend before the report loads, so the row shows
        // this fixed value.
        ticket(id).addProperty("issuedDate", "2024-05-01 14:30:00");
        open(2);
        assertEquals("Kathmandu - Pokhara", text(report.findViewById(android.R.id.content), R.id.textViewRouteName));
        // Row 0 is an online sale already present in the backend, so the new booking is row 1.
        assertEquals("Maya Rai - 9841000001", text(row(0), R.id.passenger));   // the online sale
        View r = row(1);
        assertEquals("A2,B2", text(r, R.id.seat_number));
        assertEquals("Thamel Tours", text(r, R.id.booked_by));
        assertEquals("Bishnu Rai - 9841234567", text(r, R.id.passenger));
        assertEquals("Kalanki", text(r, R.id.boarding_point));
        assertEquals(id, text(r, R.id.ticket_number));
        assertEquals("front", text(r, R.id.remarks));
        // Two seats at 1000 each give the total of Rs. 2000.
        assertEquals("Rs. 2000", text(r, R.id.tVPrice));
        // 2024-05-01 is shown as 19 Baisakh 2081 in the BS calendar, and 14:30 as 2:30 PM.
        assertEquals("19 Baisakh 2081 2:30 PM", text(r, R.id.tVIssueDate));
    }

    @Test
    public void aTicketIssuedInTheNoonHourShowsPm() throws Exception {
        ticket(book("101", "\"A2\"", "9841234567")).addProperty("issuedDate", "2024-05-01 12:05:59");
        open(2);
        // 12:05:59 becomes 12:05 PM: noon counts as PM, the hour stays 12 and seconds are dropped.
        assertEquals("19 Baisakh 2081 12:05 PM", text(row(1), R.id.tVIssueDate));
    }

    // ---- job 2, with an invalid phone and a failed save ----

    @Test
    public void editsATicketsDetailsChecksThePhoneAndShowsAFailedSave() throws Exception {
        String id = book("101", "\"A2\"", "9841234567");
        open(2);
        options(1).findViewById(R.id.lLEditDetails).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.eTPickUpPoint) != null);
        View form = dialog().getWindow().getDecorView();
        assertEquals("Thamel Tours", text(form, R.id.eTAgentName));
        assertEquals("Kalanki", text(form, R.id.eTPickUpPoint));
        assertEquals("T-5", text(form, R.id.eTicketNumber));
        type(form, R.id.eTPassengerName, "Bishnu K. Rai");
        type(form, R.id.eTPassPhoneNum, "98-ab");
        form.findViewById(R.id.buttonContinue).performClick();
        // "98-ab" fails the app's own check, so the error shows on the phone field and nothing is
        // sent.
        assertEquals(context.getString(R.string.not_valid_number), ((TextInputLayout) form.findViewById(R.id.iLPhone)).getError().toString());

        // This value passes the app's check, so the backend rejects it and the stored name stays
        // unchanged.
        type(form, R.id.eTPassPhoneNum, "9841234567ab");   // the app lets it through, the backend refuses it
        form.findViewById(R.id.buttonContinue).performClick();
        waitForText("Not a phone number: 9841234567ab");
        assertEquals("Bishnu Rai", ticket(id).get("passengerName").getAsString());
        dialog().dismiss();

        type(form, R.id.eTPassPhoneNum, "9841000099");
        form.findViewById(R.id.buttonContinue).performClick();
        waitForText(context.getString(R.string.ticket_deatils_updated));
        // Confirming the success dialog lets the report refresh row 1 with the new name and phone.
        positive();
        assertEquals("Bishnu K. Rai - 9841000099", text(row(1), R.id.passenger));
        assertEquals("Bishnu K. Rai", ticket(id).get("passengerName").getAsString());
        assertEquals("9841000099", ticket(id).get("phoneNo").getAsString());
    }

    @Test
    public void editingATicketStoresTheAgentTyped() throws Exception {
        String id = book("101", "\"A2\"", "9841234567");
        open(2);
        options(1).findViewById(R.id.lLEditDetails).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.eTAgentName) != null);
        View form = dialog().getWindow().getDecorView();
        type(form, R.id.eTPassengerName, "Bishnu Rai");
        type(form, R.id.eTPassPhoneNum, "9841234567");
        type(form, R.id.eTAgentName, "Counter Seven");
        form.findViewById(R.id.buttonContinue).performClick();
        waitForText(context.getString(R.string.ticket_deatils_updated));
        assertEquals("Counter Seven", ticket(id).get("agent").getAsString());
    }

    // ---- job 3: every ticked seat counts, seen or not ----

    @Test
    public void editsATicketsSeatsIncludingOnesNeverScrolledIntoView() throws Exception {
        String id = book("104", "\"A1\",\"A10\"", "9841234567");
        open("104", System.currentTimeMillis(), false, 2);
        options(0).findViewById(R.id.lLEditSeats).performClick();
        Intent started = shadowOf(report).getNextStartedActivityForResult().intent;
        Activity u = Robolectric.buildActivity(UpdateSeatsActivity.class, started).setup().get();
        seat(u, "A1");
        RecyclerView grid = u.findViewById(R.id.rVSeatLayout);
        // Position 45 was never bound, yet the summary lists A10, so the selection is taken from
        // the ticket's data rather than from bound views.
        assertNull(grid.findViewHolderForAdapterPosition(45));   // A10 was never bound
        assertEquals("A1, A10", text(u.findViewById(android.R.id.content), R.id.tVSelectedSeats));
        // Tapping A1 unselects it and tapping B1 adds it, leaving A10 and B1.
        seat(u, "A1").performClick();
        seat(u, "B1").performClick();
        u.findViewById(R.id.btnConfirmUpdate).performClick();
        settle(100);
        dialog().findViewById(R.id.buttonContinue).performClick();
        waitForText(context.getString(R.string.seats_updated_successful));
        positive();
        assertEquals("[\"A10\",\"B1\"]", ticket(id).get("seats").toString());
        // The update screen's result is delivered to the report by hand, and the row then shows
        // the new seats.
        shadowOf(report).receiveResult(started, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
        waitFor(() -> text(row(0), R.id.seat_number).equals("A10,B1"));
    }

    // ---- job 4, and the options each permission (and a past trip) allows ----

    @Test
    public void sendsTheMTicketBySmsAndOptionsFollowThePermissions() throws Exception {
        String id = book("101", "\"A2\"", "9841234567");
        open(3);
        Dialog o = options(1);
        // Role 3 alone hides both edit options but keeps SMS.
        assertEquals(View.GONE, o.findViewById(R.id.lLEditDetails).getVisibility());
        assertEquals(View.GONE, o.findViewById(R.id.lLEditSeats).getVisibility());
        o.findViewById(R.id.lLSendSms).performClick();
        settle(100);
        dialog().findViewById(R.id.btnOK).performClick();
        waitForText(context.getString(R.string.sms_send_successful));
        JsonObject m = backend.state().getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals(id, m.get("ticketId").getAsString());
        // The stored message holds the ticket id and the booking's phone number.
        assertEquals("9841234567", m.get("receipent").getAsString());
        dialog().dismiss();

        open("101", System.currentTimeMillis(), false, 3);   // SMS role without the operator's SMS authorization
        // Without SMS authorization, role 3 alone leaves the plain seat icon, and a tap opens no
        // new dialog.
        assertEquals(R.drawable.report_seat, shadowOf(((ImageView) row(1).findViewById(R.id.iVSeat)).getDrawable()).getCreatedFromResId());
        Dialog before = dialog();
        row(1).findViewById(R.id.iVSeat).performClick();
        assertSame(before, dialog());
        // 86400000 ms is one day, so this trip is past, and even roles 2 and 3 leave the icon with
        // no click listener.
        open("101", System.currentTimeMillis() - 86400000L, true, 2, 3);   // a past trip
        assertTrue(!row(1).findViewById(R.id.iVSeat).hasOnClickListeners());
    }

    // ---- job 5 ----

    @Test
    public void downloadsTheTicketPdfIntoTheAppsFolder() throws Exception {
        // The external storage is reported as mounted so the download can use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String id = book("101", "\"A2\"", "9841234567");
        open(2);
        options(1).findViewById(R.id.lLDownloadPDF).performClick();
        waitForText(context.getString(R.string.ticket_pdf_download));
        File pdf = new File(Environment.getExternalStorageDirectory(), "BSOP/Ticket " + id + ".pdf");
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // The file starts with the "%PDF" header and is over 500 bytes.
        assertEquals("%PDF", new String(bytes, 0, 4));
        assertTrue(bytes.length > 500);
        positive();   // "show ticket" hands the file to a PDF viewer through the app's FileProvider
        Intent view = shadowOf(report).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The space in "Ticket <id>.pdf" is encoded as %20 in the content URI.
        assertEquals("content://com.velvilix.bussewaoperator.provider/external_files/BSOP/Ticket%20" + id + ".pdf", view.getData().toString());
    }

    // ---- job 6: up to where the blanked serial-port UUID stops it ----

    @Test
    public void printingStopsAtTheBlankedSerialPortUuid() throws Exception {
        // An enabled adapter with one bonded device named "Receipt printer" is set up before the
        // report opens.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Receipt printer");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        book("101", "\"A2\"", "9841234567");
        open(2);
        options(1).findViewById(R.id.lLPrintTicket).performClick();
        waitForText(context.getString(R.string.ask_print_ticket));
        try {
            // The positive answer is expected to throw; if it returns, the test fails.
            positive();
            fail("the print dialog opened");
        } catch (LinkageError e) {   // ReceiptPrintDialog's static UUID.fromString(""); later tries in the same JVM: "Could not initialize class"
            assertTrue(e instanceof ExceptionInInitializerError ? e.getCause().getMessage().startsWith("Invalid UUID string")
                    : e.getMessage().contains("app.util.ReceiptPrintDialog"));
        }
    }
}
