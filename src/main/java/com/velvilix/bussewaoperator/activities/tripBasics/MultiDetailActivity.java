/*
 * Collects passenger data for each selected seat of a trip booking and posts it to the server.
 * onCreate reads the trip, chosen seats, stop ids and ticket price from the launching Intent,
 * picks the price list for the chosen stops, and hands it to SeatDetailAdapter. It also builds one
 * MultiDetailDTO per seat in the shared multiDetails list. The adapter reports edits back through
 * onItemEdited and onItemMoved, which write into that list, and a price choice recomputes the
 * shown total. Continue validates the list against the trip's input type code and then posts the
 * booking; on a success status the server response goes back to the caller with RESULT_OK and the
 * screen closes.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.adapter.SeatDetailAdapter;
import app.ui.listeners.BookingEditListener;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.MultiDetailDTO;
import com.velvilix.bussewaoperator.model.OPBookRequestDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiDetailActivity extends AppCompatActivity implements BookingEditListener {
    private MultiDetailActivity context = this;
    private TripsDTO trip;
    private Gson gson;
    /**
     * Boxed, so an absent extra stays null; a null midPointId selects pickup and drop pricing
     * instead of mid-point pricing.
     */
    private Integer pickupPointId, dropPointId, midPointId;
    /**
     * Chosen in updatePriceDisplay and used by the adapter and recalculateTotal; it is only
     * assigned when the trip's multiDetail flag reads "true".
     */
    private List<TripsDTO.PriceListBean> priceList;
    private RecyclerView recyclerView;
    /**
     * The trip's input type code. Codes 2 and 4 carry per-field passenger details, 3 and 4 a price
     * choice per seat, and 3 also a name; the code also picks the JSON key in passengerDetailKey.
     */
    private int inputType = 0;
    private double totalPrice = 0.0;
    /**
     * Holds one entry per selected seat, in the same order as seats, so adapter positions index it
     * directly.
     */
    private List<MultiDetailDTO> multiDetails;
    private boolean valid;
    private AlertDialog progressDialog;
    private TextView finalPriceView;
    private List<String> seats;
    private String seatNumbers = "", ticketPrice = "";

    private void submitBooking() {
        // Proceeds only when AppUtils reports a mobile-type network; otherwise a no-internet
        // dialog shows and nothing is sent.
        if (AppUtils.isNetworkTypeAvailable(context, ConnectivityManager.TYPE_MOBILE)) {
            progressDialog = AppUtils.createLoadingDialog(context);
            progressDialog.show();
            JSONObject jsonObjectBook = new JSONObject();

            try {
                // ticketPrice and the discount extra are parsed as numbers; detailStatus falls
                // back to 2 when that extra is absent.
                double priceDefined = Double.parseDouble(ticketPrice);
                double discount = Double.parseDouble(getIntent().getStringExtra("discount"));
                int detailStatus = getIntent().getIntExtra("detailStatus", 2);
                String passengerDetails = getIntent().getStringExtra("passengerDetails");
                String srlNo = getIntent().getStringExtra("ticketSerialNumber");

                OPBookRequestDTO bookingDTO = new OPBookRequestDTO();
                bookingDTO.setMobileSrlNo(AppUtils.readDeviceId(context));
                bookingDTO.setTicketSrlNo(srlNo);
                bookingDTO.setInputTypeCode(inputType);
                bookingDTO.setPickupPointId(pickupPointId);
                bookingDTO.setMidPointId(midPointId);
                bookingDTO.setId(trip.getId());
                bookingDTO.setPriceDefined(priceDefined);
                bookingDTO.setDropPointId(dropPointId);
                bookingDTO.setSeat(seats);
                bookingDTO.setDiscount(discount);
                bookingDTO.setDetailStatus(detailStatus);
                // The passenger extra is a JSON string, deserialized into the request's
                // basic-detail bean.
                bookingDTO.setPassengerBasicDetail(gson.fromJson(passengerDetails, OPBookRequestDTO.PassengerBasicDetailBean.class));
                // The DTO is turned into a JSONObject through Gson so the per-seat list can be
                // added under a key that depends on inputType; for example, type 3 puts the list
                // under passengerPriceDetail.
                jsonObjectBook = new JSONObject(gson.toJson(bookingDTO));
                jsonObjectBook.put(passengerDetailKey(), new JSONArray(gson.toJson(multiDetails)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Both the response listener and the error listener dismiss the loading dialog shown
            // above.
            Request<JSONObject> volleyJsonObjectRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(context) + ApiUrls.passengerInfoUrl, jsonObjectBook, responseListener(), errorListener());
            volleyJsonObjectRequest.setRetryPolicy(AppUtils.createRetryPolicy());
            com.android.volley.toolbox.Volley.newRequestQueue(context).add(volleyJsonObjectRequest);
        } else {
            AppUtils.showNoInternetDialog(context);
        }
    }

    private Response.ErrorListener errorListener() {
        return this::handleError;
    }

    /**
     * Codes 2 and 3 get their own keys; every other code, including 4, uses the full-detail key.
     */
    private String passengerDetailKey() {
        if (inputType == 2) {
            return "passengerTypeDetail";
        } else if (inputType == 3) {
            return "passengerPriceDetail";
        } else {
            return "passengerFullDetail";
        }
    }

    private void initViews() {
        finalPriceView = findViewById(R.id.tVFinalPrice);
        recyclerView = findViewById(R.id.rVMultiDetails);
        gson = new Gson();
        // Everything below depends on the trip extra, so initViews must run before
        // updatePriceDisplay and setupRecyclerView.
        trip = getIntent().getParcelableExtra("tripDetail");
        inputType = trip.getInputTypeCode();
        ticketPrice = getIntent().getStringExtra("tPrice");
        String selectedSeats = getIntent().getStringExtra("selectedSeat");
        dropPointId = (Integer) getIntent().getSerializableExtra("dropId");
        pickupPointId = (Integer) getIntent().getSerializableExtra("pickupId");
        midPointId = (Integer) getIntent().getSerializableExtra("midPointId");
        // The selected-seat extra is a JSON array of strings, read back into a List through a
        // TypeToken.
        Type type = new com.google.gson.reflect.TypeToken<List<String>>() {
        }.getType();
        seats = gson.fromJson(selectedSeats, type);

        // Joins the seats with commas and then trims the trailing comma, so seats s1 and s2 give
        // "s1,s2".
        for (int i = 0; i < seats.size(); i++) {
            seatNumbers = seatNumbers + seats.get(i) + ",";
        }
        seatNumbers = seatNumbers.substring(0, seatNumbers.length() - 1);
        findViewById(R.id.btnContinue).setOnClickListener(view -> onContinueClicked(view));
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.passenger_details));
    }

    private void handleError(VolleyError error) {
        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showErrorDialog(context, error);
    }

    private void onContinueClicked(View view) {
        if (validatePassengers()) {
            submitBooking();
        } else {
            AppUtils.showMessageDialog(context, getString(R.string.incomplete_data), getString(R.string.fill_form_reqd));
        }
    }

    private void onBookingResponse(JSONObject response) {
        System.out.println("response:: " + response);
        progressDialog.dismiss();
        try {
            // The status is compared case-insensitively; the whole response travels back in the
            // tripResponse extra for the caller to read.
            if (response.getString("status").equalsIgnoreCase("success")) {
                Intent intent = new Intent();
                intent.putExtra("tripResponse", response.toString());
                setResult(AppCompatActivity.RESULT_OK, intent);
                finish();
            } else {
                // Any other status keeps the screen open and shows the server's message, so the
                // user can correct the data and retry.
                AppUtils.showMessageDialog(context, getString(R.string.info), response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets valid to true; isMissingDetail clears it as a side effect. Types 2 and 4 need every
     * passenger-detail entry filled. Types 3 and 4 need a price id other than "-1". Type 3 also
     * needs a name.
     */
    private boolean validatePassengers() {
        valid = true;
        for (int i = 0; i < multiDetails.size(); i++) {
            MultiDetailDTO multiDetailDTO = multiDetails.get(i);
            if (inputType == 2 || inputType == 4) {
                // Loops over the trip's field count. buildMultiDetails gave every seat exactly
                // that many entries, so index j is in range for each seat.
                for (int j = 0; j < trip.getPassengerDetail().size(); j++) {
                    MultiDetailDTO.PassengerDetailBean detailBean = multiDetailDTO.getPassengerDetail().get(j);
                    if (isMissingDetail(detailBean.getDetail(), false))
                        break;
                }
                // The inner break leaves only the field loop; this check stops the seat loop too.
                if (!valid)
                    break;
            }
            // && binds tighter than ||, so this reads as (type 3 or 4 and price id missing) or
            // (type 3 and name missing). For type 3 with id "-1", the name is never checked
            // because the first part already holds.
            if ((inputType == 3 || inputType == 4) && isMissingDetail(multiDetailDTO.getId(), true) || inputType == 3 && isMissingDetail(multiDetailDTO.getName(), false))
                break;
        }
        return valid;
    }

    @SuppressLint("SetTextI18n")
    private void updatePriceDisplay() {
        // The flag is a string, and only "true" in any case enables per-seat pricing, with the
        // shown total starting at 0.0 until prices are chosen. Otherwise the fixed ticket price
        // shows.
        if (trip.getMultiDetail().equalsIgnoreCase("true")) {
            finalPriceView.setText(getString(R.string.rs) + totalPrice);
            // Without a mid point, the list comes from the matching pickup or drop point; ids are
            // matched by linear search, and the first match wins.
            if (midPointId == null) {
                TripsDTO.PickupPointBean pickupPoint = new TripsDTO.PickupPointBean();
                for (int i = 0; i < trip.getPickupPoint().size(); i++) {
                    TripsDTO.PickupPointBean point = trip.getPickupPoint().get(i);
                    if (pickupPointId.intValue() == point.getId()) {
                        pickupPoint = point;
                        break;
                    }
                }
                TripsDTO.DropPointBean dropPoint = new TripsDTO.DropPointBean();
                for (int i = 0; i < trip.getDropPoint().size(); i++) {
                    TripsDTO.DropPointBean point = trip.getDropPoint().get(i);
                    if (dropPointId.intValue() == point.getId()) {
                        dropPoint = point;
                        break;
                    }
                }
                // A pickup point with its route flag set supplies its own list. Otherwise a drop
                // point with id 0 falls back to the trip's ticket price list, and any other drop
                // point supplies its own.
                priceList = pickupPoint.isRouteFlg() ? pickupPoint.getPriceList() : dropPoint.getId() == 0 ? trip.getTicketPriceList() : dropPoint.getPriceList();
            } else {
                TripsDTO.MidPointBean midPointBean = new TripsDTO.MidPointBean();
                for (int i = 0; i < trip.getMidPoint().size(); i++) {
                    TripsDTO.MidPointBean point = trip.getMidPoint().get(i);
                    if (midPointId.intValue() == point.getId()) {
                        midPointBean = point;
                        break;
                    }
                }
                // Once a mid point is chosen, only that mid point's list is used, whatever the
                // pickup and drop are.
                priceList = midPointBean.getPriceList();
            }
        } else {
            finalPriceView.setText(getString(R.string.rs) + ticketPrice);
        }
    }

    private void buildMultiDetails() {
        // Rebuilt fresh with one entry per seat, in seat order. Only types 2 and 4 get
        // passenger-detail slots, each given the trip field's id and no detail, which the adapter
        // fills in later.
        multiDetails = new ArrayList<>();
        for (int i = 0; i < seats.size(); i++) {
            MultiDetailDTO multiDetailDTO = new MultiDetailDTO();
            multiDetailDTO.setSeat(seats.get(i));
            if (inputType == 2 || inputType == 4) {
                List<MultiDetailDTO.PassengerDetailBean> passengerDetail = new ArrayList<>();
                for (int j = 0; j < trip.getPassengerDetail().size(); j++) {
                    MultiDetailDTO.PassengerDetailBean detailBean = new MultiDetailDTO.PassengerDetailBean();
                    detailBean.setId(trip.getPassengerDetail().get(j).getId());
                    passengerDetail.add(detailBean);
                }
                multiDetailDTO.setPassengerDetail(passengerDetail);
            }
            multiDetails.add(multiDetailDTO);
        }
    }

    private Response.Listener<JSONObject> responseListener() {
        return this::onBookingResponse;
    }

    @SuppressLint("SetTextI18n")
    private void recalculateTotal() {
        // Recomputed from scratch on every price change instead of adjusted, so changing a seat's
        // choice never counts it twice.
        totalPrice = 0.0;
        for (int i = 0; i < multiDetails.size(); i++) {
            String priceId = multiDetails.get(i).getId();
            // Seats with no choice or "-1" add nothing; for example, ids "5" and "7" priced 500
            // and 300 give 800.0, and a third seat at "-1" leaves 800.0. The side effect on valid
            // does not matter here, because validatePassengers resets it.
            if (!isMissingDetail(priceId, true)) {
                for (int j = 0; j < priceList.size(); j++) {
                    TripsDTO.PriceListBean priceBean = priceList.get(j);
                    // Ids are compared as strings because onItemMoved stores the chosen id through
                    // String.valueOf.
                    if (priceId.equals(String.valueOf(priceBean.getId()))) {
                        totalPrice += Double.valueOf(priceBean.getPriceInRs());
                    }
                }
            }
        }
        finalPriceView.setText(getString(R.string.rs) + totalPrice);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // updatePriceDisplay must already have chosen priceList. The activity is passed twice:
        // once as the context and once as the BookingEditListener that receives edits.
        recyclerView.setAdapter(new SeatDetailAdapter(context, trip, priceList, seats, context));
        recyclerView.setNestedScrollingEnabled(false);
        // multiDetails is filled right after the adapter is set, before any user edit can call
        // back into it.
        buildMultiDetails();
    }

    /**
     * Returns true when the value is missing (empty, or "-1" when isPriceId is set) and then clears
     * valid. Callers stop looping on true, so valid ends up false for the first gap found.
     */
    private boolean isMissingDetail(String value, boolean isPriceId) {
        if (AppUtils.isEmpty(value)) {
            valid = false;
            return true;
        }
        if (isPriceId && value.equals("-1"))
            valid = false;
        return isPriceId && value.equals("-1");
    }

    @Override
    public void onItemEdited(int position, int positionDetails, String newDetail) {
        // position is the seat index into multiDetails, and positionDetails is the field index
        // within that seat; only types 2 and 4 create these slots.
        MultiDetailDTO updatedMultiDetail = multiDetails.get(position);
        List<MultiDetailDTO.PassengerDetailBean> detailBeanList = updatedMultiDetail.getPassengerDetail();
        MultiDetailDTO.PassengerDetailBean updatedDetailBean = detailBeanList.get(positionDetails);
        updatedDetailBean.setDetail(newDetail);
        detailBeanList.set(positionDetails, updatedDetailBean);
        updatedMultiDetail.setPassengerDetail(detailBeanList);
        multiDetails.set(position, updatedMultiDetail);
    }

    @Override
    public void onItemMoved(int position, int id, String name) {
        MultiDetailDTO multiDetailDTO = multiDetails.get(position);
        // A non-null name means a name was entered; otherwise id is a price-list choice, which is
        // the only change that moves the total.
        if (name != null) {
            multiDetailDTO.setName(name);
        } else {
            multiDetailDTO.setId(String.valueOf(id));
        }
        multiDetails.set(position, multiDetailDTO);
        if (name == null) {
            recalculateTotal();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide transition after the default back handling.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_detail);
        // Order matters: initViews loads the trip and ids, updatePriceDisplay chooses priceList,
        // and setupRecyclerView hands that list to the adapter.
        initViews();
        setupToolbar();
        updatePriceDisplay();
        setupRecyclerView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
