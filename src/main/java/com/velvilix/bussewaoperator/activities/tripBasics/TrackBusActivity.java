/*
 * Lists the buses that can be tracked for the operator passed in the "operatorDTO" extra.
 * `onCreate` reads that operator and builds the progress dialog before `fetchBusList` issues a GET
 * whose URL ends with the operator id. `parseBusList` turns each element of the reply's "busList"
 * array into a `TrackerBusListDTO` and passes the list to `showBusList`. Every response path
 * dismisses the progress dialog, as does the error listener.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import lib.request.queue.core.RequestQueueProvider;
import app.bus.adapters.TrackerBusAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TrackerBusListDTO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackBusActivity extends AppCompatActivity {

    private TrackBusActivity activity = this;
    private RecyclerView busList;
    private LinearLayout noBusesLayout;
    private RequestQueue requestQueue;
    private AlertDialog progressDialog;
    private OperatorDTO.OperatorsBean operator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_bus);
        initViews();
        setupToolbar();
        fetchBusList();
    }

    private Response.Listener<JSONObject> responseListener() {
        return response -> parseBusList(response);
    }

    /**
     * A network failure only logs and closes the dialog, so the list and the empty view keep
     * whatever visibility they had.
     */
    private Response.ErrorListener errorListener() {
        return error -> {
            error.printStackTrace();
            progressDialog.dismiss();
        };
    }

    private void fetchBusList() {
        // The dialog is shown before the request is queued, and the response or error handler
        // dismisses it.
        progressDialog.show();
        ApiRequest trackRequest = new ApiRequest(Request.Method.GET, AppUtils.getDefaultIp(activity) + ApiUrls.trackerBusListUrl + operator.getId(),
                responseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(trackRequest);
        requestQueue.add(trackRequest);
    }

    private void initViews() {
        noBusesLayout = findViewById(R.id.lLNoBuses);
        busList = findViewById(R.id.rVBusList);
        requestQueue = RequestQueueProvider.getInstance(activity).getRequestQueue();
        progressDialog = AppUtils.createProgressDialog(activity, getString(R.string.please_wait));
        // The operator's id is concatenated into the request URL, so this extra has to be present
        // before `fetchBusList` runs.
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbarTrackBus));
        getSupportActionBar().setTitle(getString(R.string.track_bus));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void parseBusList(JSONObject response) {
        System.out.println("response:: " + response);
        try {
            // Status 1 with a non-empty list shows the buses, status 1 with an empty list shows
            // the no-buses view, and any other status shows the server's "message" text. A missing
            // key or wrong type on any of these paths throws `JSONException`, which leads to the
            // generic server-error alert.
            int status = response.getInt("status");
            if (status == 1) {
                JSONArray list = response.getJSONArray("busList");
                if (list.length() > 0) {
                    Gson gson = new Gson();
                    List<TrackerBusListDTO> allBuses = new ArrayList<>();
                    // Each array element is turned back into a string so that Gson can map it to a
                    // `TrackerBusListDTO`, keeping the server's order.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject busJson = list.getJSONObject(i);
                        TrackerBusListDTO busListDTO = gson.fromJson(busJson.toString(), TrackerBusListDTO.class);
                        allBuses.add(busListDTO);
                    }
                    showBusList(allBuses);
                } else {
                    progressDialog.dismiss();
                    busList.setVisibility(View.GONE);
                    noBusesLayout.setVisibility(View.VISIBLE);
                }
            } else {
                progressDialog.dismiss();
                String message = response.getString("message");
                AppUtils.showErrorAlert(activity, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            AppUtils.showErrorAlert(activity, getString(R.string.SERVER_ERROR_MESSAGE));
        }
    }

    private void showBusList(List<TrackerBusListDTO> allBuses) {
        progressDialog.dismiss();
        // A fresh adapter replaces any earlier list, and the empty view is hidden once rows are
        // present.
        busList.setLayoutManager(new LinearLayoutManager(activity));
        busList.setAdapter(new TrackerBusAdapter(activity, allBuses));
        busList.setVisibility(View.VISIBLE);
        noBusesLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // After handling the home button this falls through, so the method returns the
            // superclass result instead of `true`.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
