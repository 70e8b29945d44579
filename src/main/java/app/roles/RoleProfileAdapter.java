/*
 * Lists role profiles by name, and each row's name, edit icon and delete icon share one click
 * handler that dispatches on the view id. Tapping the name opens a dialog that matches the
 * profile's comma-separated role ids against the roles cached in preferences under "totalRoles"
 * and shows the matching names through SelectedRolesAdapter. Edit starts AddEditRoleActivity for a
 * result, so the context must be an Activity. Delete asks for confirmation, then posts a delete
 * action through Volley while a progress dialog is up, and on a status of "1" removes the profile
 * from the list and rebinds.
 */
package app.roles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.userSetting.AddEditRoleActivity;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.RoleProfileDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleProfileAdapter extends RecyclerView.Adapter<RoleProfileAdapter.RoleProfileViewHolder> {

    /**
     * One queue, created in the constructor, carries every delete request this adapter sends.
     */
    private RequestQueue requestQueue;
    private OperatorDTO.OperatorsBean operator;
    private LayoutInflater inflater;
    /**
     * Shown when a delete is sent and dismissed by both the success listener and the error
     * listener.
     */
    private AlertDialog progressDialog;
    private Context context;
    /**
     * Stored by reference, so a successful delete removes the item from the caller's list as well.
     */
    private List<RoleProfileDTO.DetailBean> roleDetails;

    public RoleProfileAdapter(Context context, List<RoleProfileDTO.DetailBean> roleDetails, OperatorDTO.OperatorsBean operator) {
        this.context = context;
        this.operator = operator;
        this.roleDetails = roleDetails;
        inflater = LayoutInflater.from(context);
        requestQueue = Volley.newRequestQueue(context);
        progressDialog = AppUtils.createProgressDialog(context, context.getString(R.string.please_wait));
    }

    /**
     * Shared failure path: logs the error, hides the progress dialog and shows the Volley error to
     * the user.
     */
    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
                AppUtils.showErrorDialog(context, error);
            }
        };
    }

    /**
     * Nothing is sent until the user presses delete; cancel only closes the dialog.
     */
    private void confirmDelete(final RoleProfileDTO.DetailBean bean) {
        String message = context.getString(R.string.delete_role_profile_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.delete_role_profile));
        builder.setMessage(message);

        builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.show();
                JSONObject requestObject = new JSONObject();
                try {
                    // action index 3 is for delete
                    requestObject.put("actionIndex", 3);
                    // If a put fails, the exception is only logged and the request is still sent
                    // with whatever fields were set.
                    requestObject.put("id", bean.getId());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The endpoint is the stored default server address joined to the role profile
                // action path.
                String deleteUrl = AppUtils.getDefaultIp(context) + ApiUrls.roleProfileActionUrl;
                // The response listener captures bean so that the same object can be removed once
                // the server confirms.
                ApiRequest deleteRequest = new ApiRequest(Request.Method.POST, deleteUrl, requestObject, deleteResponseListener(bean), errorListener());
                AppUtils.applyDefaultRetryPolicy(deleteRequest);
                requestQueue.add(deleteRequest);
            }
        });

        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private Response.Listener<JSONObject> deleteResponseListener(final RoleProfileDTO.DetailBean bean) {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                System.out.println("response:: " + response);
                try {
                    String status = response.getString("status");
                    // Only a status equal to "1" counts as success. Any other value leaves the
                    // list untouched and shows a generic error, and a response without "status" is
                    // only logged.
                    if (status.equalsIgnoreCase("1")) {
                        // Removal relies on the bean's equals. notifyDataSetChanged rebinds every
                        // row because the positions after the removed one shift.
                        roleDetails.remove(bean);
                        RoleProfileAdapter.this.notifyDataSetChanged();
                    }
                    else {
                        AppUtils.showMessageDialog(context, context.getString(R.string.error), context.getString(R.string.SOMETHING_WRONG));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Turns "1,4,7" into [1, 4, 7] and "" into []. A spaced part such as "1, 4" makes
     * Integer.parseInt throw NumberFormatException, which nothing here catches.
     */
    private List<Integer> parseRoleIds(String roleIdString) {
        // The empty check is needed because "".split(",") yields [""], and parsing "" would throw.
        List<String> ids = roleIdString.isEmpty() ? new ArrayList<String>() : Arrays.asList(roleIdString.split(","));
        List<Integer> roleIds = new ArrayList<>();
        for(int i = 0; i < ids.size(); i++){
            roleIds.add(Integer.parseInt(ids.get(i)));
        }
        return roleIds;
    }

    /**
     * Dispatches on which of the three row views was clicked; any other view id does nothing.
     */
    private void onRoleClick(final RoleProfileDTO.DetailBean bean, View v) {
        switch (v.getId()) {
            case R.id.tVRoleName:
                showRolesDialog(bean);
                break;
            case R.id.iVEditRoles:
                Intent intent = new Intent(context, AddEditRoleActivity.class);
                intent.putExtra("operatorDTO", operator);
                intent.putExtra("roleBean", bean);
                // With request code 5 the hosting Activity's onActivityResult can tell this edit
                // apart from other results; indexValue 2 is passed along unchanged.
                intent.putExtra("indexValue", 2);
                // The custom enter and exit animations need API 16. Older devices start the same
                // request without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.anim1, R.anim.anim2);
                    ((Activity) context).startActivityForResult(intent, 5, options.toBundle());
                } else {
                    ((Activity) context).startActivityForResult(intent, 5);
                }

                break;
            case R.id.iVDeleteRoles:
                confirmDelete(bean);
                break;
        }
    }

    /**
     * Builds the role-name dialog, with the profile name as the header and the names taken from
     * the cached role definitions.
     */
    private void showRolesDialog(RoleProfileDTO.DetailBean bean) {
        View view = View.inflate(context, R.layout.row_view_roles, null);
        TextView headerText = view.findViewById(R.id.tVRoleHeader);
        headerText.setText(bean.getName());
        ArrayList<String> roleNames = new ArrayList<>();
        SharedPreferences sp = AppUtils.getPreferences(context);
        List<Integer> roleIds = parseRoleIds(bean.getRole());
        try {
            // With no cached roles, the empty default makes the JSONArray constructor throw, so
            // the dialog still opens but shows only the header.
            String totalRolesString = sp.getString("totalRoles", "");
            JSONArray totalRoles = new JSONArray(totalRolesString);
            // Names follow the order of the profile's ids. An id missing from the cache is
            // skipped, and a repeated id repeats its name. Example: role "4,1" with cached ids 1
            // and 4 gives the name of 4 first, then the name of 1.
            for(int i = 0; i < roleIds.size(); i++){
                for(int j = 0; j < totalRoles.length(); j++) {
                    try {
                        JSONObject roleObject = totalRoles.getJSONObject(j);
                        int id = roleObject.getInt("id");
                        // The Integer from the list is unboxed here, so the comparison is by
                        // value.
                        if(roleIds.get(i) == id) {
                            String name = roleObject.getString("name");
                            roleNames.add(name);
                            break;
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            RecyclerView rVExistingRoles = view.findViewById(R.id.rVExistingRoles);
            rVExistingRoles.setLayoutManager(new LinearLayoutManager(context));
            SelectedRolesAdapter adapter = new SelectedRolesAdapter(context, roleNames);
            rVExistingRoles.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onBindViewHolder(final RoleProfileViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final RoleProfileDTO.DetailBean bean = roleDetails.get(position);

        holder.roleName.setText(bean.getName());

        // A new listener is created on each bind and captures this position's bean, so a click
        // acts on the row that is shown.
        View.OnClickListener listener = v -> onRoleClick(bean, v);
        holder.roleName.setOnClickListener(listener);
        holder.editIcon.setOnClickListener(listener);
        holder.deleteIcon.setOnClickListener(listener);

    }

    @Override
    public RoleProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_role_profile, parent, false);
        return new RoleProfileViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return roleDetails.size();
    }

    public class RoleProfileViewHolder extends RecyclerView.ViewHolder {

        private TextView roleName;
        private ImageView editIcon;
        private ImageView deleteIcon;

        public RoleProfileViewHolder(View itemView) {
            super(itemView);
            roleName = itemView.findViewById(R.id.tVRoleName);
            editIcon = itemView.findViewById(R.id.iVEditRoles);
            deleteIcon = itemView.findViewById(R.id.iVDeleteRoles);
        }
    }
}
