/*
 * Robolectric tests for the operator's report screens, run against the test backend from
 * BackendTestBase. Each test first seeds data, either by posting bookings and messages or by
 * editing backend.state() directly, and only then opens a screen, because setup() starts the
 * screen's first load at once. The helpers open a screen with a fixed operator, drive the
 * framework date picker and the filter spinners, and flatten RecyclerView rows into a string that
 * can be compared. Expected dates, labels and trip ids are all derived from the shared today
 * field.
 */
package com.velvilix.bussewaoperator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hornet.dateconverter.DateConverter;
import com.hornet.dateconverter.PersianDate;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.tripBasics.SMSReportActivity;
import com.velvilix.bussewaoperator.activities.tripBasics.StaffDutyRosterActivity;
import com.velvilix.bussewaoperator.model.OperatorDTO;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.util.MonthNames;
import backend.Backend;

/** The operator's reports from the drawer: summary, cancellations, SMS and the staff duty roster. */
public class ReportsTest extends BackendTestBase {
    /**
     * Every trip id, picked date and expected label in a test comes from this one value, so they
     * agree with each other.
     */
    private final LocalDate today = LocalDate.now();

    /** A drawer screen, started as TripsActivity.startActivityForOperator starts it (Himal Yatayat). */
    private <T extends Activity> T open(Class<T> screen) {
        // The operator is built from JSON with id 3, both flags true and the name "Himal Yatayat",
        // which the SMS test later expects at the start of the message text.
        OperatorDTO.OperatorsBean op = new Gson().fromJson("{\"id\":3,\"name\":\"Himal Yatayat\",\"smsAuthorization\":true,\"admin\":true}", OperatorDTO.OperatorsBean.class);
        // setup() runs the screen through create, start and resume, so its first report request is
        // already under way when this returns; callers wait for rows or dialogs before asserting.
        return Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("operatorDTO", op)).setup().get();
    }

    /** Books (or with bookStatus 0 cancels) seats; returns the ticket id. */
    private String book(String device, String template, LocalDate day, String seats, int price, String extra) throws Exception {
        // The trip id is the template, an underscore and the ISO date, for example
        // "101_2025-04-14", the same form that asked() looks up. seats is a raw JSON fragment and
        // extra is appended verbatim, so it must begin with a comma, as in ",\"bookStatus\":0".
        JsonObject r = post("api/book", "{\"id\":\"" + template + "_" + day + "\",\"mobileSrlNo\":\"" + device + "\",\"seat\":[" + seats + "],\"priceDefined\":" + price
                + extra + ",\"passengerBasicDetail\":{\"passengerName\":\"Maya\",\"phoneNo\":\"9841000002\",\"remark\":\"changed plans\"}}");
        // The whole response is the failure message, so a refused booking shows what the backend
        // replied.
        assertEquals(r.toString(), "success", r.get("status").getAsString());
        // Yields "" when the reply has no ticketId, for example for a cancellation.
        return r.has("ticketId") ? r.get("ticketId").getAsString() : "";
    }

    /** Taps the date field and picks the day in the framework date picker. */
    private static void pickDate(Activity a, int field, LocalDate day) {
        // The click must open a DatePickerDialog; the cast fails if the screen shows any other
        // dialog.
        a.findViewById(field).performClick();
        DatePickerDialog p = (DatePickerDialog) dialog();
        // DatePicker months are zero-based, so 1 May 2024 is passed as 2024, 4, 1.
        p.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        press(p, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Joins the visible texts of the first count rows, with ';' after each text and '|' after each
     * row, for example "Himal Admin;1;1200;|". A count of 0 waits for an empty adapter and returns
     * "".
     */
    private static String rows(RecyclerView rv, int count) {
        // A row without a bound holder gives null from findViewHolderForAdapterPosition. Waiting
        // until the last row is bound makes the loop below safe for every index below count.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count && (count == 0 || rv.findViewHolderForAdapterPosition(count - 1) != null));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            ViewGroup row = (ViewGroup) rv.findViewHolderForAdapterPosition(i).itemView;
            collectTexts(row, sb);
            sb.append('|');
        }
        return sb.toString();
    }

    private static void collectTexts(View v, StringBuilder sb) {
        // Only VISIBLE TextViews contribute, so a GONE message body is left out, while button
        // labels such as "Show staff" are included. Children are visited depth-first in layout
        // order.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append(';');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), sb);
    }

    private static void pick(Spinner s, String item) {
        // Selects the first item whose toString matches exactly and throws AssertionError when
        // none does, so an option missing from the list fails the test.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).toString().equals(item)) { s.setSelection(i); return; }
        throw new AssertionError("no " + item);
    }

    private static void loaded() { waitFor(() -> dialog() == null || !dialogText(dialog()).contains("Please wait")); }

    /** Today: the online sale (2 seats, Rs 2000), the admin's 1 seat and Ram's 1 + 2 seats; yesterday the online sale and the admin's 1 seat. */
    private void sales() throws Exception {
        // Going by the expectations below, ADMIN_DEVICE sells as "Himal Admin" and STAFF_DEVICE as
        // "Ram Thapa". Template 101 is Kathmandu - Pokhara.
        book(ADMIN_DEVICE, "101", today, "\"A1\"", 1200, "");
        book(STAFF_DEVICE, "101", today, "\"B1\"", 1200, "");
        book(STAFF_DEVICE, "102", today, "\"A1\",\"A2\"", 900, "");
        book(ADMIN_DEVICE, "101", today.minusDays(1), "\"A1\"", 1000, "");
    }

    /**
     * A null argument picks the spinner's placeholder, so that field does not narrow the report.
     * The three spinners are set in order and then the dialog is confirmed.
     */
    private void filter(Activity a, String route, String issuer, String date) {
        a.findViewById(R.id.iVFilter).performClick();
        Dialog d = dialog();
        pick(d.findViewById(R.id.spinnerRoute), route == null ? context.getString(R.string.select_route) : route);
        pick(d.findViewById(R.id.spinnerIssuedBy), issuer == null ? context.getString(R.string.select_issue_by) : issuer);
        pick(d.findViewById(R.id.spinnerTripDate), date == null ? context.getString(R.string.select_trip_date) : date);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theSummaryGroupsByIssuerAndItsFiltersNarrowEachOther() throws Exception {
        sales();
        SummaryReportActivity a = open(SummaryReportActivity.class);
        RecyclerView rv = a.findViewById(R.id.rVSummary);
        String grouped = rows(rv, 3);
        // Ram's total comes from 1 seat at 1200 plus 2 seats at 900, giving 3 seats and 3000.
        assertTrue(grouped, grouped.contains("Himal Admin;1;1200;") && grouped.contains("Online (eSewa);2;2000;") && grouped.contains("Ram Thapa;3;3000;"));
        assertEquals("6", text(a.getWindow().getDecorView(), R.id.tVTotalTkts));
        // The totals add up as 1 + 2 + 3 = 6 tickets and 1200 + 2000 + 3000 = Rs. 6200.
        assertEquals("Rs. 6200", text(a.getWindow().getDecorView(), R.id.tVTotalSum));
        // route and issuer together
        filter(a, "Kathmandu - Pokhara", "Ram Thapa", null);
        // Only Ram's B1 on template 101 is left, shown under a "- date -" trip header.
        assertEquals("- " + today + " -;Kathmandu - Pokhara;Ram Thapa;1;1200;|", rows(rv, 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lLFilterHeader).getVisibility());
        // the issuer matches nothing on that route: the trip date after it doesn't bring the rest back
        filter(a, "Kathmandu - Chitwan", "Himal Admin", today.toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lLNoReport).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
        // back to the grouped view
        a.findViewById(R.id.iVFilter).performClick();
        // tVSummary in the filter dialog drops all filters and shows the three grouped rows again.
        dialog().findViewById(R.id.tVSummary).performClick();
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lLSummaryHeader).getVisibility());
    }

    @Test
    public void theSummaryFollowsPickedDatesAndARangeWithNothingIsEmpty() throws Exception {
        sales();
        SummaryReportActivity a = open(SummaryReportActivity.class);
        RecyclerView rv = a.findViewById(R.id.rVSummary);
        rows(rv, 3);
        pickDate(a, R.id.lLDateFrom, today.minusDays(1));
        pickDate(a, R.id.lLDateTo, today.minusDays(1));
        LocalDate y = today.minusDays(1);
        // Picked dates are shown unpadded as year-month-day, for example 2025-4-9.
        assertEquals(y.getYear() + "-" + y.getMonthValue() + "-" + y.getDayOfMonth(), text(a.getWindow().getDecorView(), R.id.tVDateFrom));
        // Picking the dates only sets the labels; btnDone runs the query.
        a.findViewById(R.id.btnDone).performClick();
        String yesterday = rows(rv, 2);
        // Yesterday holds the admin's seat at 1000 and the online sale of 2 seats for 2000.
        assertTrue(yesterday, yesterday.contains("Himal Admin;1;1000;") && yesterday.contains("Online (eSewa);2;2000;"));
        pickDate(a, R.id.lLDateFrom, LocalDate.of(2024, 1, 1));
        pickDate(a, R.id.lLDateTo, LocalDate.of(2024, 1, 2));
        a.findViewById(R.id.btnDone).performClick();
        // rows(rv, 0) waits until the adapter is empty, so the totals read below are those of the
        // empty range.
        rows(rv, 0);
        assertEquals("0", text(a.getWindow().getDecorView(), R.id.tVTotalTkts));
        assertEquals("Rs. 0", text(a.getWindow().getDecorView(), R.id.tVTotalSum));
    }

    @Test
    public void withNoReportTheSummaryFilterStaysShut() {
        // The backend is stopped before the screen opens, so its first load fails and no report is
        // ever held.
        backend.stop();
        SummaryReportActivity a = open(SummaryReportActivity.class);
        dialogWith("Cannot reach the server").dismiss();
        a.findViewById(R.id.iVFilter).performClick();
        assertNull(dialog());
        // Port 0 lets the system choose any free port for the new backend.
        backend = Backend.start(0);
    }

    @Test
    public void aToDateBeforeTheDefaultFromIsRefused() {
        // Picking yesterday as the To date is refused. The label keeps the R.string.date
        // placeholder and a dialog with the from_section text appears, which must be dismissed
        // before the next screen.
        for (Class<? extends Activity> screen : List.of(SummaryReportActivity.class, SMSReportActivity.class)) {
            Activity a = open(screen);
            pickDate(a, R.id.lLDateTo, today.minusDays(1));
            assertEquals(screen.getSimpleName(), context.getString(R.string.date), text(a.getWindow().getDecorView(), R.id.tVDateTo));
            dialogWith(context.getString(R.string.from_section)).dismiss();
        }
    }

    @Test
    public void aOneDayRangeIsAcceptedWithToPickedBeforeFrom() throws Exception {
        // The expected label is unpadded, for example 2025-4-9.
        String day = today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth();
        for (Class<? extends Activity> screen : List.of(SummaryReportActivity.class, SMSReportActivity.class, CancelReportActivity.class)) {
            Activity a = open(screen);
            pickDate(a, R.id.lLDateTo, today);
            // The From pick carries a slightly later time of day than the To pick, so the one-day
            // range must be judged by date alone.
            Thread.sleep(5);   // picked a moment later, on the same day
            pickDate(a, R.id.lLDateFrom, today);
            assertEquals(screen.getSimpleName(), day, text(a.getWindow().getDecorView(), R.id.tVDateFrom));
        }
    }

    @Test
    public void cancellationsShowInTheAlignedTableAndFilterByCancelOrIssueDate() throws Exception {
        // A1 and A2 are booked, then A2 is cancelled. Next, B1 is booked by the staff device and
        // cancelled from the admin device, which makes two cancellation records.
        book(ADMIN_DEVICE, "101", today, "\"A1\",\"A2\"", 1200, "");
        book(ADMIN_DEVICE, "101", today, "\"A2\"", 0, ",\"bookStatus\":0");
        book(STAFF_DEVICE, "102", today, "\"B1\"", 900, "");
        book(ADMIN_DEVICE, "102", today, "\"B1\"", 0, ",\"bookStatus\":0");
        // the second one as if sold on 1 May 2024 and cancelled on 3 May
        JsonObject old = backend.state().getAsJsonArray("cancellations").get(1).getAsJsonObject();
        old.addProperty("issuedDate", "2024-05-01 09:00:00");
        old.addProperty("cancelDate", "2024-05-03 10:30:00");
        CancelReportActivity a = open(CancelReportActivity.class);
        TableLayout body = a.findViewById(R.id.tableLCancelR);
        TableLayout header = a.findViewById(R.id.tableHeader);
        waitFor(() -> body.getChildCount() == 2 && a.findViewById(R.id.scrollMain).getVisibility() == View.VISIBLE);
        TableRow first = (TableRow) body.getChildAt(0), head = (TableRow) header.getChildAt(0);
        assertEquals("A2", text(first, R.id.tVSeat));
        // The cancelled seat shows its booked price of 1200, not the 0 sent with the cancellation.
        assertEquals("1200", text(first, R.id.tVAmount));
        // The passenger cell joins name and phone with " \n ".
        assertEquals("Maya \n 9841000002", text(first, R.id.tVPassenger));
        assertEquals("Himal Admin", text(first, R.id.tVCanceledBy));
        assertEquals(context.getString(R.string.seats), text(head, R.id.tVSeat));
        // The header table's second child is the scroll view holding the body, so the header stays
        // separate from the scrolled rows.
        assertEquals(a.findViewById(R.id.sVTable), header.getChildAt(1));
        // Checks alignment: every header cell's fixed width must be at least the measured width of
        // the same column in both body rows.
        for (int c = 0; c < head.getChildCount(); c++)
            for (int r = 0; r < 2; r++)
                assertTrue(head.getChildAt(c).getLayoutParams().width >= ((TableRow) body.getChildAt(r)).getChildAt(c).getMeasuredWidth());
        // by cancel date: today only
        Spinner kind = a.findViewById(R.id.spinnerStatusType);
        // Index 1 filters by cancel date and shows the date fields. settle lets the selection
        // listener run first.
        kind.setSelection(1);
        settle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lLDateLayout).getVisibility());
        pickDate(a, R.id.lLDateFrom, today);
        pickDate(a, R.id.lLDateTo, today);
        a.findViewById(R.id.btnDone).performClick();
        waitFor(() -> body.getChildCount() == 1 && a.findViewById(R.id.scrollMain).getVisibility() == View.VISIBLE);
        // Only A2 matches, because B1's cancel date was moved to 2024.
        assertEquals("A2", text(body.getChildAt(0), R.id.tVSeat));
        // by issue date, unpadded 2024-5-1
        kind.setSelection(2);
        settle(100);
        pickDate(a, R.id.lLDateFrom, LocalDate.of(2024, 5, 1));
        pickDate(a, R.id.lLDateTo, LocalDate.of(2024, 5, 1));
        assertEquals("2024-5-1", text(a.getWindow().getDecorView(), R.id.tVDateTo));
        a.findViewById(R.id.btnDone).performClick();
        waitFor(() -> text(body, R.id.tVSeat).equals("B1") && a.findViewById(R.id.scrollMain).getVisibility() == View.VISIBLE);
        // The cancel timestamp is split into a date line and a time line.
        assertEquals("2024-05-03\n10:30:00", text(body.getChildAt(0), R.id.tVCancelDate));
        // nothing issued then
        pickDate(a, R.id.lLDateFrom, LocalDate.of(2023, 1, 1));
        pickDate(a, R.id.lLDateTo, LocalDate.of(2023, 1, 2));
        a.findViewById(R.id.btnDone).performClick();
        // An empty range shows the no_report dialog and hides the table.
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.no_report)));
        assertEquals(View.GONE, a.findViewById(R.id.scrollMain).getVisibility());
    }

    @Test
    public void smsSentBetweenTwoDatesShowAndHideTheirText() throws Exception {
        // Each seat is booked and its ticket id is sent as ticketSrlNo with actionIndex 1; the
        // backend must answer status 1 both times.
        for (String seat : new String[]{"\"C2\"", "\"D2\""})
            assertEquals(1, post("api/ticket/message", "{\"actionIndex\":1,\"ticketSrlNo\":\"" + book(ADMIN_DEVICE, "101", today, seat, 1200, "") + "\"}").get("status").getAsInt());
        SMSReportActivity a = open(SMSReportActivity.class);
        RecyclerView rv = a.findViewById(R.id.rVSMSReport);
        String shown = rows(rv, 2);
        // Rows start with the passenger's phone number. The message body is not in the string
        // because it is GONE.
        assertTrue(shown, shown.startsWith("9841000002;") && shown.contains("Customer mTicket"));
        assertEquals("2", text(a.getWindow().getDecorView(), R.id.tVTotalMsg));
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        TextView message = row.findViewById(R.id.tVSentMsg);
        assertEquals(View.GONE, message.getVisibility());
        row.findViewById(R.id.btnShowSMS).performClick();
        // The show button toggles the body to VISIBLE and relabels itself hide_sms; a second click
        // hides it again.
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().startsWith("Himal Yatayat ticket "));
        assertEquals(context.getString(R.string.hide_sms), text(row, R.id.btnShowSMS));
        row.findViewById(R.id.btnShowSMS).performClick();
        assertEquals(View.GONE, message.getVisibility());
        // unpadded picked dates: 1 January .. today leaves out one sent last year
        backend.state().getAsJsonArray("messages").get(1).getAsJsonObject().addProperty("sentDate", (today.getYear() - 1) + "-12-31 18:00:00");
        pickDate(a, R.id.lLDateFrom, LocalDate.of(today.getYear(), 1, 1));
        pickDate(a, R.id.lLDateTo, today);
        assertEquals(today.getYear() + "-1-1", text(a.getWindow().getDecorView(), R.id.tVDateFrom));
        a.findViewById(R.id.btnDone).performClick();
        rows(rv, 1);
        // a range with nothing sent
        pickDate(a, R.id.lLDateFrom, LocalDate.of(2024, 1, 1));
        pickDate(a, R.id.lLDateTo, LocalDate.of(2024, 1, 2));
        a.findViewById(R.id.btnDone).performClick();
        // A range with nothing sent shows the no_message dialog.
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.no_message)));
    }

    /**
     * Settling first gives the refresh time to begin; otherwise the wait below could pass before
     * any loading has started.
     */
    private static void rosterLoaded(Activity a) {
        SwipeRefreshLayout refresh = a.findViewById(R.id.refresh);
        settle(100);
        waitFor(() -> !refresh.isRefreshing());
    }

    /**
     * True when the backend's trips state has that id as a key, for example "101_2025-04-14"; the
     * tests take this to mean the roster requested that trip.
     */
    private boolean asked(String tripId) { return backend.state().getAsJsonObject("trips").has(tripId); }

    @Test
    public void theRosterListsTheDaysBusesEachWithItsStaffAndNothingWhenNoneRun() throws Exception {
        StaffDutyRosterActivity a = open(StaffDutyRosterActivity.class);
        rosterLoaded(a);
        RecyclerView rv = a.findViewById(R.id.rVStaffReport);
        assertEquals("Himal Express;6:30 AM;Kathmandu - Pokhara;Ac Deluxe;Show staff;|", rows(rv, 1));
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.btnShowStaff).performClick();
        RecyclerView staff = row.findViewById(R.id.rVStaffDetails);
        // The expanded row holds a nested list with one row per staff member: name, phone and
        // role.
        assertEquals("Hari Bahadur;9811111111;Driver;|Shyam Karki;9811111112;Conductor;|", rows(staff, 2));
        row.findViewById(R.id.btnShowStaff).performClick();
        assertEquals(View.GONE, staff.getVisibility());
        // no trip of the operator runs the next day
        backend.state().getAsJsonArray("templates").get(0).getAsJsonObject().addProperty("daily", false);
        backend.state().getAsJsonArray("templates").get(1).getAsJsonObject().addProperty("daily", false);
        a.findViewById(R.id.image_button_next).performClick();
        rosterLoaded(a);
        assertTrue(dialogText(dialog()).contains(context.getString(R.string.no_detail_found)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lLNoData).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
    }

    @Test
    public void aRecycledRosterRowStartsCollapsedWithTheShowLabel() throws Exception {
        JsonArray templates = backend.state().getAsJsonArray("templates");
        // Twelve copies of the first template, with ids "20" to "211", make 13 rows, more than fit
        // on screen, so scrolling reuses holders.
        for (int i = 0; i < 12; i++) {
            JsonObject copy = templates.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", "2" + i);
            templates.add(copy);
        }
        StaffDutyRosterActivity a = open(StaffDutyRosterActivity.class);
        rosterLoaded(a);
        RecyclerView rv = a.findViewById(R.id.rVStaffReport);
        waitFor(() -> rv.getAdapter().getItemCount() == 13 && rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnShowStaff).performClick();
        settle(100);
        // Scrolls 100 px at a time. After each step, every attached row's button label must match
        // whether its staff list is shown, so a holder reused from the expanded first row must
        // come back with show_staff.
        while (rv.canScrollVertically(1)) {   // row by row, so the expanded row's holder is bound again further down
            rv.scrollBy(0, 100);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View r = rv.getChildAt(i);
                assertEquals(context.getString(r.findViewById(R.id.rVStaffDetails).isShown() ? R.string.hide_staff : R.string.show_staff), text(r, R.id.btnShowStaff));
            }
        }
    }

    @Test
    public void theRosterDateComesFromTheNepaliOrTheEnglishPickerAsTheDateSettingSays() throws Exception {
        // no setting (or "Nepali"): a BS label and the Nepali picker; 1 Baisakh 2082 is 14 April 2025
        StaffDutyRosterActivity a = open(StaffDutyRosterActivity.class);
        rosterLoaded(a);
        PersianDate bs = new DateConverter().getNepaliDate(Calendar.getInstance());
        // getMonth is zero-based, so 1 is added before looking up the month name.
        assertEquals(bs.getDay() + " " + MonthNames.getMonthName(bs.getMonth() + 1) + " " + bs.getYear(), text(a.getWindow().getDecorView(), R.id.date_textview));
        a.findViewById(R.id.date_textview).performClick();
        settle(200);
        // The Nepali picker is a DialogFragment, the first fragment of the support fragment
        // manager.
        Dialog picker = ((DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().getFragments().get(0)).getDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collectWheels(picker.getWindow().getDecorView(), wheels);
        // Wheels are in year, month, day order, with month zero-based: 2082, 0, 1 is 1 Baisakh
        // 2082, which is 14 April 2025, hence trip 101_2025-04-14.
        wheels.get(0).setValue(2082);
        wheels.get(1).setValue(0);
        wheels.get(2).setValue(1);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        rosterLoaded(a);
        assertEquals("1 Baisakh 2082", text(a.getWindow().getDecorView(), R.id.date_textview));
        assertTrue(asked("101_2025-04-14"));
        // English: a "d MMM yyyy" label and the framework picker
        prefs().edit().putString("dateSetting", "English").apply();
        StaffDutyRosterActivity e = open(StaffDutyRosterActivity.class);
        rosterLoaded(e);
        pickDate(e, R.id.date_textview, today.plusDays(3));
        rosterLoaded(e);
        assertTrue(asked("101_" + today.plusDays(3)));
        String label = text(e.getWindow().getDecorView(), R.id.date_textview).trim();
        // The label uses "d MMM yyyy" in the default locale, for example "17 Apr 2025", and is
        // trimmed before comparing.
        assertEquals(today.plusDays(3).format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.getDefault())), label);
    }

    /**
     * Does not descend into a NumberPicker, so each wheel is counted once, in depth-first order.
     */
    private static void collectWheels(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectWheels(((ViewGroup) v).getChildAt(i), out);
    }
}
