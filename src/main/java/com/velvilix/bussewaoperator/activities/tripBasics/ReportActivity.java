/*
 * Shows a trip's booked-seat report (route and operator names plus a list of report rows) fetched
 * from the server. onCreate reads the trip and a timestamp from the Intent, then gates loadReport
 * on storage write permission. loadReport posts the trip id and device id, and onReportResponse
 * turns the "report" array into ReportDTOs for ReportAdapter. A result for request code 101
 * carrying update=true loads the report again, reusing the same progress dialog.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.bus.adapters.ReportAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.ReportDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {

    private ReportActivity context = this;
    private ListView listView;
    /**
     * Created once in initViews and shown again on every load.
     */
    private androidx.appcompat.app.AlertDialog progressDialog;
    private TripsDTO trip;
    /**
     * Built from the launch timestamp and passed to each ReportAdapter that is created.
     */
    private Calendar calendar;
    private LinearLayout noReportLayout;
    private SharedPreferences prefs;


    private Response.ErrorListener errorListener() {
        return error -> handleError(error);
    }


    /**
     * On API 23 and above, the report loads only once storage write access is held; below it the
     * access is granted at install, so the report loads at once.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else
                loadReport();
        } else
            loadReport();
    }

    private void handleError(VolleyError error) {
        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showErrorDialog(context, error);
    }

    private void onReportResponse(JSONObject response) {
        progressDialog.dismiss();
        System.out.println("response:: " + response);
        try {
            // This is an exact, case-sensitive match on "success"; any other status shows the
            // server's message and leaves the list as it was.
            if (response.getString("status").equals("success")) {
                JSONArray reports = response.getJSONArray("report");
                // An empty array only reveals the no-report layout; the adapter is left unchanged.
                if (reports.length() > 0) {
                    Gson gson = new Gson();
                    List<ReportDTO> reportDTOS = new ArrayList<>();
                    for (int i = 0; i < reports.length(); i++) {
                        // Each element is turned back into a string so Gson can map it onto
                        // ReportDTO.
                        ReportDTO report = gson.fromJson(reports.getJSONObject(i).toString(), ReportDTO.class);
                        reportDTOS.add(report);
                    }
                    listView.setAdapter(new ReportAdapter(context, reportDTOS, trip, calendar));
                    noReportLayout.setVisibility(View.GONE);
                } else {
                    noReportLayout.setVisibility(View.VISIBLE);
                }

            } else {
                AppUtils.showMessageDialog(context, getString(R.string.error), response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private Response.Listener<JSONObject> responseListener() {
        return this::onReportResponse;
    }

    public void initViews() {
        listView = findViewById(R.id.listViewSeatsReport);
        noReportLayout = findViewById(R.id.linearLayoutNoReport);
        prefs = AppUtils.getPreferences(context);
        trip = getIntent().getParcelableExtra("tripDetail");
        // If the extra is absent, -1 becomes an instant one millisecond before the epoch.
        long longDate = getIntent().getLongExtra("currentTIme", -1L);
        System.out.println("dateLong:: " + longDate);
        Date date = new Date(longDate);
        calendar = Calendar.getInstance();
        calendar.setTime(date);

        progressDialog = AppUtils.createProgressDialog(context, getString(R.string.fetching_reports));
    }

    public void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setTitle(getString(R.string.chalani_report));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadReport() {
        TextView routeName = findViewById(R.id.textViewRouteName);
        // The header texts are set on every load, so a reload refreshes them from the trip as
        // well.
        routeName.setText(trip.getRoute());
        TextView busName = findViewById(R.id.textViewBusName);
        busName.setText(trip.getOperator());
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            // The request body holds only the trip id and the device id read through AppUtils.
            jsonObject.put("id", trip.getId());
            jsonObject.put("mobileSrlNo", AppUtils.readDeviceId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest jsonObjectRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(context) + ApiUrls.bookedReportUrl, jsonObject, responseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(jsonObjectRequest);
        Volley.newRequestQueue(context).add(jsonObjectRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 with RESULT_OK and a true update extra triggers a refetch; any
        // other result is ignored.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                boolean update = data.getBooleanExtra("update", false);
                if (update)
                    loadReport();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        initViews();
        setupToolbar();
        requestStoragePermission();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1 matches the request code passed in requestStoragePermission.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadReport();
            } else {
                // A denial shows a non-cancelable dialog whose OK button asks again, so the report
                // does not load until access is granted.
                AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(context, getString(R.string.info), getString(R.string.allow_permission_chalani));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestStoragePermission();
                    }
                });
                builder.show();
            }
        }
    }
}
