/*
 * Creates or edits a role profile for an operator: a name plus a set of role ids, posted to the
 * server in one request. The intent supplies the operator, an actionIndex where 2 means edit, and,
 * for edit, the existing profile. The profile's comma-separated role ids seed both the checkbox
 * grid and selectedRoleIds. Checkbox changes arrive through onSeatToggled, and submitRole joins
 * the ids and sends the POST. A reply with status 1 returns RESULT_OK to the caller and closes the
 * screen, and the add button is hidden while the keyboard is up.
 */
package com.velvilix.bussewaoperator.activities.userSetting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.roles.RoleSelectAdapter;
import app.ui.listeners.SeatToggleListener;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.KeyboardVisibilityObserver;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.RoleProfileDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEditRoleActivity extends AppCompatActivity implements SeatToggleListener {

    /**
     * 2 selects edit mode; the value is also sent to the server unchanged as actionIndex.
     */
    private int actionIndex;
    private EditText userNameField;
    private Button addButton;
    private AlertDialog progressDialog;
    private AddEditRoleActivity self = this;
    private OperatorDTO.OperatorsBean operator;
    private RequestQueue requestQueue;
    /**
     * Role ids kept as strings and free of duplicates by onSeatToggled; submitRole sends them in
     * list order.
     */
    private List<String> selectedRoleIds;
    /**
     * Null when adding; required whenever actionIndex is 2, because its name, role list and id are
     * read.
     */
    private RoleProfileDTO.DetailBean roleBean;

    /**
     * The progress dialog is dismissed before the error dialog appears, so the spinner does not
     * stay over it.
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

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                System.out.println(getString(R.string.response) + response);
                try {
                    // JSONObject.getString also turns a numeric 1 into "1", so a status sent as
                    // text or as a number both pass.
                    if (response.getString("status").equalsIgnoreCase("1")) {
                        Intent intent = new Intent();
                        // RESULT_OK tells the caller a profile was saved; onBackPressed then
                        // closes this screen with the slide animation.
                        setResult(RESULT_OK, intent);
                        onBackPressed();
                    } else {
                        AppUtils.showMessageDialog(self, getString(R.string.error), getString(R.string.SOMETHING_WRONG));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Splits a comma list into ints, dropping one leading comma: ",3,7" gives [3, 7]. An empty or
     * non-numeric piece throws NumberFormatException; an empty string gives [].
     */
    private List<Integer> parseRoleIds(String detail) {
        List<String> roleArr;
        List<Integer> roleIds = new ArrayList<>();
        if (detail.startsWith(",")) {
            roleArr = Arrays.asList(detail.substring(1, detail.length()).split(","));
        } else {
            roleArr = detail.isEmpty() ? new ArrayList<String>() : Arrays.asList(detail.split(","));
        }
        for (int i = 0; i < roleArr.size(); i++) {
            roleIds.add(Integer.parseInt(roleArr.get(i)));
        }
        System.out.println("intList::: " + roleIds);
        return roleIds;
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        userNameField = findViewById(R.id.eTUserName);
        addButton = findViewById(R.id.btnAddProfile);
        requestQueue = Volley.newRequestQueue(self);
        // Falls back to 1 when the caller sends no indexValue extra.
        actionIndex = getIntent().getIntExtra("indexValue", 1);

        progressDialog = AppUtils.createProgressDialog(self, getString(R.string.please_wait));
        roleBean = (RoleProfileDTO.DetailBean) getIntent().getSerializableExtra("roleBean");
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");

        TextView operatorTV = findViewById(R.id.tVSelectedOP);
        // The operatorDTO extra must be present: its name is shown here and its id is sent on
        // save.
        operatorTV.setText(operator.getName());

        // Edit mode prefills the current name and relabels the button as update.
        if (actionIndex == 2) {
            userNameField.setText(roleBean.getName());
            addButton.setText(getString(R.string.update_role));
        }

        // Starts with the profile's roles (added below); onSeatToggled then follows the boxes and
        // adds a role only once, although the adapter also fires it when a row is drawn.
        selectedRoleIds = new ArrayList<>();
        List<Integer> prevRoleIds = roleBean == null ? new ArrayList<Integer>() : parseRoleIds(roleBean.getRole());
        for (Integer id : prevRoleIds) selectedRoleIds.add(String.valueOf(id));

        RecyclerView roleSelectList = findViewById(R.id.rVSelectRoles);
        roleSelectList.setLayoutManager(new GridLayoutManager(self, 2));
        // The same prevRoleIds go to the adapter, and this activity is handed over as the listener
        // for checkbox changes.
        RoleSelectAdapter roleSelectAdapter = new RoleSelectAdapter(self, self, prevRoleIds);
        roleSelectList.setAdapter(roleSelectAdapter);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRole();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_role);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.role_setup));
    }

    private void submitRole() {
        String roleName = userNameField.getText().toString();

        // Only an empty name is rejected; a name of spaces passes.
        if (roleName.equals("")) {
            userNameField.setError(getString(R.string.required));
        } else {
            progressDialog.show();
            // Builds "id," per role, so ["3","7"] becomes "3,7,"; the trailing comma is cut below,
            // and no roles gives "".
            String roles = "";
            for (int i = 0; i < selectedRoleIds.size(); i++) {
                roles += selectedRoleIds.get(i) + ",";
            }

            JSONObject requestObject = new JSONObject();
            try {
                // The profile id is sent only for edit, taken from roleBean.
                if (actionIndex == 2)
                    requestObject.put("id", roleBean.getId());
                requestObject.put("actionIndex", actionIndex);
                requestObject.put("roleId", roles.isEmpty() ? "" : roles.substring(0, roles.length() - 1));
                requestObject.put("roleName", roleName);
                requestObject.put("operatorId", operator.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            System.out.println("object::  " + requestObject);
            String url = AppUtils.getDefaultIp(self) + ApiUrls.roleProfileActionUrl;
            ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, requestObject, createSuccessListener(), createErrorListener());
            AppUtils.applyDefaultRetryPolicy(apiRequest);
            requestQueue.add(apiRequest);
        }
    }

    @Override
    public void onSeatToggled(int roleId, boolean isChecked) {
        // String.valueOf makes remove use the Object overload, so an id is removed by value, not
        // as an index; removing an absent id does nothing.
        if (isChecked) {
            if (!selectedRoleIds.contains(String.valueOf(roleId))) selectedRoleIds.add(String.valueOf(roleId));
        } else {
            selectedRoleIds.remove(String.valueOf(roleId));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has finished the activity, so the slide applies to this
        // exit.
        this.overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_role);
        initViews();
        setupToolbar();

        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The add button disappears while the keyboard is up and returns when it closes;
        // heightDiff is not used.
        KeyboardVisibilityObserver.KeyboardListener keyboardListener = new KeyboardVisibilityObserver.KeyboardListener() {
            @Override
            public void onKeyboardShown(int heightDiff) {
                addButton.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHidden() {
                addButton.setVisibility(View.VISIBLE);
            }
        };

        View activityRootView = findViewById(R.id.rLMainView);
        KeyboardVisibilityObserver keyboardVisibilityObserver = new KeyboardVisibilityObserver(self, activityRootView);
        keyboardVisibilityObserver.addListener(keyboardListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow acts like back, then still passes the item on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
