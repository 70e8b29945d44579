/*
 * Lets the user attach staff to a trip, either by ticking existing staff members or by creating a
 * new one. On start it posts a type-3 request for the staff types and, on success, chains a type-4
 * request for the trip's staff list, keeping the loading dialog up across both; staffTypeList and
 * addedStaffList hold the results. The existing-staff dialog's adapter receives this activity as
 * its QuantityListener and the shared selectedStaffIds list, which onQuantityChanged keeps free of
 * duplicates. Save either creates a staff member from the form or submits the ticked ids, and both
 * routes end in handleAddStaffResponse.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.bus.adapters.StaffCheckAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.ui.listeners.QuantityListener;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSelectedStaffActivity extends AppCompatActivity implements View.OnClickListener, QuantityListener {
    private CardView mainCard;
    private LinearLayout errorLayout, addNewLayout;
    private RelativeLayout existingStaffLayout;
    private Button addNewButton;
    /**
     * The two request types double as the typeId values sent to the server: 3 asks for staff
     * types, 4 for the trip's staff list. currentRequestType records which fetch was last started.
     */
    private int staffTypeRequestType = 3, staffListRequestType = 4, currentRequestType;
    private TripsDTO trip;
    /**
     * Both start as empty arrays rather than null, so length checks and the spinner build work
     * before any response arrives; a failed fetch leaves the previous contents in place.
     */
    private JSONArray addedStaffList = new JSONArray(), staffTypeList = new JSONArray();
    private AlertDialog loadingDialog;
    private RequestQueue requestQueue;
    private EditText nameEditText, phoneEditText;
    private Spinner staffTypeSpinner;
    /**
     * Maps each staff type's display text to its id; it is rebuilt every time the add form opens,
     * and saveStaff reads it to turn the spinner choice back into an id.
     */
    private HashMap<String, Integer> staffTypeIds;
    /**
     * Tracks which side the toggle button is on; saveStaff does not read it and decides instead by
     * whether the add-new layout is visible.
     */
    private boolean selectExistingMode = true;
    /**
     * Holds the name or names shown in the success toast; it is set just before each save request
     * is sent.
     */
    private String staffName = "";
    /**
     * Ids ticked in the existing-staff dialog; the same list object is handed to each new adapter,
     * so it persists between openings of the dialog.
     */
    private List<Integer> selectedStaffIds;
    private AddSelectedStaffActivity context = AddSelectedStaffActivity.this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_selected_staff);
        bindViews();
        setupToolbar();
        // Starts the chain with the type-3 fetch; its success handler starts the type-4 fetch.
        fetchStaffData(currentRequestType = staffTypeRequestType);
    }

    private void bindViews() {
        errorLayout = findViewById(R.id.lLError);
        mainCard = findViewById(R.id.cVMain);
        nameEditText = findViewById(R.id.eTName);
        phoneEditText = findViewById(R.id.eTPhone);
        addNewLayout = findViewById(R.id.lLAddNew);
        staffTypeSpinner = findViewById(R.id.spinnerSetup);
        addNewButton = findViewById(R.id.buttonAddNew);
        existingStaffLayout = findViewById(R.id.rLSelectExisting);
        // The screen opens in select-existing mode, matching selectExistingMode's initial value of
        // true.
        addNewLayout.setVisibility(View.GONE);
        existingStaffLayout.setVisibility(View.VISIBLE);
        selectedStaffIds = new ArrayList<>();
        requestQueue = Volley.newRequestQueue(context);
        // Every request reads trip.getId(), so this extra must be present.
        trip = getIntent().getParcelableExtra("tripDetail");
        loadingDialog = AppUtils.createProgressDialog(context, getString(R.string.please_wait));
        addNewButton.setOnClickListener(context);
        existingStaffLayout.setOnClickListener(context);
        findViewById(R.id.btnTryAgain).setOnClickListener(context);
        findViewById(R.id.buttonStaffSave).setOnClickListener(context);
        findViewById(R.id.buttonStaffCancel).setOnClickListener(context);
    }

    @Override
    @SuppressLint({"SetTextI18n", "NonConstantResourceId"})
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry restarts the whole chain from the staff types, since the failed fetch could
            // have been either one.
            case R.id.btnTryAgain:
                mainCard.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                currentRequestType = staffTypeRequestType;
                fetchStaffData(currentRequestType);
                break;

            case R.id.rLSelectExisting:
                onExistingStaffClicked();
                break;

            case R.id.buttonAddNew:
                // Toggles between the add form and the existing-staff row; the button's label
                // names the mode that the next tap switches to.
                if (selectExistingMode) {
                    addNewButton.setText(getString(R.string.existing_staff));
                    selectExistingMode = false;
                    // showAddNewForm rebuilds the spinner from staffTypeList each time, so the
                    // type selection resets to the placeholder.
                    showAddNewForm();
                } else {
                    addNewButton.setText(getString(R.string.add_staff_member));
                    selectExistingMode = true;
                    // Hides the keyboard because the name field may still hold focus after the
                    // form is hidden.
                    AppUtils.hideKeyboard(context, nameEditText);
                    addNewLayout.setVisibility(View.GONE);
                    existingStaffLayout.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.buttonStaffSave:
                saveStaff();
                break;

            case R.id.buttonStaffCancel:
                onBackPressed();
                break;
        }
    }

    /**
     * Posts {typeId, tripId} to the data-type list endpoint. The loading dialog shown here is
     * dismissed by the response or error handler, not by this method. A JSON failure while
     * building the body is only logged, and the request is still sent.
     */
    private void fetchStaffData(int requestType) {
        loadingDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("typeId", requestType);
            jsonObject.put("tripId", trip.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = AppUtils.getDefaultIp(context) + ApiUrls.dataTypeListUrl;
        // Errors from these fetches pass true, so the main card is swapped for the error layout
        // with its retry button.
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, jsonObject, createStaffDataListener(requestType), createErrorListener(true));
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    private Response.Listener<JSONObject> createStaffDataListener(int requestType) {
        return response -> handleStaffDataResponse(requestType, response);
    }

    private Response.ErrorListener createErrorListener(boolean showErrorLayout) {
        return error -> handleError(showErrorLayout, error);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.staff_setup_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only status 1 counts as success. For a type-3 reply the dialog is left open, because the
     * handler immediately starts the type-4 fetch. It is dismissed when the type-4 reply arrives,
     * on any other status, or on a parse failure.
     */
    private void handleStaffDataResponse(int requestType, JSONObject response) {
        System.out.println("response:: " + response);
        try {
            if (response.getInt("status") == 1) {
                JSONArray jsonArray = response.getJSONArray("detail");
                if (requestType == staffListRequestType) {
                    loadingDialog.dismiss();
                    addedStaffList = jsonArray;
                } else if (requestType == staffTypeRequestType) {
                    staffTypeList = jsonArray;
                    currentRequestType = staffListRequestType;
                    fetchStaffData(currentRequestType);
                }
            } else {
                loadingDialog.dismiss();
                AppUtils.showMessageDialog(context, getString(R.string.info), response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            loadingDialog.dismiss();
        }
    }

    private void onExistingStaffClicked() {
        // addedStaffList stays empty until a successful type 4 response, so before that this shows
        // the no-staff notice.
        if (addedStaffList.length() > 0) {
            showAddedStaffDialog();
        } else {
            String message = getString(R.string.no_staff_add_staff);
            AppUtils.showInfoAlert(context, message);
        }
    }

    @SuppressLint("SetTextI18n")
    private void showAddedStaffDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.layout_added_staff, null);
        TextView titleTextView = view.findViewById(R.id.tVSetupName);
        titleTextView.setText(getString(R.string.select_staff));
        RecyclerView recyclerView = view.findViewById(R.id.rVAddedStaff);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new StaffCheckAdapter(context, addedStaffList, staffTypeList, context, selectedStaffIds));
        dialogBuilder.setView(view);
        dialogBuilder.setPositiveButton(getString(R.string.close), (dialogInterface, i) -> dialogInterface.dismiss());
        dialogBuilder.show();
    }

    /**
     * Both save routes share this handler. The success feedback depends on whether the add form is
     * still visible: a newly created member gets the add-more/cancel dialog, while a submitted
     * selection gets a plain success alert. Both also get a toast naming staffName.
     */
    private void handleAddStaffResponse(JSONObject response) {
        System.out.println("response:: " + response);
        loadingDialog.dismiss();
        try {
            if (response.getInt("status") == 1) {
                if (addNewLayout.getVisibility() == View.VISIBLE) {
                    showSuccessDialog();
                } else {
                    String message = getString(R.string.staff_successfully_added);
                    AppUtils.showSuccessAlert(context, message);
                }
                Toast.makeText(context, staffName + " " + getString(R.string.updated_successfully), Toast.LENGTH_SHORT).show();
            } else {
                AppUtils.showMessageDialog(context, getString(R.string.info), response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is not cancelable, so the user must choose add-more, which clears the form, or
     * cancel, which returns to existing staff and reloads the list.
     */
    private void showSuccessDialog() {
        String message = getString(R.string.staff_created_successfully);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(getString(R.string.success));
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.add_more), (dialogInterface, i) -> onAddMoreClicked(dialogInterface, i));
        dialog.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> onCancelAddClicked(dialogInterface, i));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Checks run in this order: name not empty, phone not empty, phone format, then the spinner
     * placeholder. The first failure marks its field, and nothing is sent. For example, name "Ram"
     * with an empty phone sets only the phone field's required error.
     */
    private void saveStaff() {
        if (addNewLayout.getVisibility() == View.VISIBLE) {
            String name = nameEditText.getText().toString();
            String phone = phoneEditText.getText().toString();
            if (name.equals("")) {
                nameEditText.setError(getString(R.string.required));
            } else if (phone.equals("")) {
                phoneEditText.setError(getString(R.string.required));
            } else if (AppUtils.isValidPhone(phone)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("name", name);
                    jsonObject.put("phoneNo", phone);
                    String staffType = staffTypeSpinner.getSelectedItem().toString();
                    // The placeholder is recognised by fixed leading text; any entry starting with
                    // either prefix counts as no selection.
                    if (staffType.startsWith("Please Select") || staffType.startsWith("कृपया स्टाफ")) {
                        markStaffTypeError(staffTypeSpinner);
                    } else {
                        // staffType comes from a spinner built from staffTypeIds' keys, so the
                        // lookup finds its id.
                        jsonObject.put("staffTypeId", staffTypeIds.get(staffType));
                        staffName = name;
                        addNewStaff(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                phoneEditText.setError(getString(R.string.invalid_phone));
            }
        } else if (selectedStaffIds.size() > 0) {
            submitSelectedStaff();
        } else {
            String message = getString(R.string.add_staff_to_trip);
            AppUtils.showInfoAlert(context, message);
        }
    }

    /**
     * The cast depends on the spinner's item layout, android.R.layout.simple_spinner_item, being a
     * TextView. The error, red colour and size 15 are applied to the currently selected item's
     * view.
     */
    public void markStaffTypeError(Spinner spinner) {
        TextView errorText = (TextView) spinner.getSelectedView();
        errorText.setError(getString(R.string.staff_type));
        errorText.setTextColor(Color.RED); //just to highlight that this is an error
        errorText.setTextSize(15);

    }

    private Response.Listener<JSONObject> createSaveResponseListener() {
        return response -> handleAddStaffResponse(response);
    }

    /**
     * Posts {tripId, changesDetail:[{typeId:4, detailId:[ids]}]} to the trip update endpoint; for
     * example, ticks 7 and 12 give detailId [7,12]. Errors pass false, so the form stays on screen
     * and only the error dialog appears.
     */
    private void submitSelectedStaff() {
        loadingDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tripId", trip.getId());
            JSONArray jsonArray = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("typeId", staffListRequestType);
            Gson gson = new Gson();
            // Gson serialises the id list to a JSON array string, which is then parsed back into a
            // JSONArray so it can be nested in the body.
            object.put("detailId", new JSONArray(gson.toJson(selectedStaffIds)));
            // The success message names the ticked staff, e.g. "Hari, Gopal"
            staffName = "";
            for (int i = 0; i < addedStaffList.length(); i++)
                if (selectedStaffIds.contains(addedStaffList.getJSONObject(i).getInt("id")))
                    staffName += (staffName.isEmpty() ? "" : ", ") + addedStaffList.getJSONObject(i).getString("name");
            jsonArray.put(object);
            jsonObject.put("changesDetail", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = AppUtils.getDefaultIp(context) + ApiUrls.updateTripUrl;
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, jsonObject, createSaveResponseListener(), createErrorListener(false));
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    /**
     * Wraps the form's {name, phoneNo, staffTypeId} as detail under typeId 4 and posts it to the
     * new-data-type endpoint.
     */
    private void addNewStaff(Object staffJson) {
        loadingDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("typeId", staffListRequestType);
            jsonObject.put("tripId", trip.getId());
            jsonObject.put("detail", staffJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = AppUtils.getDefaultIp(context) + ApiUrls.newDataTypeUrl;
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, jsonObject, createSaveResponseListener(), createErrorListener(false));
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    /**
     * Always logs the error, dismisses the loading dialog and shows an error dialog; only the
     * staff fetches ask for the error layout.
     */
    private void handleError(boolean showErrorLayout, VolleyError error) {
        error.printStackTrace();
        loadingDialog.dismiss();
        if (showErrorLayout) {
            mainCard.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
        AppUtils.showErrorDialog(context, error);
    }

    /**
     * Returns to select-existing mode and refetches only the type-4 list, so the newly created
     * member can be ticked; staffTypeList is kept from the first load.
     */
    private void onCancelAddClicked(DialogInterface dialogInterface, int i) {
        selectExistingMode = true;
        fetchStaffData(staffListRequestType);
        addNewButton.setText(getString(R.string.add_staff_member));
        addNewLayout.setVisibility(View.GONE);
        existingStaffLayout.setVisibility(View.VISIBLE);
        dialogInterface.dismiss();
    }

    /**
     * Index 0 is the placeholder, because populateStaffTypeSpinner puts it first.
     */
    private void onAddMoreClicked(DialogInterface dialogInterface, int i) {
        nameEditText.setText("");
        phoneEditText.setText("");
        staffTypeSpinner.setSelection(0);
        dialogInterface.dismiss();
    }

    private void showAddNewForm() {
        try {
            populateStaffTypeSpinner();
            addNewLayout.setVisibility(View.VISIBLE);
            existingStaffLayout.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A type text that appears twice keeps the last id seen. HashMap key order is unspecified, so
     * the placeholder is appended and the list reversed to put it first: keys [A, B] become [A, B,
     * placeholder] and then [placeholder, B, A].
     */
    private void populateStaffTypeSpinner() throws JSONException {
        staffTypeIds = new HashMap<>();
        for (int i = 0; i < staffTypeList.length(); i++) {
            JSONObject object = staffTypeList.getJSONObject(i);
            staffTypeIds.put(object.getString("detail"), object.getInt("id"));
        }
        List<String> list = new ArrayList<>(staffTypeIds.keySet());
        list.add(getString(R.string.select_staff_type));
        Collections.reverse(list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staffTypeSpinner.setAdapter(adapter);
    }

    @Override
    public void onQuantityChanged(boolean isAddition, int id) {
        boolean alreadyAdded = false;
        for (int i = 0; i < selectedStaffIds.size(); i++) {
            // get(i) returns an Integer, and == against an int unboxes it, so values are compared,
            // not references.
            if (selectedStaffIds.get(i) == id) {
                alreadyAdded = true;
                break;
            }
        }
        if (isAddition) {
            if (!alreadyAdded) {
                selectedStaffIds.add(id);
            }
        } else {
            if (alreadyAdded) {
                // The cast selects remove(Object), which deletes by value. remove(int) would treat
                // id as an index: with the list [5, 9], id 9 would throw instead of removing the
                // 9.
                selectedStaffIds.remove((Object) id);
            }
        }
        System.out.println("IDList:: " + new Gson().toJson(selectedStaffIds));
    }

    @Override
    public void onBackPressed() {
        // The slide animation runs as this screen finishes.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }
}
