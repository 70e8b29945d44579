/*
 * Loads and shows one operator's role profiles. onCreate first calls initViews, which creates the
 * Gson converter, the Volley queue, the progress dialog and the operator that every fetch needs.
 * It then sets up the toolbar and sends a GET whose answer, parsed by Gson, fills the list through
 * RoleProfileAdapter and toggles the empty-list text. A status other than 1 shows a generic error
 * alert instead. The add button opens AddEditRoleActivity for a result, and a RESULT_OK return
 * under request code 5 runs the same fetch again, so the list is rebuilt each time.
 */
package com.velvilix.bussewaoperator.activities.userSetting;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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
import app.roles.RoleProfileAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.RoleProfileDTO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the role profiles of one operator and adds new ones through AddEditRoleActivity. Every
 * load also stores the server's role catalogue ("roles", [{id, name}]) as pref "totalRoles", which
 * the role adapters read to name the roles.
 */
public class RoleSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Lets the anonymous listeners and lambdas pass the activity as a Context without writing
     * RoleSettingActivity.this.
     */
    private RoleSettingActivity self = this;
    /**
     * Read from the intent in initViews; its id is appended to every request URL and it is passed
     * on to the adapter and the add screen.
     */
    private OperatorDTO.OperatorsBean operator;
    /**
     * Shown by each fetch and dismissed by whichever Volley listener runs, so one dialog covers
     * both success and failure.
     */
    private AlertDialog progressDialog;
    private RequestQueue requestQueue;
    private Gson converter;
    private RecyclerView roleList;
    private TextView noRoleText;

    /**
     * On a failed request, logs the error, hides the progress dialog and lets AppUtils show a
     * dialog for the VolleyError.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
                AppUtils.showErrorDialog(self, error);
            }
        };
    }

    /**
     * Volley delivers the answer on the main thread, so onRoleProfilesLoaded can touch the views
     * directly.
     */
    private Response.Listener<JSONObject> createRoleProfilesListener() {
        return response -> onRoleProfilesLoaded(response);
    }

    private void fetchRoleProfiles() {
        progressDialog.show();
        // The URL is the configured server address, then the role-profile path, then the operator
        // id with no separator, e.g. for operator 12 it ends in "12".
        String roleUrl = AppUtils.getDefaultIp(self) + ApiUrls.bsopRoleProfileUrl + operator.getId();
        ApiRequest roleProfileRequest = new ApiRequest(Request.Method.GET, roleUrl, createRoleProfilesListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(roleProfileRequest);
        requestQueue.add(roleProfileRequest);
    }

    /**
     * The dialog is dismissed first, so it closes whatever the status turns out to be.
     */
    private void onRoleProfilesLoaded(JSONObject response) {
        System.out.println("response:: " + response);
        progressDialog.dismiss();
        // Gson reads the whole answer to get both status and detail; the raw JSONObject is still
        // needed below for the "roles" array.
        RoleProfileDTO roleProfileDTO = converter.fromJson(response.toString(), RoleProfileDTO.class);
        if (roleProfileDTO.getStatus() == 1) {
            try {
                // Stored before the list is shown, since its rows look the role names up there.
                AppUtils.getPreferences(self).edit().putString("totalRoles", response.getJSONArray("roles").toString()).apply();
            } catch (JSONException e) {
                // A missing or malformed "roles" array only skips the pref update; the list is
                // still shown, and the adapter sees whatever value the pref held before.
                e.printStackTrace();
            }
            // A new adapter replaces the old one on every load, so a reload after an add or edit
            // shows the server's current list.
            roleList.setAdapter(new RoleProfileAdapter(self, roleProfileDTO.getDetail(), operator));
            // An empty detail list shows the no-role text; one or more profiles hide it.
            noRoleText.setVisibility(roleProfileDTO.getDetail().size() > 0 ? View.GONE : View.VISIBLE);
        } else {
            AppUtils.showErrorAlert(self, getString(R.string.SOMETHING_WRONG));
        }
    }

    private void initViews() {
        roleList = findViewById(R.id.rVRoleProfiles);
        noRoleText = findViewById(R.id.tVNoRoleProfile);
        findViewById(R.id.btnAddRoleProfile).setOnClickListener(self);
        // Without a layout manager a RecyclerView lays out no rows, so it is set before any
        // adapter arrives.
        roleList.setLayoutManager(new LinearLayoutManager(self));
        converter = new Gson();
        requestQueue = Volley.newRequestQueue(self);
        progressDialog = AppUtils.createProgressDialog(self, getString(R.string.please_wait));
        // The operatorDTO extra must be present, because its name is read straight away.
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");

        TextView operatorTV = findViewById(R.id.tVSelectedOP);
        operatorTV.setText(operator.getName());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Making the toolbar the action bar routes its up-arrow clicks to onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.role_setup));
    }

    private void openAddRole() {
        Intent intent = new Intent(self, AddEditRoleActivity.class);
        intent.putExtra("operatorDTO", operator);
        intent.putExtra("indexValue", 1);
        // Request code 5 is matched in onActivityResult to reload the role profiles; the edit icon
        // of RoleProfileAdapter starts AddEditRoleActivity with the same code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The custom enter animation is passed only on API 16 and later, where ActivityOptions
            // exists; older devices start the screen without it.
            ActivityOptions options = ActivityOptions.makeCustomAnimation(self, R.anim.anim1, R.anim.anim2);
            startActivityForResult(intent, 5, options.toBundle());
        } else {
            startActivityForResult(intent, 5);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or other result leaves the current list as it is.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            fetchRoleProfiles();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddRoleProfile) {
            openAddRole();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set right after finishing, so this slide replaces the default exit transition.
        this.overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_setting);
        initViews();
        setupToolbar();
        fetchRoleProfiles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow does the same as the back key, including its slide animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
