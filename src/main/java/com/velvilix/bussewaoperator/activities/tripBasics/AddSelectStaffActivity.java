/*
 * Lets the operator attach staff to a trip, either by ticking members from an existing list or by
 * creating a new staff member through a form. On start it loads the staff types and then the staff
 * list: two POSTs to the data-type list URL, chained through the load listener. A network failure
 * in either load swaps the main card for an error layout whose retry button restarts the chain.
 * Ticks from the StaffCheckAdapter reach selectedStaffIds through onQuantityChanged and are posted
 * to the trip update URL, while the form posts to the new-data-type URL. The visibility of
 * addNewLayout decides both which save path runs and which success message the shared save
 * listener shows.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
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

/**
 * Implements QuantityListener so the staff adapter inside the selection dialog can report each
 * tick or untick back to this activity.
 */
public class AddSelectStaffActivity extends AppCompatActivity implements View.OnClickListener, QuantityListener{

    private TripsDTO trip;
    private RelativeLayout selectExistingLayout;
    private LinearLayout addNewLayout, errorLayout;
    private EditText nameInput, phoneInput;
    private CardView mainCard;
    /**
     * Ids ticked in the selection dialog. onQuantityChanged keeps it free of duplicates, and the
     * same list object is handed to the adapter and later serialised for the trip update.
     */
    private List<Integer> selectedStaffIds;
    private Button addNewButton;
    /**
     * True while the toggle button offers to open the form. Each click on buttonAddNew flips it
     * and swaps the two layouts.
     */
    private boolean isAddingNew = true;
    private RequestQueue requestQueue;
    /**
     * Name or names shown in the success toast. It is set just before a save request is sent.
     */
    private String staffName = "";
    private AlertDialog progressDialog;
    /**
     * The two request-type values are sent as typeId to the server, and they also choose the
     * branch taken in the load listener. currentTypeId records which load is in progress.
     */
    private int currentTypeId, staffTypesRequestType = 3, staffListRequestType = 4;
    /**
     * Both start as empty arrays, so the spinner and the selection check work before any load has
     * returned.
     */
    private JSONArray staffTypes = new JSONArray(), existingStaff = new JSONArray();
    private AddSelectStaffActivity activity = this;
    /**
     * Maps each staff type's display text to its id. It is rebuilt every time the form is opened.
     */
    private HashMap<String, Integer> staffTypeIds;
    private Spinner staffTypeSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_select_staff);

        initViews();
        // The toolbar and its up arrow are only set up on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setupToolbar();
        currentTypeId = staffTypesRequestType;
        // Starts the chain with the staff-types request. Its listener then requests the staff
        // list.
        loadStaff(staffTypesRequestType);
    }

    private void initViews() {
        errorLayout = findViewById(R.id.lLError);
        mainCard = findViewById(R.id.cVMain);
        nameInput = findViewById(R.id.eTName);
        phoneInput = findViewById(R.id.eTPhone);
        addNewLayout = findViewById(R.id.lLAddNew);
        staffTypeSpinner = findViewById(R.id.spinnerSetup);
        addNewButton = findViewById(R.id.buttonAddNew);
        selectExistingLayout = findViewById(R.id.rLSelectExisting);

        addNewLayout.setVisibility(View.GONE);
        selectExistingLayout.setVisibility(View.VISIBLE);

        selectedStaffIds = new ArrayList<>();

        requestQueue = Volley.newRequestQueue(this);
        // Every request reads trip.getId(), so the activity depends on this extra being present.
        trip = getIntent().getParcelableExtra("tripDetail");

        progressDialog = AppUtils.createProgressDialog(this, getString(R.string.please_wait));

        addNewButton.setOnClickListener(this);

        selectExistingLayout.setOnClickListener(this);
        findViewById(R.id.btnTryAgain).setOnClickListener(this);
        findViewById(R.id.buttonStaffSave).setOnClickListener(this);
        findViewById(R.id.buttonStaffCancel).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    private void setupToolbar() {
        final Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The action bar cannot be null here because it was just set from the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.staff_setup_title));
    }

    @SuppressLint({"SetTextI18n", "NonConstantResourceId"})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonAddNew:
                if (isAddingNew) {
                    addNewButton.setText("Select Existing Staff");
                    isAddingNew = false;
                    showAddNewForm();
                }
                else {
                    addNewButton.setText("Add New Staff Member");
                    isAddingNew = true;
                    // The keyboard is hidden before the form disappears, so it does not stay open
                    // over the existing-staff view.
                    AppUtils.hideKeyboard(activity, nameInput);
                    addNewLayout.setVisibility(View.GONE);
                    selectExistingLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rLSelectExisting:
                showExistingStaffSelector();
                break;
            case R.id.btnTryAgain:
                mainCard.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                // A retry restarts the whole chain from the types request, even when only the
                // staff-list request failed.
                currentTypeId = staffTypesRequestType;
                loadStaff(staffTypesRequestType);
                break;
            case R.id.buttonStaffSave:
                saveStaff();
                break;
            case R.id.buttonStaffCancel:
                onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // The toolbar's up arrow behaves like back, including the slide animation.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddNewForm() {
        try {
            // Unloaded staffTypes offer only the placeholder. A JSONException leaves the form hidden
            // and the existing-staff layout shown.
            populateStaffTypeSpinner();
            addNewLayout.setVisibility(View.VISIBLE);
            selectExistingLayout.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void populateStaffTypeSpinner() throws JSONException {
        // Types that share the same detail text collapse to one entry, and the later id wins.
        staffTypeIds = new HashMap<>();
        for (int i = 0; i < staffTypes.length(); i++) {
            JSONObject object = staffTypes.getJSONObject(i);
            staffTypeIds.put(object.getString("detail"), object.getInt("id"));
        }
        List<String> list = new ArrayList<>(staffTypeIds.keySet());
        list.add("Please Select Staff Type");
        // HashMap key order is unspecified. Adding the placeholder last and then reversing puts it
        // at index 0, which the "add more" button relies on with setSelection(0). For example,
        // keys [Conductor, Driver] plus the placeholder become [placeholder, Driver, Conductor].
        Collections.reverse(list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staffTypeSpinner.setAdapter(adapter);
    }

    private void showExistingStaffSelector() {
        // existingStaff stays empty until the staff list loads. An empty array shows an info alert
        // instead of the dialog.
        if (existingStaff.length() > 0){
            showSelectStaffDialog();
        }
        else{
            String msg = "No staff available to select from. Please add staff first";
            AppUtils.showInfoAlert(activity, msg);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose. "Add more"
     * clears the form and keeps it open. Cancel reloads the staff list and returns to the
     * existing-staff view.
     */
    private void showStaffCreatedDialog(){
        String msg = getString(R.string.staff_created_successfully);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.success));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.add_more), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nameInput.setText("");
                phoneInput.setText("");
                staffTypeSpinner.setSelection(0);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reloading the list lets the newly created member appear in the selection dialog.
                loadStaff(staffListRequestType);
                addNewButton.setText(getString(R.string.add_staff_member));
                addNewLayout.setVisibility(View.GONE);
                selectExistingLayout.setVisibility(View.VISIBLE);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void saveStaff() {
        // A visible form means a new member is being created. Otherwise the ticked existing staff
        // are submitted.
        if (addNewLayout.getVisibility() == View.VISIBLE) {
            String name = nameInput.getText().toString();
            String phone = phoneInput.getText().toString();
            String error;
            // Checks run in order: name required, phone required, phone format, then staff type.
            // Only the first failing check shows its error.
            if (name.equals("")){
                error = getString(R.string.required);
                nameInput.setError(error);
            }
            else if (!phone.equals("")){
                if(AppUtils.isValidPhone(phone)){
                    JSONObject object = new JSONObject();
                    try {
                        object.put("name", name);
                        object.put("phoneNo", phone);
                        String type = staffTypeSpinner.getSelectedItem().toString();
                        // The first spinner item is the placeholder, which can be in either of the
                        // two languages. Saving is refused while it is selected.
                        if (type.startsWith("Please Select") || type.startsWith("कृपया स्टाफ")){
                            showSpinnerError(staffTypeSpinner);
                        }
                        else{
                            // The spinner text is looked up in the same map the spinner list was
                            // built from, so a selected real type always has an id.
                            object.put("staffTypeId", staffTypeIds.get(type));
                            staffName = name;
                            // If everything fine. Submit changes
                            submitNewStaff(object);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    error = getString(R.string.invalid_phone);
                    phoneInput.setError(error);
                }
            }
            else {
                error = getString(R.string.required);
                phoneInput.setError(error);
            }
        }
        else {
            if (selectedStaffIds.size() > 0) {
                submitSelectedStaff();
            }
            else {
                String message = getString(R.string.add_staff_to_trip);
                AppUtils.showInfoAlert(activity, message);
            }
        }

    }

    /**
     * Marks the spinner's selected row as the error. The row comes from simple_spinner_item, which
     * is a TextView, so the cast holds.
     */
    public void showSpinnerError(Spinner spinner) {
        TextView errorText = (TextView)spinner.getSelectedView();
        errorText.setError(getString(R.string.staff_type));
        errorText.setTextColor(Color.RED);//just to highlight that this is an error
        errorText.setTextSize(15f);
    }


    /**
     * Builds a body of the form {tripId, changesDetail:[{typeId, detailId:[ids]}]}. For example,
     * ticked ids [5, 9] are serialised by Gson to "[5,9]" and then parsed back into a JSONArray.
     */
    private void submitSelectedStaff(){
        progressDialog.show();

        JSONObject object = new JSONObject();

        try {
            object.put("tripId", trip.getId());

            JSONObject changes = new JSONObject();
            changes.put("typeId", staffListRequestType);
            changes.put("detailId", new JSONArray(new Gson().toJson(selectedStaffIds)));
            // The success message names the ticked staff, e.g. "Hari, Gopal"
            staffName = "";
            // Names are joined in existingStaff order, not in the order they were ticked.
            for (int i = 0; i < existingStaff.length(); i++)
                if (selectedStaffIds.contains(existingStaff.getJSONObject(i).getInt("id")))
                    staffName += (staffName.isEmpty() ? "" : ", ") + existingStaff.getJSONObject(i).getString("name");

            JSONArray array = new JSONArray();
            array.put(changes);
            object.put("changesDetail", array);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Passing false keeps the form or selection on screen after a failed save; only the error
        // dialog appears.
        ApiRequest request = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(this) + ApiUrls.updateTripUrl, object, createSaveResponseListener(), createErrorListener(false));
        AppUtils.applyDefaultRetryPolicy(request);
        requestQueue.add(request);
    }

    /**
     * The body nests the form values as {typeId, tripId, detail:{name, phoneNo, staffTypeId}}.
     */
    private void submitNewStaff(Object staffDetail){
        progressDialog.show();
        JSONObject object = new JSONObject();

        try {
            object.put("typeId", staffListRequestType);
            object.put("tripId", trip.getId());
            object.put("detail", staffDetail);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(this) + ApiUrls.newDataTypeUrl, object, createSaveResponseListener(), createErrorListener(false));
        AppUtils.applyDefaultRetryPolicy(request);
        requestQueue.add(request);
    }

    /**
     * Shared by both save paths. Form visibility is checked when the response arrives to choose
     * between the "created" dialog and the plain success alert.
     */
    private Response.Listener<JSONObject> createSaveResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("response:: " + response);

                progressDialog.dismiss();

                try {
                    int status = response.getInt("status");

                    // Status 1 means success. Any other status shows the server's message field.
                    if (status == 1) {
                        if (addNewLayout.getVisibility() == View.VISIBLE){
                            showStaffCreatedDialog();
                        }
                        else {
                            String msg = getString(R.string.staff_successfully_added);
                            AppUtils.showSuccessAlert(activity, msg);
                        }
                        Toast.makeText(activity, staffName + " " + getString(R.string.updated_successfully), Toast.LENGTH_SHORT).show();
                    } else {
                        String message = response.getString("message");
                        AppUtils.showMessageDialog(activity, getString(R.string.info), message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The progress dialog shown here is dismissed by the listener only when the chain ends, so it
     * stays up across both the types load and the list load.
     */
    private void loadStaff(int typeId) {
        progressDialog.show();

        JSONObject object = new JSONObject();
        try {
            object.put("typeId", typeId);
            object.put("tripId", trip.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(this) + ApiUrls.dataTypeListUrl, object, createLoadListener(typeId), createErrorListener(true));
        AppUtils.applyDefaultRetryPolicy(request);
        requestQueue.add(request);
    }

    private Response.Listener<JSONObject> createLoadListener(final int typeId) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("response:: " + response);

                try {
                    int status = response.getInt("status");

                    if (status == 1) {
                        JSONArray jsonArray = response.getJSONArray("detail");
                        // The typeId captured when the listener was created tells which of the two
                        // loads this response answers.
                        if(typeId == staffListRequestType){
                            progressDialog.dismiss();
                            // The list is replaced as a whole. selectedStaffIds is left as it was.
                            existingStaff = jsonArray;
                        }
                        else if(typeId == staffTypesRequestType){
                            staffTypes = jsonArray;
                            currentTypeId = staffListRequestType;
                            // The dialog is not dismissed here because the staff-list response
                            // will dismiss it.
                            loadStaff(currentTypeId);
                        }
                    } else {
                        progressDialog.dismiss();
                        String message = response.getString("message");
                        AppUtils.showMessageDialog(activity, getString(R.string.info), message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The dialog is dismissed even when parsing fails, so the screen is not left
                    // blocked.
                    progressDialog.dismiss();
                }

            }
        };
    }

    /**
     * Load requests pass true so the error layout and its retry button replace the main card. Both
     * kinds of request show the error dialog.
     */
    private Response.ErrorListener createErrorListener(final boolean showErrorLayout) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();

                if (showErrorLayout) {
                    mainCard.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }

                AppUtils.showErrorDialog(activity, error);
            }
        };
    }

    @Override
    public void onQuantityChanged(boolean isAddition, int staffId) {
        boolean contains = false;
        for (int i = 0; i < selectedStaffIds.size(); i++) {
            int id = selectedStaffIds.get(i);
            if (id == staffId){
                contains = true;
                break;
            }
        }

        if (isAddition){
            if (!contains){
                selectedStaffIds.add(staffId);
            }
        }
        else{
            if (contains){
                // The cast calls remove(Object) rather than remove(int index). For list [3, 7] and
                // staffId 7, remove(7) as an index would throw, while the cast leaves [3].
                selectedStaffIds.remove((Integer)staffId);
            }
        }

        System.out.println("IDList:: " + new Gson().toJson(selectedStaffIds));
    }

    @SuppressLint("SetTextI18n")
    private void showSelectStaffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = View.inflate(this, R.layout.layout_added_staff, null);
        ((TextView)dialogView.findViewById(R.id.tVSetupName)).setText("Select Staff");
        RecyclerView staffRecyclerView = dialogView.findViewById(R.id.rVAddedStaff);
        staffRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        StaffCheckAdapter existingStaffAdapter = new StaffCheckAdapter(this, existingStaff, staffTypes, this, selectedStaffIds);
        staffRecyclerView.setAdapter(existingStaffAdapter);

        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }
}
