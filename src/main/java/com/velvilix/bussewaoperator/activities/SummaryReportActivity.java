/*
 * Shows a ticket summary for the operator passed in the intent over a chosen date range, grouped
 * by issuer, with optional filtering by route, issuer and trip date. onCreate sets up the views,
 * sets both dates to today and fetches at once through validateAndFetch, fetchReport and a Volley
 * POST. A successful response is stored in summaryReport, which builds the filter option lists and
 * the grouped view. The filter dialog works only on that stored response, never refetching, and
 * its narrowed rows replace the grouped view until "summary" is tapped again. The picked dates
 * live both as text, which is what gets sent, and as Calendars, which are used only for the
 * from/to ordering checks.
 */
package com.velvilix.bussewaoperator.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.adapter.GroupedSummaryAdapter;
import app.adapter.SummaryReportAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.SummaryReportDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity displaying the ticket summary report.
 * Shows grouped ticket data by issued_by and provides date-range filtering.
 */
public class SummaryReportActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Wraps onRequestError as a Volley error listener; fetchReport builds a fresh one for each
     * request.
     */
    private Response.ErrorListener errorListener() {
        return error -> onRequestError(error);
    }

    /**
     * Linear scan using equals, so each value is kept once, in first-seen order. Adding "R1",
     * "R2", "R1" after the placeholder gives [placeholder, R1, R2].
     */
    private void addIfAbsent(List<String> list, String item) {
        boolean exists = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(item)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            list.add(item);
        }
    }

    /**
     * Used both as the Context for dialogs, adapters and the queue, and as the click listener
     * registered in initViews.
     */
    private SummaryReportActivity activity = this;

    // UI Views
    private TextView dateFromText;
    private TextView dateToText;
    private TextView selectedOperatorText;
    
    private RecyclerView recyclerView;
    private LinearLayout noReportLayout;
    private LinearLayout filterHeader;
    private LinearLayout summaryHeader;
    
    private TextView totalTickets;
    private TextView totalSum;
    
    // Filter selections
    private String selectedRoute = "";
    /**
     * Holds the spinner text chosen at the last apply, placeholder included; all three selections
     * stay empty until the first apply, and showFilterDialog only restores a selection that is
     * non-empty.
     */
    private String selectedIssuedBy = "";
    private String selectedTripDate = "";

    private Gson gson;
    private OperatorDTO.OperatorsBean operator;
    /**
     * Shown by fetchReport and dismissed in both the success and failure paths of
     * onReportResponse, and in onRequestError.
     */
    private androidx.appcompat.app.AlertDialog progressDialog;
    private RequestQueue requestQueue;
    /**
     * fromDate and toDate serve only for the ordering checks in onDateSet; the request uses the
     * TextView texts instead.
     */
    private Calendar fromDate;
    private Calendar toDate;
    private SummaryReportAdapter adapter;
    /**
     * These three lists start with a placeholder entry meaning "no filter", followed by the
     * distinct values from the last successful response; they are null until that response
     * arrives.
     */
    private List<String> tripDates;
    private List<String> routes;
    private List<String> issuedByList;
    /**
     * The last parsed response; it keeps its previous value when a request fails at the network
     * level.
     */
    private SummaryReportDTO summaryReport;

    // ═══════════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════════════

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_report);

        // initViews must come first: setDefaultDates writes to the date views and triggers a fetch
        // that needs the operator and the request queue.
        initViews();
        setupToolbar();
        setDefaultDates();
    }

    /**
     * The toolbar's home arrow, enabled in setupToolbar, behaves the same as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Applies the slide animation after the activity has finished.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    /**
     * The date rows open the picker (0 for from, 1 for to). Picking a date does not fetch; only
     * btnDone does, and iVFilter opens the filter dialog.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lLDateFrom:
                showDatePicker(0);
                break;
            case R.id.lLDateTo:
                showDatePicker(1);
                break;
            case R.id.btnDone:
                validateAndFetch();
                break;
            case R.id.iVFilter:
                showFilterDialog();
                break;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // INITIALIZATION
    // ═══════════════════════════════════════════════════════════════════════════

    private void initViews() {
        // These views must exist in activity_all_report; each later method uses the fields set
        // here without re-checking them.
        selectedOperatorText = findViewById(R.id.tVSelectedOP);
        dateFromText = findViewById(R.id.tVDateFrom);
        dateToText = findViewById(R.id.tVDateTo);
        recyclerView = findViewById(R.id.rVSummary);
        noReportLayout = findViewById(R.id.lLNoReport);
        totalSum = findViewById(R.id.tVTotalSum);
        totalTickets = findViewById(R.id.tVTotalTkts);
        filterHeader = findViewById(R.id.lLFilterHeader);
        summaryHeader = findViewById(R.id.lLSummaryHeader);

        gson = new Gson();
        // A single queue serves every fetch made by this activity.
        requestQueue = Volley.newRequestQueue(activity);

        // Set click listeners
        findViewById(R.id.btnDone).setOnClickListener(activity);
        findViewById(R.id.lLDateFrom).setOnClickListener(activity);
        findViewById(R.id.lLDateTo).setOnClickListener(activity);
        findViewById(R.id.iVFilter).setOnClickListener(activity);

        progressDialog = AppUtils.createProgressDialog(activity, getString(R.string.please_wait));

        // Get selected operator from intent
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");
        // Expects the launching intent to carry an OperatorsBean under "operatorDTO"; its name is
        // shown here and its id is sent with each request.
        selectedOperatorText.setText(operator.getName());
    }

    /**
     * getSupportActionBar is used right after setSupportActionBar, so it is backed by this
     * toolbar.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.summary_report));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @SuppressLint("SimpleDateFormat")
    private void setDefaultDates() {
        // Produces zero-padded text such as 2024-03-05 form; this text is what the first request
        // sends as both dates.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        dateToText.setText(currentDate);
        dateFromText.setText(currentDate);
        // The default day is also what a picked date is checked against until the other one is picked.
        Calendar today = Calendar.getInstance();
        // Both fields point to one object. onDateSet assigns a fresh Calendar rather than changing
        // this one, so picking one side never moves the other.
        fromDate = toDate = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // Fetches the report for today as soon as the screen opens.
        validateAndFetch();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // DATE PICKER
    // ═══════════════════════════════════════════════════════════════════════════

    public void showDatePicker(final int which) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePicker = new DatePickerDialog(activity,
                (view, year, month, dayOfMonth) ->
                        onDateSet(which, view, year, month, dayOfMonth),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        datePicker.show();
    }

    // which == 0 sets the "from" date, otherwise the "to" date
    private void onDateSet(int which, DatePicker view, int year, int month, int dayOfMonth) {
        // Month is 0-based from the picker, hence +1. No zero padding is added, so picking the 5th
        // of March gives 2024-3-5 form text.
        String selectedDate = year + "-" + (month + 1) + "-" + dayOfMonth;
        Calendar selectedCalendar = Calendar.getInstance();
        // Only the picked day counts, not the time of day it was picked at.
        selectedCalendar.clear();
        selectedCalendar.set(year, month, dayOfMonth);
        if (which == 0) {
            fromDate = selectedCalendar;
            // The ordering check runs only when the other side is not the placeholder.
            if (!dateToText.getText().toString().equals(getString(R.string.date)) && fromDate.after(toDate)) {
                AppUtils.showMessageDialog(activity, getString(R.string.error), getString(R.string.to_section));
                // On a bad order the picked Calendar is still kept, but the text becomes the
                // placeholder; validateAndFetch then refuses to fetch until this side is picked
                // again. For example, picking the 10th as from while to is the 5th shows the error
                // and clears the from text.
                selectedDate = getString(R.string.date);
            }
            dateFromText.setText(selectedDate);
        } else {
            // Mirror of the from branch: a to date earlier than the current from date is rejected
            // with the from_section message.
            toDate = selectedCalendar;
            if (!dateFromText.getText().toString().equals(getString(R.string.date)) && toDate.before(fromDate)) {
                AppUtils.showMessageDialog(activity, getString(R.string.error), getString(R.string.from_section));
                selectedDate = getString(R.string.date);
            }
            dateToText.setText(selectedDate);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // FILTER
    // ═══════════════════════════════════════════════════════════════════════════

    @SuppressLint("SetTextI18n")
    private void showFilterDialog() {
        // Needs routes, issuedByList and tripDates, which exist only after a successful response
        // has run buildFilterOptions; without one there is nothing to filter.
        if (summaryReport == null || summaryReport.getStatus() != 1) return;
        // A fresh dialog and set of spinners is built on each open, so every open reflects the
        // current option lists.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_summary_filter, null);
        Spinner spinnerRoute = dialogView.findViewById(R.id.spinnerRoute);
        Spinner spinnerTripDate = dialogView.findViewById(R.id.spinnerTripDate);
        Spinner spinnerIssuedBy = dialogView.findViewById(R.id.spinnerIssuedBy);

        // Each spinner lists its placeholder first, so the placeholder is selected by default when
        // there is no saved choice.
        ArrayAdapter<CharSequence> adapterRoute = new ArrayAdapter(activity, R.layout.spinner_op_report_item, routes);
        adapterRoute.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRoute.setAdapter(adapterRoute);

        ArrayAdapter<CharSequence> adapterIssuedBy = new ArrayAdapter(activity, R.layout.spinner_op_report_item, issuedByList);
        adapterIssuedBy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIssuedBy.setAdapter(adapterIssuedBy);

        ArrayAdapter<CharSequence> adapterTripDate = new ArrayAdapter(activity, R.layout.spinner_op_report_item, tripDates);
        adapterTripDate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTripDate.setAdapter(adapterTripDate);

        // Restores the choices from the last apply by looking up the stored text in each adapter.
        if (selectedRoute.length() > 0) {
            spinnerRoute.setSelection(adapterRoute.getPosition(selectedRoute));
        }
        if (selectedIssuedBy.length() > 0) {
            spinnerIssuedBy.setSelection(adapterIssuedBy.getPosition(selectedIssuedBy));
        }
        if (selectedTripDate.length() > 0) {
            spinnerTripDate.setSelection(adapterTripDate.getPosition(selectedTripDate));
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(dialogView);
        // Only the positive button applies filters; dismissing the dialog in any other way leaves
        // the current view and the selections unchanged.
        dialogBuilder.setPositiveButton(getString(R.string.apply_filter),
                (dialog, which) -> applyFilters(spinnerRoute, spinnerIssuedBy, spinnerTripDate, dialog, which));

        AlertDialog dialog = dialogBuilder.create();
        // The summary text inside the dialog switches back to the full grouped view without
        // touching the saved selections, so the next open still preselects them.
        dialogView.findViewById(R.id.tVSummary).setOnClickListener(view -> onSummaryClicked(dialog, view));
        dialog.show();
    }

    /**
     * Reads all three spinners, then narrows a copy of the full report by each one that is not on
     * its placeholder, in route, issuer, trip date order. Picking route R1 and issuer X keeps only
     * rows with both values.
     */
    private void applyFilters(Spinner spinnerRoute, Spinner spinnerIssuedBy, Spinner spinnerTripDate,
                               DialogInterface dialog, int whichButton) {
        selectedRoute = spinnerRoute.getSelectedItem().toString();
        selectedIssuedBy = spinnerIssuedBy.getSelectedItem().toString();
        selectedTripDate = spinnerTripDate.getSelectedItem().toString();

        // Copies the list so that narrowing never changes summaryReport's own detail list, which
        // the grouped view and later filters reuse.
        List<SummaryReportDTO.DetailBean> details = new ArrayList<>(summaryReport.getDetail());

        if (!selectedRoute.equals(getString(R.string.select_route))) {
            details = filterDetails(selectedRoute, getString(R.string.select_route), details);
        }
        if (!selectedIssuedBy.equals(getString(R.string.select_issue_by))) {
            details = filterDetails(selectedIssuedBy, getString(R.string.select_issue_by), details);
        }
        if (!selectedTripDate.equals(getString(R.string.select_trip_date))) {
            details = filterDetails(selectedTripDate, getString(R.string.select_trip_date), details);
        }

        filterHeader.setVisibility(View.VISIBLE);
        summaryHeader.setVisibility(View.GONE);

        // Totals are recomputed from the narrowed rows alone. Two rows of 3 and 2 tickets with
        // amounts 150 and 100 show 5 and "Rs 250" form text.
        if (details.size() > 0) {
            adapter = new SummaryReportAdapter(activity, details);
            recyclerView.setAdapter(adapter);
            noReportLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // These are int sums of getTotal_tkt and getTotal_amt for each row.
            int totTkt = 0;
            int totAmt = 0;
            for (int i = 0; i < details.size(); i++) {
                SummaryReportDTO.DetailBean summary = details.get(i);
                totTkt += summary.getTotal_tkt();
                totAmt += summary.getTotal_amt();
            }
            totalTickets.setText(totTkt + "");
            totalSum.setText(getString(R.string.rs) + " " + totAmt);
        } else if (selectedRoute.equals(getString(R.string.select_route)) &&
                   selectedIssuedBy.equals(getString(R.string.select_issue_by)) &&
                   selectedTripDate.equals(getString(R.string.select_trip_date))) {
            // Reached only when no filter is active yet details is empty, which means the report
            // itself has no rows; it then shows the empty list with zero totals rather than the
            // no-report layout.
            adapter = new SummaryReportAdapter(activity, summaryReport.getDetail());
            recyclerView.setAdapter(adapter);
            int totTkt = 0;
            int totAmt = 0;
            for (int i = 0; i < summaryReport.getDetail().size(); i++) {
                SummaryReportDTO.DetailBean summary = summaryReport.getDetail().get(i);
                totTkt += summary.getTotal_tkt();
                totAmt += summary.getTotal_amt();
            }
            totalTickets.setText(totTkt + "");
            totalSum.setText(getString(R.string.rs) + " " + totAmt);
            noReportLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // At least one filter is active and no row matches all of them.
            noReportLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the grouped view from the whole report, then closes the filter dialog.
     */
    private void onSummaryClicked(AlertDialog dialog, View view) {
        showGroupedReport();
        dialog.dismiss();
    }

    // Narrows what the previous filters left (the whole report before the first one)
    private List<SummaryReportDTO.DetailBean> filterDetails(String selectedValue, String filterType,
                                                             List<SummaryReportDTO.DetailBean> currentDetails) {
        // Returns a new list; the input is not changed. A row whose field does not equal
        // selectedValue exactly is dropped.
        List<SummaryReportDTO.DetailBean> newDetails = new ArrayList<>();
        for (int i = 0; i < currentDetails.size(); i++) {
            SummaryReportDTO.DetailBean summary = currentDetails.get(i);
            String matchValue = "";
            // filterType is a placeholder string that picks which row field to compare. If it
            // matches none of the three, matchValue stays empty and only rows whose selectedValue
            // is empty would pass.
            if (filterType.equals(getString(R.string.select_route))) matchValue = summary.getRoute();
            if (filterType.equals(getString(R.string.select_trip_date))) matchValue = summary.getTrip_date();
            if (filterType.equals(getString(R.string.select_issue_by))) matchValue = summary.getIssued_by();
            if (matchValue.equals(selectedValue)) newDetails.add(summary);
        }
        return newDetails;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // API
    // ═══════════════════════════════════════════════════════════════════════════

    private void fetchReport(String toDate, String fromDate, OperatorDTO.OperatorsBean operator) {
        // The dialog stays up until onReportResponse or onRequestError dismisses it.
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            // Note the parameter order (toDate, fromDate); the body maps each value to its own
            // key, so the request is correct as long as callers pass to before from, as
            // validateAndFetch does.
            jsonObject.put("opId", operator.getId());
            jsonObject.put("fromDate", fromDate);
            jsonObject.put("toDate", toDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts to the configured base address plus the report path, applying AppUtils' retry
        // policy before queuing.
        ApiRequest postRequest = new ApiRequest(Request.Method.POST,
                AppUtils.getDefaultIp(activity) + ApiUrls.opReportUrl, jsonObject, responseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(postRequest);
        requestQueue.add(postRequest);
    }

    private Response.Listener<JSONObject> responseListener() {
        return response -> onReportResponse(response);
    }

    /**
     * Runs on the main thread through Volley's delivery, so it may update views directly.
     */
    private void onReportResponse(JSONObject response) {
        System.out.println("response:: " + response);
        summaryReport = gson.fromJson(response.toString(), SummaryReportDTO.class);
        // Status 1 means success. The filter lists must be built before the grouped view is shown,
        // because showFilterDialog relies on them once this status is stored.
        if (summaryReport.getStatus() == 1) {
            buildFilterOptions();
            showGroupedReport();
            progressDialog.dismiss();
        } else {
            progressDialog.dismiss();
            AppUtils.showMessageDialog(activity, getString(R.string.error), summaryReport.getMessage());
        }
    }

    /**
     * Only dismisses the progress dialog and reports the error; the screen keeps showing whatever
     * was displayed before.
     */
    private void onRequestError(VolleyError error) {
        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showErrorDialog(activity, error);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // VALIDATION & DATA
    // ═══════════════════════════════════════════════════════════════════════════

    private void validateAndFetch() {
        // The texts are read as they are, so they are sent in whatever format was last set: padded
        // from setDefaultDates, or unpadded from onDateSet.
        String toDate = dateToText.getText().toString();
        String fromDate = dateFromText.getText().toString();

        // The placeholder text marks a date cleared after a failed ordering check in onDateSet.
        if (toDate.equals(getString(R.string.date)) || fromDate.equals(getString(R.string.date))) {
            AppUtils.showMessageDialog(activity, getString(R.string.error), getString(R.string.select_from_to));
        } else if (selectedOperatorText.getText().toString().equals(getString(R.string.select_operator))) {
            // Compares the operator name shown in initViews with the select_operator text,
            // blocking the fetch when they are equal.
            AppUtils.showMessageDialog(activity, getString(R.string.error), getString(R.string.select_operator));
        } else {
            // Passes to before from, which matches fetchReport's parameter order.
            fetchReport(toDate, fromDate, operator);
        }
    }

    /**
     * Rebuilds the three option lists from scratch on each successful response, so values from an
     * earlier date range do not carry over.
     */
    private void buildFilterOptions() {
        tripDates = new ArrayList<>();
        routes = new ArrayList<>();
        issuedByList = new ArrayList<>();

        // The placeholder goes in first, so it is both the default spinner choice and the value
        // applyFilters treats as no filter.
        tripDates.add(getString(R.string.select_trip_date));
        routes.add(getString(R.string.select_route));
        issuedByList.add(getString(R.string.select_issue_by));

        for (int i = 0; i < summaryReport.getDetail().size(); i++) {
            SummaryReportDTO.DetailBean detail = summaryReport.getDetail().get(i);
            // Each row contributes its trip date, route and issuer once per list, using
            // addIfAbsent.
            addIfAbsent(tripDates, detail.getTrip_date());
            addIfAbsent(routes, detail.getRoute());
            addIfAbsent(issuedByList, detail.getIssued_by());
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // GROUPED SUMMARY VIEW
    // ═══════════════════════════════════════════════════════════════════════════

    @SuppressLint("SetTextI18n")
    private void showGroupedReport() {
        GroupedSummaryAdapter groupedAdapter;
        // Maps each issued_by value to all its rows. Being a HashMap, its key iteration order is
        // not the order in which issuers first appear.
        HashMap<String, List<SummaryReportDTO.DetailBean>> groupedData = new HashMap<>();

        int totalTicketCount = 0;
        int totalAmount = 0;

        // Totals cover every row in the report whatever its issuer, so they equal the sum across
        // all groups.
        for (int i = 0; i < summaryReport.getDetail().size(); i++) {
            SummaryReportDTO.DetailBean detail = summaryReport.getDetail().get(i);
            totalTicketCount += detail.getTotal_tkt();
            totalAmount += detail.getTotal_amt();
            // isNewIssuer ends true only when this issued_by is not yet a key. Each issuer's list
            // is then built once from a full pass. Rows issued by A, B, A give A: [1st, 3rd] and
            // B: [2nd].
            List<String> keys = new ArrayList<>(groupedData.keySet());
            boolean isNewIssuer = true;
            for (int j = 0; j < keys.size(); j++) {
                if (keys.get(j).equals(detail.getIssued_by())) {
                    isNewIssuer = false;
                    break;
                }
            }
            if (isNewIssuer) {
                List<SummaryReportDTO.DetailBean> groupedList = new ArrayList<>();
                for (int j = 0; j < summaryReport.getDetail().size(); j++) {
                    SummaryReportDTO.DetailBean groupedDetail = summaryReport.getDetail().get(j);
                    if (groupedDetail.getIssued_by().equals(detail.getIssued_by()))
                        groupedList.add(groupedDetail);
                }
                // Each issuer's key is written only once, the first time that issuer is seen, so a
                // later row never overwrites its group.
                groupedData.put(detail.getIssued_by(), groupedList);
            }
        }

        // Replaces any totals left by a filtered view with those for the whole report.
        totalTickets.setText(totalTicketCount + "");
        totalSum.setText(getString(R.string.rs) + " " + totalAmount);
        noReportLayout.setVisibility(View.GONE);
        filterHeader.setVisibility(View.GONE);
        summaryHeader.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        // The layout manager is set only here. applyFilters reuses it, which works because a
        // successful response always runs this method before the filter dialog can open.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        groupedAdapter = new GroupedSummaryAdapter(activity, groupedData);
        recyclerView.setAdapter(groupedAdapter);
    }


}
