/*
 * Lets an operator mark more seats as booked on an existing ticket. The intent supplies the ticket
 * report ("reportDTO") and the trip ("tripDetail"). `fetchSeatLayout` POSTs the trip id, and
 * `handleSeatLayout` stores the returned column count and seat layout on the trip, clears the
 * selection and calls `bindSeatLayout`. `bindSeatLayout` marks the ticket's existing seats
 * unavailable and shows the grid. The grid adapter reports taps through `onSeatChecked`, which
 * keeps `selectedSeats`, the confirm button and the hint layout in step. Confirming then
 * continuing calls `submitUpdate`, and the result returned to the caller carries "update" as true
 * after a successful update or false when the user backs out.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.bus.adapters.TicketSeatLayoutAdapter;
import app.ui.listeners.SeatCheckListener;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import lib.request.queue.core.RequestQueueProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.ReportDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSeatsActivity extends AppCompatActivity implements View.OnClickListener, SeatCheckListener {
    private UpdateSeatsActivity activity = this;
    /**
     * Display names of the checked seats, in tap order; this is the list sent to the server.
     */
    private List<String> selectedSeats;
    private TextView selectedSeatsText;
    private RecyclerView seatLayoutList;
    private LinearLayout hiddenLayout;
    private RequestQueue requestQueue;
    private Gson gson;
    /**
     * Created only in `submitUpdate`, so it stays null until the first submit; `handleError`
     * checks for that.
     */
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private ReportDTO report;
    private TripsDTO trip;
    private Button confirmButton;
    /**
     * Set when the confirm button is clicked and dismissed by the dialog's own Cancel and Continue
     * buttons, which call back into `onClick`.
     */
    private androidx.appcompat.app.AlertDialog confirmDialog;
    /**
     * Kept from `onCreateOptionsMenu` so that `showProgress` can swap the refresh item; until then
     * `showProgress` does nothing.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_seats);
        initViews();
        showTripDetails();
        fetchSeatLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_heavy_vehicle, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.refresh_button_heavy_vehicle:
                // A refresh is attempted only when the mobile network type is reported available;
                // otherwise the no-internet dialog is shown.
                if (AppUtils.isNetworkTypeAvailable(activity, ConnectivityManager.TYPE_MOBILE)) {
                    fetchSeatLayout();
                } else {
                    AppUtils.showNoInternetDialog(activity);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initViews() {
        progressBar = findViewById(R.id.pBarSeats);
        seatLayoutList = findViewById(R.id.rVSeatLayout);
        selectedSeatsText = findViewById(R.id.tVSelectedSeats);
        confirmButton = findViewById(R.id.btnConfirmUpdate);
        hiddenLayout = findViewById(R.id.toHideLinearLayout);
        gson = new Gson();
        selectedSeats = new ArrayList<>();
        requestQueue = RequestQueueProvider.getInstance(activity).getRequestQueue();
        confirmButton.setOnClickListener(activity);
        // Both parcelables are needed right away: `showTripDetails` and `fetchSeatLayout` read the
        // trip, and `bindSeatLayout` and `submitUpdate` read the report.
        report = getIntent().getParcelableExtra("reportDTO");
        trip = getIntent().getParcelableExtra("tripDetail");
    }

    @SuppressLint("SetTextI18n")
    private void showTripDetails() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_seat));
        ((TextView) findViewById(R.id.tVBusType)).setText(trip.getBusType());
        ((TextView) findViewById(R.id.tVRouteName)).setText(trip.getRoute());
        ((TextView) findViewById(R.id.tVBusOperator)).setText(trip.getOperator());
        ((TextView) findViewById(R.id.tvDepartureTime)).setText(" (" + trip.getDepartureTime() + ")");
        findViewById(R.id.btn_viewreport).setVisibility(View.GONE);
        TextView busNoText = findViewById(R.id.tv_bus_number);
        // A bus number of "n/a", in any letter case, hides the label instead of printing it.
        if (trip.getBusNo().equalsIgnoreCase("n/a")) {
            busNoText.setVisibility(View.GONE);
        } else {
            busNoText.setText(trip.getBusNo());
        }
    }

    private void fetchSeatLayout() {
        showProgress(true);
        JSONObject object = new JSONObject();
        try {
            // The trip id is the only field of the reload request.
            object.put("id", trip.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest seatRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.reloadUrl, object,
                seatLayoutListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(seatRequest);
        requestQueue.add(seatRequest);
    }

    private Response.Listener<JSONObject> seatLayoutListener() {
        return response -> handleSeatLayout(response);
    }

    private void handleError(VolleyError error) {
        error.printStackTrace();
        // This handler serves both the layout request and the update request, so each indicator is
        // closed only if it exists. `progressDialog` is null before the first submit.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        showProgress(false);
        AppUtils.showErrorDialog(activity, error);
    }

    private Response.ErrorListener errorListener() {
        return error -> handleError(error);
    }

    private void handleSeatLayout(JSONObject response) {
        System.out.println("response:: " + response);
        try {
            // The status must equal "success" exactly here. Any other value shows the server
            // message, and a `JSONException` is only logged.
            if (response.getString("status").equals("success")) {
                trip.setNoOfColumn(response.getInt("noOfColumn"));
                Type type = new TypeToken<List<TripsDTO.SeatLayoutBean>>() {}.getType();
                JSONArray seatLayouts = response.getJSONArray("seatLayout");
                List<TripsDTO.SeatLayoutBean> seatLayout = gson.fromJson(seatLayouts.toString(), type);
                trip.setSeatLayout(seatLayout);
                // The selection is cleared before the grid is rebuilt, so seats picked before a
                // refresh are not sent.
                resetSeatSelection();
                bindSeatLayout();
                showProgress(false);
            } else {
                AppUtils.showMessageDialog(activity, getString(R.string.error), response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void resetSeatSelection() {
        // A new empty list puts the screen back into the no-selection state that `addSeat` and
        // `removeSeat` expect: hint visible, confirm disabled, label blank.
        selectedSeats = new ArrayList<>();
        hiddenLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slid_up));
        hiddenLayout.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);
        selectedSeatsText.setText("");
    }

    private void bindSeatLayout() {
        // The ticket's seats are split on commas with no trimming, so a layout seat is blocked
        // only when its display name matches an entry exactly. With "A1,A2", seat A2 gets status
        // "No" and cannot be picked again.
        List<String> bookedSeats = Arrays.asList(report.getSeat().split(","));
        List<TripsDTO.SeatLayoutBean> seatLayout = new ArrayList<>();
        for (int i = 0; i < trip.getSeatLayout().size(); i++) {
            TripsDTO.SeatLayoutBean layoutBean = trip.getSeatLayout().get(i);
            // Seats already marked "No" are skipped. The beans are changed in place, so the trip's
            // own layout is updated too.
            if (!layoutBean.getBookingStatus().equals("No")) {
                boolean found = false;
                for (int j = 0; j < bookedSeats.size(); j++) {
                    if (bookedSeats.get(j).equals(layoutBean.getDisplayName())) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    layoutBean.setBookingStatus("No");
                }
            }
            seatLayout.add(layoutBean);
        }
        // The column count comes from the reload response's "noOfColumn".
        seatLayoutList.setLayoutManager(new GridLayoutManager(activity, trip.getNoOfColumn()));
        // The activity is passed both as the context and as the `SeatCheckListener` that receives
        // seat taps, together with the raw seat string of the ticket.
        seatLayoutList.setAdapter(new TicketSeatLayoutAdapter(activity, activity, seatLayout, report.getSeat()));
        seatLayoutList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSeatChecked(TripsDTO.SeatLayoutBean seat, boolean isChecked) {
        if (isChecked) {
            addSeat(seat);
        } else {
            removeSeat(seat);
        }
        refreshSelectedSeatsText();
    }

    private void refreshSelectedSeatsText() {
        // Builds "A1, A2, ", trims the trailing space and then drops the final comma, giving "A1,
        // A2". An empty selection leaves the label blank.
        String seatNames = "";
        for (int i = 0; i < selectedSeats.size(); i++) {
            seatNames = seatNames + selectedSeats.get(i) + ", ";
        }
        seatNames = seatNames.trim();
        selectedSeatsText.setText(seatNames.length() > 0 ? seatNames.substring(0, seatNames.length() - 1) : seatNames);
    }

    private void addSeat(TripsDTO.SeatLayoutBean seat) {
        // The first seat added hides the hint layout and enables confirm. Names are appended
        // without a duplicate check.
        if (selectedSeats.size() == 0) {
            hiddenLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_down));
            hiddenLayout.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
        }
        selectedSeats.add(seat.getDisplayName());
    }

    private void removeSeat(TripsDTO.SeatLayoutBean seat) {
        // `List.remove(Object)` drops the first matching name. Emptying the list restores the hint
        // and disables confirm.
        selectedSeats.remove(seat.getDisplayName());
        if (selectedSeats.size() == 0) {
            hiddenLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slid_up));
            hiddenLayout.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // One listener serves the confirm button and both dialog buttons. Cancel and Continue
        // exist only inside `confirmDialog`, so the dialog is already built when they fire.
        switch (v.getId()) {
            case R.id.btnConfirmUpdate:
                androidx.appcompat.app.AlertDialog.Builder confirmDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                confirmDialogBuilder.setView(buildConfirmDialogView());
                confirmDialog = confirmDialogBuilder.create();
                confirmDialog.show();
                break;

            case R.id.buttonCancel:
                confirmDialog.dismiss();
                break;

            case R.id.buttonContinue:
                confirmDialog.dismiss();
                submitUpdate();
                break;

        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public View buildConfirmDialogView() {
        View confirmDialogLayout = LayoutInflater.from(activity).inflate(R.layout.layout_confirm_dialog, null);
        confirmDialogLayout.findViewById(R.id.rLSpinnerDrop).setVisibility(View.GONE);
        confirmDialogLayout.findViewById(R.id.lLPriceDetails).setVisibility(View.GONE);
        confirmDialogLayout.findViewById(R.id.rLSpinnerPickup).setVisibility(View.GONE);
        confirmDialogLayout.findViewById(R.id.lLPassengerDetail).setVisibility(View.GONE);
        confirmDialogLayout.findViewById(R.id.buttonCancel).setOnClickListener(activity);
        confirmDialogLayout.findViewById(R.id.buttonContinue).setOnClickListener(activity);
        String message = getString(R.string.continue_marking_seat) + " " + joinSelectedSeats() + getString(R.string.as_booked);
        ((TextView) confirmDialogLayout.findViewById(R.id.tVDialogMessage)).setText(message);
        ((TextView) confirmDialogLayout.findViewById(R.id.tVDialogTitle)).setText(getString(R.string.confirmation));
        return confirmDialogLayout;
    }

    /**
     * Joins the seats with bare commas, "A1,A2", unlike the ", " form used in the on-screen label.
     * An empty selection gives an empty string.
     */
    private String joinSelectedSeats() {
        String seats = "";
        for (int i = 0; i < selectedSeats.size(); i++) {
            seats = seats + selectedSeats.get(i) + ",";
        }
        seats = !seats.equals("") ? seats.substring(0, seats.length() - 1) : seats;
        return seats;
    }

    private void submitUpdate() {
        // Submission uses the same mobile-network check as refresh. Without it, only the
        // no-internet dialog appears.
        if (AppUtils.isNetworkTypeAvailable(activity, ConnectivityManager.TYPE_MOBILE)) {
            progressDialog = AppUtils.createLoadingDialog(activity);
            progressDialog.show();
            JSONObject object = new JSONObject();
            try {
                // Gson turns the selection into a JSON array of names, for example ["A3","A4"],
                // sent with the ticket's serial number as "ticketSrlNo".
                object.put("seat", new JSONArray(gson.toJson(selectedSeats)));
                object.put("ticketSrlNo", report.getTicketId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiRequest updateRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.updateTxnSeatsUrl, object,
                    updateResponseListener(), errorListener());
            AppUtils.applyDefaultRetryPolicy(updateRequest);
            requestQueue.add(updateRequest);
        } else {
            AppUtils.showNoInternetDialog(activity);
        }
    }

    private Response.Listener<JSONObject> updateResponseListener() {
        return response -> handleUpdateResponse(response);
    }

    private void handleUpdateResponse(JSONObject response) {
        System.out.println("response:: " + response);
        // Both the loading dialog and the confirm dialog are closed before any outcome is shown.
        progressDialog.dismiss();
        confirmDialog.dismiss();
        try {
            String status = response.getString("status");
            String message = response.getString("message");
            // Unlike the reload check, this status match ignores letter case. The success dialog
            // cannot be cancelled, so the screen only closes through its OK button.
            if (status.equalsIgnoreCase("success")) {
                AlertDialog.Builder successDialog = AppUtils.createMessageDialogBuilder(activity, getString(R.string.success),
                        getString(R.string.seats_updated_successful));
                successDialog.setCancelable(false);
                successDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> finishWithUpdate(dialog, which));
                successDialog.show();
            } else {
                AppUtils.showMessageDialog(activity, getString(R.string.error), message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showResponseExceptionDialog(activity);
        }
    }

    private void finishWithUpdate(DialogInterface dialog, int which) {
        // Returns RESULT_OK with "update" set to true and then closes the screen, so the caller
        // can tell that the seats changed.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("update", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    public void showProgress(boolean show) {
        if (menu != null) {
            // Showing progress replaces the refresh icon with an indeterminate progress view, and
            // passing null restores the icon.
            MenuItem refreshItem = menu.findItem(R.id.refresh_button_heavy_vehicle);
            if (refreshItem != null) {
                if (show) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The cancelled result with "update" false is set before `super.onBackPressed()`, which
        // finishes the activity and delivers the result.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("update", false);
        setResult(Activity.RESULT_CANCELED, returnIntent);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }
}
