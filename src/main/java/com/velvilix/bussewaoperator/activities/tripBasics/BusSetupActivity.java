/*
 * Shows one trip received through the launching intent and lets the operator change its bus
 * number, bus name, vehicle type and staff, depending on which permission sections are unhidden.
 * Bus name and vehicle type changes follow a fixed chain: a tap sets changeType and fieldLabel,
 * fetchDetailOptions posts for the option list, onDetailsResponse opens the add/select dialog, and
 * saving posts either a new detail or an existing detail id, with onUpdateResponse refreshing the
 * screen. The added-staff list first loads and caches staff types through the same options
 * request, then fetches the trip's staff. Bus number and staff editing are handed to other
 * activities. Every network call shares one Volley queue and one progress dialog, which each
 * response or error handler dismisses.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.bus.adapters.StaffAdapter;
import app.enums.ActionPermission;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.AddedStaffDTO;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so initViews registers this activity as the click handler for
 * the five change/view labels, and onClick routes by view id.
 */
public class BusSetupActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView newBusNumberView, newBusNameView, newBusTypeView, availableSeatsView;
    /**
     * Maps each spinner label to its server id; rebuilt by every buildSpinner call and read by
     * updateExistingDetail to turn the chosen label back into an id.
     */
    private HashMap<String, Integer> detailIds;
    private AlertDialog progressDialog;
    private RequestQueue requestQueue;
    /**
     * Set together with changeType in onClick; it drives the dialog texts, spinner prompt choice,
     * validation and success messages.
     */
    private String fieldLabel = "";
    private OperatorDTO.OperatorsBean operator;
    private TripsDTO trip;
    private JSONArray staffTypes;
    /**
     * changeType holds one of the type constants below and is sent as typeId in detail requests;
     * busNumberRequestCode ties onActivityResult to the bus number screen.
     */
    private int changeType, busNumberRequestCode = 3;
    /**
     * Routes the next successful options response either into the staff-types cache or into the
     * add/select dialog.
     */
    private boolean staffRequest = false;
    private BusSetupActivity context = BusSetupActivity.this;
    /**
     * The four type constants, 1 to 4, are sent to the server as typeId values, so their numbers
     * must match what the server expects.
     */
    private int busNameType = 1;
    private int vehicleTypeType = 2;
    private int staffType = 3;
    private int multiDetailType = 4;
    /**
     * Position matters: setBusIcon picks icons by index, so reordering this array changes which
     * image each bus type shows.
     */
    private int[] busIconIds = {R.drawable.hiace, R.drawable.winger, R.drawable.sumo, R.drawable.tatasumo, R.drawable.ecovan,
            R.drawable.prime_ac_deluxe, R.drawable.ac_deluxe, R.drawable.deluxe, R.drawable.normal,
            R.drawable.volvo, R.drawable.semi_deluxe};

    /**
     * Exact case-insensitive names are tested first, then case-sensitive substrings; "TataSumo" is
     * tested before "Sumo" because it also contains "Sumo". For example "Toyota Hiace 15" gives
     * index 0, while "hiace van" matches nothing and falls back to index 10.
     */
    private void setBusIcon(String busType) {
        int resid = busType.equalsIgnoreCase("Ac Deluxe") ? busIconIds[6] : busType.equalsIgnoreCase("Deluxe") ? busIconIds[7]
                : busType.equalsIgnoreCase("Volvo") ? busIconIds[9] : busType.equalsIgnoreCase("Semi Deluxe") ? busIconIds[10]
                : busType.equalsIgnoreCase("Prime AC Deluxe") ? busIconIds[5] : busType.equalsIgnoreCase("Normal") ? busIconIds[8]
                : (busType.contains("Hiace")||busType.contains("Haice")) ? busIconIds[0] : busType.contains("Winger") ? busIconIds[1]
                : busType.contains("TataSumo") ? busIconIds[3] : busType.contains("Sumo") ? busIconIds[2]
                : busType.contains("Ecovan") ? busIconIds[4] : busIconIds[10];

        ImageView imageView = findViewById(R.id.iVBusIcon);
        imageView.setImageResource(resid);
    }

    @SuppressLint("SetTextI18n")
    private void populateTripDetails() {
        updateTicketPrice();
        setBusIcon(trip.getBusType());
        newBusNumberView.setText(trip.getBusNo());
        newBusTypeView.setText(trip.getBusType());
        newBusNameView.setText(trip.getOperator());
        ((TextView) findViewById(R.id.tVRoute)).setText(trip.getRoute());
        ((TextView) findViewById(R.id.tVBusNumber)).setText(trip.getBusNo());
        ((TextView) findViewById(R.id.tVTotalSeats)).setText(trip.getTotalSeat() + "");
        ((TextView) findViewById(R.id.tVBookedSeats)).setText(trip.getBookedSeat() + "");
        ((TextView) findViewById(R.id.tVAvailableSeats)).setText((trip.getTotalSeat() - trip.getBookedSeat()) + "");
        ((TextView) findViewById(R.id.tVDeparture)).setText(trip.getDepartureTime());
    }


    /**
     * Wraps onDetailsResponse so both the bus name/type and staff-type option requests share one
     * success handler.
     */
    private Response.Listener<JSONObject> createDetailsListener() {
        return response -> onDetailsResponse(response);
    }

    /**
     * Only the spinner inside the given dialog view is filled. For existing staff, labels come
     * from formatStaffName, otherwise from each option's "detail". Options with the same label
     * collapse to one entry and keep the id of the later one.
     */
    private Spinner buildSpinner(View addBusView, JSONArray options, boolean existing) throws JSONException {
        Spinner spinnerType = existing ? addBusView.findViewById(R.id.spinnerExistingStaff):
                addBusView.findViewById(R.id.spinnerSetup);
        detailIds = new HashMap<>();
        for (int i = 0; i < options.length(); i++) {
            JSONObject detOb = options.getJSONObject(i);
            detailIds.put(existing? formatStaffName(detOb) : detOb.getString("detail"), detOb.getInt("id"));
        }
        // The list order follows the HashMap's key order, not the server's order.
        List<String> categories = new ArrayList<>(detailIds.keySet());
        // The prompt is appended last and then the list is reversed, so the prompt becomes the
        // first, initially selected entry; onSaveClicked relies on this to detect that nothing was
        // chosen.
        categories.add(getString(fieldLabel.equalsIgnoreCase(getString(R.string.bus_name)) ? R.string.please_select_bus_name : R.string.please_select_vehicle_type));
        Collections.reverse(categories);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapter);
        return spinnerType;
    }

    @SuppressLint("SetTextI18n")
    private void showAddDialog(JSONArray options) throws JSONException {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        View addBusView = View.inflate(context, R.layout.layout_bus_setup, null);
        EditText eTAmenities = addBusView.findViewById(R.id.eTAmenities);
        LinearLayout addNewLayout = addBusView.findViewById(R.id.lLAddNew);
        RelativeLayout selectExisting = addBusView.findViewById(R.id.rLSelectExisting);
        Button addNew = addBusView.findViewById(R.id.buttonAddNew);
        if (fieldLabel.equalsIgnoreCase(getString(R.string.bus_name))) {
            addNew.setText(getString(R.string.add_new_bus_name));
            addNew.setOnClickListener(v -> onBusNameAddToggle(addNew, addNewLayout, selectExisting, v));
            // Appends a newline and moves the cursor to the end, so each amenity sits on its own
            // line; buildNewDetailJson later splits on these newlines.
            addBusView.findViewById(R.id.iVAddAmenities).setOnClickListener(v -> {
                String newLine = eTAmenities.getText().toString() + "\n";
                eTAmenities.setText(newLine);
                eTAmenities.setSelection(newLine.length());
            });
            TextInputLayout iLSetup = addBusView.findViewById(R.id.iLSetup);
            iLSetup.setHint(fieldLabel);
            ((TextView) addBusView.findViewById(R.id.tVSetupName)).setText(getString(R.string.bus_name_setup));
            ((TextView) addBusView.findViewById(R.id.tVEnterNew)).setText(getString(R.string.enter_new_bus_name));
            ((TextView) addBusView.findViewById(R.id.tVSelectLabel)).setText(getString(R.string.select_existing_bus_name));
        } else {
            addNew.setText(getString(R.string.add_new_vehicle_type));
            addNew.setOnClickListener(v -> onVehicleTypeAddToggle(addNew, addNewLayout, selectExisting, v));
            addBusView.findViewById(R.id.iVAddAmenities).setOnClickListener(v -> {
                String newLine = eTAmenities.getText().toString() + "\n";
                eTAmenities.setText(newLine);
                eTAmenities.setSelection(newLine.length());
            });
            TextInputLayout iLSetup = addBusView.findViewById(R.id.iLSetup);
            iLSetup.setHint(fieldLabel);
            ((TextView) addBusView.findViewById(R.id.tVSetupName)).setText(getString(R.string.vehicle_type_setup));
            ((TextView) addBusView.findViewById(R.id.tVEnterNew)).setText(getString(R.string.enter_new_vehicle_type));
            ((TextView) addBusView.findViewById(R.id.tVSelectLabel)).setText(getString(R.string.select_existing_vehicle_type));
        }
        // Amenities are offered only for vehicle types, matching onSaveClicked, which builds the
        // amenities JSON only when the type is not bus name.
        addBusView.findViewById(R.id.lLAmenities).setVisibility(changeType == vehicleTypeType ? View.VISIBLE : View.GONE);
        Spinner spinnerType = buildSpinner(addBusView, options, false);
        // Not cancelable, so the dialog closes only through Cancel or a successful update in
        // onUpdateResponse; a failed save leaves it open for another try.
        alert.setCancelable(false).setView(addBusView);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // Listeners are attached after show(); the buttons belong to the inflated layout, not to
        // the dialog's own button bar.
        Button saveBtn = addBusView.findViewById(R.id.buttonSave);
        Button cancelBtn = addBusView.findViewById(R.id.buttonCancel);
        saveBtn.setOnClickListener(v -> onSaveClicked(addNewLayout, addBusView, eTAmenities, alertDialog, spinnerType, v));
        cancelBtn.setOnClickListener(v->alertDialog.dismiss());
    }

    /**
     * StaffAdapter receives the cached staffTypes, which loadAddedStaff guarantees is loaded
     * before this runs.
     */
    private void showAddedStaffDialog(List<AddedStaffDTO> addedStaff) {
        AlertDialog.Builder dialogAlert = new AlertDialog.Builder(context);
        View dialogView = View.inflate(context, R.layout.layout_added_staff, null);
        RecyclerView rVAddedStaff = dialogView.findViewById(R.id.rVAddedStaff);
        rVAddedStaff.setLayoutManager(new LinearLayoutManager(context));
        rVAddedStaff.setAdapter(new StaffAdapter(context, addedStaff, staffTypes));
        dialogAlert.setView(dialogView);
        dialogAlert.setPositiveButton(getString(R.string.close), (dialog, which) -> dialog.dismiss());
        dialogAlert.show();
    }

    /**
     * A comma marks several prices: "500,700" hides the single price and shows a tappable label
     * that lists "500" and "700" on separate lines, while "500" is shown directly.
     */
    private void updateTicketPrice() {
        TextView tVTicketPrice = findViewById(R.id.tVTicketPrice);
        TextView tVMultiPrice = findViewById(R.id.tVMultiPrice);
        String ticketPrice = trip.getTicketPrice();
        if(ticketPrice.contains(",")) {
            tVTicketPrice.setVisibility(View.GONE);
            tVMultiPrice.setVisibility(View.VISIBLE);
            tVMultiPrice.setOnClickListener(v -> showPrices(ticketPrice, v));
        } else {
            tVTicketPrice.setText(ticketPrice);
            tVMultiPrice.setVisibility(View.GONE);
            tVTicketPrice.setVisibility(View.VISIBLE);
        }
    }

    private Response.ErrorListener createErrorListener() {
        return error -> onError(error);
    }

    private Response.Listener<JSONObject> createStaffListener() {
        return response -> onStaffResponse(response);
    }

    /**
     * Two-stage load: staff names are labelled with staff type names, so the type list is fetched
     * once and cached, and later taps go straight to the GET for this trip's staff.
     */
    private void loadAddedStaff() {
        if (staffTypes != null) {
            progressDialog.show();
            String genericUrl = AppUtils.getDefaultIp(context) + ApiUrls.operatorTripStaffUrl;
            // The trip id is appended directly to the staff URL, which is expected to end where
            // the id belongs.
            String postUrl = genericUrl + trip.getId();
            ApiRequest jsObjRequest = new ApiRequest(Request.Method.GET, postUrl,
                    createStaffListener(),
                    createErrorListener());
            AppUtils.applyDefaultRetryPolicy(jsObjRequest);
            requestQueue.add(jsObjRequest);
        } else {
            // Staff types are loaded first; the staff list is requested again once they arrive
            staffRequest = true;
            fetchDetailOptions(staffType);
        }
    }

    /**
     * Shared by bus name, vehicle type and staff type lookups; the server filters the list by
     * typeId and tripId.
     */
    private void fetchDetailOptions(int type) {
        progressDialog.show();
        // Only a staff-types request is marked, so a failed one leaves no flag for the next tap
        staffRequest = type == staffType;
        System.out.println("type::: " + type);
        String postUrl = AppUtils.getDefaultIp(context) + ApiUrls.dataTypeListUrl;
        JSONObject postData = new JSONObject();
        try {
            postData.put("typeId", type);
            postData.put("tripId", trip.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest jsObjRequest = new ApiRequest(Request.Method.POST, postUrl, postData,
                createDetailsListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(jsObjRequest);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Sends name plus an amenities array: "WiFi\nAC\n" becomes ["WiFi","AC"] because split drops
     * trailing empty parts, while an empty field becomes [""].
     */
    private JSONObject buildNewDetailJson(String value, EditText amenities) {
        JSONObject newJson = new JSONObject();
        try {
            newJson.put("name", value);
            List<String> amenitiesList = Arrays.asList(amenities.getText().toString().split("\n"));
            // The list goes through Gson to JSON text and back into an org.json array so it can be
            // nested in the JSONObject.
            JSONArray jsonArray = new JSONArray(new Gson().toJson(amenitiesList));
            newJson.put("amenities", jsonArray);
        } catch (JSONException t) {
            t.printStackTrace();
        }
        return newJson;
    }

    /**
     * Labels a staff entry as "type : name" by matching staffTypeId against the cached types; with
     * no matching type it returns an empty string, and all such entries share one label.
     */
    private String formatStaffName(JSONObject stfOb) throws JSONException{
        for (int i = 0; i < staffTypes.length(); i++) {
            JSONObject typeOb = staffTypes.getJSONObject(i);
            if (stfOb.getInt("staffTypeId") == typeOb.getInt("id")) {
                return typeOb.getString("detail") + " : " + stfOb.getString("name");
            }
        }
        return "";
    }

    /**
     * Besides finding views, this reads the trip and operator extras and creates the request queue
     * and progress dialog, so it must run before any method that sends a request or shows trip
     * data.
     */
    private void initViews() {
        newBusNumberView = findViewById(R.id.tVNewBusNum);
        newBusNameView = findViewById(R.id.tVNewBusName);
        newBusTypeView = findViewById(R.id.tVNewBusType);
        availableSeatsView = findViewById(R.id.tVAvailableSeats);
        requestQueue = Volley.newRequestQueue(context);

        // The staff-change label opens an activity rather than sending a request.
        findViewById(R.id.tVStaffChange).setOnClickListener(context);
        findViewById(R.id.tVAddedStaff).setOnClickListener(context);
        findViewById(R.id.tVBusNumChange).setOnClickListener(context);
        findViewById(R.id.tVBusNameChange).setOnClickListener(context);
        findViewById(R.id.tVBusTypeChange).setOnClickListener(context);
        trip = getIntent().getParcelableExtra("tripDetail");
        progressDialog = AppUtils.createProgressDialog(context, getString(R.string.please_wait));
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");

    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.bus_setup));
    }

    /**
     * Every request shares this handler, so any failure closes the progress dialog and shows the
     * error; any open add/select dialog stays open.
     */
    private void onError(VolleyError error) {
        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showErrorDialog(context, error);
    }

    /**
     * Status 1 with a non-empty "detail" array opens the staff list; an empty array shows a
     * no-staff notice, and any other status shows the server's message.
     */
    private void onStaffResponse(JSONObject response) {
        progressDialog.dismiss();
        System.out.println("response:: " + response);
        try {
            int status = response.getInt("status");
            if (status == 1) {
                JSONArray details = response.getJSONArray("detail");
                if (details.length() > 0) {
                    Gson gson = new Gson();
                    List<AddedStaffDTO> addedStaff = new ArrayList<>();
                    for (int i=0; i<details.length(); i++){
                        // Each entry is mapped through its JSON text, so field names in
                        // AddedStaffDTO must match the server's keys.
                        AddedStaffDTO staffOb = gson.fromJson(details.getJSONObject(i).toString(), AddedStaffDTO.class);
                        addedStaff.add(staffOb);
                    }
                    showAddedStaffDialog(addedStaff);
                } else {
                    AppUtils.showInfoAlert(context, getString(R.string.no_staff_added));
                }
            } else {
                String message = response.getString("message");
                AppUtils.showInfoAlert(context, message);
            }
        } catch (JSONException t) {
            t.printStackTrace();
        }
    }

    /**
     * value is either a String (a bus name, or an existing label picked from the spinner) or the
     * JSONObject from buildNewDetailJson for a new vehicle type; for vehicle types the shown text
     * comes from its "name" field.
     */
    private void onUpdateResponse(DialogInterface dialog, Object value, JSONObject response) {
        System.out.println("response:: " + response);
        progressDialog.dismiss();
        try {
            int status = response.getInt("status");
            if (status == 1) {
                // The add/select dialog closes only on success; on a failed status it stays open
                // with the server message shown over it.
                dialog.dismiss();
                AppUtils.showMessageDialog(context, getString(R.string.success), fieldLabel + getString(R.string.updated_successfully));
                if (changeType == busNameType) {
                    newBusNameView.setText(value.toString());
                } else if (changeType == vehicleTypeType) {
                    if (value instanceof String) {
                        newBusTypeView.setText(value.toString());
                    } else {
                        newBusTypeView.setText(((JSONObject) value).getString("name"));
                    }
                }
                Toast.makeText(context, fieldLabel + " " + getString(R.string.updated_successfully), Toast.LENGTH_SHORT).show();
            } else {
                AppUtils.showMessageDialog(context, getString(R.string.info), response.getString("message"));
            }
        } catch (JSONException t) {
            t.printStackTrace();
        }
    }

    /**
     * On success with staffRequest set, the list is cached as staff types and loadAddedStaff runs
     * again, now taking its GET branch; otherwise the list feeds the add/select dialog.
     */
    private void onDetailsResponse(JSONObject response) {
        System.out.println("response:: " + response);
        progressDialog.dismiss();
        try {
            int status = response.getInt("status");
            if (status == 1) {
                JSONArray arrayType = response.getJSONArray("detail");
                if (staffRequest) {
                    // Cleared before loadAddedStaff runs so a later bus name or type response is
                    // not taken for staff types.
                    staffRequest = false;
                    staffTypes = arrayType;
                    loadAddedStaff();
                } else {
                    showAddDialog(arrayType);
                }
            } else {
                AppUtils.showMessageDialog(context, getString(R.string.info), response.getString("message"));
            }
        } catch (JSONException t) {
            t.printStackTrace();
        }
    }

    /**
     * The current mode is read from the button's text: a text starting with either literal prefix
     * means the select-existing view is showing, so the tap switches to the add-new form and
     * relabels the button to switch back.
     */
    private void onBusNameAddToggle(Button addNew, LinearLayout addNewLayout, RelativeLayout selectExisting, View v) {
        // Matches by text prefix, so these literals must agree with the start of the add-new
        // string in each translated resource.
        if (addNew.getText().toString().startsWith("Add") || addNew.getText().toString().startsWith("नयाँ")) {
            addNew.setText(getString(R.string.select_existing_bus_name));
            addNewLayout.setVisibility(View.VISIBLE);
            selectExisting.setVisibility(View.GONE);
        } else {
            addNew.setText(getString(R.string.add_new_bus_name));
            addNewLayout.setVisibility(View.GONE);
            selectExisting.setVisibility(View.VISIBLE);
        }
    }

    private void onVehicleTypeAddToggle(Button addNew, LinearLayout addNewLayout, RelativeLayout selectExisting, View v) {
        if (addNew.getText().toString().startsWith("Add") || addNew.getText().toString().startsWith("नयाँ")) {
            addNew.setText(getString(R.string.select_existing_vehicle_type));
            addNewLayout.setVisibility(View.VISIBLE);
            selectExisting.setVisibility(View.GONE);
        } else {
            addNew.setText(getString(R.string.add_new_vehicle_type));
            addNewLayout.setVisibility(View.GONE);
            selectExisting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The visible section decides the action: the add-new form posts a new detail, otherwise the
     * spinner choice is sent as an update unless it is still the prompt entry.
     */
    private void onSaveClicked(LinearLayout addNew, View addBusView, EditText eTAmenities, AlertDialog alertDialog, Spinner spinnerType, View v) {
        if (addNew.getVisibility() == View.VISIBLE) {
            String value = ((EditText) addBusView.findViewById(R.id.eTValue)).getText().toString();
            // Bus names are sent as plain text; other types are sent as a JSON object with name
            // and amenities.
            Object newValue = changeType != busNameType ? buildNewDetailJson(value, eTAmenities) : value;
            addNewDetail(newValue, alertDialog);
        } else {
            String value = spinnerType.getSelectedItem().toString();
            // The prompt compared against depends on fieldLabel, matching the prompt buildSpinner
            // inserted.
            if (fieldLabel.equalsIgnoreCase(getString(R.string.bus_name)) ? !value.equalsIgnoreCase(getString(R.string.please_select_bus_name)) :
                    !value.equalsIgnoreCase(getString(R.string.please_select_vehicle_type))) {
                updateExistingDetail(value, alertDialog);
            } else {
                showSpinnerError(spinnerType);
            }
        }
    }

    private void showPrices(String price, View view) {
        AppUtils.showMessageDialog(context, getString(R.string.prices), price.replace(",", "\n"));
    }


    /**
     * Captures the dialog and submitted value so onUpdateResponse can close the right dialog and
     * show the new value.
     */
    private Response.Listener<JSONObject> createUpdateListener(DialogInterface dialog, Object valueNew) {
        return response -> onUpdateResponse(dialog, valueNew, response);
    }

    /**
     * Each of the four sections starts hidden in the layout and is shown only with its permission;
     * with none granted, only the no-role notice shows.
     */
    private void applyPermissions(){
        boolean noPermission = true;
        if(AppUtils.hasPermission(context, ActionPermission.BUS_NO_MOD.getValue())){
            findViewById(R.id.rLBusNoSetup).setVisibility(View.VISIBLE);
            noPermission = false;
        }
        if(AppUtils.hasPermission(context, ActionPermission.BUS_NAME_MOD.getValue())){
            findViewById(R.id.rLBusNameSetup).setVisibility(View.VISIBLE);
            noPermission = false;
        }
        if(AppUtils.hasPermission(context, ActionPermission.BUS_TYPE_MOD.getValue())){
            findViewById(R.id.rLBusTypeSetup).setVisibility(View.VISIBLE);
            noPermission = false;
        }
        if(AppUtils.hasPermission(context, ActionPermission.ADD_UPDATE_STAFF.getValue())){
            findViewById(R.id.rLStaffSetup).setVisibility(View.VISIBLE);
            noPermission = false;
        }
        findViewById(R.id.lLNoRole).setVisibility(noPermission ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends {"tripId", "changesDetail":[{"typeId", ...}]}, the id being found by the chosen label
     * in detailIds. Multi-detail types send the id inside an array under "detailId"; all others
     * send one id under "detailIdSingle".
     */
    private void updateExistingDetail(String value, AlertDialog alertDialog) {
        progressDialog.show();
        String postUrl = AppUtils.getDefaultIp(context) + ApiUrls.updateTripUrl;
        JSONObject postData = new JSONObject();
        try {
            postData.put("tripId", trip.getId());
            JSONObject changeDetail = new JSONObject();
            changeDetail.put("typeId", changeType);
            if (changeType == multiDetailType) {
                JSONArray detailIdsArr = new JSONArray();
                detailIdsArr.put(detailIds.get(value));
                changeDetail.put("detailId", detailIdsArr);
            } else {
                changeDetail.put("detailIdSingle", detailIds.get(value));
            }
            JSONArray changeArr = new JSONArray();
            changeArr.put(changeDetail);
            postData.put("changesDetail", changeArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest jsObjRequest = new ApiRequest(Request.Method.POST, postUrl, postData,
                createUpdateListener(alertDialog, value), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(jsObjRequest);
        requestQueue.add(jsObjRequest);
    }

    /**
     * The new detail goes under "detail", as a plain string or as the name/amenities object, and
     * shares onUpdateResponse with updates of existing details.
     */
    private void addNewDetail(Object value, DialogInterface dialog) {
        progressDialog.show();
        String postUrl = AppUtils.getDefaultIp(context) + ApiUrls.newDataTypeUrl;
        JSONObject postData = new JSONObject();
        try {
            postData.put("typeId", changeType);
            postData.put("tripId", trip.getId());
            postData.put("detail", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest jsObjRequest = new ApiRequest(Request.Method.POST, postUrl, postData,
                createUpdateListener(dialog, value), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(jsObjRequest);
        requestQueue.add(jsObjRequest);
    }


    /**
     * Marks the selected spinner row, which is the prompt entry here and a TextView because the
     * adapter uses simple_spinner_item.
     */
    public void showSpinnerError(Spinner spinner) {
        TextView errorText = (TextView) spinner.getSelectedView();
        errorText.setError(getString(R.string.select) + fieldLabel);
        errorText.setTextColor(Color.RED);
        errorText.setTextSize(15);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the bus number screen are handled, and only when it finished with
        // RESULT_OK.
        if (requestCode == busNumberRequestCode) {
            if (resultCode == RESULT_OK) {
                String changedBusNumber = data.getStringExtra("newBusNumber");
                String addedBusNumber = data.getStringExtra("newAddedBusNumber");
                // A changed number wins; otherwise a newly added number is shown, and with neither
                // the field is cleared.
                if (changedBusNumber != null && !changedBusNumber.isEmpty()) {
                    newBusNumberView.setText(changedBusNumber);
                } else {
                    newBusNumberView.setText(addedBusNumber != null && !addedBusNumber.isEmpty() ? addedBusNumber : "");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide transition after the activity finishes, so the same animation runs for
        // the toolbar up button, which calls this method.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tVStaffChange:
                // The staff screen receives the whole trip object, while the bus number screen
                // below receives only the trip id under the same key.
                Intent intent = new Intent(context, AddSelectedStaffActivity.class);
                intent.putExtra("tripDetail", trip);
                // ActivityOptions custom animations need API 16, so older devices start the screen
                // without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.anim1, R.anim.anim2);
                    startActivity(intent, options.toBundle());
                } else {
                    startActivity(intent);
                }
                break;
            case R.id.tVAddedStaff:
                loadAddedStaff();
                break;
            case R.id.tVBusNumChange:
                intent = new Intent(context, BusNumberSetupActivity.class);
                intent.putExtra("tripDetail", trip.getId());
                // Requires the "operatorDTO" extra; without it operator is null and this tap
                // fails.
                intent.putExtra("operatorId", operator.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.anim1, R.anim.anim2);
                    startActivityForResult(intent, busNumberRequestCode, options.toBundle());
                } else {
                    startActivityForResult(intent, busNumberRequestCode);
                }
                break;
            case R.id.tVBusNameChange:
                // Bus name and vehicle type set changeType and fieldLabel before fetching, since
                // the response handler, dialog and save logic read both.
                changeType = busNameType;
                fieldLabel = getString(R.string.bus_name);
                fetchDetailOptions(changeType);
                break;
            case R.id.tVBusTypeChange:
                changeType = vehicleTypeType;
                fieldLabel = getString(R.string.vehicle_type);
                fetchDetailOptions(changeType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views and extras must be loaded by initViews before toolbar, trip details
        // and permission sections are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_setup);
        initViews();
        setupToolbar();
        populateTripDetails();
        applyPermissions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is routed through onBackPressed so it gets the same exit animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
