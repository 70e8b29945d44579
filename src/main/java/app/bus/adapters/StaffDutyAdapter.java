/*
 * Lists buses with name, route, departure time and type, shading rows alternately. Each row's
 * button toggles a nested StaffDetailAdapter list of that bus's staff. When the bus has no staff,
 * the button toggles an error text instead. The current visibility of the list or error text is
 * the toggle state, and every bind resets it to collapsed.
 */
package app.bus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.StaffDutyDTO;

import java.util.List;

public class StaffDutyAdapter extends RecyclerView.Adapter<StaffDutyAdapter.DutyViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list; it is read here and never changed.
     */
    private List<StaffDutyDTO.BusBean> busList;

    public StaffDutyAdapter(Context context, List<StaffDutyDTO.BusBean> busList) {
        this.context = context;
        this.busList = busList;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Which view toggles depends on whether the bus has staff. Each expansion builds a new layout
     * manager and StaffDetailAdapter from the bean's current staff list.
     */
    private void toggleStaffList(StaffDutyDTO.BusBean bean, DutyViewHolder holder, View v) {
        List<StaffDutyDTO.BusBean.StaffDetailBean> staffDetail = bean.getStaffDetail();

        // With no staff, only the error text toggles and the nested list stays hidden.
        if (staffDetail.size() > 0) {
            if (holder.staffRecycler.getVisibility() == View.VISIBLE) {
                holder.showStaffButton.setText(R.string.show_staff);
                holder.staffRecycler.setVisibility(View.GONE);
            } else {
                holder.showStaffButton.setText(R.string.hide_staff);
                holder.staffRecycler.setVisibility(View.VISIBLE);
                holder.staffRecycler.setLayoutManager(new LinearLayoutManager(context));
                holder.staffRecycler.setAdapter(new StaffDetailAdapter(context, staffDetail));
            }
        } else {
            if (holder.errorText.getVisibility() == View.VISIBLE) {
                holder.showStaffButton.setText(R.string.show_staff);
                holder.errorText.setVisibility(View.GONE);
            } else {
                holder.showStaffButton.setText(R.string.hide_staff);
                holder.errorText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return busList.size();
    }

    @Override
    public void onBindViewHolder(DutyViewHolder holder, int position) {
        // Same alternation as StaffDetailAdapter: even positions are white and odd ones light
        // grey.
        if (position%2 == 0)
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        else
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_light));

        StaffDutyDTO.BusBean bean = busList.get(position);
        holder.busNameText.setText(bean.getBusName());
        holder.routeText.setText(bean.getRoute());
        holder.timeText.setText(bean.getDepTime());
        holder.typeText.setText(bean.getBusType());
        // Each bind starts with the staff list and error text collapsed and the show label, so a
        // recycled row does not show another bus's staff, error or hide label.
        holder.staffRecycler.setVisibility(View.GONE);
        holder.errorText.setVisibility(View.GONE);
        holder.showStaffButton.setText(R.string.show_staff);
        // The lambda captures this bind's bean, so a recycled row toggles the staff of the bus it
        // now shows.
        holder.showStaffButton.setOnClickListener(v -> toggleStaffList(bean, holder, v));
    }

    @Override
    public StaffDutyAdapter.DutyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = inflater.inflate(R.layout.row_staff_details, parent, false);
        return new DutyViewHolder(rowItem);
    }

    /**
     * Static, so a holder keeps no reference to the adapter; its views are found once and reused
     * across binds.
     */
    public static class DutyViewHolder extends RecyclerView.ViewHolder{

        LinearLayout rowLayout;
        TextView busNameText, routeText, timeText, typeText, errorText;
        Button showStaffButton;
        RecyclerView staffRecycler;

        public DutyViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.lLCell);
            busNameText = itemView.findViewById(R.id.tVBusName);
            routeText = itemView.findViewById(R.id.tVBusRoute);
            timeText = itemView.findViewById(R.id.tVBusTime);
            typeText = itemView.findViewById(R.id.tVBusType);
            showStaffButton = itemView.findViewById(R.id.btnShowStaff);
            staffRecycler = itemView.findViewById(R.id.rVStaffDetails);
            errorText = itemView.findViewById(R.id.tVErrorMessage);
        }
    }
}
