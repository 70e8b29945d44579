/*
 * Lists staff with name, phone number and designation, shading rows alternately; StaffDutyAdapter
 * shows it inside a bus row when that bus's staff list is expanded.
 */
package app.bus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.StaffDutyDTO;

import java.util.List;

public class StaffDetailAdapter extends RecyclerView.Adapter<StaffDetailAdapter.StaffDetailViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<StaffDutyDTO.BusBean.StaffDetailBean> staffList;

    public StaffDetailAdapter(Context context, List<StaffDutyDTO.BusBean.StaffDetailBean> staffList) {
        this.context = context;
        this.staffList = staffList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return staffList.size();
    }

    @Override
    public void onBindViewHolder(StaffDetailViewHolder holder, int position) {
        // Even positions are white and odd ones light grey, for example positions 0, 1 and 2 give
        // white, grey and white; the colour is set on every bind, so recycled rows take the colour
        // of their new position.
        if (position%2 == 0)
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        else
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_light));

        StaffDutyDTO.BusBean.StaffDetailBean bean = staffList.get(position);
        holder.nameText.setText(bean.getName());
        holder.phoneText.setText(bean.getPhoneNo());
        holder.designationText.setText(bean.getDesignation());
    }

    @Override
    public StaffDetailAdapter.StaffDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = inflater.inflate(R.layout.row_staff_roster_staff_details, parent, false);
        return new StaffDetailViewHolder(rowItem);
    }

    public static class StaffDetailViewHolder extends RecyclerView.ViewHolder{

        TextView nameText, phoneText, designationText;
        LinearLayout rowLayout;

        /**
         * Looks up the three text views and the row container once per holder.
         */
        public StaffDetailViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tVStaffName);
            phoneText = itemView.findViewById(R.id.tVStaffNumber);
            designationText = itemView.findViewById(R.id.tVStaffType);
            rowLayout = itemView.findViewById(R.id.lLDetails);
        }
    }
}
