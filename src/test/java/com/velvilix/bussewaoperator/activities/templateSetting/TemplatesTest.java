/*
 * Robolectric tests of operator 3's trip templates: the template list, adding pictures to a
 * template and extending a trip over a date range. drawer() starts a screen with the operator
 * extra, and card() scrolls the list until a route's card is laid out. pick() answers the system
 * picker with a small PNG, pickDate() turns an AD day into the Nepali picker's wheel values, and
 * openExtend() opens the extend screen from a card. Results are checked both on screen and in
 * backend state, through template() and backend.trip().
 */
package com.velvilix.bussewaoperator.activities.templateSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hornet.dateconverter.DateConverter;
import com.hornet.dateconverter.PersianDate;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Trip templates of operator 3 from the drawer: the list, trip pictures, extending a trip. */
public class TemplatesTest extends BackendTestBase {

    /** A drawer screen, started as TripsActivity starts it. */
    private <T extends Activity> T drawer(Class<T> screen) {
        // op(3) is passed under "operatorDTO", the extra the screens read the operator from.
        return start(screen, new Intent(context, screen).putExtra("operatorDTO", op(3)));
    }

    /**
     * Walks the view tree depth-first, parent before children, so matches come out in layout
     * order; pickDate relies on this to find the year, month and day wheels in that order.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** The template card showing that route, scrolled into view. */
    private static View card(Activity a, String route) {
        // The list shows only the rows laid out so far. It scrolls one position at a time until
        // the route's text appears, and the empty waitFor lets a layout pass run after each
        // scroll. Only then is the matching child searched for.
        RecyclerView list = a.findViewById(R.id.rVTemplates);
        waitFor(() -> list.getChildCount() > 0);
        for (int p = 0; !text(list).contains(route); p++) {
            list.scrollToPosition(p);
            waitFor(() -> true);
        }
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(route)) return list.getChildAt(i);
        throw new AssertionError(route);
    }

    /**
     * Linear search of the backend's templates by id; returns null when none matches, which also
     * lets the list's remove be called with the result.
     */
    private JsonObject template(String id) {
        for (JsonElement e : backend.state().getAsJsonArray("templates"))
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
        return null;
    }

    /** A small picture file, as a person would hand one to the system picker. */
    private File picture(String name, int color) throws Exception {
        // An 8 by 8 bitmap filled with one colour is enough for a distinct image file. PNG is
        // lossless, so the quality argument has no effect.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    /** Taps the gallery and answers the system picker with the file, as the system would. */
    private static void pick(Activity a, File f) {
        // The gallery tap must start an ACTION_PICK for a result. The screen then receives a
        // result whose data is the file's URI, as the picker would return it.
        a.findViewById(R.id.lLGallery).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private static void chooseTemplate(Activity a, String route) {
        // The dialog row is the text view's parent, so the parent is clicked to choose the
        // template.
        a.findViewById(R.id.tVSelectRoute).performClick();
        ((View) withText(dialogWith(route).getWindow().getDecorView(), route).getParent()).performClick();
    }

    /** Picks an AD day in the Nepali date picker the field opens. */
    private static void pickDate(Activity a, int field, LocalDate day) {
        a.findViewById(field).performClick();
        // The picker dialog may appear after the click, so the test waits until an AlertDialog
        // holding NumberPickers is showing.
        waitFor(() -> dialog() instanceof android.app.AlertDialog && !all(dialog().getWindow().getDecorView(), NumberPicker.class, new ArrayList<>()).isEmpty());
        Calendar c = Calendar.getInstance();
        // Calendar.set leaves the current time of day in place, so two picks of the same day made
        // at different moments differ in time but not in date.
        c.set(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        PersianDate bs = new DateConverter().getNepaliDate(c);
        List<NumberPicker> wheels = all(dialog().getWindow().getDecorView(), NumberPicker.class, new ArrayList<>());
        wheels.get(0).setValue(bs.getYear());
        wheels.get(1).setValue(bs.getMonth());
        // NumberPicker clamps setValue to its range, and the day wheel may still hold the previous
        // month's maximum. It is widened first so days such as 32 are not cut.
        wheels.get(2).setMaxValue(32);
        wheels.get(2).setValue(bs.getDay());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private static View pointRow(Activity a, int position) {
        RecyclerView points = a.findViewById(R.id.rVExtendRoutes);
        // A row exists only once laid out, so the test waits for its view holder before returning
        // its item view.
        waitFor(() -> points.findViewHolderForAdapterPosition(position) != null);
        return points.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * started is an out parameter so a caller can later hand the extend screen's result back to
     * the list with the same request intent.
     */
    private ExtendTripActivity openExtend(TemplateSetupActivity list, String route, Intent[] started) {
        card(list, route).findViewById(R.id.iVExpand).performClick();
        started[0] = shadowOf(list).getNextStartedActivityForResult().intent;
        ExtendTripActivity e = start(ExtendTripActivity.class, started[0]);
        // The rest of the form becomes visible once the template's details have loaded, so the
        // test waits for it before any taps.
        waitFor(() -> e.findViewById(R.id.lLRest).getVisibility() == View.VISIBLE);
        return e;
    }

    @Test
    public void templatesShowRouteBusTypeTimeAndDates() {
        TemplateSetupActivity list = drawer(TemplateSetupActivity.class);
        View pokhara = card(list, "Kathmandu - Pokhara");
        String shown = text(pokhara);
        // Each value must end a line of the card's text, so "7" has to be a whole field and not
        // part of a longer number.
        for (String s : new String[]{"Himal Express", "Ac Deluxe", "6:30 AM", "7"}) assertTrue(shown, shown.contains(s + "\n"));
        ImageView tata = card(list, "Pokhara - Kathmandu").findViewById(R.id.iVTripsIcon);
        // The drawables are compared by constant state, which is shared by drawables loaded from
        // the same resource.
        assertEquals(context.getDrawable(R.drawable.tatasumo).getConstantState(), tata.getDrawable().getConstantState());
        pokhara.findViewById(R.id.iVDates).performClick();
        // The dates dialog must list the day six days ahead.
        dialogWith(LocalDate.now().plusDays(6).toString());
    }

    @Test
    public void picturesForATemplateChosenInTheDrawerAreUploadedOneByOne() throws Exception {
        AddImageActivity a = drawer(AddImageActivity.class);
        chooseTemplate(a, "Kathmandu - Pokhara");
        assertEquals("Kathmandu - Pokhara", ((TextView) a.findViewById(R.id.tVExRoute)).getText().toString());
        pick(a, picture("front", Color.RED));
        pick(a, picture("inside", Color.BLUE));
        RecyclerView grid = a.findViewById(R.id.rVSelectedImage);
        waitFor(() -> grid.getChildCount() == 2);
        a.findViewById(R.id.btnSubmit).performClick();
        // The upload finishes asynchronously, so the success dialog is awaited before backend
        // state is read.
        dialogWith(context.getString(R.string.img_upload_success));
        // The day's trip of that template now carries the second picture.
        String face = backend.trip("101", LocalDate.now().toString()).get("faceImage").getAsString();
        assertTrue(face, face.endsWith("images/101/2.jpg"));
        pick(a, picture("back", Color.BLACK));   // a next batch is shown again
        // After a successful upload the selection starts over, so a new pick shows a grid of one.
        waitFor(() -> grid.isShown() && grid.getChildCount() == 1);
    }

    @Test
    public void aCardsPicturesNeedTwoAndAFailedUploadSaysWhy() throws Exception {
        TemplateSetupActivity list = drawer(TemplateSetupActivity.class);
        card(list, "Kathmandu - Chitwan").findViewById(R.id.iVImageSetting).performClick();
        AddImageActivity a = start(AddImageActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Kathmandu - Chitwan", ((TextView) a.findViewById(R.id.tVRoute)).getText().toString());
        pick(a, picture("one", Color.GREEN));
        a.findViewById(R.id.btnSubmit).performClick();
        // A single picture is refused locally with the minimum-count message.
        dialogWith(context.getString(R.string.img_min_msg)).dismiss();

        // The card passes its operator, so another template can be chosen here.
        chooseTemplate(a, "Pokhara - Kathmandu");
        assertEquals("Pokhara - Kathmandu", ((TextView) a.findViewById(R.id.tVExRoute)).getText().toString());
        pick(a, picture("two", Color.YELLOW));
        // Deleting template 103 from backend state before submitting makes the upload fail, and
        // its error text must be shown.
        backend.state().getAsJsonArray("templates").remove(template("103"));   // removed meanwhile on the server
        a.findViewById(R.id.btnSubmit).performClick();
        dialogWith("No trip template 103");
    }

    @Test
    public void extendingATripAddsItsTripsForThePickedDates() {
        prefs().edit().putString("roleArray", "[1]").apply();   // Lock/Unlock, as login stores the profile's roles
        TemplateSetupActivity list = drawer(TemplateSetupActivity.class);
        Intent[] started = new Intent[1];
        ExtendTripActivity e = openExtend(list, "Pokhara - Kathmandu", started);
        // The range covers from, from plus one and to, which is three days and matches the "3
        // trips added" dialog.
        LocalDate from = LocalDate.now().plusDays(10), to = from.plusDays(2);
        pickDate(e, R.id.lLDateFrom, from);
        pickDate(e, R.id.lLDateTo, to);
        e.findViewById(R.id.rBNight).performClick();
        e.findViewById(R.id.buttonNext).performClick();

        // Bus name: the existing "Blue Sky" is picked.
        e.findViewById(R.id.btnAddBusName).performClick();
        Dialog setup = dialogWith(context.getString(R.string.bus_name_setup));
        Spinner names = setup.findViewById(R.id.spinnerSetup);
        for (int i = 0; i < names.getCount(); i++) if (names.getItemAtPosition(i).equals("Blue Sky")) names.setSelection(i);
        setup.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> ((TextView) e.findViewById(R.id.tVExBusName)).getText().toString().equals("Blue Sky"));

        // Passenger details: "Age" is asked as well.
        e.findViewById(R.id.lLPaxDetails).performClick();
        Dialog pax = dialogWith("Age");
        withText(pax.getWindow().getDecorView(), "Age").performClick();
        pax.findViewById(R.id.btnDone).performClick();

        // A pickup point leaving at midnight with its own price.
        e.findViewById(R.id.rLPickup).performClick();
        e.findViewById(R.id.btnAdd).performClick();
        View point = pointRow(e, 1);
        ((EditText) point.findViewById(R.id.eTPickupPoint)).setText("Lakeside");
        point.findViewById(R.id.eTTime).performClick();
        TimePickerDialog time = (TimePickerDialog) dialog();
        // A time of 0:15 has to be shown as 12:15 AM, in 12-hour format.
        time.updateTime(0, 15);
        press(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("12:15 AM", ((EditText) point.findViewById(R.id.eTTime)).getText().toString());
        point.findViewById(R.id.cBRouteFlag).performClick();
        ((EditText) point.findViewById(R.id.eTRoutePrice)).setText("1400");
        e.findViewById(R.id.btnSave).performClick();

        e.findViewById(R.id.buttonNext).performClick();
        press(dialogWith("3 trips added"), DialogInterface.BUTTON_POSITIVE);
        waitFor(e::isFinishing);
        // The list screen is sent the extend screen's result code and intent, so its card
        // refreshes the way it does after a real return.
        shadowOf(list).receiveResult(started[0], shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());

        JsonObject t = template("103");
        assertEquals("Night", t.get("shift").getAsString());
        assertEquals(2, t.get("busName").getAsInt());
        // The pick of Age is expected to be saved with passenger detail ids 1, 2 and 4.
        assertEquals("[1,2,4]", t.get("passengerDetailIdList").toString());
        assertTrue(t.get("pickupPoints").toString(), t.get("pickupPoints").toString().contains("{\"point\":\"Lakeside\",\"time\":\"12:15 AM\",\"routeFlg\":true,\"ticketPrice\":1400"));
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) assertNotNull(d.toString(), backend.trip("103", d.toString()));
        waitFor(() -> text(card(list, "Pokhara - Kathmandu")).contains("3\n"));
    }

    @Test
    public void extendingAcceptsAOneDayRangeWithToPickedBeforeFrom() throws Exception {
        prefs().edit().putString("roleArray", "[1]").apply();
        ExtendTripActivity e = openExtend(drawer(TemplateSetupActivity.class), "Kathmandu - Chitwan", new Intent[1]);
        LocalDate day = LocalDate.now().plusDays(5);
        pickDate(e, R.id.lLDateTo, day);
        // The sleep makes From a later moment on the same day than To. The check below shows that
        // such a one-day range is accepted rather than taken as reversed.
        Thread.sleep(5);   // picked a moment later, on the same day
        pickDate(e, R.id.lLDateFrom, day);
        assertEquals(((TextView) e.findViewById(R.id.tVDateTo)).getText().toString(), ((TextView) e.findViewById(R.id.tVDateFrom)).getText().toString());
    }

    @Test
    public void extendingRefusesAReversedDateRangeAndAPointWithoutPrice() {
        prefs().edit().putString("roleArray", "[1]").apply();
        TemplateSetupActivity list = drawer(TemplateSetupActivity.class);
        ExtendTripActivity e = openExtend(list, "Kathmandu - Chitwan", new Intent[1]);
        pickDate(e, R.id.lLDateTo, LocalDate.now().plusDays(5));
        // From is eight days ahead and To only five, so the range is refused and From goes back to
        // its placeholder text.
        pickDate(e, R.id.lLDateFrom, LocalDate.now().plusDays(8));
        dialogWith(context.getString(R.string.to_section)).dismiss();
        assertEquals(context.getString(R.string.date), ((TextView) e.findViewById(R.id.tVDateFrom)).getText().toString());
        e.findViewById(R.id.buttonNext).performClick();
        e.findViewById(R.id.buttonNext).performClick();
        dialogWith(context.getString(R.string.select_from_to)).dismiss();
        // Template 102 has no dates in backend state, so no extension reached the server.
        assertFalse(template("102").has("dates"));

        // A priced pickup point of this per-passenger-type template needs at least one price.
        e.findViewById(R.id.rLPickup).performClick();
        e.findViewById(R.id.btnAdd).performClick();
        View point = pointRow(e, 1);
        ((EditText) point.findViewById(R.id.eTPickupPoint)).setText("Balaju");
        ((EditText) point.findViewById(R.id.eTTime)).setText("07:20 AM");
        point.findViewById(R.id.cBRouteFlag).performClick();
        // The point is marked for a price, but none was set, so saving is refused with a message
        // naming Balaju.
        e.findViewById(R.id.btnSave).performClick();
        dialogWith(context.getString(R.string.set_price_for_one_point) + " Balaju");
    }

    @Test
    public void reopeningTheTemplatesStartsNoFurtherRequestThreads() {
        card(drawer(TemplateSetupActivity.class), "Kathmandu - Pokhara");
        // Counts request threads after the first opening; a second opening must leave the count
        // unchanged.
        long threads = volleyThreads();
        card(drawer(TemplateSetupActivity.class), "Kathmandu - Pokhara");
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void deletingAPointLeavesTheOtherPointsAsTheyWere() {
        prefs().edit().putString("roleArray", "[1]").apply();
        ExtendTripActivity e = openExtend(drawer(TemplateSetupActivity.class), "Kathmandu - Pokhara", new Intent[1]);
        // Pickups Kalanki and Nagdhunga, a priced Balkhu added below them, then Kalanki deleted.
        e.findViewById(R.id.rLPickup).performClick();
        e.findViewById(R.id.btnAdd).performClick();
        // The template already has two pickups, Kalanki and Nagdhunga, so the added point is at
        // position 2.
        View added = pointRow(e, 2);
        ((EditText) added.findViewById(R.id.eTPickupPoint)).setText("Balkhu");
        ((EditText) added.findViewById(R.id.eTTime)).setText("06:40 AM");
        added.findViewById(R.id.cBRouteFlag).performClick();
        ((EditText) added.findViewById(R.id.eTRoutePrice)).setText("1100");
        // After Kalanki is deleted, each later point moves up by one. Nagdhunga must keep its
        // unchecked flag at position 0, and Balkhu its 1100 at position 1.
        pointRow(e, 0).findViewById(R.id.iVDeletePickup).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        e.findViewById(R.id.btnSave).performClick();
        e.findViewById(R.id.rLPickup).performClick();   // the saved points, shown anew
        assertEquals("Nagdhunga", text(pointRow(e, 0), R.id.eTPickupPoint));
        assertFalse(((CheckBox) pointRow(e, 0).findViewById(R.id.cBRouteFlag)).isChecked());
        assertEquals("1100", text(pointRow(e, 1), R.id.eTRoutePrice));
        e.findViewById(R.id.btnSave).performClick();

        // Drops Damauli and Pokhara Buspark, Bhimad added, then Damauli deleted.
        e.findViewById(R.id.rLDrop).performClick();
        e.findViewById(R.id.btnAdd).performClick();
        ((EditText) pointRow(e, 2).findViewById(R.id.eTDropPoint)).setText("Bhimad");
        ((EditText) pointRow(e, 2).findViewById(R.id.eTDropPrice)).setText("1100");
        // Deleting Damauli moves Pokhara Buspark to position 0, and it must keep its own price of
        // 1200.
        pointRow(e, 0).findViewById(R.id.iVDeleteDrop).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        e.findViewById(R.id.btnSave).performClick();
        e.findViewById(R.id.rLDrop).performClick();
        assertEquals("Pokhara Buspark", text(pointRow(e, 0), R.id.eTDropPoint));
        assertEquals("1200", text(pointRow(e, 0), R.id.eTDropPrice));
    }

    @Test
    public void aPriceLongerThanTheFieldTakesIsCutToItsNineDigits() {
        prefs().edit().putString("roleArray", "[1]").apply();
        ExtendTripActivity e = openExtend(drawer(TemplateSetupActivity.class), "Kathmandu - Chitwan", new Intent[1]);
        e.findViewById(R.id.rLDrop).performClick();
        pointRow(e, 0).findViewById(R.id.tVSetPrices).performClick();
        ((EditText) dialogWith("Adult").findViewById(R.id.eTMultiDetailPrice)).setText("12345678901");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        pointRow(e, 0).findViewById(R.id.tVSetPrices).performClick();
        assertEquals("123456789", text(dialogWith("Adult").getWindow().getDecorView(), R.id.eTMultiDetailPrice));
    }
}
