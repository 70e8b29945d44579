/*
 * Shows every role cached in preferences under "totalRoles" as a checkbox and tracks each role's
 * checked state in a SparseBooleanArray keyed by id, seeded from the given role ids. Ordinary
 * toggles update the map and report the id and the state to the SeatToggleListener. The roles
 * named "Cancel Own Seat" and "Cancel Any Seat" exclude each other. Checking one while the other
 * is marked selected forces it back to unchecked and shows an info message, and the result is then
 * written to the map, reported to the listener and pushed back into the box.
 */
package app.roles;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.SeatToggleListener;
import app.util.AppUtils;

import com.velvilix.bussewaoperator.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleSelectAdapter extends RecyclerView.Adapter<RoleSelectAdapter.RoleCheckViewHolder> {

    private Context context;
    private JSONArray totalRoles;
    private SeatToggleListener selectionListener;
    private LayoutInflater inflater;
    /**
     * Every cached role with a readable id has an entry; looking up an unknown id returns false.
     */
    private SparseBooleanArray selectedRoles;

    public RoleSelectAdapter(Context context, SeatToggleListener selectionListener, List<Integer> roleIds) {
        this.context = context;
        this.selectionListener = selectionListener;
        inflater = LayoutInflater.from(context);
        selectedRoles = new SparseBooleanArray();
        SharedPreferences sp = AppUtils.getPreferences(context);
        try {
            // A missing preference falls back to "[]", which gives an empty list.
            totalRoles = new JSONArray(sp.getString("totalRoles", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // default value of selected role
        for(int i = 0; i < totalRoles.length(); i++) {
            try {
                selectedRoles.put(totalRoles.getJSONObject(i).getInt("id"), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // add all selected roles to the previously set role
        if(roleIds.size() > 0) {
            for(int i = 0; i < roleIds.size(); i++) {
                for(int j = 0; j < totalRoles.length(); j++){
                    try {
                        int roleId = totalRoles.getJSONObject(j).getInt("id");
                        // roleIds.get(i) is unboxed, so the comparison is by value.
                        if(roleIds.get(i) == roleId) {
                            selectedRoles.put(roleId, true);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    public RoleCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_select_roles, parent, false);
        return new RoleCheckViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return totalRoles.length();
    }

    @Override
    public void onBindViewHolder(final RoleCheckViewHolder holder, int position) {
        try {
            JSONObject roleObject = totalRoles.getJSONObject(position);
            final String roleName = roleObject.getString("name");
            holder.roleCheckBox.setText(roleName);
            final int roleId = roleObject.getInt("id");
            // A new listener is set on every bind and replaces the one left over from the row this
            // holder showed before.
            holder.roleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The pairing is keyed on exact role names, not on ids.
                    if(roleName.equals("Cancel Own Seat")) {
                        boolean found = false;
                        for(int i = 0; i < totalRoles.length(); i++) {
                            try {
                                JSONObject otherRole = totalRoles.getJSONObject(i);
                                String name = otherRole.getString("name");
                                if(name.equals("Cancel Any Seat")) {
                                    int id = otherRole.getInt("id");
                                    // Reads the map instead of the other row's view, so the check
                                    // works even when that row is off screen.
                                    boolean anyRoleCheck = selectedRoles.get(id);
                                    if(anyRoleCheck) {
                                        // Forcing false rejects the tap, and the code after the
                                        // branches stores false and unchecks the box. Example:
                                        // with Cancel Any Seat selected, ticking Cancel Own Seat
                                        // ends with Cancel Own Seat unchecked and false in the
                                        // map.
                                        isChecked = false;
                                        AppUtils.showMessageDialog(context, context.getString(R.string.info), context.getString(R.string.select_only_one));
                                    }
                                    found = true;
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // without the paired role in the list nothing clashes, so the box keeps the user's pick
                        if(!found) isChecked = buttonView.isChecked();

                    } else if(roleName.equals("Cancel Any Seat")) {
                        boolean found = false;
                        for(int i = 0; i < totalRoles.length(); i++) {
                            try {
                                JSONObject otherRole = totalRoles.getJSONObject(i);
                                String name = otherRole.getString("name");
                                if(name.equals("Cancel Own Seat")) {
                                    int id = otherRole.getInt("id");
                                    boolean ownRoleCheck = selectedRoles.get(id);
                                    if(ownRoleCheck) {
                                        isChecked = false;
                                        AppUtils.showMessageDialog(context, context.getString(R.string.info), context.getString(R.string.select_only_one));
                                    }
                                    found = true;
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // without the paired role in the list nothing clashes, so the box keeps the user's pick
                        if(!found) isChecked = buttonView.isChecked();
                    } else {
                        // Roles outside the pair need no correction to the box, so they return
                        // before the setChecked below.
                        selectedRoles.put(roleId, isChecked);
                        selectionListener.onSeatToggled(roleId, isChecked);
                        return;
                    }
                    selectedRoles.put(roleId, isChecked);
                    selectionListener.onSeatToggled(roleId, isChecked);
                    // Brings the box in line with the state that was decided, undoing the user's
                    // tick when it was rejected.
                    holder.roleCheckBox.setChecked(isChecked);
                }
            });
            // Runs after the listener is attached, so when the recycled box's state differs, that
            // listener fires for this role.
            holder.roleCheckBox.setChecked(selectedRoles.get(roleId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class RoleCheckViewHolder extends RecyclerView.ViewHolder {

        CheckBox roleCheckBox;

        public RoleCheckViewHolder(View v) {
            super(v);
            roleCheckBox = v.findViewById(R.id.cBRole);
        }
    }
}
