/*
 * Binds each trip of one day into a row showing route, bus, departure time, seat counts, price and
 * lock state, and sends row taps on to other screens. The row opens the seat layout for a result,
 * the settings icon opens bus setup, the report icon opens the report, and the bus icon asks to
 * toggle the lock. A lock toggle runs in order: a confirm dialog, then a POST through the
 * adapter's own Volley queue, then a handler that writes the new flag into the trip and rebinds
 * every row. One shared Calendar decides for all rows whether the day is past, so every row is
 * allowed or refused together.
 */
package app.bus.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.enums.ActionPermission;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.ImageLoader;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.tripBasics.BusSetupActivity;
import com.velvilix.bussewaoperator.activities.tripBasics.ReportActivity;
import com.velvilix.bussewaoperator.activities.tripBasics.SeatLayoutActivity;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row adapter for a day's trips. Taps on the row, bus icon, settings and report open other screens
 * or toggle the lock. Each action except the report is refused for trips that
 * AppUtils.isBeforeToday treats as past.
 */
public class BusTripsAdapter extends RecyclerView.Adapter<BusTripsAdapter.TripViewHolder> {

    /**
     * The caller's list. updateTrips swaps it, and handleLockResponse writes back into it by
     * position.
     */
    private List<TripsDTO> trips;
    private Context context;
    /**
     * The day being listed. Every past-day check and every currentTIme extra reads this one
     * Calendar.
     */
    private Calendar calendar;
    private RequestQueue requestQueue;
    /**
     * A single non-cancelable dialog shared by all rows. A lock request shows it, and only
     * handleLockResponse or handleError dismisses it.
     */
    private ProgressDialog progressDialog;
    private OperatorDTO.OperatorsBean operator;
    private LayoutInflater inflater;

    /**
     * getBusIconRes indexes into this array by number, so the order must match the indices used
     * there; for example, index 9 is returned for Volvo.
     */
    private int busTypeIcons[] = {R.drawable.hiace, R.drawable.winger, R.drawable.sumo, R.drawable.tatasumo,
            R.drawable.ecovan, R.drawable.prime_ac_deluxe, R.drawable.ac_deluxe,
            R.drawable.deluxe, R.drawable.normal, R.drawable.volvo, R.drawable.semi_deluxe};

    public BusTripsAdapter(Context context, List<TripsDTO> trips, Calendar currentTime,
                           OperatorDTO.OperatorsBean operator) {
        this.context = context;
        this.calendar = currentTime;
        this.operator = operator;
        this.trips = trips;
        inflater = LayoutInflater.from(context);
        // The queue and the progress dialog are built once here and reused by every lock request
        // from any row.
        requestQueue = Volley.newRequestQueue(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    @NonNull
    @Override
    public BusTripsAdapter.TripViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.row_trips, viewGroup, false);
        return new TripViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull BusTripsAdapter.TripViewHolder holder, int position) {

        TripsDTO trip = trips.get(position);

        bindTicketPrice(holder, trip);
        bindLockStatus(holder, trip, position);
        holder.routeText.setText(trip.getRoute());
        holder.busNumberText.setText(trip.getBusNo());
        holder.operatorText.setText(trip.getOperator());
        holder.vehicleTypeText.setText(trip.getBusType());
        holder.departureTimeText.setText(trip.getDepartureTime());
        // Each count is concatenated into a String because setText(int) would treat the number as
        // a resource id.
        holder.bookedSeatsText.setText("" + trip.getBookedSeat());
        // Available seats are derived rather than stored: a trip with 40 total seats and 12 booked
        // shows 12 booked and 28 available.
        holder.availableSeatsText.setText("" + (trip.getTotalSeat() - trip.getBookedSeat()));
        // A trip with no face image falls back to a drawable picked from its bus type name.
        if (AppUtils.isEmpty(trip.getFaceImage()))
            holder.busIcon.setImageResource(getBusIconRes(trip.getBusType()));
        else
            ImageLoader.displayImage(context, trip.getFaceImage(), holder.busIcon);

        // Listeners are reset on every bind, so each captures the trip and position of the row's
        // current item rather than those of the item the holder showed before recycling.
        holder.tripLayout.setOnClickListener(view -> onSeatLayoutClick(trip, position, view));
        holder.settingsIcon.setOnClickListener(view -> onSetupClick(trip, view));
        holder.reportIcon.setOnClickListener(view -> onReportClick(trip, view));
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void updateTrips(List<TripsDTO> trips) {
        this.trips = trips;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<TripsDTO> getTrips() {
        return trips;
    }

    class TripViewHolder extends RecyclerView.ViewHolder {

        LinearLayout tripLayout;
        TextView routeText, operatorText, busNumberText, bookedSeatsText, multiPriceText;
        TextView totalSeatsText, availableSeatsText, lockStatusText;
        TextView vehicleTypeText, departureTimeText, ticketPriceText;
        ImageView settingsIcon, busIcon, reportIcon;

        TripViewHolder(View view) {
            super(view);

            tripLayout = view.findViewById(R.id.lLTrip);
            routeText = view.findViewById(R.id.tVRoute);
            reportIcon = view.findViewById(R.id.iVReport);
            settingsIcon = view.findViewById(R.id.iVSetting);
            operatorText = view.findViewById(R.id.tVOperator);
            busIcon = view.findViewById(R.id.iVTripsIcon);
            busNumberText = view.findViewById(R.id.tVBusNumber);
            multiPriceText = view.findViewById(R.id.tVMultiPrice);
            totalSeatsText = view.findViewById(R.id.tVTotalSeats);
            lockStatusText = view.findViewById(R.id.tVLockStatus);
            bookedSeatsText = view.findViewById(R.id.tVBookedSeats);
            ticketPriceText = view.findViewById(R.id.tVTicketPrice);
            vehicleTypeText = view.findViewById(R.id.tVVehicleType);
            departureTimeText = view.findViewById(R.id.tVDepartureTime);
            availableSeatsText = view.findViewById(R.id.tVAvailableSeats);
        }
    }

    /**
     * Calls contains on getTicketPrice without a null check, so every trip must carry a price
     * string.
     */
    private void bindTicketPrice(TripViewHolder holder, TripsDTO trip) {
        String ticketPrice = trip.getTicketPrice();
        // Several comma separated prices are shown in a dialog instead of inline
        if (ticketPrice.contains(",")) {
            holder.ticketPriceText.setVisibility(View.GONE);
            holder.multiPriceText.setVisibility(View.VISIBLE);

            // The dialog shows one price per line, so "500,650" appears as 500 and 650 on separate
            // lines.
            holder.multiPriceText.setOnClickListener(v -> {
                showTicketPrices(ticketPrice, v);
            });
        } else {
            // Both views are set on every bind because holders are recycled: a row that last
            // showed the multi price view must hide it again here.
            holder.ticketPriceText.setText(ticketPrice);
            holder.multiPriceText.setVisibility(View.GONE);
            holder.ticketPriceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colour and text both come from isIsLocked. onLockClick later reads the text back to choose
     * its message, so the two must stay in step.
     */
    private void bindLockStatus(TripViewHolder holder, TripsDTO trip, int position) {

        holder.lockStatusText.setVisibility(View.VISIBLE);
        holder.lockStatusText.setBackgroundColor(ContextCompat
                .getColor(context, trip.isIsLocked() ? R.color.transparentRed : R.color.transparentGreen));
        holder.lockStatusText.setText(
                trip.isIsLocked() ? context.getString(R.string.locked) : context.getString(R.string.open));
        holder.busIcon.setOnClickListener(view -> onLockClick(holder, trip, position, view));

    }

    private void onLockClick(TripViewHolder holder, TripsDTO trip, int position, View view) {

        // Without the lock permission, a tap on the bus icon acts as a row tap and opens the seat
        // layout, which applies its own past-day check.
        boolean hasPermission = AppUtils.hasPermission(context, ActionPermission.LOCK_UNLOCK.getValue());
        if (hasPermission) {

            boolean beforeDate = AppUtils.isBeforeToday(calendar);
            if (!beforeDate) {

                AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(context,
                        context.getString(R.string.lock_status), "");
                // A row showing the locked text offers to unlock, and any other text offers to
                // lock. The resulting state is taken from the response, not from this choice.
                builder.setMessage(holder.lockStatusText.getText().toString().equals(context.getString(R.string.locked))
                        ? context.getString(R.string.unlock_trip) : context.getString(R.string.lock_trip));

                builder.setPositiveButton(context.getString(R.string.ok),
                        (dialog, id) -> onLockConfirmed(trip, position, dialog, id));
                builder.show();

            } else {
                AppUtils.showMessageDialog(context, context.getString(R.string.previous_trip_title),
                        context.getString(R.string.previous_trip_msg));
            }

        } else {
            onSeatLayoutClick(trip, position, view);
        }
    }

    /**
     * Sends the trip id and this device's id. If a JSONException occurs, the body holds only what
     * was put before it, and the request is still sent.
     */
    private void requestLockToggle(TripsDTO trip, int position) {
        progressDialog.show();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", trip.getId());
            jsonParams.put("mobileSrlNo", AppUtils.readDeviceId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The full URL is the AppUtils.getDefaultIp value followed by ApiUrls.lockStatusUrl.
        String defaultUrl = AppUtils.getDefaultIp(context);
        ApiRequest lockRequest = new ApiRequest(Request.Method.POST, defaultUrl + ApiUrls.lockStatusUrl, jsonParams,
                createLockListener(trip, position), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(lockRequest);
        requestQueue.add(lockRequest);
    }

    private Response.Listener<JSONObject> createLockListener(TripsDTO trip, int position) {
        return response -> {
            handleLockResponse(trip, position, response);

        };
    }

    private void handleLockResponse(TripsDTO trip, int position, JSONObject response) {

        // The dialog is dismissed before parsing, so it closes even when the body is malformed.
        progressDialog.dismiss();
        System.out.println("response:: " + response);

        try {
            String title;
            String message;
            // Any status other than success shows the server's message field. A missing status,
            // isLocked or message key throws, the exception is printed, and no result dialog
            // appears.
            if (response.getString("status").equals("success")) {
                boolean isLocked = response.getBoolean("isLocked");
                // The same trip object is updated and stored back at the position captured when
                // the row was bound. notifyDataSetChanged then redraws every row, refreshing the
                // lock colour and text.
                trip.setIsLocked(isLocked);
                trips.set(position, trip);
                notifyDataSetChanged();
                title = context.getString(R.string.success);
                message = isLocked ? context.getString(R.string.trip_locked) : context.getString(R.string.trip_unlocked);
            } else {
                title = context.getString(R.string.error);
                message = response.getString("message");
            }
            AppUtils.showMessageDialog(context, title, message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onLockConfirmed(TripsDTO trip, int position, DialogInterface dialog, int id) {
        // The request is queued before the confirm dialog closes, and the progress dialog takes
        // over from it.
        requestLockToggle(trip, position);
        dialog.dismiss();
    }

    private void onSeatLayoutClick(TripsDTO trip, int position, View view) {

        // The outcome depends only on the shared calendar, not on the tapped view.
        boolean beforeDate = AppUtils.isBeforeToday(calendar);
        if (!beforeDate) {
            openSeatLayout(trip, position);
        } else {
            AppUtils.showMessageDialog(context, context.getString(R.string.previous_trip_title),
                    context.getString(R.string.previous_trip_msg));
        }
    }

    private void onSetupClick(TripsDTO trip, View view) {

        boolean beforeDate = AppUtils.isBeforeToday(calendar);
        // Passes the operator and the trip as extras to BusSetupActivity, but only when
        // isBeforeToday does not report the day as past.
        if (!beforeDate) {
            Intent setupIntent = new Intent(context, BusSetupActivity.class);
            setupIntent.putExtra("operatorDTO", operator);
            setupIntent.putExtra("tripDetail", trip);
            startAnimated(setupIntent);

        } else {
            AppUtils.showMessageDialog(context, context.getString(R.string.previous_trip_title),
                    context.getString(R.string.previous_trip_msg));
        }
    }

    private void startAnimated(Intent setupIntent) {
        // On API 16 and later, the custom enter and exit animations are passed as options; older
        // versions start without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            Bundle bundle = ActivityOptions.makeCustomAnimation(context,
                    R.anim.anim1, R.anim.anim2).toBundle();
            context.startActivity(setupIntent, bundle);
        } else {
            context.startActivity(setupIntent);
        }
    }

    private void onReportClick(TripsDTO trip, View view) {
        // The report has no past-day check, so past trips can still open it. The day is sent as
        // epoch milliseconds under the currentTIme key.
        Intent reportIntent = new Intent(context, ReportActivity.class);
        reportIntent.putExtra("tripDetail", trip);
        reportIntent.putExtra("currentTIme", calendar.getTime().getTime());
        startAnimated(reportIntent);
    }

    private void showTicketPrices(String ticketPrice, View view) {
        AppUtils.showMessageDialog(context, context.getString(R.string.prices),
                ticketPrice.replace(",", "\n"));
    }

    private Response.ErrorListener createErrorListener() {
        return error -> {
            handleError(error);
        };
    }

    private void handleError(VolleyError error) {
        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showMessageDialog(context, context.getString(R.string.error),
                AppUtils.getErrorMessage(error));
    }

    private void openSeatLayout(TripsDTO trip, int position) {
        // The context is cast to Activity, so the adapter must be built with an Activity for seats
        // to open. The result returns to that Activity under request code 5, with the row position
        // in selectedTrip.
        Intent intent = new Intent(context, SeatLayoutActivity.class);
        intent.putExtra("busDetails", trip);
        intent.putExtra("selectedTrip", position);
        intent.putExtra("currentTIme", calendar.getTime().getTime());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            Bundle bundle = ActivityOptions.makeCustomAnimation(context,
                    R.anim.anim1, R.anim.anim2).toBundle();
            ((Activity) context).startActivityForResult(intent, 5, bundle);
        } else {
            ((Activity) context).startActivityForResult(intent, 5);
        }
    }

    private int getBusIconRes(String busType) {

        // The first six checks compare whole names ignoring case, so "AC DELUXE" gives index 6.
        // The rest are case-sensitive substring tests: "Toyota Hiace" gives 0, while "toyota
        // hiace" matches none of them and falls to the default.
        if (busType.equalsIgnoreCase("Ac Deluxe")) {
            return busTypeIcons[6];
        } else if (busType.equalsIgnoreCase("Deluxe")) {
            return busTypeIcons[7];
        } else if (busType.equalsIgnoreCase("Volvo")) {
            return busTypeIcons[9];
        } else if (busType.equalsIgnoreCase("Semi Deluxe")) {
            return busTypeIcons[10];
        } else if (busType.equalsIgnoreCase("Prime AC Deluxe")) {
            return busTypeIcons[5];
        } else if (busType.equalsIgnoreCase("Normal")) {
            return busTypeIcons[8];

        } else if (busType.contains("Hiace") || busType.contains("Haice")) {
            return busTypeIcons[0];

        } else if (busType.contains("Winger")) {
            return busTypeIcons[1];

        } else if (busType.contains("Sumo") && !busType.contains("TataSumo")) {
            // Reached for names containing Sumo but not TataSumo, such as "Sumo Gold". "TataSumo 7
            // seater" skips this branch and gets index 3 below.
            return busTypeIcons[2];

        } else if (busType.contains("TataSumo")) {
            return busTypeIcons[3];

        } else if (busType.contains("Ecovan")) {
            return busTypeIcons[4];

        }
        // Unknown bus types fall back to the semi deluxe icon
        return busTypeIcons[10];
    }
}
