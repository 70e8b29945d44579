/*
 * Lists role profiles, each with a checkbox, and holds one selected profile id as selectedRoleId,
 * with -1 meaning none. Binding checks the box of the profile whose id equals selectedRoleId. A
 * tick makes that profile the selection, an untick clears it only if that profile was the
 * selection, and either way the current selection is reported to the SeatToggleListener. Tapping
 * the name shows the profile's role names from the cached "totalRoles" list, and the edit icon
 * opens AddEditRoleActivity for a result.
 */
package app.roles;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.SeatToggleListener;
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

public class RoleUserAdapter extends RecyclerView.Adapter<RoleUserAdapter.UserRoleViewHolder> {

    private SeatToggleListener selectionListener;
    private LayoutInflater inflater;
    private List<RoleProfileDTO.DetailBean> roleDetails;
    private Context context;
    private OperatorDTO.OperatorsBean operator;
    /**
     * -1 means no profile is selected; profile ids are compared against this value with ==.
     */
    private int selectedRoleId = -1;

    public RoleUserAdapter(Context context, List<RoleProfileDTO.DetailBean> roleDetails, OperatorDTO.OperatorsBean operator, int selectedRoleId, SeatToggleListener selectionListener) {
        this.selectedRoleId = selectedRoleId;
        this.context = context;
        this.operator = operator;
        this.selectionListener = selectionListener;
        this.roleDetails = roleDetails;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Uses the same extras and request code 5 as the edit action of the profile list, so the
     * result reaches the hosting Activity's onActivityResult. The context must be an Activity for
     * the cast.
     */
    private void openEditRole(RoleProfileDTO.DetailBean bean) {
        Intent intent = new Intent(context, AddEditRoleActivity.class);
        intent.putExtra("operatorDTO", operator);
        intent.putExtra("roleBean", bean);
        intent.putExtra("indexValue", 2);
        // The custom animations need API 16; older devices start the same request without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.anim1, R.anim.anim2);
            ((Activity) context).startActivityForResult(intent, 5, options.toBundle());
        } else {
            ((Activity) context).startActivityForResult(intent, 5);
        }


    }

    /**
     * Same parsing as the other adapter: "1,4,7" gives [1, 4, 7], "" gives []. A spaced part
     * throws NumberFormatException.
     */
    private List<Integer> parseRoleIds(String roleIdString) {
        List<String> ids = roleIdString.isEmpty() ? new ArrayList<String>() : Arrays.asList(roleIdString.split(","));
        List<Integer> roleIds = new ArrayList<>();
        for(int i = 0; i < ids.size(); i++){
            roleIds.add(Integer.parseInt(ids.get(i)));
        }
        return roleIds;
    }

    private void showRolesDialog(RoleProfileDTO.DetailBean bean) {
        View view = View.inflate(context, R.layout.row_view_roles, null);
        TextView headerText = view.findViewById(R.id.tVRoleHeader);
        headerText.setText(bean.getName());
        ArrayList<String> roleNames = new ArrayList<>();
        SharedPreferences sp = AppUtils.getPreferences(context);
        List<Integer> roleIds = parseRoleIds(bean.getRole());
        try {
            // When "totalRoles" is absent, the empty default makes the JSONArray constructor
            // throw, and the dialog shows only the header.
            String totalRolesString = sp.getString("totalRoles", "");
            JSONArray totalRoles = new JSONArray(totalRolesString);
            // Names follow the order of the profile's ids; unknown ids are skipped and repeated
            // ids repeat their name.
            for(int i = 0; i < roleIds.size(); i++){
                for(int j = 0; j < totalRoles.length(); j++) {
                    try {
                        JSONObject roleObject = totalRoles.getJSONObject(j);
                        int id = roleObject.getInt("id");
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
    public void onBindViewHolder(final UserRoleViewHolder holder, int position) {
        final RoleProfileDTO.DetailBean bean = roleDetails.get(position);
        holder.roleName.setText(bean.getName());

        // One listener per bind is shared by the name and the edit icon and dispatches on the view
        // id. The checkbox is handled separately below.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tVRoleName:
                        showRolesDialog(bean);
                        break;
                    case R.id.iVEditUserRoles:
                        openEditRole(bean);
                        break;
                }
            }
        };


        holder.roleName.setOnClickListener(listener);
        holder.editIcon.setOnClickListener(listener);
        // A recycled box still holds the listener of the profile it showed before.
        holder.roleCheckBox.setOnCheckedChangeListener(null);
        // The checked state comes from selectedRoleId and not from the view, so recycled rows show
        // the current selection.
        holder.roleCheckBox.setChecked(bean.getId() == selectedRoleId);
        holder.roleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // Ticking another profile replaces the selection. Example: with profile 3
                    // selected, ticking profile 7 sets selectedRoleId to 7.
                    if(selectedRoleId != bean.getId()) {
                        selectedRoleId = bean.getId();
                    }

                }
                else {
                    // Unticking a profile that is not the current selection leaves selectedRoleId
                    // alone, so clearing a stale box does not drop the real choice.
                    if(selectedRoleId == bean.getId()) {
                        selectedRoleId = -1;
                    }
                }
                // The listener gets the selected id after the change, -1 when there is none, and
                // always false as the flag.
                selectionListener.onSeatToggled(selectedRoleId, false);
            }
        });
    }

    @Override
    public UserRoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_role_user_profile, parent, false);
        return new UserRoleViewHolder(view);
    }

    /**
     * Replaces the selection without rebinding, so rows show it on their next bind.
     */
    public void setSelectedRoleId(int selectedRoleId) {
        this.selectedRoleId = selectedRoleId;
    }

    @Override
    public int getItemCount() {
        return roleDetails.size();
    }



    public class UserRoleViewHolder extends RecyclerView.ViewHolder {

        private TextView roleName;
        private CheckBox roleCheckBox;
        private ImageView editIcon;

        public UserRoleViewHolder(View itemView) {
            super(itemView);
            roleName = itemView.findViewById(R.id.tVRoleName);
            roleCheckBox = itemView.findViewById(R.id.cBUserRole);
            editIcon = itemView.findViewById(R.id.iVEditUserRoles);
        }
    }
}
