/*
 * Lists customer reviews for the operator passed in the intent. fetchReviews posts the operator id
 * and the device id to the remark endpoint, and onReviewsResponse either fills the list or shows
 * the info panel; failures go through onRequestError. The fetch runs on create and again each time
 * the done button is tapped.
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.adapter.ReviewAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.ReviewDTO;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewListActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView infoText, operatorName;
    private LinearLayout errorLayout;
    private RecyclerView reviewList;
    private OperatorDTO.OperatorsBean operator;
    private RequestQueue requestQueue;
    private Gson gson;
    private AlertDialog loadingDialog;

    ReviewListActivity activity = this;

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Forwards to onRequestError so every failure updates the panel the same way.
                onRequestError(error);
            }
        };
    }

    private void bindViews() {
        infoText = findViewById(R.id.tVInfo);
        reviewList = findViewById(R.id.rVReviews);
        errorLayout = findViewById(R.id.lLException);
        operatorName = findViewById(R.id.tVSelectedOP);
        gson = new Gson();
        requestQueue = Volley.newRequestQueue(activity);
        loadingDialog = AppUtils.createProgressDialog(activity, getString(R.string.please_wait));
        findViewById(R.id.btnDone).setOnClickListener(activity);
        // The operator extra is read here and dereferenced on the next line, so the activity needs
        // it; its name fills the header.
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");
        operatorName.setText(operator.getName());
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.customer_review);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Swaps the list for the info panel, shows the error in a dialog and repeats its message in
     * the panel.
     */
    private void onRequestError(VolleyError error) {
        error.printStackTrace();
        loadingDialog.dismiss();
        reviewList.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        AppUtils.showErrorDialog(activity, error);
        infoText.setText(AppUtils.getErrorMessage(error));
    }

    /**
     * Status 1 is success, and an empty list shows the no-review notice. Any other status shows a
     * generic error dialog instead of the server's message and leaves infoText as it was.
     */
    private void onReviewsResponse(JSONObject response) {
        System.out.println("response:: " + response);
        ReviewDTO reviewDTO = gson.fromJson(response.toString(), ReviewDTO.class);
        if (reviewDTO.getStatus() == 1) {
            if (reviewDTO.getDetail().size() > 0) {
                reviewList.setLayoutManager(new LinearLayoutManager(activity));
                reviewList.setAdapter(new ReviewAdapter(activity, reviewDTO.getDetail()));
                reviewList.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
            } else {
                reviewList.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                infoText.setText(getString(R.string.no_review));
            }
        } else {
            AppUtils.showMessageDialog(activity, getString(R.string.error), getString(R.string.SOMETHING_WRONG));
            reviewList.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private Response.Listener<JSONObject> responseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onReviewsResponse(response);
            }
        };
    }

    private void fetchReviews() {
        // If building the body throws, the exception is only logged and the request is still sent
        // with whatever fields were already added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("opId", operator.getId());
            jsonObject.put("mobileSrlNo", AppUtils.readDeviceId(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // POST to the remark endpoint with the default retry policy; the response goes to
        // onReviewsResponse.
        ApiRequest request = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.opRemarkUrl, jsonObject, responseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(request);
        requestQueue.add(request);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    @Override
    public void onClick(View view) {
        // The done button re-runs the fetch with the same operator and device id.
        switch (view.getId()){
            case R.id.btnDone:
                fetchReviews();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_list);
        bindViews();
        setupToolbar();
        // Initial load; bindViews must have set the queue and operator first.
        fetchReviews();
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
