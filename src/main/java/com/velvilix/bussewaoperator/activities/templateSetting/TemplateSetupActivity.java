/*
 * Lists the trip templates of the operator passed in the intent, fetching them from the server on
 * open, on pull-to-refresh and when a screen started with request code 5 returns RESULT_OK. Each
 * fetch goes through fetchTemplates, which starts the refresh spinner. onTemplatesResponse or
 * onRequestError stops the spinner and switches between the template list and the error layout.
 */
package com.velvilix.bussewaoperator.activities.templateSetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import lib.request.queue.core.RequestQueueProvider;
import app.trips.templates.TripTemplateAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TripTemplateDTO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSetupActivity extends AppCompatActivity {

    private TemplateSetupActivity self = this;
    private OperatorDTO.OperatorsBean operator;

    private TextView infoText;
    private LinearLayout errorLayout;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView templateList;

    private Response.ErrorListener errorListener() {
        return error -> onRequestError(error);
    }

    private Response.Listener<JSONObject> responseListener() {
        return response -> onTemplatesResponse(response);
    }

    /**
     * Uses the app's one request queue. Requires operator and refreshLayout to be bound by
     * initViews first.
     */
    private void fetchTemplates() {
        refreshLayout.setRefreshing(true);
        String url = AppUtils.getDefaultIp(self) + ApiUrls.tripTemplateUrl + operator.getId();
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, responseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        RequestQueue requestQueue = RequestQueueProvider.getInstance(self).getRequestQueue();
        requestQueue.add(apiRequest);
    }

    /**
     * Reads the "operatorDTO" extra and uses it at once, so this screen needs that extra to be
     * present; the refresh gesture is wired to fetch again.
     */
    private void initViews() {
        TextView tVOpName;
        infoText = findViewById(R.id.tVInfo);
        errorLayout = findViewById(R.id.lLError);
        refreshLayout = findViewById(R.id.refresh);
        templateList = findViewById(R.id.rVTemplates);
        tVOpName = findViewById(R.id.tVOpName);
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");
        tVOpName.setText(operator.getName());
        refreshLayout.setOnRefreshListener(() -> onRefresh());
    }

    /**
     * Stops the spinner but leaves the previous list or error layout in place.
     */
    private void onRequestError(VolleyError error) {
        error.printStackTrace();
        refreshLayout.setRefreshing(false);
        AppUtils.showErrorDialog(self, error);
    }

    /**
     * Status 1 with a non-empty array rebuilds the list; status 1 with an empty array shows the
     * error layout but leaves infoText as it is. A status other than 1, or bad JSON, also sets the
     * pull-to-refresh hint and shows a dialog, so the user can retry by swiping.
     */
    private void onTemplatesResponse(JSONObject response) {
        System.out.println("response:: " + response);
        try {
            if (response.getInt("status") == 1) {
                List<TripTemplateDTO> templates = new ArrayList<>();
                JSONArray templatesArray = response.getJSONArray("templates");
                if (templatesArray.length() > 0) {
                    for (int i = 0; i < templatesArray.length(); i++) {
                        String jsonString = templatesArray.getJSONObject(i).toString();
                        // A new Gson is created for each element, mapping the element's JSON
                        // string to a TripTemplateDTO.
                        TripTemplateDTO templateDTO = new Gson().fromJson(jsonString, TripTemplateDTO.class);
                        templates.add(templateDTO);
                    }
                    errorLayout.setVisibility(View.GONE);
                    templateList.setVisibility(View.VISIBLE);
                    templateList.setLayoutManager(new LinearLayoutManager(self));
                    // The adapter gets operator as well as the parsed list, and a new adapter
                    // replaces the old one on every successful refresh.
                    templateList.setAdapter(new TripTemplateAdapter(self, templates, operator));
                } else {
                    templateList.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                refreshLayout.setRefreshing(false);
            } else {
                refreshLayout.setRefreshing(false);
                templateList.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                infoText.setText(getString(R.string.pull_to_refresh));
                AppUtils.showMessageDialog(self, getString(R.string.error), response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
            templateList.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            infoText.setText(getString(R.string.pull_to_refresh));
            AppUtils.showResponseExceptionDialog(self);
        }
    }

    private void onRefresh() {
        fetchTemplates();
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.title_activity_template_setup));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 5 with RESULT_OK triggers a reload; other results are ignored.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                fetchTemplates();
            }
        }
    }

    /**
     * The order matters: initViews binds the views and operator before the first fetch uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_setup);
        initViews();
        setupToolbar();
        fetchTemplates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
