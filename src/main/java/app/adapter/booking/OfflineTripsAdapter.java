/*
 * Shows trips as rows with route, operator, bus number, type, departure time, a single or multi
 * price and an icon taken from a face image or the bus type. Tapping a row starts a chain of two
 * requests. A GET for the trip's data comes first, and on status 1 the trip and that response are
 * stored in shared preferences. A POST for the booked report follows, and on "success" it clears
 * local offline bookings, flags offline mode and replaces the current activity with the seat
 * layout screen. One progress dialog spans both requests and closes on any error, failed status or
 * report reply.
 */
package app.adapter.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import app.offline.db.OfflineBookingsDao;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.ImageLoader;
import lib.request.queue.core.RequestQueueProvider;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.offline.OfflineSeatLayoutActivity;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineTripsAdapter extends RecyclerView.Adapter<OfflineTripsAdapter.OfflineTripViewHolder> {

    /**
     * Held by reference, not copied; getItemCount reads its size, so any outside change needs a
     * notify call.
     */
    private List<TripsDTO> trips;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Built once in the constructor and shared by both requests in the chain, so each stage must
     * dismiss it on its own exit paths.
     */
    private AlertDialog progressDialog;
    private SharedPreferences prefs;

    /**
     * Index positions matter: iconForBusType returns fixed indexes, so reordering this array
     * changes which icon each bus type gets; index 10 is also the fallback.
     */
    private int busIcons[] = {R.drawable.hiace, R.drawable.winger, R.drawable.sumo, R.drawable.tatasumo,
            R.drawable.ecovan, R.drawable.prime_ac_deluxe, R.drawable.ac_deluxe, R.drawable.deluxe,
            R.drawable.normal, R.drawable.volvo, R.drawable.semi_deluxe};

    /**
     * The context also feeds dialogs, preferences and the request queue, and is cast to Activity
     * after a successful report, so it must be an Activity.
     */
    public OfflineTripsAdapter(Context context, List<TripsDTO> trips) {
        this.context = context;
        this.trips = trips;
        inflater = LayoutInflater.from(context);
        prefs = AppUtils.getPreferences(context);
        progressDialog = AppUtils.createProgressDialog(context, context.getString(R.string.please_wait));
    }

    @Override
    public OfflineTripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rootView = inflater.inflate(R.layout.row_offline_trip, parent, false);
        return new OfflineTripViewHolder(rootView);
    }

    class OfflineTripViewHolder extends RecyclerView.ViewHolder {

        LinearLayout tripLayout;

        TextView routeText, operatorText, busNumberText, lockStatusText,
                ticketPriceText, vehicleTypeText, departureTimeText, multiPriceText;

        ImageView busIcon;

        OfflineTripViewHolder(View rootView) {
            super(rootView);
            tripLayout = rootView.findViewById(R.id.lLTrip);
            routeText = rootView.findViewById(R.id.tVRoute);
            operatorText = rootView.findViewById(R.id.tVOperator);
            busIcon = rootView.findViewById(R.id.iVTripsIcon);
            busNumberText = rootView.findViewById(R.id.tVBusNumber);
            multiPriceText = rootView.findViewById(R.id.tVMultiPrice);
            lockStatusText = rootView.findViewById(R.id.tVLockStatus);
            ticketPriceText = rootView.findViewById(R.id.tVTicketPrice);
            vehicleTypeText = rootView.findViewById(R.id.tVVehicleType);
            departureTimeText = rootView.findViewById(R.id.tVDepartureTime);
        }
    }

    @Override
    public void onBindViewHolder(OfflineTripViewHolder holder, int position) {

        TripsDTO trip = trips.get(position);

        // Runs on every bind because it sets the visibility of both price views, undoing whatever
        // a recycled holder showed for an earlier row.
        bindTicketPrice(holder, trip);

        holder.routeText.setText(trip.getRoute());
        holder.busNumberText.setText(trip.getBusNo());
        holder.operatorText.setText(trip.getOperator());
        holder.vehicleTypeText.setText(trip.getBusType());
        holder.departureTimeText.setText(trip.getDepartureTime());

        // The bus type must be non-null, since iconForBusType calls string methods on it; this
        // icon is then either set again or replaced by the loaded face image.
        holder.busIcon.setImageResource(iconForBusType(trip.getBusType()));

        if (AppUtils.isEmpty(trip.getFaceImage())) {
            holder.busIcon.setImageResource(iconForBusType(trip.getBusType()));
        } else {
            ImageLoader.displayImage(context, trip.getFaceImage(), holder.busIcon);
        }

        // The lambda captures this row's trip, so each bind replaces the listener a recycled
        // holder had.
        holder.tripLayout.setOnClickListener((view) -> onTripClicked(trip, view));
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    /**
     * The price string must be non-null; for "500,700" the single price view is hidden and the
     * link opens both prices, while "500" is shown directly.
     */
    private void bindTicketPrice(OfflineTripViewHolder holder, TripsDTO trip) {

        String ticketPrice = trip.getTicketPrice();

        // a comma-separated price means several prices, shown on demand
        if (ticketPrice.contains(",")) {
            holder.ticketPriceText.setVisibility(View.GONE);
            holder.multiPriceText.setVisibility(View.VISIBLE);

            holder.multiPriceText.setOnClickListener((view) -> showPrices(ticketPrice, view));

        } else {
            holder.ticketPriceText.setText(ticketPrice);
            holder.multiPriceText.setVisibility(View.GONE);
            holder.ticketPriceText.setVisibility(View.VISIBLE);
        }
    }

    private void showPrices(String ticketPrice, View view) {

        // Each comma becomes a line break, so "500,700" shows as two lines.
        String priceText = ticketPrice.replace(",", "\n");
        AppUtils.showMessageDialog(context, "Prices", priceText);

    }

    private void onTripClicked(TripsDTO trip, View view) {
        requestTripDetails(trip);
    }

    /**
     * The first six checks match the whole name case-insensitively, while the rest are
     * case-sensitive substring checks tried in order. "TataSumo" is tested before "Sumo" because
     * it contains it, so "TataSumo Gold" gets index 3 and "Sumo Victa" index 2. Any unmatched type
     * falls back to index 10, the same icon as "Semi Deluxe".
     */
    private int iconForBusType(String busType) {

        if (busType.equalsIgnoreCase("Ac Deluxe"))
            return busIcons[6];

        else if (busType.equalsIgnoreCase("Deluxe"))
            return busIcons[7];

        else if (busType.equalsIgnoreCase("Volvo"))
            return busIcons[9];

        else if (busType.equalsIgnoreCase("Semi Deluxe"))
            return busIcons[10];

        else if (busType.equalsIgnoreCase("Prime AC Deluxe"))
            return busIcons[5];

        else if (busType.equalsIgnoreCase("Normal"))
            return busIcons[8];

        else if (busType.contains("Hiace") || busType.contains("Haice"))
            return busIcons[0];

        else if (busType.contains("Winger"))
            return busIcons[1];

        else if (busType.contains("TataSumo"))
            return busIcons[3];

        else if (busType.contains("Sumo"))
            return busIcons[2];

        else if (busType.contains("Ecovan"))
            return busIcons[4];

        else return busIcons[10];

    }


    private void requestTripDetails(TripsDTO trip) {

        // Shown before the request is queued; the error listener or the response handlers close
        // it.
        progressDialog.show();

        // The trip id is appended directly to the startup path, so the path must end where an id
        // can follow.
        String url = AppUtils.getDefaultIp(context) + ApiUrls.offlineStartupUrl + trip.getId();

        ApiRequest request = new ApiRequest(Request.Method.GET, url, tripListener(trip), errorListener());
        AppUtils.applyDefaultRetryPolicy(request);
        RequestQueueProvider.getInstance(context).getRequestQueue().add(request);
    }

    private Response.Listener<JSONObject> tripListener(TripsDTO trip) {
        return (response) -> handleTripResponse(trip, response);
    }

    /**
     * Here "status" is read as an int. Status 1 stores the trip as JSON under "offlineTrip" and
     * the raw reply under "offlineData", then chains the report request with the dialog still
     * open. A missing or non-numeric status throws JSONException, which closes the dialog and
     * shows the exception dialog.
     */
    private void handleTripResponse(TripsDTO trip, JSONObject response) {

        System.out.println("response:: " + response);

        try {

            if (response.getInt("status") == 1) {

                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("offlineTrip", new Gson().toJson(trip)).apply();
                editor.putString("offlineData", response.toString()).apply();

                // trip data is stored, now load its report
                requestOfflineReport(trip);

            } else {
                progressDialog.dismiss();
                AppUtils.showMessageDialog(context, context.getString(R.string.error), response.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            AppUtils.showResponseExceptionDialog(context);
        }
    }

    /**
     * The body carries the trip id and the device id from AppUtils.readDeviceId, and the reply
     * goes to handleReportResponse.
     */
    private void requestOfflineReport(TripsDTO trip) {

        JSONObject reportObj = new JSONObject();

        try {

            reportObj.put("id", trip.getId());
            reportObj.put("mobileSrlNo", AppUtils.readDeviceId(context));

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showResponseExceptionDialog(context);
        }

        ApiRequest request = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(context) + ApiUrls.bookedReportUrl,
                reportObj, reportListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(request);
        RequestQueueProvider.getInstance(context).getRequestQueue().add(request);
    }

    private Response.Listener<JSONObject> reportListener() {
        return (response) -> handleReportResponse(response);
    }

    private void handleReportResponse(JSONObject response) {

        // Dismissed first, so the dialog closes on every outcome of this last request.
        progressDialog.dismiss();

        System.out.println("response:: " + response);
        try {

            // Unlike the first reply, status here is compared as the string "success".
            if (response.getString("status").equals("success")) {

                // On success, any bookings kept from a previous offline session are cleared before
                // offline mode is switched on and the new report is stored under "offlineReport".
                new OfflineBookingsDao(context).clearAll();
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("offlineMode", true).apply();
                editor.putString("offlineReport", response.toString()).apply();

                context.startActivity(new Intent(context, OfflineSeatLayoutActivity.class));
                ((Activity) context).finish();

            } else {
                AppUtils.showMessageDialog(context, context.getString(R.string.error), response.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showResponseExceptionDialog(context);
        }
    }

    private Response.ErrorListener errorListener() {
        return this::onRequestError;
    }

    /**
     * Serves both requests, so a failure at either stage closes the shared dialog and shows the
     * error.
     */
    private void onRequestError(VolleyError error) {

        error.printStackTrace();
        progressDialog.dismiss();

        AppUtils.showErrorDialog(context, error);
    }
}
