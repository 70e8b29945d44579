/*
 * Shows the operator's open-date ticket report as soon as the screen opens. fetchReport builds a
 * GET URL from the server address, the util-data path, the open-date-ticket permission value and
 * the operator id taken from the intent. Its response or error decides whether the list or the
 * info panel with a retry button is visible. Retry simply calls fetchReport again.
 */
package com.velvilix.bussewaoperator.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.adapter.OpenDateReportAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.enums.ViewPermission;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OpenDateReportDTO;
import com.velvilix.bussewaoperator.model.OperatorDTO;

import org.json.JSONObject;

public class OpenFormReportActivity extends AppCompatActivity {

    private LinearLayout infoLayout;
    private AlertDialog loadingDialog;
    private TextView infoText;
    private RecyclerView reportList;
    private OperatorDTO.OperatorsBean operator;
    private OpenFormReportActivity activity = this;

    private void bindViews() {
        infoText = findViewById(R.id.tVInfo);
        infoLayout = findViewById(R.id.lLInfo);
        reportList = findViewById(R.id.rVReport);
        // Retry re-runs the same fetch.
        findViewById(R.id.btnRetry).setOnClickListener(view -> onRetryClick(view));
        loadingDialog = AppUtils.createProgressDialog(activity, getString(R.string.please_wait));
        // Needed before onCreate calls fetchReport, which dereferences operator.
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO"); //Hold operator details
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_activity_open_form_report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Swaps the list for the info panel, shows the error in a dialog and repeats its message in
     * the panel.
     */
    private void onRequestError(VolleyError error) {
        error.printStackTrace();
        loadingDialog.dismiss();
        reportList.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
        AppUtils.showErrorDialog(activity, error);
        infoText.setText(AppUtils.getErrorMessage(error));
    }

    private void onRetryClick(View view) {
        fetchReport();
    }

    /**
     * Status 1 is success; each non-empty response installs a new adapter and sets the layout
     * manager again.
     */
    private void onReportResponse(JSONObject response) {
        loadingDialog.dismiss();
        System.out.println("response:: " + response);
        OpenDateReportDTO reportDTO = new Gson().fromJson(response.toString(), OpenDateReportDTO.class);
        if (reportDTO.getStatus() == 1) {
            if (reportDTO.getDetail().size() > 0) {
                infoLayout.setVisibility(View.GONE);
                reportList.setVisibility(View.VISIBLE);
                reportList.setLayoutManager(new LinearLayoutManager(activity));
                reportList.setAdapter(new OpenDateReportAdapter(activity, reportDTO.getDetail()));
            }else {
                // An empty report shows the info panel without changing its text.
                infoLayout.setVisibility(View.VISIBLE);
                reportList.setVisibility(View.GONE);
            }
        } else {
            // The server's message appears both in the panel and in an alert.
            infoText.setText(reportDTO.getMessage());
            reportList.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            AppUtils.showErrorAlert(activity, reportDTO.getMessage());
        }
    }

    private Response.Listener<JSONObject> responseListener() {
        return response -> onReportResponse(response);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_form_report);
        bindViews();
        setupToolbar();
        // Loading starts immediately, so bindViews must already have read the operator.
        fetchReport();
    }

    private void fetchReport() {
        loadingDialog.show();
        StringBuilder sb = new StringBuilder();
        sb.append(AppUtils.getDefaultIp(activity)).append(ApiUrls.utilDataUrl)//IP and util api
                .append(ViewPermission.OPEN_DATE_TICKET.getValue()).append("/")//permission and /
                .append(operator.getId());//operator id
        ApiRequest request = new ApiRequest(Request.Method.GET, sb.toString(), responseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(request);
        // A new request queue is created on every fetch, including each retry.
        Volley.newRequestQueue(activity).add(request);
    }

    private Response.ErrorListener errorListener() {
        return error -> onRequestError(error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow acts like the back button, so it gets the same exit animation.
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
