/*
 * Adds or edits an operator's user: name, one required and one optional mobile number, one role
 * profile, and at least one route, all posted to the server together. onCreate reads the operator
 * and an optional existing user from the intent, prefills the form for edit, and loads the
 * operator's role profiles. When the operator has no profiles, it offers to create one in
 * AddEditRoleActivity and reloads after a successful return. Routes are fetched on the first tap
 * of the route row and picked in a dialog. roleProfileId and selectedRouteIds hold the choices
 * that submitUser sends once onClick has validated the form. Each request shows the shared
 * progress dialog, and each response or error handler dismisses it.
 */
package com.velvilix.bussewaoperator.activities.userSetting;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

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
import com.google.gson.Gson;
import app.enums.ViewPermission;
import app.roles.RoleCheckAdapter;
import app.roles.RoleUserAdapter;
import app.ui.listeners.SeatSelectionListener;
import app.ui.listeners.SeatToggleListener;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.RoleProfileDTO;
import com.velvilix.bussewaoperator.model.UserListDTO;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEditUserActivity extends AppCompatActivity implements View.OnClickListener, SeatToggleListener, SeatSelectionListener {

    private EditText mobile1Input, mobile2Input, nameInput;
    private TextInputLayout mobile1Layout, mobile2Layout, nameLayout;
    private AddEditUserActivity self = this;
    private OperatorDTO.OperatorsBean operator;
    /**
     * -1 until a role row is tapped, or the user's profile when editing; -1 is sent as-is.
     */
    private int roleProfileId = -1;
    private AlertDialog progressDialog;
    private RequestQueue requestQueue;
    private Gson converter;
    /**
     * Null when adding; when set, the form is prefilled and its id goes into the request.
     */
    private UserListDTO.DetailBean userBean;
    private RoleUserAdapter roleAdapter;
    private RecyclerView roleList;
    /**
     * Route ids as strings; onSeatSelectionChanged replaces the whole list, and it must hold at
     * least one id before saving.
     */
    private List<String> selectedRouteIds;
    private AlertDialog routeDialog;
    /**
     * Reset to true at each save tap and set false by any failing check in validateField.
     */
    private boolean inputValid;
    /**
     * Route rows from the last status-1 reply, reused each time the dialog reopens.
     */
    private JSONArray routeDetails;
    /**
     * True only after a status-1 route reply, so later taps open the dialog without another
     * request.
     */
    private boolean routesLoaded = false;
    /**
     * Keeps the select-all box state between openings of the route dialog.
     */
    private boolean selectAllChecked = false;

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
            }
        };
    }

    private void submitUser(String contactName, String mobile1, String mobile2) {
        progressDialog.show();
        JSONObject requestBody = new JSONObject();
        try {
            JSONObject contactDetail = new JSONObject();
            // The user id is sent only in edit mode, which lets the same request serve add and
            // update.
            if (userBean != null) {
                contactDetail.put("id", userBean.getId());
            }
            contactDetail.put("contact_name", contactName);
            contactDetail.put("mobile1", mobile1);
            contactDetail.put("mobile2", mobile2);
            String routes = "";
            // Each id gets a trailing comma, so ["4","9"] becomes "4,9," and then "4,9" below.
            for (int i = 0; i < selectedRouteIds.size(); i++) {
                routes += selectedRouteIds.get(i) + ",";
            }
            contactDetail.put("roleProfileId", roleProfileId);
            // Relies on at least one route, which onClick checks; with none, substring(0, -1)
            // would throw.
            contactDetail.put("routeId", routes.substring(0, routes.length() - 1));

            requestBody.put("opId", operator.getId());
            // contactDetail goes out as a one-element array under the operator id.
            requestBody.put("contactDetail", new JSONArray().put(contactDetail));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest userSaveRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(self) + ApiUrls.addOpContactUrl, requestBody, createSuccessListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(userSaveRequest);
        requestQueue.add(userSaveRequest);
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onUserSaved(response);
            }
        };
    }

    private void fetchRoleProfiles() {
        progressDialog.show();
        // The operator id is appended directly to the profile URL.
        String roleUrl = AppUtils.getDefaultIp(self) + ApiUrls.bsopRoleProfileUrl + operator.getId();
        ApiRequest roleProfileRequest = new ApiRequest(Request.Method.GET, roleUrl, createRoleProfilesListener(), createErrorListener());
        requestQueue.add(roleProfileRequest);
    }

    private void fetchRoutes() {
        progressDialog.show();
        // URL is the util path, then the ROUTE permission value, a slash and the operator id.
        String url = AppUtils.getDefaultIp(self) + ApiUrls.utilDataUrl + ViewPermission.ROUTE.getValue() + "/" + operator.getId();
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, createRoutesListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    private void initViews() {
        nameLayout = findViewById(R.id.iLName);
        mobile1Layout = findViewById(R.id.iLMobile1);
        mobile2Layout = findViewById(R.id.iLMobile2);
        mobile1Input = findViewById(R.id.eTMobile1);
        mobile2Input = findViewById(R.id.eTMobile2);
        nameInput = findViewById(R.id.eTUserName);
        roleList = findViewById(R.id.rVSelectRoles);
        findViewById(R.id.btnAddUser).setOnClickListener(self);
        findViewById(R.id.rLSelectRoutes).setOnClickListener(self);
        converter = new Gson();
        selectedRouteIds = new ArrayList<>();
        requestQueue = Volley.newRequestQueue(self);
        progressDialog = AppUtils.createProgressDialog(self, getString(R.string.please_wait));
        // A missing userBean extra means add mode; operatorDTO must be present, since its name is
        // read below.
        userBean = (UserListDTO.DetailBean) getIntent().getSerializableExtra("userBean");
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");

        TextView operatorTV = findViewById(R.id.tVSelectedOP);
        operatorTV.setText(operator.getName());

        if (userBean != null) {
            nameInput.setText(userBean.getContact_name());
            mobile1Input.setText(userBean.getMobile1());
            mobile2Input.setText(userBean.getMobile2());
            // Taken from the user so that saving without tapping a role row keeps the current
            // profile.
            roleProfileId = userBean.getRoleProfileId();
            // The user's saved routes are kept unless the route dialog changes them.
            for (int i = 0; i < userBean.getRouteId().size(); i++) {
                selectedRouteIds.add(String.valueOf(userBean.getRouteId().get(i)));
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.add_edit_user));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void onRequestError(VolleyError error) {
        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showErrorDialog(self, error);
    }

    private void onUserSaved(JSONObject response) {
        progressDialog.dismiss();
        System.out.println("response:: " + response);
        try {
            // Any status other than 1 shows a generic error and keeps the form open for another
            // try.
            if (response.getInt("status") == 1) {
                String successMsg;
                if (userBean == null) {
                    successMsg = getString(R.string.new_user_added);
                } else {
                    successMsg = getString(R.string.user_updated);
                }

                android.app.AlertDialog.Builder successDialog = AppUtils.createMessageDialogBuilder(self, getString(R.string.success), successMsg);
                // The dialog cannot be cancelled, so the screen only closes through OK, which
                // returns RESULT_OK.
                successDialog.setCancelable(false);
                successDialog.setPositiveButton(getString(R.string.Ok), (dialog, which) -> onSaveDone(dialog, which));
                successDialog.show();
            } else {
                AppUtils.showMessageDialog(self, getString(R.string.error), getString(R.string.SOMETHING_WRONG));
            }

        } catch (JSONException e) {
            // A reply without an integer status is only logged; the progress dialog is already
            // gone.
            e.printStackTrace();
        }
    }

    private void openAddRole(DialogInterface dialog, int which) {
        Intent addRoleIntent = new Intent(self, AddEditRoleActivity.class);
        addRoleIntent.putExtra(getString(R.string.operator_DTO), operator);
        addRoleIntent.putExtra("indexValue", 1);
        // Request code 5 is matched in onActivityResult, which reloads profiles after a role is
        // created.
        startActivityForResult(addRoleIntent, 5);
    }

    private void onRoleSetupCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
        // With no role profile nothing can be assigned, so cancelling leaves the screen.
        onBackPressed();
    }

    private void onSaveDone(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onRoleProfilesLoaded(JSONObject response) {
        System.out.println("response:: " + response);
        progressDialog.dismiss();
        RoleProfileDTO roleProfileDTO = converter.fromJson(response.toString(), RoleProfileDTO.class);
        if (roleProfileDTO.getStatus() == 1) {
            // Stores the raw roles array as text; if the reply has no roles array, optJSONArray
            // gives null and the stored text is "null".
            AppUtils.getPreferences(self).edit().putString("totalRoles", String.valueOf(response.optJSONArray("roles"))).apply();
            if (roleProfileDTO.getDetail().size() > 0) {
                roleList.setLayoutManager(new LinearLayoutManager(self));
                // The edited user's profile id is handed to the adapter; -1 is passed when adding.
                int selectedRoleId = userBean != null ? userBean.getRoleProfileId() : -1;
                roleAdapter = new RoleUserAdapter(self, roleProfileDTO.getDetail(), operator, selectedRoleId, self);
                roleList.setAdapter(roleAdapter);
            } else {
                String title = getString(R.string.role_profile);
                String msg = getString(R.string.role_msg);
                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                builder.setMessage(msg);
                builder.setTitle(title);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> openAddRole(dialog, which));
                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onRoleSetupCancelled(dialog, which));
                builder.show();
            }
        } else {
            AppUtils.showErrorAlert(self, getString(R.string.SOMETHING_WRONG));
        }

    }

    private void onRoutesLoaded(JSONObject response) {
        progressDialog.dismiss();
        System.out.println("response:: " + response);
        try {
            if (response.getInt("status") == 1) {
                // Routes are cached only on success; failures leave routesLoaded false so the next
                // tap retries.
                routesLoaded = true;
                routeDetails = response.getJSONArray("detail");
                showRoutesDialog();
            } else {
                routesLoaded = false;
                // On failure the server's own message is shown, read from the key named by the
                // message string resource.
                AppUtils.showMessageDialog(self, getString(R.string.error), response.getString(getString(R.string.message)));
            }
        } catch (JSONException e) {
            routesLoaded = false;
            e.printStackTrace();
        }
    }

    private void onSelectAllChanged(RoleCheckAdapter routeAdapter, CompoundButton buttonView, boolean isChecked) {
        // The flag is kept so that a reopened dialog shows the same box state.
        selectAllChecked = isChecked;
        routeAdapter.selectAll(isChecked);
    }

    private void onRoutesDone(View v) {
        // Only closes the dialog; nothing is read from it here, so selectedRouteIds must already
        // hold the choice.
        routeDialog.dismiss();
    }

    private Response.Listener<JSONObject> createRoutesListener() {
        return response -> onRoutesLoaded(response);
    }

    private Response.Listener<JSONObject> createRoleProfilesListener() {
        return response -> onRoleProfilesLoaded(response);
    }

    @SuppressLint("InflateParams")
    private void showRoutesDialog() {
        View view = LayoutInflater.from(self).inflate(R.layout.layout_set_routes_to_users, null);
        RecyclerView routeList = view.findViewById(R.id.rVRoutes);
        routeList.setLayoutManager(new LinearLayoutManager(self));

        // A new adapter is built each time from routeDetails and the current selectedRouteIds,
        // with this activity passed as listener.
        final RoleCheckAdapter routeAdapter = new RoleCheckAdapter(self, routeDetails, self, selectedRouteIds);
        routeList.setAdapter(routeAdapter);

        CheckBox selectAllView = view.findViewById(R.id.cBSelectAll);
        // The saved state is set before the listener is attached, so restoring it does not trigger
        // selectAll.
        selectAllView.setChecked(selectAllChecked);
        selectAllView.setOnCheckedChangeListener((buttonView, isChecked) -> onSelectAllChanged(routeAdapter, buttonView, isChecked));

        View doneButton = view.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(v -> onRoutesDone(v));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
        dialogBuilder.setView(view);
        routeDialog = dialogBuilder.create();
        routeDialog.show();
    }

    @Override
    public void onSeatToggled(int profileId, boolean isChecked) {
        // Setting the adapter again redraws the list with the new selection.
        roleProfileId = profileId;
        // roleAdapter exists only after profiles have loaded with at least one row.
        roleAdapter.setSelectedRoleId(roleProfileId);
        roleList.setAdapter(roleAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the add-role screen started by openAddRole reloads the
        // profile list.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            fetchRoleProfiles();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddUser:
                String contactName = nameInput.getText().toString();
                String mobile1 = mobile1Input.getText().toString();
                String mobile2 = mobile2Input.getText().toString();

                // Every check runs, even after one fails, so each bad field shows its own error.
                inputValid = true;
                validateField(nameLayout, contactName, "");
                validateField(mobile1Layout, mobile1, "phone");
                // mobile2 is optional and only checked when something was typed.
                if (mobile2.length() > 0) {
                    validateField(mobile2Layout, mobile2, "");
                }

                // The route rule is checked separately, because validateField only covers text
                // fields.
                if (selectedRouteIds == null || selectedRouteIds.size() <= 0) {
                    inputValid = false;
                    AppUtils.showMessageDialog(self, getString(R.string.error), getString(R.string.at_least_one_route));
                }


                if (inputValid) {
                    submitUser(contactName, mobile1, mobile2);
                }
                break;

            case R.id.rLSelectRoutes:
                // The first tap fetches routes and opens the dialog on success; later taps reuse
                // the cached list.
                if (routesLoaded) {
                    showRoutesDialog();
                } else {
                    fetchRoutes();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_user);
        initViews();
        setupToolbar();
        // Runs after initViews, because it needs the operator and the progress dialog set there.
        fetchRoleProfiles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returns true to consume the home arrow; other items go to super.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSeatSelectionChanged(int seatNo, boolean isChecked, SparseBooleanArray positionsArray) {
        // Rebuilds the list from every key whose value is true, so {3:true, 5:false, 8:true} gives
        // ["3","8"]; seatNo and isChecked are not used.
        selectedRouteIds = new ArrayList<>();
        for (int i = 0; i < positionsArray.size(); i++) {
            if (positionsArray.valueAt(i)) {
                selectedRouteIds.add(String.valueOf(positionsArray.keyAt(i)));
            }
        }
    }

    public void validateField(TextInputLayout inputLayout, String fieldValue, String type) {
        // Hidden layouts are skipped entirely and never block saving.
        if (inputLayout.getVisibility() == View.VISIBLE) {
            int errorId;
            if (fieldValue.isEmpty()) {
                errorId = R.string.required;
                inputLayout.setError(getString(errorId));
                inputValid = false;
            } else if (type.equals("phone")) {
                if (!AppUtils.isValidPhone(fieldValue)) {
                    errorId = R.string.not_valid_number;
                    inputLayout.setError(getString(errorId));
                    inputValid = false;
                }
            }
        }
    }
}
