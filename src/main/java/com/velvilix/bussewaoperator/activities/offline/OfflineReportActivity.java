/*
 * Shows the seat report for one stored trip in one of two forms, chosen by two radio buttons. The
 * first is a report read from JSON cached in shared preferences and listed in a ListView. The
 * second is bookings read from the local offline database and listed in a RecyclerView. onCreate
 * must run initViews before loadTripDetails, because loading needs the Gson converter, the
 * preferences and the view fields set there. loadTripDetails parses the trip, fills the header,
 * shows the cached report and only then binds the radio listeners. Each show method hides the
 * other list and then shows either its own list or the shared no-report panel.
 */
package com.velvilix.bussewaoperator.activities.offline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.booking.OfflineReportAdapter;
import app.bus.adapters.ReportAdapter;
import app.offline.db.OfflineBookingsDao;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OfflineTransactionDTO;
import com.velvilix.bussewaoperator.model.ReportDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineReportActivity extends AppCompatActivity {

    /**
     * ListView for the cached report; the RecyclerView below holds the offline bookings, and the
     * show methods keep only one of them visible.
     */
    private ListView seatsListView;

    private SharedPreferences sharedPreferences;
    private RadioButton rBOnline;
    private RadioButton rBOffline;
    private RecyclerView rVOfflineReport;
    private LinearLayout linearLayoutNoReport;

    /**
     * Created in initViews; it parses both the stored trip and each report row.
     */
    private Gson jsonConverter;
    /**
     * Parsed in loadTripDetails and handed to OfflineReportAdapter each time the offline report is
     * built.
     */
    private TripsDTO selectedTrip;
    private OfflineReportActivity activity = OfflineReportActivity.this;


    private void onOnlineChecked(CompoundButton buttonView, boolean isChecked) {
        // The change listener fires on both check and uncheck, so acting only on true loads the
        // report once per switch.
        if (isChecked) {
            showOnlineReport();
        }
    }

    private void onOfflineChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showOfflineReport();
        }
    }

    private void bindRadioListeners() {
        rBOnline.setOnCheckedChangeListener((buttonView, isChecked) -> onOnlineChecked(buttonView, isChecked));
        rBOffline.setOnCheckedChangeListener((buttonView, isChecked) -> onOfflineChecked(buttonView, isChecked));
    }

    private void showOfflineReport() {

        seatsListView.setVisibility(View.GONE);

        // A new DAO and adapter are made on every switch, so the list shows the bookings stored at
        // that moment.
        OfflineBookingsDao bookingsDao = new OfflineBookingsDao(activity);
        List<OfflineTransactionDTO.PassengerDetailBean> passengerList = bookingsDao.loadBookings();

        // An empty result shows the no-report panel instead of an empty list.
        if (passengerList.size() > 0) {

            rVOfflineReport.setLayoutManager(new LinearLayoutManager(activity));
            rVOfflineReport.setAdapter(new OfflineReportAdapter(activity, selectedTrip, passengerList));
            rVOfflineReport.setVisibility(View.VISIBLE);
            linearLayoutNoReport.setVisibility(View.GONE);

        } else {

            rVOfflineReport.setVisibility(View.GONE);
            linearLayoutNoReport.setVisibility(View.VISIBLE);
        }
    }

    private void showOnlineReport() {

        rVOfflineReport.setVisibility(View.GONE);

        try {

            // Reads the report cached under "offlineReport". A JSONException here, or from any
            // missing field below, shows the no-report panel.
            JSONObject response = new JSONObject(sharedPreferences.getString("offlineReport", ""));

            // Any status other than success shows the server's message in a dialog and leaves the
            // ListView and the panel as they were.
            if (response.getString("status").equals("success")) {

                JSONArray jsonArray = response.getJSONArray("report");

                if (jsonArray.length() > 0) {

                    final List<ReportDTO> reportList = new ArrayList<>();

                    // Each array element is turned back into a string and parsed by Gson, so three
                    // elements give three ReportDTOs in the same order.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ReportDTO reportDTO = jsonConverter.fromJson(jsonArray.getJSONObject(i).toString(), ReportDTO.class);
                        reportList.add(reportDTO);
                    }

                    seatsListView.setAdapter(new ReportAdapter(activity, reportList, null, null));
                    seatsListView.setVisibility(View.VISIBLE);
                    linearLayoutNoReport.setVisibility(View.GONE);

                } else {

                    seatsListView.setVisibility(View.GONE);
                    linearLayoutNoReport.setVisibility(View.VISIBLE);
                }

            } else {

                AppUtils.showMessageDialog(activity, getString(R.string.error), response.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            seatsListView.setVisibility(View.GONE);
            linearLayoutNoReport.setVisibility(View.VISIBLE);
        }
    }

    public void initViews() {

        rBOnline = findViewById(R.id.rBOnline);
        rBOffline = findViewById(R.id.rBOffline);
        rVOfflineReport = findViewById(R.id.rVOfflineReport);
        seatsListView = findViewById(R.id.listViewSeatsReport);
        linearLayoutNoReport = findViewById(R.id.linearLayoutNoReport);

        jsonConverter = new Gson();
        sharedPreferences = AppUtils.getPreferences(activity);
    }

    public void setupToolbar() {

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setTitle(getString(R.string.seats_report));
        // show the back button on toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadTripDetails() {

        // The trip JSON stored under offlineTrip supplies both header texts and the trip later
        // given to the offline adapter.
        selectedTrip = jsonConverter.fromJson(sharedPreferences.getString("offlineTrip", ""), TripsDTO.class);
        TextView textViewBusName = findViewById(R.id.textViewBusName);
        TextView textViewRouteName = findViewById(R.id.textViewRouteName);

        textViewBusName.setText(selectedTrip.getOperator());
        textViewRouteName.setText(selectedTrip.getRoute());

        // Checking the online button here happens before bindRadioListeners, so it fires no
        // listener and showOnlineReport runs just once.
        rBOnline.setChecked(true);
        showOnlineReport();

        bindRadioListeners();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets the slide animation for this closing screen, after the default back handling has
        // run.
        this.overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_report);

        initViews();
        setupToolbar();
        loadTripDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
