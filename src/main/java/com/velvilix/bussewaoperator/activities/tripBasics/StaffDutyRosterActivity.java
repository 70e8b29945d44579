/*
 * Shows one operator's staff duty roster for a single chosen day. The `calendar` field holds the
 * selected day, and the date pickers and the next and previous buttons change it before calling
 * `fetchRoster`. `fetchRoster` relabels the date and POSTs the operator id with the day as
 * yyyy-MM-dd. The reply goes either to `showRoster`, which fills the list or shows the no-data
 * view, or to `showError`. In `onCreate`, `initViews` and `setClickListeners` must both run before
 * the first `fetchRoster`, because it reads the operator, the preferences, the date format and the
 * date label they assign.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.bus.adapters.StaffDutyAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.MonthNames;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.StaffDutyDTO;

import com.hornet.dateconverter.DateConverter;
import com.hornet.dateconverter.PersianDate;
import lib.request.queue.core.RequestQueueProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffDutyRosterActivity extends AppCompatActivity implements View.OnClickListener {

    private StaffDutyRosterActivity activity = this;
    private TextView dateTextView;
    private OperatorDTO.OperatorsBean operator;
    private RecyclerView rosterList;
    private SwipeRefreshLayout swipeRefresh;
    private RequestQueue requestQueue;
    private SimpleDateFormat dateFormat;
    private LinearLayout noDataLayout;
    private AlertDialog progressDialog;
    private SharedPreferences preferences;
    /**
     * The selected day, shared by every picker, button and request; it starts at the current time.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Captured once at creation and read only for its year, in the Gregorian date check.
     */
    private Calendar todayCalendar = Calendar.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_duty_roster);
        initViews();
        setupToolbar();
        setClickListeners();
        fetchRoster();
    }

    /**
     * A missing "dateSetting" preference counts as Nepali, so only a stored value other than
     * "Nepali" gives the Gregorian label, built by `formatDisplayDate`.
     */
    private void updateDateLabel() {
        if (!preferences.contains("dateSetting") || preferences.getString("dateSetting", "").equals("Nepali")) {
            showNepaliDate();
        } else {
            dateTextView.setText(formatDisplayDate(dateFormat.format(calendar.getTime())));
        }
    }

    private void fetchRoster() {
        // The label is refreshed before the request, so it shows the new day even while the old
        // roster is still on screen or the call fails.
        updateDateLabel();
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("operatorId", operator.getId());
            // `dateFormat` uses the English locale, so the server always gets ASCII digits in
            // yyyy-MM-dd form.
            requestBody.put("date", dateFormat.format(calendar.getTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The spinner stays on until `showRoster` or `showError` clears it.
        swipeRefresh.setRefreshing(true);
        ApiRequest staffRequest = new ApiRequest(Request.Method.POST,
                AppUtils.getDefaultIp(activity) + ApiUrls.operatorTripStaffUrl2, requestBody,
                responseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(staffRequest);
        requestQueue.add(staffRequest);
    }

    @SuppressLint("SimpleDateFormat")
    private void initViews() {
        rosterList = findViewById(R.id.rVStaffReport);
        swipeRefresh = findViewById(R.id.refresh);
        noDataLayout = findViewById(R.id.lLNoData);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        preferences = AppUtils.getPreferences(activity);
        requestQueue = RequestQueueProvider.getInstance(activity).getRequestQueue();
        // The operator must arrive in the "operatorDTO" extra, because `fetchRoster` dereferences
        // it on the first call.
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");
        progressDialog = AppUtils.createProgressDialog(activity, getString(R.string.please_wait));
        swipeRefresh.setOnRefreshListener(() -> refresh());
    }

    private void setClickListeners() {
        // The date label is looked up here rather than in `initViews`, so this method must run
        // before any call to `updateDateLabel`.
        dateTextView = findViewById(R.id.date_textview);
        dateTextView.setOnClickListener(activity);
        findViewById(R.id.image_button_next).setOnClickListener(this);
        findViewById(R.id.image_button_previous).setOnClickListener(this);
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar_duty));
        getSupportActionBar().setTitle(getString(R.string.staff_duty));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private Response.ErrorListener errorListener() {
        return error -> showError(error);
    }

    private void showError(VolleyError error) {
        error.printStackTrace();
        // Stopping the pull-to-refresh spinner lets the user swipe again to retry.
        swipeRefresh.setRefreshing(false);
        // The label already shows the new day, so the earlier day's roster must not stay beside it
        rosterList.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        AppUtils.showMessageDialog(activity, getString(R.string.error), AppUtils.getErrorMessage(error));
    }

    private void refresh() {
        fetchRoster();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
        // The slide animation is set right after the back handling, so the screen leaves with a
        // rightward slide.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> handleGregorianDate(view, year, monthOfYear, dayOfMonth);

    private final com.hornet.dateconverter.DatePicker.DatePickerDialog.OnDateSetListener nepaliDateSetListener = (view, year, monthOfYear, dayOfMonth) -> handleNepaliDate(view, year, monthOfYear, dayOfMonth);

    private void handleNepaliDate(com.hornet.dateconverter.DatePicker.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is raised by one before it is handed to the converter.
        monthOfYear++;
        System.out.println(year + "-" + monthOfYear + "-" + dayOfMonth);
        DateConverter converter = new DateConverter();
        PersianDate englishDate = converter.getEnglishDate(year, monthOfYear, dayOfMonth);
        // The result's getYear(), getMonth() and getDay() are passed as the Calendar year, month and day, in that
        // order.
        calendar.set(englishDate.getYear(), englishDate.getMonth(), englishDate.getDay());
        // `fetchRoster` also relabels the date, so no separate label update is needed.
        fetchRoster();
    }

    private void handleGregorianDate(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the year is checked, so a date from an earlier year is rejected and the calendar is
        // left unchanged. Any earlier day within the current year is still accepted.
        if (year < todayCalendar.get(Calendar.YEAR)) {
            Toast.makeText(getApplicationContext(), "Selected Date is invalid", Toast.LENGTH_SHORT).show();
        } else {
            // The month is raised and then lowered again, so the picker's zero-based month reaches
            // `Calendar.set` unchanged: picker month 0 becomes 1, and `set` receives 0.
            monthOfYear += 1;
            calendar.set(year, monthOfYear - 1, dayOfMonth);
            fetchRoster();
        }
    }

    private Response.Listener<JSONObject> responseListener() {
        return response -> handleResponse(response);
    }

    private void handleResponse(JSONObject response) {
        System.out.println("response:: " + response);
        showRoster(response);
    }

    private void showNepaliDatePicker() {
        // The picker does not receive the selected day.
        com.hornet.dateconverter.DatePicker.DatePickerDialog datePickerDialog = com.hornet.dateconverter.DatePicker.DatePickerDialog.newInstance(nepaliDateSetListener);
        DateConverter converter = new DateConverter();
        // This local calendar hides the field, so only the picker's upper limit of two months from
        // now is computed here. The selected day is not changed.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 2);
        datePickerDialog.setVersion(com.hornet.dateconverter.DatePicker.DatePickerDialog.Version.VERSION_1);
        datePickerDialog.setMaxDate(converter.getNepaliDate(calendar));
        datePickerDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // The date label opens one of two pickers, and the arrows step the day.
        switch (v.getId()) {
            case R.id.date_textview:
                if (!preferences.contains(getString(R.string.date_setting))
                        || preferences.getString("dateSetting", "").equals("Nepali")) {
                    showNepaliDatePicker();
                } else {
                    // Only the Gregorian picker opens on the currently selected day.
                    DatePickerDialog dialog = new DatePickerDialog(activity, dateSetListener, calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
                break;

            case R.id.image_button_next:
                // `Calendar.add` carries into the month and year, so stepping forward from the
                // last day of a month lands on the first day of the next month.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                fetchRoster();
                break;

            case R.id.image_button_previous:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                fetchRoster();
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void showNepaliDate() {
        DateConverter converter = new DateConverter();
        PersianDate nepaliDate = converter.getNepaliDate(calendar);
        // The converted month is raised by one before the `MonthNames` lookup, giving a label of
        // the form "day month-name year".
        dateTextView.setText(nepaliDate.getDay() + " " + MonthNames.getMonthName(nepaliDate.getMonth() + 1) + " " + nepaliDate.getYear());
    }

    private void showRoster(JSONObject response) {
        Gson gson = new Gson();
        StaffDutyDTO report = gson.fromJson(response.toString(), StaffDutyDTO.class);
        // Only status 1 with at least one detail row fills the list and returns early. An empty
        // detail list shows an info alert, and any other status shows an error alert. Both of
        // those paths fall through to the shared no-data and spinner lines below.
        if (report.getStatus() == 1) {
            if (report.getDetail().size() > 0) {
                noDataLayout.setVisibility(View.GONE);
                rosterList.setVisibility(View.VISIBLE);
                // A new layout manager and adapter are set on every load, so the previous day's
                // rows are replaced, not merged.
                rosterList.setLayoutManager(new LinearLayoutManager(activity));
                rosterList.setAdapter(new StaffDutyAdapter(activity, report.getDetail()));
                swipeRefresh.setRefreshing(false);
                Toast.makeText(activity, getString(R.string.trips_loaded_successfully), Toast.LENGTH_SHORT).show();
                return;
            } else {
                rosterList.setVisibility(View.GONE);
                AppUtils.showInfoAlert(activity, getString(R.string.no_detail_found));
            }
        } else {
            AppUtils.showErrorAlert(activity, getString(R.string.no_detail_found));
            rosterList.setVisibility(View.GONE);
        }
        noDataLayout.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
    }

    @SuppressLint("SimpleDateFormat")
    public String formatDisplayDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat requiredDateFormatt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        Date formatDate;

        String finalDate = "";
        try {
            formatDate = dateFormat.parse(date);
            finalDate = requiredDateFormatt.format(formatDate);
            finalDate = finalDate.substring(5, 16);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return finalDate;
    }
}
