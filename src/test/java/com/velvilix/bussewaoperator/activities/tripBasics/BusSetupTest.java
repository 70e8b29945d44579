/*
 * Tests the trip-row settings screen and the two screens it opens: bus-number setup and staff
 * selection. Each test first writes role codes into the "roleArray" preference. It then builds the
 * activity from operator and trip extras, taps views and waits on dialogs that appear
 * asynchronously. It checks what the screen shows and what the backend's JSON state holds
 * afterwards. The tests grant 4 to change the bus number, 5 the bus name, 6 the vehicle type and 7
 * the staff. Tests that stop the backend start a new one and point ApiUrls.baseUrl at it, so later
 * calls reach the running server.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import app.util.ApiUrls;
import backend.Backend;

/** A trip row's settings: bus name, vehicle type, bus number and the trip's staff. */
public class BusSetupTest extends BackendTestBase {
    /**
     * Trip keys are the template id, an underscore and this date, so setup, tripState and the
     * direct bus-number intent all name the same trip for the day the test runs.
     */
    private final String today = LocalDate.now().toString();

    /** The screen as the trip row's settings icon opens it, with these role codes. */
    private BusSetupActivity setup(String template, String roles) {
        // The roles are written before the activity is built, because the section visibility is
        // asserted right after setup with nothing that would reread them.
        prefs().edit().putString("roleArray", roles).apply();
        // Gson builds the operator bean from inline JSON; the same operator id 3 is passed
        // directly as "operatorId" when the bus-number screen is opened on its own.
        OperatorDTO.OperatorsBean op = new Gson().fromJson("{\"id\":3,\"name\":\"Himal Yatayat\",\"admin\":true}", OperatorDTO.OperatorsBean.class);
        // The backend's trip JSON for this template and day goes through Gson into a TripsDTO, so
        // the extra has the same shape the app parses from the server.
        TripsDTO trip = new Gson().fromJson(backend.trip(template, today).toString(), TripsDTO.class);
        Intent i = new Intent(context, BusSetupActivity.class).putExtra("operatorDTO", op).putExtra("tripDetail", trip);
        // setup() runs the activity through create, start and resume, so views are laid out and
        // their visibility can be read at once.
        return Robolectric.buildActivity(BusSetupActivity.class, i).setup().get();
    }

    /**
     * Returns the raw visibility constant, which the tests compare with View.VISIBLE or View.GONE.
     */
    private static int shown(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    /** The dialog on top once it holds the view id (the progress dialog is shown first). */
    private static Dialog dialogWith(int id) {
        // A progress dialog shows first while data loads, so waiting only for a non-null dialog
        // could return it; this polls until the top dialog actually holds the requested view.
        waitFor(() -> dialog() != null && dialog().findViewById(id) != null);
        return dialog();
    }

    private static void pick(Spinner s, String item) {
        // Items are matched by their toString() text and the first match is selected; if none
        // matches the AssertionError names the missing item, so a wrong label fails clearly
        // instead of leaving the prompt selected.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).toString().equals(item)) { s.setSelection(i); return; }
        throw new AssertionError("no " + item + " in the spinner");
    }

    private JsonObject last(String coll) {
        // The newest record the app created is the last element of that backend collection; an
        // empty collection would throw an index error here.
        return backend.state().getAsJsonArray(coll).asList().get(backend.state().getAsJsonArray(coll).size() - 1).getAsJsonObject();
    }

    /**
     * For example, template "101" reads the trip stored under "101_" plus today's date.
     */
    private JsonObject tripState(String template) { return backend.state().getAsJsonObject("trips").getAsJsonObject(template + "_" + today); }

    @Test
    public void theSummaryShowsTheTripAndEachSectionOnlyWithItsPermission() {
        // All four section codes are granted, so every section should show and the no-role notice
        // should be hidden.
        BusSetupActivity a = setup("101", "[4,5,6,7]");
        View root = a.getWindow().getDecorView();
        assertEquals("Kathmandu - Pokhara", text(root, R.id.tVRoute));
        assertEquals("Ba 2 Kha 1234", text(root, R.id.tVNewBusNum));
        assertEquals("Himal Express", text(root, R.id.tVNewBusName));
        assertEquals("Ac Deluxe", text(root, R.id.tVNewBusType));
        assertEquals("36", text(root, R.id.tVTotalSeats));
        assertEquals("34", text(root, R.id.tVAvailableSeats));
        a.findViewById(R.id.tVMultiPrice).performClick();
        // The multi-price dialog lists each fare on its own line, here 1000 followed by 1200.
        assertTrue(dialogText(dialog()).contains("1000\n1200"));
        for (int id : new int[]{R.id.rLBusNoSetup, R.id.rLBusNameSetup, R.id.rLBusTypeSetup, R.id.rLStaffSetup}) assertEquals(View.VISIBLE, shown(a, id));
        assertEquals(View.GONE, shown(a, R.id.lLNoRole));
        // only the bus-name permission: only that section
        a = setup("101", "[5]");
        assertEquals(View.VISIBLE, shown(a, R.id.rLBusNameSetup));
        for (int id : new int[]{R.id.rLBusNoSetup, R.id.rLBusTypeSetup, R.id.rLStaffSetup, R.id.lLNoRole}) assertEquals(View.GONE, shown(a, id));
        // none of the four: the no-role notice
        a = setup("101", "[1,2]");
        assertEquals(View.VISIBLE, shown(a, R.id.lLNoRole));
        assertEquals(View.GONE, shown(a, R.id.rLBusNameSetup));
        // a TataSumo gets its own icon, not the Sumo one
        backend.state().getAsJsonArray("templates").get(2).getAsJsonObject().addProperty("daily", true);
        a = setup("103", "[5]");
        // The resource id the ImageView's drawable came from shows which vehicle icon the screen
        // chose.
        assertEquals(R.drawable.tatasumo, shadowOf(((ImageView) a.findViewById(R.id.iVBusIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theBusNameIsPickedFromTheListOrAddedAndAnEmptyNameIsRefused() {
        BusSetupActivity a = setup("101", "[5]");
        a.findViewById(R.id.tVBusNameChange).performClick();
        Dialog d = dialogWith(R.id.spinnerSetup);
        Spinner names = d.findViewById(R.id.spinnerSetup);
        // Three entries: the prompt at position 0 and two bus names.
        assertEquals(3, names.getCount());
        assertEquals(context.getString(R.string.please_select_bus_name), names.getItemAtPosition(0));
        // The amenities block stays hidden for bus names; the vehicle-type dialog shows it.
        assertEquals(View.GONE, d.findViewById(R.id.lLAmenities).getVisibility());
        pick(names, "Blue Sky");
        d.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> !d.isShowing());
        assertEquals("Blue Sky", text(a.getWindow().getDecorView(), R.id.tVNewBusName));
        // The trip stores the chosen name's id, 2, not its text.
        assertEquals(2, tripState("101").get("busName").getAsInt());
        // The dialog left on top after saving is dismissed so the next tap starts from a clear
        // screen.
        dialog().dismiss();
        // add a new one: an empty name gets the backend's refusal and the dialog stays
        a.findViewById(R.id.tVBusNameChange).performClick();
        Dialog d2 = dialogWith(R.id.spinnerSetup);
        d2.findViewById(R.id.buttonAddNew).performClick();
        assertEquals(View.VISIBLE, d2.findViewById(R.id.lLAddNew).getVisibility());
        d2.findViewById(R.id.buttonSave).performClick();
        // The refusal comes from the backend in a separate dialog on top of d2, so this waits for
        // a dialog that is not d2 and contains the message.
        waitFor(() -> dialog() != d2 && dialog() != null && dialogText(dialog()).contains("Enter a name"));
        assertTrue(d2.isShowing());
        dialog().dismiss();
        ((EditText) d2.findViewById(R.id.eTValue)).setText("Sagarmatha Express");
        d2.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> !d2.isShowing());
        assertEquals("Sagarmatha Express", text(a.getWindow().getDecorView(), R.id.tVNewBusName));
        assertEquals("Sagarmatha Express", last("busNames").get("name").getAsString());
        // The newly created name's id is the one the trip now points at, which shows creation and
        // assignment happened in one save.
        assertEquals(last("busNames").get("id").getAsInt(), tripState("101").get("busName").getAsInt());
    }

    @Test
    public void aNewVehicleTypeCarriesItsAmenities() {
        BusSetupActivity a = setup("101", "[6]");
        a.findViewById(R.id.tVBusTypeChange).performClick();
        Dialog d = dialogWith(R.id.spinnerSetup);
        assertEquals(context.getString(R.string.please_select_vehicle_type), ((Spinner) d.findViewById(R.id.spinnerSetup)).getItemAtPosition(0));
        assertEquals(View.VISIBLE, d.findViewById(R.id.lLAmenities).getVisibility());
        // Add-new switches the dialog from the spinner to the free-text value field.
        d.findViewById(R.id.buttonAddNew).performClick();
        ((EditText) d.findViewById(R.id.eTValue)).setText("Sofa Seater");
        ((EditText) d.findViewById(R.id.eTAmenities)).setText("AC");
        // The add icon commits "AC" as one amenity; "WiFi" is then typed into the field without
        // pressing it again, and the stored array shows the text still in the field is saved too.
        d.findViewById(R.id.iVAddAmenities).performClick();
        ((EditText) d.findViewById(R.id.eTAmenities)).append("WiFi");
        d.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> !d.isShowing());
        assertEquals("Sofa Seater", text(a.getWindow().getDecorView(), R.id.tVNewBusType));
        JsonObject type = last("vehicleTypes");
        assertEquals("[\"AC\",\"WiFi\"]", type.get("amenities").toString());
        // The trip's busType is set to the id of the vehicle type just created.
        assertEquals(type.get("id").getAsInt(), tripState("101").get("busType").getAsInt());
    }

    @Test
    public void aBusNumberIsAssignedAndComesBackButOneTakenThatDayIsRefused() {
        BusSetupActivity a = setup("102", "[4]");
        a.findViewById(R.id.tVBusNumChange).performClick();
        // The bus-number screen is started for a result with request code 3, and the result is fed
        // back by hand further down.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3, req.requestCode);
        // The child is built from the exact intent the setup screen sent, so it carries the same
        // trip.
        BusNumberSetupActivity b = Robolectric.buildActivity(BusNumberSetupActivity.class, req.intent).setup().get();
        ListView list = b.findViewById(R.id.busNoListView);
        // The list fills asynchronously; three bus numbers are expected.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Ba 3 Pa 4321", text(list.getAdapter().getView(0, null, list), R.id.busNumText));
        // Ba 2 Kha 1234 already runs Kathmandu - Pokhara today
        list.performItemClick(null, 2, 0);
        // android.R.id.button1 is the positive button of the confirmation dialog.
        press(dialogWith(android.R.id.button1), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> context.getString(R.string.bus_num_selected_already).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.isFinishing());
        // After the refusal the screen stays open and the trip's busNoId is still -1.
        assertEquals(-1, tripState("102").get("busNoId").getAsInt());
        list.performItemClick(null, 0, 0);
        press(dialogWith(android.R.id.button1), DialogInterface.BUTTON_POSITIVE);
        waitFor(b::isFinishing);
        assertEquals(3, tripState("102").get("busNoId").getAsInt());
        // Robolectric does not route results between activities, so the child's result intent is
        // delivered to the setup screen directly.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(b).getResultIntent());
        assertEquals("Ba 3 Pa 4321", text(a.getWindow().getDecorView(), R.id.tVNewBusNum));
    }

    @Test
    public void busNumbersAreAddedEditedAndDeleted() {
        // This intent passes the trip as its string key and the operator as a bare id, not as
        // DTOs.
        Intent i = new Intent(context, BusNumberSetupActivity.class).putExtra("tripDetail", "101_" + today).putExtra("operatorId", 3);
        BusNumberSetupActivity b = Robolectric.buildActivity(BusNumberSetupActivity.class, i).setup().get();
        ListView list = b.findViewById(R.id.busNoListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        b.findViewById(R.id.ivAddBusToolbar).performClick();
        // The add form is recognised by its lot spinner; zone, lot and vehicle-type spinners plus
        // the number field make up the plate.
        Dialog form = dialogWith(R.id.lotListSpinner);
        pick(form.findViewById(R.id.zoneListSpinner), "Ga");
        pick(form.findViewById(R.id.lotListSpinner), "3");
        pick(form.findViewById(R.id.vTypeListSpinner), "Pa");
        ((EditText) form.findViewById(R.id.busNumEditText)).setText("9999");
        form.findViewById(R.id.adNewBusNumButton).performClick();
        // The list grows from three to four, and the new plate appears at position 0.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertFalse(form.isShowing());
        // Zone "Ga", lot "3", type "Pa" and number "9999" are joined with spaces into the plate
        // text.
        assertEquals("Ga 3 Pa 9999", text(list.getAdapter().getView(0, null, list), R.id.busNumText));
        // edit the new one: the row takes the new plate, and so does the backend
        list.getAdapter().getView(0, null, list).findViewById(R.id.iVEditBusNo).performClick();
        Dialog edit = dialogWith(R.id.lotListSpinner);
        ((EditText) edit.findViewById(R.id.busNumEditText)).setText("8888");
        edit.findViewById(R.id.adNewBusNumButton).performClick();
        waitFor(() -> !edit.isShowing());
        assertEquals(context.getString(R.string.bus_number_edited), ShadowToast.getTextOfLatestToast());
        assertEquals("Ba 1 Kha 8888", text(list.getAdapter().getView(0, null, list), R.id.busNumText));
        // The backend's newest bus-number record holds the edited number.
        assertEquals("8888", last("busNos").get("number").getAsString());
        // delete it after the warning
        list.getAdapter().getView(0, null, list).findViewById(R.id.iVDltBusNo).performClick();
        press(dialogWith(android.R.id.button1), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // After confirming, the number is gone from the backend and the list is back to three
        // rows.
        assertFalse(backend.state().getAsJsonArray("busNos").toString().contains("8888"));
    }

    @Test
    public void staffAreTickedOrCreatedForTheTripAndTheMessageNamesThem() {
        BusSetupActivity a = setup("102", "[7]");
        a.findViewById(R.id.tVStaffChange).performClick();
        // The staff screen is started with a plain startActivity, not for a result.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AddSelectedStaffActivity.class.getName(), next.getComponent().getClassName());
        AddSelectedStaffActivity s = Robolectric.buildActivity(AddSelectedStaffActivity.class, next).setup().get();
        // The staff screen loads data behind a progress dialog; interaction waits until it closes.
        waitFor(() -> dialog() == null);
        s.findViewById(R.id.rLSelectExisting).performClick();
        Dialog pickList = dialogWith(R.id.rVAddedStaff);
        RecyclerView rv = pickList.findViewById(R.id.rVAddedStaff);
        // Waiting for the third row makes sure rows 0 to 2 are bound before their checkboxes are
        // used.
        waitFor(() -> rv.findViewHolderForAdapterPosition(2) != null);
        CheckBox hari = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cbStaff);
        // Each checkbox label is the staff type, " : " and the name.
        assertEquals("Driver : Hari Bahadur", hari.getText().toString());
        hari.setChecked(true);
        ((CheckBox) rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cbStaff)).setChecked(true);
        // The picker's positive button only confirms the ticks; the save button below sends them.
        press(pickList, DialogInterface.BUTTON_POSITIVE);
        s.findViewById(R.id.buttonStaffSave).performClick();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.staff_successfully_added)));
        // The toast names the added members, comma-separated, in list order.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hari Bahadur, Gopal Rai "));
        // Staff ids 1 and 3, from rows 0 and 2, are now the trip's staff.
        assertEquals("[1,3]", tripState("102").get("staff").toString());
        dialog().dismiss();
        // a new member: name, phone and staff type
        s.findViewById(R.id.buttonAddNew).performClick();
        ((EditText) s.findViewById(R.id.eTName)).setText("Bishnu Tamang");
        ((EditText) s.findViewById(R.id.eTPhone)).setText("9812345678");
        pick(s.findViewById(R.id.spinnerSetup), "Conductor");
        s.findViewById(R.id.buttonStaffSave).performClick();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains(context.getString(R.string.staff_created_successfully)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bishnu Tamang "));
        JsonObject member = last("staff");
        assertEquals("Bishnu Tamang", member.get("name").getAsString());
        // Picking "Conductor" stores staff type id 2.
        assertEquals(2, member.get("staffTypeId").getAsInt());
        // The new member's id is appended after the already assigned 1 and 3.
        assertEquals("[1,3," + member.get("id") + "]", tripState("102").get("staff").toString());
    }

    @Test
    public void aNewStaffMembersTypeIsPickedInTheFormAndAMissingOneIsMarked() {
        BusSetupActivity a = setup("102", "[7]");
        a.findViewById(R.id.tVStaffChange).performClick();
        AddSelectedStaffActivity s = Robolectric.buildActivity(AddSelectedStaffActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        waitFor(() -> dialog() == null);
        s.findViewById(R.id.buttonAddNew).performClick();
        Spinner type = s.findViewById(R.id.spinnerSetup);
        // The staff-type spinner is visible in the add-new form.
        assertTrue(type.isShown());
        ((EditText) s.findViewById(R.id.eTName)).setText("Bishnu Tamang");
        ((EditText) s.findViewById(R.id.eTPhone)).setText("9812345678");
        // A short settle lets the form's pending work finish before saving.
        settle(100);
        s.findViewById(R.id.buttonStaffSave).performClick();
        // With no type chosen, the error is set on the spinner's selected view, whose text the
        // test reads.
        assertEquals(context.getString(R.string.staff_type), ((TextView) type.getSelectedView()).getError().toString());
    }

    @Test
    public void theTripsStaffAreListedWithTheirTypesAndAFailedTypesLoadLeavesNoStaffFlag() {
        BusSetupActivity a = setup("101", "[5,7]");
        // The backend stops before the added-staff list is tapped, so loading the staff types
        // fails.
        backend.stop();
        a.findViewById(R.id.tVAddedStaff).performClick();
        // The network failure appears as a dialog with this message.
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("Cannot reach the server"));
        dialog().dismiss();
        // Port 0 starts the new backend on any free port, so ApiUrls.baseUrl must take its new
        // URL.
        backend = Backend.start(0);
        ApiUrls.baseUrl = backend.url();
        // the next bus-name tap opens the bus-name dialog, not the staff list
        a.findViewById(R.id.tVBusNameChange).performClick();
        Dialog names = dialogWith(R.id.spinnerSetup);
        assertEquals(context.getString(R.string.please_select_bus_name), ((Spinner) names.findViewById(R.id.spinnerSetup)).getItemAtPosition(0));
        names.findViewById(R.id.buttonCancel).performClick();
        a.findViewById(R.id.tVAddedStaff).performClick();
        Dialog staff = dialogWith(R.id.rVAddedStaff);
        RecyclerView rv = staff.findViewById(R.id.rVAddedStaff);
        waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null);
        String rows = dialogText(staff);
        // Each row's text is name, phone and staff type joined by newlines.
        assertTrue(rows, rows.contains("Hari Bahadur\n9811111111\nDriver") && rows.contains("Shyam Karki\n9811111112\nConductor"));
    }

    @Test
    public void aFailedStaffLoadShowsRetryAndAnAnswerOtherThanOneClosesTheLoadingDialog() {
        BusSetupActivity a = setup("102", "[7]");
        a.findViewById(R.id.tVStaffChange).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The backend stops after the staff screen's intent is captured but before that screen is
        // built, so its first load fails.
        backend.stop();
        AddSelectedStaffActivity s = Robolectric.buildActivity(AddSelectedStaffActivity.class, next).setup().get();
        // A failed load shows the error layout and hides the main card.
        waitFor(() -> s.findViewById(R.id.lLError).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, s.findViewById(R.id.cVMain).getVisibility());
        dialog().dismiss();
        backend = Backend.start(0);
        ApiUrls.baseUrl = backend.url();
        // Retry reloads against the new backend, and the main card shows again once the progress
        // dialog closes.
        s.findViewById(R.id.btnTryAgain).performClick();
        waitFor(() -> dialog() == null);
        assertEquals(View.VISIBLE, s.findViewById(R.id.cVMain).getVisibility());
        s.findViewById(R.id.rLSelectExisting).performClick();
        dialogWith(R.id.rVAddedStaff).dismiss();
        // a trip the backend doesn't know: its message, and no loading dialog left behind
        TripsDTO gone = new Gson().fromJson("{\"id\":\"999_" + today + "\"}", TripsDTO.class);
        AddSelectedStaffActivity s2 = Robolectric.buildActivity(AddSelectedStaffActivity.class,
                new Intent(context, AddSelectedStaffActivity.class).putExtra("tripDetail", gone)).setup().get();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("No such trip"));
        // Only one dialog is still showing, the backend's message, so the loading dialog was
        // closed.
        long open = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
        assertEquals(1, open);
        // The screen stays open after the error instead of finishing.
        assertFalse(s2.isFinishing());
        // nothing loaded: picking existing staff or adding one finds no staff and no types, and does not crash
        dialog().dismiss();
        s2.findViewById(R.id.rLSelectExisting).performClick();
        // With no staff loaded, choosing existing staff shows the no-staff prompt.
        dialogWith(context.getString(R.string.no_staff_add_staff)).dismiss();
        s2.findViewById(R.id.buttonAddNew).performClick();
        // The type spinner holds a single entry, because no staff types were loaded.
        assertEquals(1, ((Spinner) s2.findViewById(R.id.spinnerSetup)).getCount());
    }
}
