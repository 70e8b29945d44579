/*
 * Lists added staff in a RecyclerView with alternating row colours, showing each person's name,
 * phone number and staff type name. The type name comes from the staffTypes JSON array: each bind
 * scans it for the object whose "id" equals the person's staff type id and shows that object's
 * "detail".
 */
package app.bus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.AddedStaffDTO;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffAdapter extends RecyclerView.Adapter<StaffAdapter.StaffViewHolder> {

    class StaffViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, numberView, typeView;
        LinearLayout cellLayout;
        StaffViewHolder(@NonNull View itemView) {
            super(itemView);
            cellLayout = itemView.findViewById(R.id.lLCell);
            nameView = itemView.findViewById(R.id.tVStaffName);
            typeView = itemView.findViewById(R.id.tVStaffType);
            numberView = itemView.findViewById(R.id.tVStaffNumber);

        }
    }

    private Context context;
    private List<AddedStaffDTO> staffList;
    private LayoutInflater inflater;
    /**
     * Expected to hold objects with an int "id" and a string "detail"; the array is searched on
     * every bind.
     */
    private JSONArray staffTypes;

    public StaffAdapter(Context context, List<AddedStaffDTO> staffList, JSONArray staffTypes) {
        this.context = context;
        this.staffList = staffList;
        this.staffTypes = staffTypes;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return staffList.size();
    }

    @Override
    public void onBindViewHolder(StaffViewHolder holder, int position) {
        // Even positions get white and odd ones gray_light, e.g. rows 0 and 2 white, row 1 gray.
        // Both branches set a colour so a recycled row never keeps the colour of its old position.
        if (position%2 == 0) {
            holder.cellLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
        } else {
            holder.cellLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.gray_light));
        }

        AddedStaffDTO staffDTO = staffList.get(position);
        holder.nameView.setText(staffDTO.getName());
        holder.numberView.setText(staffDTO.getPhoneNo());
        // Look up the staff type name by its id; stays empty if not found or on a parse error
        String staffTypeName = "";
        // Linear scan, so each bind costs up to one pass over the type array; the first matching
        // id wins.
        for (int i = 0; i < staffTypes.length(); i++) {
            try {
                JSONObject jsonObject = staffTypes.getJSONObject(i);
                if (jsonObject.getInt("id") == staffDTO.getStaffTypeId()) {
                    staffTypeName = jsonObject.getString("detail");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        // Set even when empty so a recycled row does not keep the previous person's type.
        holder.typeView.setText(staffTypeName);
    }

    @Override
    public StaffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_added_staff, parent, false);
        return new StaffViewHolder(view);
    }
}
