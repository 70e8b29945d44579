/*
 * Lists the user's notification history from the server, and reloads it on pull-to-refresh.
 * onCreate binds the views, wires the refresh gesture to fetchNotifications, sets up the toolbar
 * and starts the first load. Each load turns on the refresh spinner and sends a GET whose path
 * ends in the user id; both response paths turn the spinner off again. A status of 1 with at least
 * one entry fills the RecyclerView, while an empty list or any other status shows the empty layout
 * instead.
 */
package com.velvilix.bussewaoperator.activities;

import android.annotation.SuppressLint;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import lib.request.queue.core.RequestQueueProvider;
import com.google.gson.Gson;
import app.adapter.NotificationAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.NotificationHistoryDTO;

import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {
   private NotificationsActivity activity = this;
   private RecyclerView notificationsList;
   private SwipeRefreshLayout refreshLayout;
   private LinearLayout emptyLayout;
   private TextView infoText;

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(R.layout.activity_notifications);
      this.bindViews();
      this.setupToolbar();
      this.fetchNotifications();
   }

   private void bindViews() {
      this.infoText = this.findViewById(R.id.tVInfo);
      this.refreshLayout = this.findViewById(R.id.refresh);
      this.notificationsList = this.findViewById(R.id.rVNotifications);
      this.emptyLayout = this.findViewById(R.id.lLNoNotifications);
      // Each swipe issues a fresh request through the same method as the first load.
      this.refreshLayout.setOnRefreshListener(() -> this.fetchNotifications());
   }

   private void setupToolbar() {
      Toolbar toolbar = this.findViewById(R.id.toolbar);
      this.setSupportActionBar(toolbar);
      this.getSupportActionBar().setTitle(R.string.title_activity_notifications);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   }

   private void fetchNotifications() {
      // The spinner is turned on here so that the first load also shows progress, not only
      // swipe-triggered loads.
      this.refreshLayout.setRefreshing(true);
      // The user id is appended directly to the history path, so each user has a distinct URL.
      ApiRequest request = new ApiRequest(Request.Method.GET, AppUtils.getBaseUrl(this.activity) + ApiUrls.fcmHistoryUrl + AppUtils.getUserId(this.activity), this.createSuccessListener(), this.createErrorListener());
      AppUtils.prepareRequest(request);
      RequestQueueProvider.getInstance(this.activity).getRequestQueue().add(request);
   }

   @SuppressLint({"SetTextI18n"})
   private Response.Listener<JSONObject> createSuccessListener() {
      return response -> this.handleResponse(response);
   }

   private Response.ErrorListener createErrorListener() {
      return error -> this.handleError(error);
   }

   private void handleError(VolleyError error) {
      error.printStackTrace();
      this.refreshLayout.setRefreshing(false);
      AppUtils.handleVolleyError(this.activity, error);
   }

   private void handleResponse(JSONObject response) {
      this.refreshLayout.setRefreshing(false);
      System.out.println("response:: " + response);
      // Gson maps the whole body onto the DTO; status, detail and message are the only parts read
      // below.
      NotificationHistoryDTO history = new Gson().fromJson(response.toString(), NotificationHistoryDTO.class);
      // Status 1 with entries shows the list and returns early. Status 1 with no entries skips the
      // alert and falls through to the empty view.
      if (history.getStatus() == 1) {
         if (history.getDetail().size() > 0) {
            // A new layout manager and adapter are set on every successful load, replacing the
            // previous list contents entirely.
            this.notificationsList.setLayoutManager(new LinearLayoutManager(this.activity));
            this.notificationsList.setAdapter(new NotificationAdapter(this.activity, history.getDetail()));
            this.notificationsList.setVisibility(View.VISIBLE);
            this.emptyLayout.setVisibility(View.GONE);
            return;
         }
      } else {
         // Only a failure status changes the info text, to the pull-to-refresh prompt; an empty
         // success leaves whatever text the layout already had.
         AppUtils.showAlert(this.activity, this.getString(R.string.error), history.getMessage());
         this.infoText.setText(this.getString(R.string.pull_to_refresh));
      }

      // Reached both for an empty list and for any status other than 1.
      this.notificationsList.setVisibility(View.GONE);
      this.emptyLayout.setVisibility(View.VISIBLE);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         // The up arrow goes through onBackPressed so that it gets the same slide transition.
         this.onBackPressed();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      // The slide animation replaces the default exit transition after the activity finishes.
      this.overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
   }
}
