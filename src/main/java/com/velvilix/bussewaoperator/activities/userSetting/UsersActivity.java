/*
 * Loads and shows one operator's contacts. onCreate prepares the views, queue, dialog and
 * operator, then GETs the contacts. The JSON answer is read field by field: only its "detail"
 * array goes through Gson, becoming a list of UserListDTO.DetailBean that feeds the inner
 * UserAdapter. Both the add button and a row tap go through openAddEditUser, which differs only in
 * whether a user is attached. A server rejection shows the server's own message, and an answer
 * missing the expected keys shows a generic response dialog.
 */
package com.velvilix.bussewaoperator.activities.userSetting;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.google.gson.reflect.TypeToken;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.UserListDTO;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the users (contacts) of one operator. A tap on a user opens AddEditUserActivity to edit
 * it ("userBean"); the add button opens it empty. Both reload the list on RESULT_OK.
 */
public class UsersActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Lets listeners, lambdas and the inner adapter use the activity as a Context.
     */
    private UsersActivity self = this;
    /**
     * Read from the intent in initViews; its id ends the contacts URL and it is forwarded to
     * AddEditUserActivity.
     */
    private OperatorDTO.OperatorsBean operator;
    /**
     * Shown by fetchUsers and dismissed by whichever listener Volley calls.
     */
    private AlertDialog progressDialog;
    private RequestQueue requestQueue;
    private Gson converter;
    private RecyclerView userList;
    private TextView noUserText;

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
     * Volley calls this on the main thread, so onUsersLoaded can update the list directly.
     */
    private Response.Listener<JSONObject> createUsersListener() {
        return response -> onUsersLoaded(response);
    }

    private void fetchUsers() {
        progressDialog.show();
        // Server address, contacts path and operator id are joined with no separator, e.g.
        // operator 7 gives a URL ending in "7".
        String url = AppUtils.getDefaultIp(self) + ApiUrls.opContactsUrl + operator.getId();
        ApiRequest usersRequest = new ApiRequest(Request.Method.GET, url, createUsersListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(usersRequest);
        requestQueue.add(usersRequest);
    }

    private void onUsersLoaded(JSONObject response) {
        // Dismissed before parsing, so it closes on success, rejection and malformed answers
        // alike.
        progressDialog.dismiss();
        System.out.println("response:: " + response);
        try {
            // getInt throws a JSONException when status is missing or not numeric, which ends in
            // the catch below.
            if (response.getInt("status") == 1) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // DetailBean objects instead of plain maps.
                Type type = new TypeToken<List<UserListDTO.DetailBean>>() {}.getType();
                // The array is turned back into text because Gson reads a JSON string, not an
                // org.json object.
                List<UserListDTO.DetailBean> users = converter.fromJson(response.getJSONArray("detail").toString(), type);
                userList.setAdapter(new UserAdapter(users));
                // An empty array shows the no-user text; one or more users hide it.
                noUserText.setVisibility(users.size() > 0 ? View.GONE : View.VISIBLE);
            } else {
                // The server's "message" is shown as it is; if that key is absent, getString
                // throws and the catch shows the generic dialog instead.
                AppUtils.showMessageDialog(self, getString(R.string.error), response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showResponseExceptionDialog(self);
        }
    }

    private void initViews() {
        userList = findViewById(R.id.rVUsers);
        noUserText = findViewById(R.id.tVNoUser);
        findViewById(R.id.btnAddNewUser).setOnClickListener(self);
        // Set once here, because a RecyclerView lays out no rows without a layout manager.
        userList.setLayoutManager(new LinearLayoutManager(self));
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
        // Making the toolbar the action bar sends its up-arrow clicks to onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.users_title));
    }

    /**
     * Without a user the screen adds one; with one it edits that user. Request code 5 is matched in
     * onActivityResult to reload the list.
     */
    private void openAddEditUser(UserListDTO.DetailBean user) {
        Intent intent = new Intent(self, AddEditUserActivity.class);
        intent.putExtra("operatorDTO", operator);
        // For an add, no userBean extra is put at all, rather than a null one.
        if (user != null) {
            intent.putExtra("userBean", user);
        }
        // The custom enter animation is passed only on API 16 and later, where ActivityOptions
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
            fetchUsers();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddNewUser) {
            // A null user makes openAddEditUser open the screen without a userBean.
            openAddEditUser(null);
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
        setContentView(R.layout.activity_users);
        initViews();
        setupToolbar();
        fetchUsers();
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

    /**
     * One row per user: the name and its mobile numbers ("9841000000, 9851000000", or only the
     * first when the second is empty). A tap on the row edits that user.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

        /**
         * The list from one load; a reload builds a new adapter with a new list instead of
         * changing this one.
         */
        private List<UserListDTO.DetailBean> users;

        UserAdapter(List<UserListDTO.DetailBean> users) {
            this.users = users;
        }

        @NonNull
        @Override
        public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached (false), since
            // RecyclerView attaches rows itself.
            View view = LayoutInflater.from(self).inflate(R.layout.user_list_item, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
            UserListDTO.DetailBean user = users.get(position);
            holder.nameText.setText(user.getContact_name());
            String mobile2 = user.getMobile2();
            // Whether the second number is added depends on AppUtils.isEmpty; mobile1 is always
            // shown as it comes.
            holder.mobileText.setText(AppUtils.isEmpty(mobile2) ? user.getMobile1() : user.getMobile1() + ", " + mobile2);
            // The listener is set on every bind because holders are recycled, so a reused row must
            // point at its new user; the lambda captures this bind's user.
            holder.itemView.setOnClickListener(v -> openAddEditUser(user));
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * Looks up the two TextViews once per inflated row, so each bind reuses them instead of
         * searching the view tree.
         */
        class UserViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;
            TextView mobileText;

            UserViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tVUserName);
                mobileText = itemView.findViewById(R.id.tVUserMobile);
            }
        }
    }
}
