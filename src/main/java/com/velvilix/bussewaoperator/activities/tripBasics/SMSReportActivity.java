/*
 * Shows the SMS messages recorded for one operator across a chosen date range, with their count,
 * in a RecyclerView. The operator comes from the launching Intent; both date fields start at
 * today, and the report is fetched once at startup. Tapping a date field opens a picker capped at
 * today, and onDateSet rejects a range whose from date falls after its to date. The Done button
 * re-validates the field texts before posting them with the operator id. The response is mapped by
 * Gson onto SMSReportDTO and bound in bindReport.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.adapter.SmsReportAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.SMSReportDTO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSReportActivity extends AppCompatActivity implements View.OnClickListener {
    private SMSReportActivity context = this;
    /**
     * Created once in initViews and reused for every fetch.
     */
    private AlertDialog progressDialog;
    private TextView fromDateView, toDateView;
    /**
     * Day-only calendars used just to compare the ends of the range; the request sends the field
     * texts instead.
     */
    private Calendar fromCalendar, toCalendar;
    private RecyclerView recyclerView;
    private TextView operatorView, totalMsgView;
    private OperatorDTO.OperatorsBean operator;

    private Response.ErrorListener errorListener() {
        return error -> handleError(error);
    }

    /**
     * Takes the to date first. The strings are sent as displayed, so their format is whatever the
     * fields hold.
     */
    private void fetchReport(String toDateString, String fromDateString) {
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fromDate", fromDateString);
            jsonObject.put("toDate", toDateString);
            jsonObject.put("opId", operator.getId());
            Request<JSONObject> jsonObjectRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(context) + ApiUrls.smsReportUrl, jsonObject, responseListener(), errorListener());
            jsonObjectRequest.setRetryPolicy(AppUtils.createRetryPolicy());
            com.android.volley.toolbox.Volley.newRequestQueue(context).add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            AppUtils.showResponseExceptionDialog(context);
        }
    }

    private void initViews() {
        toDateView = findViewById(R.id.tVDateTo);
        totalMsgView = findViewById(R.id.tVTotalMsg);
        fromDateView = findViewById(R.id.tVDateFrom);
        recyclerView = findViewById(R.id.rVSMSReport);
        operatorView = findViewById(R.id.tVSelectedOP);
        findViewById(R.id.btnDone).setOnClickListener(context);
        findViewById(R.id.lLDateTo).setOnClickListener(context);
        findViewById(R.id.lLDateFrom).setOnClickListener(context);
        progressDialog = AppUtils.createProgressDialog(context, getString(R.string.please_wait));
        // The operator extra is read as the operator bean; its name is shown, and its id goes into
        // every request.
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");
        operatorView.setText(operator.getName());
    }

    @SuppressLint("SimpleDateFormat")
    private void setupDefaultDates() {
        // The defaults use zero-padded yyyy-MM-dd, while picked dates are not padded.
        String dateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        toDateView.setText(dateString);
        fromDateView.setText(dateString);
        // The default day is also what a picked date is checked against until the other one is picked.
        Calendar today = Calendar.getInstance();
        fromCalendar = toCalendar = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // Fetches once, with today at both ends, as soon as the screen opens.
        validateAndFetch();
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.title_activity_smsreport));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void onDateSet(int to, DatePicker datePicker, int year, int month, int day) {
        // The picker's month is zero-based, hence the +1; month index 2 and day 5 give a text
        // ending in "-3-5", with no zero padding.
        String dateSet = year + "-" + (month + 1) + "-" + day;
        Calendar calendar = Calendar.getInstance();
        // Only the picked day counts, not the time of day it was picked at.
        calendar.clear();
        calendar.set(year, month, day);
        if (to == 0) {
            fromCalendar = calendar;
            // The range is only checked when the other field holds a real date and not the
            // placeholder string.
            if (!toDateView.getText().toString().equals(getString(R.string.date))) {
                // An inverted range resets this field to the placeholder.
                if (calendar.after(toCalendar)) {
                    AppUtils.showMessageDialog(context, getString(R.string.error), getString(R.string.to_section));
                    dateSet = getString(R.string.date);
                }
            }
            fromDateView.setText(dateSet);
        } else {
            toCalendar = calendar;
            if (!fromDateView.getText().toString().equals(getString(R.string.date))) {
                // Same rule as above for the to date: a date before the from date falls back to
                // the placeholder.
                if (calendar.before(fromCalendar)) {
                    AppUtils.showMessageDialog(context, getString(R.string.error), getString(R.string.from_section));
                    dateSet = getString(R.string.date);
                }
            }
            toDateView.setText(dateSet);
        }
    }

    private void handleError(VolleyError error) {
        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showErrorDialog(context, error);
    }

    private void onReportResponse(JSONObject response) {
        progressDialog.dismiss();
        System.out.println("response:: " + response);
        bindReport(response);
    }

    private void bindReport(JSONObject response) {
        SMSReportDTO smsReportDTO = new Gson().fromJson(response.toString(), SMSReportDTO.class);
        // Status 1 means success; the shown total is the number of detail entries, so 12 entries
        // show 12.
        if (smsReportDTO.getStatus() == 1) {
            // An empty detail list only shows an info alert; the adapter and the total are left
            // unchanged.
            if (smsReportDTO.getDetail().size() > 0) {
                totalMsgView.setText(String.valueOf(smsReportDTO.getDetail().size()));
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new SmsReportAdapter(context, smsReportDTO.getDetail()));
            } else
                AppUtils.showInfoAlert(context, getString(R.string.no_message));
        } else {
            AppUtils.showErrorAlert(context, smsReportDTO.getMessage());
        }
    }

    private void validateAndFetch() {
        String toDateString = toDateView.getText().toString();
        String fromDateString = fromDateView.getText().toString();
        // The placeholder text in either field means that date was never set or was rejected in
        // onDateSet.
        if (toDateString.equals(getString(R.string.date)) || fromDateString.equals(getString(R.string.date))) {
            AppUtils.showErrorAlert(context, getString(R.string.select_from_to));
        } else if (operatorView.getText().toString().equals(getString(R.string.select_operator))) {
            AppUtils.showErrorAlert(context, getString(R.string.select_operator));
        } else {
            fetchReport(toDateString, fromDateString);
        }
    }

    private Response.Listener<JSONObject> responseListener() {
        return this::onReportResponse;
    }

    public void showDatePicker(int to) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateSetListener = (datePicker, year, monthOfYear, dayOfMonth) -> onDateSet(to, datePicker, year, monthOfYear, dayOfMonth);
        DatePickerDialog dialog = new DatePickerDialog(context, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The max date is the current instant, so future days cannot be picked; the picker opens
        // on today.
        dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        dialog.show();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
        finish();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Dispatches the shared listener set in initViews: Done refetches, and each date row opens
        // its picker with 0 for the from date and 1 for the to date.
        switch (view.getId()) {
            case R.id.btnDone:
                validateAndFetch();
                break;
            case R.id.lLDateFrom:
                showDatePicker(0);
                break;
            case R.id.lLDateTo:
                showDatePicker(1);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsreport);
        // Order matters: initViews binds the views and reads the operator, both of which the
        // immediate fetch in setupDefaultDates relies on.
        initViews();
        setupToolbar();
        setupDefaultDates();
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
