/*
 * Lists trip templates as cards showing route, bus name, available trip count, vehicle type,
 * departure time and a bus picture chosen from the bus type name. Each card offers three actions.
 * One is a dialog listing the template's available dates in a three-column grid. The others are a
 * screen for adding images and a screen for extending the trip, which opens only when the operator
 * holds the lock/unlock permission. Both screens receive the template and the operator as intent
 * extras.
 */
package app.trips.templates;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.enums.ActionPermission;
import app.util.AppUtils;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.templateSetting.AddImageActivity;
import com.velvilix.bussewaoperator.activities.templateSetting.ExtendTripActivity;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TripTemplateDTO;

import java.util.List;

public class TripTemplateAdapter extends RecyclerView.Adapter<TripTemplateAdapter.TemplateViewHolder> {
    private Context context;
    private List<TripTemplateDTO> templates;
    private OperatorDTO.OperatorsBean operator;
    private LayoutInflater inflater;
    /**
     * getBusImageRes returns fixed indexes into this array, so its order must stay in step with
     * those branches.
     */
    private int[] busImageResIds = {R.drawable.hiace, R.drawable.winger, R.drawable.sumo, R.drawable.tatasumo, R.drawable.ecovan,
            R.drawable.prime_ac_deluxe, R.drawable.ac_deluxe, R.drawable.deluxe, R.drawable.normal, R.drawable.volvo,
            R.drawable.semi_deluxe};

    public TripTemplateAdapter(Context context, List<TripTemplateDTO> templates, OperatorDTO.OperatorsBean operator) {
        this.context = context;
        this.operator = operator;
        this.templates = templates;
        inflater = LayoutInflater.from(context);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(TemplateViewHolder holder, int position) {
        TripTemplateDTO template = templates.get(position);
        holder.routeTextView.setText(template.getRoute().getName());
        holder.operatorTextView.setText(template.getBusName().getName());
        // The trip count is an int and is shown as its decimal text.
        holder.tripNumberTextView.setText("" + template.getAvailableTripsCount());
        holder.vehicleTypeTextView.setText(template.getBusType().getName());
        holder.departureTimeTextView.setText(template.getDepartureTime());
        holder.tripsImageView.setImageResource(getBusImageRes(template.getBusType().getName()));

        holder.datesImageView.setOnClickListener(view -> showTripDates(template, view));
        holder.imageSettingImageView.setOnClickListener(view -> openAddImages(template, view));
        holder.expandImageView.setOnClickListener(view -> openExtendTrip(template, view));
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_template_setup, parent, false);
        return new TemplateViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }


    /**
     * Whole names are compared first, ignoring case, then substrings with case kept; the first
     * match wins and anything else gets index 10. For example "AC DELUXE" gives 6 and "Toyota
     * Hiace" gives 0. "TataSumo 7" skips the plain Sumo branch and gives 3.
     */
    private int getBusImageRes(String busTypeName) {
        if (busTypeName.equalsIgnoreCase("Ac Deluxe"))
            return busImageResIds[6];
        else if (busTypeName.equalsIgnoreCase("Deluxe"))
            return busImageResIds[7];
        else if (busTypeName.equalsIgnoreCase("Volvo"))
            return busImageResIds[9];
        else if (busTypeName.equalsIgnoreCase("Semi Deluxe"))
            return busImageResIds[10];
        else if (busTypeName.equalsIgnoreCase("Prime AC Deluxe"))
            return busImageResIds[5];
        else if (busTypeName.equalsIgnoreCase("Normal"))
            return busImageResIds[8];
        else if (busTypeName.contains("Hiace") || busTypeName.contains("Haice"))
            return busImageResIds[0];
        else if (busTypeName.contains("Winger"))
            return busImageResIds[1];
        else if (busTypeName.contains("Sumo") && !busTypeName.contains("TataSumo"))
            return busImageResIds[2];
        else if (busTypeName.contains("TataSumo"))
            return busImageResIds[3];
        else if (busTypeName.contains("Ecovan"))
            return busImageResIds[4];
        else
            return busImageResIds[10];
    }

    private void showTripDates(TripTemplateDTO template, View view) {
        View datesView = inflater.inflate(R.layout.layout_template_dates, null);
        RecyclerView rVDates = datesView.findViewById(R.id.rVDates);
        // Three dates per grid row; the dialog's Close button dismisses it.
        rVDates.setLayoutManager(new GridLayoutManager(context, 3));
        rVDates.setAdapter(new TripDatesAdapter(context, template.getTripAvailableDates()));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(datesView);
        builder.setPositiveButton(context.getString(R.string.close), (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    private void openExtendTrip(TripTemplateDTO template, View view) {
        // Only operators with the lock/unlock permission reach the extend screen; others see an
        // information message instead.
        if (AppUtils.hasPermission(context, ActionPermission.LOCK_UNLOCK.getValue())) {
            // Started for a result with request code 5 so the hosting activity gets the outcome;
            // the adapter's context must be an Activity for this cast.
            Intent intent = new Intent(context, ExtendTripActivity.class);
            intent.putExtra("operatorDTO", operator);
            intent.putExtra("template", template);
            ((Activity) context).startActivityForResult(intent, 5);
        } else {
            String message = context.getString(R.string.not_authorized_extend_trip);
            AppUtils.showMessageDialog(context, context.getString(R.string.info), message);
        }
    }

    private void openAddImages(TripTemplateDTO template, View view) {
        // Started without a result, unlike the extend screen.
        Intent intent = new Intent(context, AddImageActivity.class);
        intent.putExtra("template", template);
        intent.putExtra("operatorDTO", operator);
        context.startActivity(intent);
    }

    /**
     * Holds the card's text and image views, looked up once when the row is created.
     */
    class TemplateViewHolder extends RecyclerView.ViewHolder {
        TextView routeTextView, operatorTextView, tripNumberTextView, vehicleTypeTextView, departureTimeTextView;
        ImageView imageSettingImageView, datesImageView, expandImageView, tripsImageView;

        public TemplateViewHolder(View itemView) {
            super(itemView);
            routeTextView = itemView.findViewById(R.id.tVRoute);
            datesImageView = itemView.findViewById(R.id.iVDates);
            expandImageView = itemView.findViewById(R.id.iVExpand);
            operatorTextView = itemView.findViewById(R.id.tVOperator);
            tripsImageView = itemView.findViewById(R.id.iVTripsIcon);
            tripNumberTextView = itemView.findViewById(R.id.tVTripNumber);
            vehicleTypeTextView = itemView.findViewById(R.id.tVVehicleType);
            imageSettingImageView = itemView.findViewById(R.id.iVImageSetting);
            departureTimeTextView = itemView.findViewById(R.id.tVDepartureTime);
        }
    }
}
