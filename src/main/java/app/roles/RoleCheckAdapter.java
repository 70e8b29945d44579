/*
 * Shows every role in a JSON array as a checkbox row and keeps each role's checked state in a
 * SparseBooleanArray keyed by role id. The constructor seeds that map from the given id strings.
 * Binding reads the map to set each box, and a user tap writes the new state back and reports the
 * id, the state and the live map to the SeatSelectionListener. selectAll overwrites every entry
 * and then rebinds the whole list.
 */
package app.roles;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.SeatSelectionListener;

import com.velvilix.bussewaoperator.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleCheckAdapter extends RecyclerView.Adapter<RoleCheckAdapter.DetailCheckViewHolder> {

    private SeatSelectionListener selectionListener;
    private LayoutInflater inflater;
    private List<String> checkedIds;
    private SparseBooleanArray selectedMap; // checked state keyed by role id
    private Context context;

    private JSONArray roles; // list of all roles


    public RoleCheckAdapter(Context context, JSONArray roles, SeatSelectionListener selectionListener, List<String> checkedIds) {
        this.roles = roles;
        this.checkedIds = checkedIds;
        this.context = context;
        this.selectionListener = selectionListener;
        inflater = LayoutInflater.from(context);
        // Must run after roles and checkedIds are assigned, since it reads both of them.
        initSelection();
    }

    /**
     * checkedIds holds ids as decimal strings: "12" checks role id 12, while "012" or " 12" do not.
     * With an empty list every role starts unchecked.
     */
    private void initSelection() {
        selectedMap = new SparseBooleanArray();
        // Both branches give every readable role id an entry. This branch also marks true each id
        // whose decimal string appears in checkedIds.
        if(checkedIds.size() > 0) {
            for (int i = 0; i < roles.length(); i++) {
                try {
                    int roleId = roles.getJSONObject(i).getInt("id");
                    boolean selected = false;
                    for(int j = 0; j < checkedIds.size(); j++){
                        if(checkedIds.get(j).equals(String.valueOf(roleId))) {
                            selected = true;
                            break;
                        }
                    }
                    // A role whose "id" cannot be read is skipped with a stack trace. It then has
                    // no entry and reads as false, the SparseBooleanArray default for a missing
                    // key.
                    selectedMap.put(roleId, selected);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            for (int i = 0; i < roles.length(); i++) {
                try {
                    int roleId = roles.getJSONObject(i).getInt("id");
                    selectedMap.put(roleId, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // Row count follows the JSON array, so rows whose id could not be read are still shown.
        return roles.length();
    }

    /**
     * Sets every role to isChecked without calling the listener. The rebind that follows detaches
     * each box's listener before setChecked, so only the map and the boxes change.
     */
    public void selectAll(boolean isChecked) {
        for (int i = 0; i < roles.length(); i++) {
            try {
                int roleId = roles.getJSONObject(i).getInt("id");
                selectedMap.append(roleId, isChecked);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RoleCheckAdapter.this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DetailCheckViewHolder holder, int position) {
        try {
            final JSONObject roleObject = roles.getJSONObject(position);
            holder.detailCheckBox.setText(roleObject.getString("detail"));
            // A recycled box still holds the listener of the role it showed before.
            holder.detailCheckBox.setOnCheckedChangeListener(null);
            // State is read from the map and not from the view, so a recycled box shows the state
            // of the role now bound to it.
            holder.detailCheckBox.setChecked(selectedMap.get(roleObject.getInt("id")));
            holder.detailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        int id = roleObject.getInt("id");
                        selectedMap.put(id, isChecked);
                        // The listener receives the shared map itself, so later taps and selectAll
                        // change what it holds.
                        selectionListener.onSeatSelectionChanged(id, isChecked, selectedMap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DetailCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_select_roles, parent, false);
        return new DetailCheckViewHolder(view);
    }


    class DetailCheckViewHolder extends RecyclerView.ViewHolder {

        CheckBox detailCheckBox;

        public DetailCheckViewHolder(View v) {
            super(v);
            detailCheckBox = v.findViewById(R.id.cBRole);

        }
    }
}
