/*
 * Shows staff members from a JSON array as checkboxes. Each label joins the matching staff type's
 * detail to the member's name. A box is checked at bind time when the member's id is in
 * selectedIds. Each toggle is passed to QuantityListener with that id. The adapter never changes
 * selectedIds, so a rebound row shows the new state only if the caller updates that list.
 */
package app.bus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.QuantityListener;

import com.velvilix.bussewaoperator.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An adapter for the {@link androidx.recyclerview.widget.RecyclerView} to display the list of selectable staff members.
 */
public class StaffCheckAdapter extends RecyclerView.Adapter<StaffCheckAdapter.CheckViewHolder> {

    private Context context;
    private QuantityListener listener;
    /**
     * Read only here, to decide which boxes start checked.
     */
    private List<Integer> selectedIds;
    /**
     * Staff entries carry "id", "staffTypeId" and "name"; type entries carry "id" and "detail".
     */
    private JSONArray staffList, staffTypes;
    private LayoutInflater inflater;

    public StaffCheckAdapter(Context context, JSONArray staffList, JSONArray staffTypes, QuantityListener listener, List<Integer> selectedIds) {
        this.context = context;
        this.listener = listener;
        this.staffList = staffList;
        this.selectedIds = selectedIds;
        this.staffTypes = staffTypes;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Linear scan of selectedIds; an empty list means nothing is selected.
     */
    private boolean isSelected(int id) {
        boolean selected = false;

        for (int i = 0; i < selectedIds.size(); i++) {
            if (selectedIds.get(i) == id) {
                selected = true;
                break;
            }
        }

        return selected;
    }

    /**
     * Example: staffTypeId 2 with a type {id 2, detail "Driver"} and name "Sam" gives "Driver :
     * Sam"; with no matching type the label is "".
     */
    private String formatStaffLabel(JSONObject staff) throws JSONException {
        String value = "";

        for (int i = 0; i < staffTypes.length(); i++) {
            JSONObject staffType = staffTypes.getJSONObject(i);

            if (staff.getInt("staffTypeId") == staffType.getInt("id")) {
                value = staffType.getString("detail") + " : " + staff.getString("name");
                break;
            }
        }

        return value;
    }

    @Override
    public int getItemCount() {
        return staffList.length();
    }

    @Override
    public void onBindViewHolder(CheckViewHolder holder, int position) {
        try {
            JSONObject staff = staffList.getJSONObject(position);
            holder.checkBox.setText(formatStaffLabel(staff));
            // Detach the listener of a recycled row so setChecked does not report a change for it.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(isSelected(staff.getInt("id")));

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // Reports the new checked state and the member's id.
                        listener.onQuantityChanged(isChecked, staff.getInt("id"));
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
    public CheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = inflater.inflate(R.layout.row_select_staff, parent, false);
        return new CheckViewHolder(rowItem);
    }

    /**
     * {@link RecyclerView.ViewHolder} class used to display the components of a row in the {@link androidx.recyclerview.widget.RecyclerView}.
     */
    class CheckViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;

        CheckViewHolder(View rowItem) {
            super(rowItem);
            checkBox = rowItem.findViewById(R.id.cbStaff);
        }
    }
}
