/*
 * Screen that fetches one operator's ticket cancellation report and lays it out as a table, with a
 * separately built header row whose columns are aligned to the data. onCreate binds the views,
 * sets up the toolbar and a three-option filter spinner, then writes today into both date labels
 * and runs a first search. The filter sets detailStatus to 1, 2 or 3. Codes above 1 need both
 * dates, chosen in pickers that reject inverted ranges. The response is parsed with Gson, rows are
 * inflated and striped, and alignColumns runs after layout.
 */
package com.velvilix.bussewaoperator.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import lib.request.queue.core.RequestQueueProvider;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.CancelReportDTO;
import com.velvilix.bussewaoperator.model.OperatorDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelReportActivity extends AppCompatActivity implements View.OnClickListener {
   private LinearLayout dateLayout;
   private TableLayout reportTable;
   private LinearLayout headerLayout;
   /**
    * Alias of this, used as the Context and as the click listener throughout.
    */
   private CancelReportActivity activity = this;
   /**
    * True while in portrait with the header shown; each tap on the orientation icon flips it.
    */
   private boolean headerVisible = true;
   private TextView dateToView;
   private TextView dateFromView;
   private HorizontalScrollView mainScroll;
   private ScrollView scrollTable;
   /**
    * Null until the matching date is picked. Calendar.after and before return false for a null
    * argument, so no range error can fire against a side that has not been picked yet.
    */
   private Calendar startCalendar;
   private Calendar endCalendar;
   private AlertDialog loadingDialog;
   private Spinner statusSpinner;
   /**
    * The launching intent must supply this under "operatorDTO", because fetchReport reads its id
    * for every request.
    */
   private OperatorDTO.OperatorsBean operator;
   /**
    * Filter code sent to the server: 1 for All, 2 for Cancel Date, 3 for Issue Date, matching
    * spinner positions 0, 1 and 2.
    */
   private int detailStatus;

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(R.layout.activity_cancel_report);
      this.bindViews();
      this.setupToolbar();
      this.setupStatusSpinner();
      // Runs last because searchReport needs the date views, the operator and the loading dialog,
      // all of which bindViews sets up.
      this.initDefaultDates();
   }

   private void bindViews() {
      this.scrollTable = this.findViewById(R.id.sVTable);
      this.dateToView = this.findViewById(R.id.tVDateTo);
      this.headerLayout = this.findViewById(R.id.lLHeader);
      this.dateFromView = this.findViewById(R.id.tVDateFrom);
      this.mainScroll = this.findViewById(R.id.scrollMain);
      this.dateLayout = this.findViewById(R.id.lLDateLayout);
      this.reportTable = this.findViewById(R.id.tableLCancelR);
      this.statusSpinner = this.findViewById(R.id.spinnerStatusType);
      // All four clickable views share this activity's onClick, which dispatches by view id.
      this.findViewById(R.id.btnDone).setOnClickListener(this.activity);
      this.findViewById(R.id.lLDateTo).setOnClickListener(this.activity);
      this.findViewById(R.id.lLDateFrom).setOnClickListener(this.activity);
      this.findViewById(R.id.iVOrientation).setOnClickListener(this.activity);
      // Created once and reused: fetchReport shows it and both response handlers dismiss it.
      this.loadingDialog = AppUtils.createLoadingDialog(this.activity, this.getString(R.string.please_wait));
      this.operator = (OperatorDTO.OperatorsBean)this.getIntent().getSerializableExtra("operatorDTO");
   }

   private void setupToolbar() {
      Toolbar toolbar = this.findViewById(R.id.toolbar);
      this.setSupportActionBar(toolbar);
      this.getSupportActionBar().setTitle(R.string.cancellation_report);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   }

   @SuppressLint("SimpleDateFormat")
   private void initDefaultDates() {
      String today = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
      // Starts in all-dates mode, so the search below sends empty dates whatever the labels say.
      this.detailStatus = 1;
      this.dateToView.setText(today);
      this.dateFromView.setText(today);
      this.searchReport();
   }

   private void setupStatusSpinner() {
      // The option order must match the position checks in onItemSelected.
      ArrayList statusOptions = new ArrayList();
      statusOptions.add("All");
      statusOptions.add("Cancel Date");
      statusOptions.add("Issue Date");
      ArrayAdapter adapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_item, statusOptions);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.statusSpinner.setAdapter(adapter);
      this.statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 hides the date row and resets both labels to the placeholder string,
            // which searchReport and onDateChosen treat as "no date". Positions 1 and 2 set codes
            // 2 and 3 and show the date row. Any other position returns without changing state.
            if (position != 0) {
               if (position != 1) {
                  if (position != 2) {
                     return;
                  }

                  detailStatus = 3;
               } else {
                  detailStatus = 2;
               }

               dateLayout.setVisibility(View.VISIBLE);
            } else {
               detailStatus = 1;
               dateLayout.setVisibility(View.GONE);
               dateToView.setText(getString(R.string.date));
               dateFromView.setText(getString(R.string.date));
            }

         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
   }

   public void showDatePicker(final int target) {
      Calendar now = Calendar.getInstance();
      DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
         @Override
         public void onDateSet(DatePicker picker, int year, int month, int day) {
            CancelReportActivity.this.onDateChosen(target, picker, year, month, day);
         }
      };
      DatePickerDialog dialog = new DatePickerDialog(this.activity, listener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
      // The picker opens on today and cannot go past it, so future dates cannot be chosen.
      dialog.getDatePicker().setMaxDate(now.getTimeInMillis());
      dialog.show();
   }

   // target 0 sets the "from" date, anything else the "to" date
   private void onDateChosen(int target, DatePicker picker, int year, int month, int day) {
      // DatePicker months are zero-based, hence the +1. A picked month of 2 and day 5 gives a text
      // ending in "-3-5", without the zero padding of the yyyy-MM-dd default.
      String dateText = year + "-" + (month + 1) + "-" + day;
      Calendar chosen = Calendar.getInstance();
      // Only the picked day counts, not the time of day it was picked at.
      chosen.clear();
      chosen.set(year, month, day);
      if (target == 0) {
         this.startCalendar = chosen;
         // Rejects a from-date later than the picked to-date. The alert is shown and the label
         // reverts to the placeholder, but startCalendar keeps the rejected value.
         if (!this.dateToView.getText().toString().equals(this.getString(R.string.date)) && chosen.after(this.endCalendar)) {
            AppUtils.showAlert(this.activity, this.getString(R.string.error), this.getString(R.string.to_section));
            dateText = this.getString(R.string.date);
         }

         this.dateFromView.setText(dateText);
      } else {
         this.endCalendar = chosen;
         // Mirror check that rejects a to-date earlier than the picked from-date, with the same
         // revert of the label only.
         if (!this.dateFromView.getText().toString().equals(this.getString(R.string.date)) && chosen.before(this.startCalendar)) {
            AppUtils.showAlert(this.activity, this.getString(R.string.error), this.getString(R.string.from_section));
            dateText = this.getString(R.string.date);
         }

         this.dateToView.setText(dateText);
      }

   }

   @Override
   @SuppressLint({"NonConstantResourceId", "SourceLockedOrientationActivity"})
   public void onClick(View view) {
      switch(view.getId()) {
      case R.id.btnDone:
         this.searchReport();
         break;
      case R.id.iVOrientation:
         // The flag decides the direction: landscape hides the header layout, and portrait shows
         // it again.
         if (this.headerVisible) {
            this.headerVisible = false;
            this.headerLayout.setVisibility(View.GONE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
         } else {
            this.headerVisible = true;
            this.headerLayout.setVisibility(View.VISIBLE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         }
         break;
      case R.id.lLDateFrom:
         this.showDatePicker(0);
         break;
      case R.id.lLDateTo:
         this.showDatePicker(1);
         break;
      default:
         break;
      }

   }

   private void searchReport() {
      // Codes 2 and 3 need both labels off the placeholder; otherwise an alert asks for a range
      // and no request is sent. Code 1 sends empty strings for both dates.
      if (this.detailStatus > 1) {
         String toDate = this.dateToView.getText().toString();
         String fromDate = this.dateFromView.getText().toString();
         if (!toDate.equals(this.getString(R.string.date)) && !fromDate.equals(this.getString(R.string.date))) {
            this.fetchReport(fromDate, toDate);
         } else {
            AppUtils.showAlert(this.activity, this.getString(R.string.error), this.getString(R.string.select_from_to));
         }
      } else {
         this.fetchReport("", "");
      }

   }

   private void fetchReport(String fromDate, String toDate) {
      this.loadingDialog.show();
      JSONObject body = new JSONObject();

      try {
         body.put("detailStatus", this.detailStatus);
         body.put("operatorId", this.operator.getId());
         body.put("fromDate", fromDate);
         body.put("toDate", toDate);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      // Posted to the base URL from AppUtils plus the cancel-report path; the two listeners built
      // below receive the result.
      ApiRequest request = new ApiRequest(Request.Method.POST, AppUtils.getBaseUrl(this.activity) + ApiUrls.tktCancelReportUrl, body, this.createSuccessListener(), this.createErrorListener());
      AppUtils.prepareRequest(request);
      RequestQueueProvider.getInstance(this.activity).getRequestQueue().add(request);
   }

   private Response.Listener<JSONObject> createSuccessListener() {
      return response -> this.handleResponse(response);
   }

   private Response.ErrorListener createErrorListener() {
      return error -> this.handleError(error);
   }

   private void handleError(VolleyError error) {
      error.printStackTrace();
      this.loadingDialog.dismiss();
      AppUtils.handleVolleyError(this.activity, error);
   }

   private void handleResponse(JSONObject response) {
      this.loadingDialog.dismiss();
      System.out.println("response:: " + response);
      CancelReportDTO report = new Gson().fromJson(response.toString(), CancelReportDTO.class);
      // The body is parsed here only to read the status, then populateReport parses the same
      // string again. Any status other than "success" shows the server's message instead of the
      // table.
      if (report.getStatus().equals("success")) {
         this.populateReport(response.toString());
      } else {
         AppUtils.showMessage(this.activity, report.getMessage());
      }

   }

   @SuppressLint({"InflateParams", "SetTextI18n"})
   private void populateReport(String json) {
      CancelReportDTO report = new Gson().fromJson(json, CancelReportDTO.class);
      // An empty report hides the main scroll and shows an info alert, leaving the previous rows
      // in the table.
      if (report.getReport().size() > 0) {
         this.reportTable.removeAllViews();

         for(int index = 0; index < report.getReport().size(); ++index) {
            CancelReportDTO.ReportBean bean = report.getReport().get(index);
            TableRow row = (TableRow)LayoutInflater.from(this.activity).inflate(R.layout.table_row_cancel_report, null);
            int colorRes;
            // Even indexes use almostWhite and odd ones grey3, so stripes alternate starting from
            // the first row.
            if (index % 2 == 0) {
               colorRes = R.color.almostWhite;
            } else {
               colorRes = R.color.grey3;
            }

            row.setBackgroundColor(ContextCompat.getColor(this.activity, colorRes));
            String seat = bean.getSeat();
            String seatText = seat;
            if (seat.length() > 17) {
               // break after the first comma past the 17th character, or at the start when there is none
               String rest = seat.substring(17);
               int breakIndex = 0;

               for(int charIndex = 0; charIndex < rest.length(); ++charIndex) {
                  if (rest.charAt(charIndex) == ',') {
                     // charIndex counts within rest, which starts at seat index 17, so adding 18
                     // lands just past the comma in seat. For example, a comma at rest index 2 is
                     // seat index 19, and the line breaks at 20. With no comma, breakIndex stays 0
                     // and the text only gains a leading newline.
                     breakIndex = charIndex + 18;
                     break;
                  }
               }

               StringBuilder builder = new StringBuilder();
               builder.append(seat.substring(0, breakIndex));
               builder.append("\n");
               builder.append(seat.substring(breakIndex));
               seatText = builder.toString();
            }

            String passenger = bean.getPassenger();
            // Every hyphen becomes a line break, so a hyphen-separated value is shown on separate
            // lines.
            if (passenger.contains("-")) {
               passenger = passenger.replace("-", "\n");
            }

            ((TextView)row.findViewById(R.id.tVSeat)).setText(seatText);
            ((TextView)row.findViewById(R.id.tVPassenger)).setText(passenger);
            ((TextView)row.findViewById(R.id.tVAmount)).setText("" + bean.getTotalAmt());
            ((TextView)row.findViewById(R.id.tVTripDate)).setText(bean.getTripDate());
            ((TextView)row.findViewById(R.id.tVBookedBy)).setText(bean.getBookedBy());
            ((TextView)row.findViewById(R.id.tVTicketId)).setText(bean.getTicketId());
            ((TextView)row.findViewById(R.id.tVCanceledBy)).setText(bean.getCanceledBy());
            ((TextView)row.findViewById(R.id.tVIssuedDate)).setText(bean.getIssuedDate().replace(" ", "\n"));
            ((TextView)row.findViewById(R.id.tVCancelDate)).setText(bean.getCancelDate().replace(" ", "\n"));
            this.reportTable.addView(row);
         }

         // Both scroll views stay invisible until alignColumns has sized the header, so the table
         // never appears with unaligned headings.
         this.scrollTable.setVisibility(View.INVISIBLE);
         this.mainScroll.setVisibility(View.INVISIBLE);
         // Posting defers alignment until the newly added rows have gone through layout.
         this.reportTable.post(() -> alignColumns());
      } else {
         this.mainScroll.setVisibility(View.GONE);
         AppUtils.showAlert(this.activity, this.getString(R.string.info), this.getString(R.string.no_report));
      }

   }

   // sizes each header cell to the widest and tallest cell of its column
   private void alignColumns() {
      TableRow headerRow = this.createHeaderRow();

      for(int column = 0; column < headerRow.getChildCount(); ++column) {
         int maxWidth = 0;
         int maxHeight = 0;

         // Each data row is read at the same child index as the header, which holds because all
         // rows and the header are inflated from the same row layout.
         for(int rowIndex = 0; rowIndex < this.reportTable.getChildCount(); ++rowIndex) {
            View cell = ((TableRow)this.reportTable.getChildAt(rowIndex)).getChildAt(column);
            TableRow.LayoutParams params = (TableRow.LayoutParams)cell.getLayoutParams();
            cell.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The width includes the cell's left and right margins, but the height does not count
            // vertical margins.
            int width = params.leftMargin + cell.getMeasuredWidth() + params.rightMargin;
            int height = cell.getMeasuredHeight();
            if (width > maxWidth) {
               maxWidth = width;
            }

            if (height > maxHeight) {
               maxHeight = height;
            }
         }

         // For example, a column whose cells measure 80, 120 and 95 wide gets a header cell 120
         // wide, and the same maximum is taken for height.
         headerRow.getChildAt(column).setLayoutParams(new TableRow.LayoutParams(maxWidth, maxHeight));
      }

      TableLayout headerTable = this.findViewById(R.id.tableHeader);
      // Clearing first drops the previous header row, so repeated searches do not stack headers.
      // scrollTable is then placed below the new header.
      headerTable.removeAllViews();
      headerTable.addView(headerRow);
      headerTable.addView(this.scrollTable);
      this.scrollTable.setVisibility(View.VISIBLE);
      this.mainScroll.setVisibility(View.VISIBLE);
   }

   @SuppressLint("InflateParams")
   private TableRow createHeaderRow() {
      TableRow row = (TableRow)LayoutInflater.from(this.activity).inflate(R.layout.table_row_cancel_report, null);
      // Uses the same layout as the data rows, so column order and count match what alignColumns
      // walks.
      row.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.colorPrimary));
      this.setHeaderCell(R.id.tVSeat, this.getString(R.string.seats), row);
      this.setHeaderCell(R.id.tVAmount, this.getString(R.string.amount_short), row);
      this.setHeaderCell(R.id.tVTicketId, this.getString(R.string.ticket_id), row);
      this.setHeaderCell(R.id.tVTripDate, this.getString(R.string.trip_date), row);
      this.setHeaderCell(R.id.tVBookedBy, this.getString(R.string.booked_by), row);
      this.setHeaderCell(R.id.tVPassenger, this.getString(R.string.passenger), row);
      this.setHeaderCell(R.id.tVIssuedDate, this.getString(R.string.issue_date), row);
      this.setHeaderCell(R.id.tVCancelDate, this.getString(R.string.cancel_date), row);
      this.setHeaderCell(R.id.tVCanceledBy, this.getString(R.string.cancelled_by), row);
      return row;
   }

   private void setHeaderCell(int viewId, String text, TableRow row) {
      TextView cell = row.findViewById(viewId);
      cell.setTextColor(this.getResources().getColor(R.color.white));
      cell.setText(text);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The toolbar's up arrow routes through onBackPressed, so it gets the same slide transition.
      if (item.getItemId() == android.R.id.home) {
         this.onBackPressed();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      // The transition is applied right after finishing, replacing the default exit animation.
      this.overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
   }
}
