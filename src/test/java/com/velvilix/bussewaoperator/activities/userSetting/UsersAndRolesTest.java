/*
 * Tests the role-profile and user screens against the test backend, each started with the
 * operatorDTO extra as the trips drawer starts it. A list screen only queues its form intent for a
 * result; the test starts the form from that intent, and back() waits for the form to finish, then
 * returns its result code and intent to the list. Outcomes are read from the backend's JSON
 * collections through find, and role lists are compared through ids as sorted sets. The last test
 * switches to a staff device and checks that the trips drawer follows the user's new profile.
 */
package com.velvilix.bussewaoperator.activities.userSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.tripBasics.TripsActivity;
import com.velvilix.bussewaoperator.model.OperatorDTO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

import backend.Backend;

/** Role profiles and users, from the drawer's role and user screens (admin of operator 3, or 4 with no profiles yet). */
public class UsersAndRolesTest extends BackendTestBase {

    /** A drawer screen, started as TripsActivity starts it. */
    private <T extends Activity> T drawer(Class<T> screen, int opId) {
        // Passes op(opId) as the "operatorDTO" extra, the key the drawer uses in the trips tests.
        return start(screen, new Intent(context, screen).putExtra("operatorDTO", op(opId)));
    }

    /** What the screen started for a result, checked to be the expected screen. */
    private static Intent started(Activity from, Class<?> screen) {
        // Takes the next screen started for a result; a null entry would throw before the class
        // check.
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Hands the finished screen's result back to the one that started it. */
    private static void back(Activity to, Intent intent, Activity done) {
        // The result code and intent are read only once the form is finishing, after it has called
        // finish.
        waitFor(done::isFinishing);
        shadowOf(to).receiveResult(intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The list row showing the text, once the list has it. */
    private static View row(Activity a, int listId, String s) {
        RecyclerView list = a.findViewById(listId);
        // Waits until the list's text shows the string, then searches only the rows currently
        // attached. A row that is not laid out is never returned.
        waitFor(() -> text(list).contains(s));
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(s)) return list.getChildAt(i);
        throw new AssertionError(s);
    }

    /** Ticks the role box with that name, scrolling the grid to it. */
    private static void tick(Activity a, String role) {
        RecyclerView grid = a.findViewById(R.id.rVSelectRoles);
        waitFor(() -> grid.getChildCount() > 0);
        // Scrolls one position at a time, idling the main looper 100 ms after each, until a child
        // with the role's text has been laid out.
        for (int p = 0; withText(grid, role) == null; p++) {
            grid.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        withText(grid, role).performClick();
    }

    private JsonObject find(String coll, String key, String value) {
        // Linear search returning the first entry whose field, read as a string, equals the value,
        // or null.
        for (JsonElement e : backend.state().getAsJsonArray(coll))
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
        return null;
    }

    private static TreeSet<String> ids(String csv) {
        // Splitting on commas into a TreeSet makes "3,2" equal to "2,3", so stored role order does
        // not matter.
        return new TreeSet<>(Arrays.asList(csv.split(",")));
    }

    /** Ticks the routes in the route dialog and closes it. */
    private static void routes(Activity form, String... names) {
        form.findViewById(R.id.rLSelectRoutes).performClick();
        // A dialog showing "Kathmandu - Chitwan" marks the route list as loaded. Each named route
        // is tapped once, which toggles its tick; with no names the dialog is just opened and
        // closed.
        Dialog d = dialogWith("Kathmandu - Chitwan");
        for (String n : names) withText(d.getWindow().getDecorView(), n).performClick();
        d.findViewById(R.id.btnDone).performClick();
    }

    private void saveUser(Activity form, int message) {
        form.findViewById(R.id.btnAddUser).performClick();
        // Presses the positive button of the confirm dialog carrying the expected message.
        press(dialogWith(context.getString(message)), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void roleProfilesAreListedAddedEditedAndDeleted() {
        RoleSettingActivity roles = drawer(RoleSettingActivity.class, 3);
        row(roles, R.id.rVRoleProfiles, "Ticket Clerk").findViewById(R.id.tVRoleName).performClick();
        // Tapping a profile's name opens a dialog listing its roles.
        String names = dialogText(dialogWith("Edit Chalani"));
        assertTrue(names, names.contains("Edit Chalani") && names.contains("SMS m-Ticket") && names.contains("Cancel Own Seat"));
        assertFalse(names.contains("Summary Report"));
        dialog().dismiss();

        roles.findViewById(R.id.btnAddRoleProfile).performClick();
        Intent add = started(roles, AddEditRoleActivity.class);
        AddEditRoleActivity form = start(AddEditRoleActivity.class, add);
        ((EditText) form.findViewById(R.id.eTUserName)).setText("Night Desk");
        tick(form, "Summary Report");
        form.findViewById(R.id.btnAddProfile).performClick();
        back(roles, add, form);
        // A profile with only Summary Report ticked is stored with role "8".
        assertEquals("8", find("roleProfiles", "name", "Night Desk").get("role").getAsString());
        row(roles, R.id.rVRoleProfiles, "Night Desk");

        // Editing sends every role still ticked, drawn or not, each once (the grid shows only some rows here).
        row(roles, R.id.rVRoleProfiles, "Counter Manager").findViewById(R.id.iVEditRoles).performClick();
        Intent edit = started(roles, AddEditRoleActivity.class);
        form = start(AddEditRoleActivity.class, edit);
        tick(form, "Lock/Unlock Trip");
        form.findViewById(R.id.btnAddProfile).performClick();
        RecyclerView.Adapter<?> shown = ((RecyclerView) roles.findViewById(R.id.rVRoleProfiles)).getAdapter();
        back(roles, edit, form);
        // A new adapter instance shows the list reloaded after the result, so the backend read
        // below is taken after the save.
        waitFor(() -> ((RecyclerView) roles.findViewById(R.id.rVRoleProfiles)).getAdapter() != shown);   // reloaded
        assertEquals(ids("2,3,4,5,6,7,8,9,11"), ids(find("roleProfiles", "name", "Counter Manager").get("role").getAsString()));

        row(roles, R.id.rVRoleProfiles, "Night Desk").findViewById(R.id.iVDeleteRoles).performClick();
        press(dialogWith(context.getString(R.string.delete_role_profile_msg)), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !text(roles.findViewById(R.id.rVRoleProfiles)).contains("Night Desk"));
        assertNull(find("roleProfiles", "name", "Night Desk"));
    }

    @Test
    public void theProfileFormOpensThoughTheRoleListFailedToLoad() {
        // The backend is stopped before the role screen opens, so its loads fail.
        backend.stop();
        RoleSettingActivity roles = drawer(RoleSettingActivity.class, 3);
        dialogWith("Cannot reach the server").dismiss();
        roles.findViewById(R.id.btnAddRoleProfile).performClick();
        AddEditRoleActivity form = start(AddEditRoleActivity.class, started(roles, AddEditRoleActivity.class));
        // The form still opens; with no role list its grid is empty.
        assertEquals(0, ((RecyclerView) form.findViewById(R.id.rVSelectRoles)).getAdapter().getItemCount());
        // The field is given a running backend again.
        backend = Backend.start(0);
    }

    @Test
    public void aCancelRoleWithNoPairInTheRoleListCanBeUnticked() {
        // An operator whose role list has no Cancel Any Seat; Ticket Clerk holds Cancel Own Seat.
        backend.state().getAsJsonArray("roles").remove(10);
        RoleSettingActivity roles = drawer(RoleSettingActivity.class, 3);
        row(roles, R.id.rVRoleProfiles, "Ticket Clerk").findViewById(R.id.iVEditRoles).performClick();
        AddEditRoleActivity form = start(AddEditRoleActivity.class, started(roles, AddEditRoleActivity.class));
        // The profile already holds Cancel Own Seat, so this tick removes it and leaves roles 2
        // and 3.
        tick(form, "Cancel Own Seat");
        form.findViewById(R.id.btnAddProfile).performClick();
        waitFor(form::isFinishing);
        assertEquals(ids("2,3"), ids(find("roleProfiles", "name", "Ticket Clerk").get("role").getAsString()));
    }

    @Test
    public void usersAreListedAndAdded() {
        UsersActivity users = drawer(UsersActivity.class, 3);
        row(users, R.id.rVUsers, "Ram Thapa");
        users.findViewById(R.id.btnAddNewUser).performClick();
        Intent add = started(users, AddEditUserActivity.class);
        AddEditUserActivity form = start(AddEditUserActivity.class, add);
        ((EditText) form.findViewById(R.id.eTUserName)).setText("Hari Sharma");
        ((EditText) form.findViewById(R.id.eTMobile1)).setText("9800000099");
        // Choosing this profile saves roleProfileId 2, and the ticked route is stored as id 2.
        row(form, R.id.rVSelectRoles, "Ticket Clerk").findViewById(R.id.cBUserRole).performClick();
        routes(form, "Kathmandu - Chitwan");
        saveUser(form, R.string.new_user_added);
        back(users, add, form);
        row(users, R.id.rVUsers, "Hari Sharma");
        JsonObject hari = find("users", "contact_name", "Hari Sharma");
        assertEquals(2, hari.get("roleProfileId").getAsInt());
        assertEquals("[2]", hari.get("routeId").toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void aLongRouteListKeepsItsTicksWhenScrolled() throws Exception {
        // Adds 20 routes, ids 5 to 24, to operator 3, making the route dialog longer than the
        // screen.
        for (int i = 5; i <= 24; i++) backend.state().getAsJsonArray("routes").add(JsonParser.parseString("{\"id\":" + i + ",\"op\":3,\"name\":\"Route " + i + "\"}"));
        UsersActivity users = drawer(UsersActivity.class, 3);
        users.findViewById(R.id.btnAddNewUser).performClick();
        AddEditUserActivity form = start(AddEditUserActivity.class, started(users, AddEditUserActivity.class));
        ((EditText) form.findViewById(R.id.eTUserName)).setText("Hari Sharma");
        ((EditText) form.findViewById(R.id.eTMobile1)).setText("9800000099");
        row(form, R.id.rVSelectRoles, "Ticket Clerk").findViewById(R.id.cBUserRole).performClick();
        form.findViewById(R.id.rLSelectRoutes).performClick();
        Dialog d = dialogWith("Kathmandu - Chitwan");
        // Kathmandu - Pokhara, route id 1, is ticked first and then scrolled out of view.
        withText(d.getWindow().getDecorView(), "Kathmandu - Pokhara").performClick();
        RecyclerView list = d.findViewById(R.id.rVRoutes);
        // Scrolling through positions 0 to 22 brings Route 24 into view for the tap.
        for (int p = 0; p <= 22; p++) {
            list.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        withText(d.getWindow().getDecorView(), "Route 24").performClick();
        d.findViewById(R.id.btnDone).performClick();
        saveUser(form, R.string.new_user_added);
        // Both ticks survive the scroll: the earlier route 1 and route 24.
        assertEquals("[1,24]", find("users", "contact_name", "Hari Sharma").get("routeId").toString());
    }

    @Test
    public void editingAUserKeepsTheirProfileAndRoutes() {
        // Only the second number changes; the profile (Ticket Clerk) and the route are kept though neither was opened.
        UsersActivity users = drawer(UsersActivity.class, 3);
        row(users, R.id.rVUsers, "Sita Gurung").performClick();
        Intent edit = started(users, AddEditUserActivity.class);
        AddEditUserActivity form = start(AddEditUserActivity.class, edit);
        // Waits for the profile list to load, so the form is filled before the second number is
        // changed.
        row(form, R.id.rVSelectRoles, "Ticket Clerk");
        ((EditText) form.findViewById(R.id.eTMobile2)).setText("9800000023");
        saveUser(form, R.string.user_updated);
        back(users, edit, form);
        JsonObject sita = find("users", "contact_name", "Sita Gurung");
        assertEquals("9800000023", sita.get("mobile2").getAsString());
        assertEquals(2, sita.get("roleProfileId").getAsInt());
        assertEquals("[1]", sita.get("routeId").toString());
    }

    @Test
    public void withNoProfileYetTheUserIsOfferedToCreateOneWithNoRoles() {
        // Operator 4 has no role profiles, and the role screen was never opened on this install.
        UsersActivity users = drawer(UsersActivity.class, 4);
        users.findViewById(R.id.btnAddNewUser).performClick();
        AddEditUserActivity form = start(AddEditUserActivity.class, started(users, AddEditUserActivity.class));
        // Operator 4 has no profiles, so the form asks to create one; accepting opens the role
        // form from the user form.
        press(dialogWith(context.getString(R.string.role_msg)), DialogInterface.BUTTON_POSITIVE);
        Intent add = started(form, AddEditRoleActivity.class);
        AddEditRoleActivity role = start(AddEditRoleActivity.class, add);
        ((EditText) role.findViewById(R.id.eTUserName)).setText("Koshi Desk");
        role.findViewById(R.id.btnAddProfile).performClick();
        back(form, add, role);
        // A profile saved with no roles stores an empty role string.
        assertEquals("", find("roleProfiles", "name", "Koshi Desk").get("role").getAsString());

        // A profile with no roles shows an empty role list and opens for editing.
        View profile = row(form, R.id.rVSelectRoles, "Koshi Desk");
        profile.findViewById(R.id.tVRoleName).performClick();
        assertEquals(0, ((RecyclerView) dialog().findViewById(R.id.rVExistingRoles)).getAdapter().getItemCount());
        dialog().dismiss();
        profile.findViewById(R.id.iVEditUserRoles).performClick();
        role = start(AddEditRoleActivity.class, started(form, AddEditRoleActivity.class));
        // Opened from the edit icon, the role form labels its button for updating instead of
        // adding.
        assertEquals(context.getString(R.string.update_role), ((TextView) role.findViewById(R.id.btnAddProfile)).getText().toString());
    }

    @Test
    public void theUserFormRefusesNoRouteAndAnInvalidPhone() {
        UsersActivity users = drawer(UsersActivity.class, 3);
        users.findViewById(R.id.btnAddNewUser).performClick();
        AddEditUserActivity form = start(AddEditUserActivity.class, started(users, AddEditUserActivity.class));
        // The user count before saving shows whether either refused save reached the backend.
        int before = backend.state().getAsJsonArray("users").size();
        ((EditText) form.findViewById(R.id.eTUserName)).setText("Gita Rai");
        ((EditText) form.findViewById(R.id.eTMobile1)).setText("9800000077");
        // The first save has no route ticked, so the route warning appears.
        form.findViewById(R.id.btnAddUser).performClick();
        dialogWith(context.getString(R.string.at_least_one_route)).dismiss();

        routes(form, "Kathmandu - Pokhara");
        ((EditText) form.findViewById(R.id.eTMobile1)).setText("12345");
        form.findViewById(R.id.btnAddUser).performClick();
        settle(300);
        // A five-digit number is refused with an error on the first mobile field, and the user
        // count stays the same.
        assertEquals(context.getString(R.string.not_valid_number), ((TextInputLayout) form.findViewById(R.id.iLMobile1)).getError().toString());
        assertEquals(before, backend.state().getAsJsonArray("users").size());
    }

    @Test
    public void aUserSeesOnlyWhatTheirProfileGrants() throws Exception {
        // The admin moves Ram from "Counter Manager" to "Ticket Clerk" (Edit Chalani, SMS m-Ticket, Cancel Own Seat).
        UsersActivity users = drawer(UsersActivity.class, 3);
        row(users, R.id.rVUsers, "Ram Thapa").performClick();
        Intent edit = started(users, AddEditUserActivity.class);
        AddEditUserActivity form = start(AddEditUserActivity.class, edit);
        row(form, R.id.rVSelectRoles, "Ticket Clerk").findViewById(R.id.cBUserRole).performClick();
        // The route dialog is opened and closed with no change.
        routes(form);
        saveUser(form, R.string.user_updated);

        // Ram logs in on his phone.
        deviceId(STAFF_DEVICE);
        // userId "2" is the staff user just edited; the prefs stand in for a login on the staff
        // device.
        prefs().edit().putBoolean("loggedIn", true).putString("userType", "staff").putString("userId", "2").apply();
        TripsActivity trips = Robolectric.buildActivity(TripsActivity.class).setup().get();
        // The role list is stored once the trips screen has loaded the user's profile.
        waitFor(() -> prefs().contains("roleArray"));
        // Ticket Clerk's roles are 2, 3 and 10, so summary report, go offline and role setting are
        // hidden, while SMS report stays.
        assertEquals("[2,3,10]", prefs().getString("roleArray", ""));
        Menu menu = ((NavigationView) trips.findViewById(R.id.navMenu)).getMenu();
        assertFalse(menu.findItem(R.id.summaryReport).isVisible());
        assertFalse(menu.findItem(R.id.goOffline).isVisible());
        assertFalse(menu.findItem(R.id.roleSetting).isVisible());
        assertTrue(menu.findItem(R.id.smsReport).isVisible());
    }
}
