/*
 * Collects an open-date ticket for the operator passed in the launching intent and posts it to the
 * server. Route and agent lists are fetched on first tap, kept in fields and shown in a searchable
 * dialog whose selection callback stores the chosen ids. The travel date comes from a Gregorian or
 * a Nepali picker, and both write into travelCalendar. Submit runs validateInput, which copies the
 * text fields into member strings, and only then submitBooking, which sends those strings with the
 * ids and the date as yyyy-MM-dd. A successful booking resets the form through the OK button of
 * the confirmation dialog.
 */
package com.velvilix.bussewaoperator.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.adapter.AgentRouteAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.MonthNames;
import app.enums.ViewPermission;
import app.ui.listeners.AgentRouteSelectListener;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.AgentRouteDTO;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.hornet.dateconverter.DateConverter;
import com.hornet.dateconverter.PersianDate;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenDateFormActivity extends AppCompatActivity implements AgentRouteSelectListener, View.OnClickListener {

    /**
     * -1 marks no selection; validateInput blocks submit while either id is -1, and the
     * post-booking reset sets both back to -1.
     */
    private int routeId = -1,agentId = -1;
    private EditText paxNameInput,paxContactInput,seatCountInput,seatNumbersInput;
    private TextView agentText,routeText,travelDateText;
    /**
     * Snapshots of the inputs taken by validateInput and read by submitBooking, so they hold the
     * values as of the last validation.
     */
    private String seatNumbers,paxName,paxContact,seatCount;
    /**
     * selectionDialog is the most recently shown route or agent picker; onAgentRouteSelected
     * dismisses it.
     */
    private AlertDialog loadingDialog,selectionDialog;
    /**
     * Cached server lists, null until a non-empty response arrives; after that, taps reopen the
     * picker without a new request.
     */
    private List<AgentRouteDTO.DetailBean> routeDetails, agentDetails;
    private Gson gson;
    private RequestQueue requestQueue;
    private OperatorDTO.OperatorsBean operator;
    private LayoutInflater inflater;
    private OpenDateFormActivity activity = this;
    private SharedPreferences preferences;
    /**
     * Captured when the activity is constructed; only its year is read, as the lower bound for
     * Gregorian picks.
     */
    private Calendar today = Calendar.getInstance();
    /**
     * The chosen travel date and the value submitBooking sends; it starts at the current moment
     * and the Gregorian picker opens on it. It is not cleared after a booking, so the next picker
     * opens on the last chosen date.
     */
    private Calendar travelCalendar = Calendar.getInstance();
    private SimpleDateFormat dateFormat;
    private DatePickerDialog.OnDateSetListener datePickerListener = this::onGregorianDateSet;
    private com.hornet.dateconverter.DatePicker.DatePickerDialog.OnDateSetListener nepaliDateListener = this::onNepaliDateSet;

    /**
     * Must run after setContentView because it looks up views; it also creates the shared Gson,
     * request queue, date format and loading dialog, and reads the operator extra that every
     * request later dereferences, so fetching and submitting need that extra.
     */
    @SuppressLint("SimpleDateFormat")
    private void bindViews() {
        paxNameInput = findViewById(R.id.eTPaxName);
        seatCountInput = findViewById(R.id.eTSeatCount);
        travelDateText = findViewById(R.id.tVTravelDate);
        paxContactInput = findViewById(R.id.eTPaxContact);
        seatNumbersInput = findViewById(R.id.eTSeatNumbers);
        routeText = findViewById(R.id.tVSelectRoute);
        agentText = findViewById(R.id.tVSelectedAgent);

        findViewById(R.id.btnSubmit).setOnClickListener(this);
        findViewById(R.id.rLSelectRoute).setOnClickListener(this);
        findViewById(R.id.rLSelectAgent).setOnClickListener(this);
        findViewById(R.id.lLTravelDate).setOnClickListener(this);

        gson = new Gson();
        inflater = LayoutInflater.from(activity);
        preferences = AppUtils.getPreferences(activity);
        // A fixed English locale keeps the yyyy-MM-dd strings that are sent and displayed
        // independent of the device locale.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        requestQueue = Volley.newRequestQueue(activity);
        loadingDialog = AppUtils.createProgressDialog(activity, getString(R.string.please_wait));
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO"); //Hold operator details
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.title_activity_op_date_form));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds a new dialog on each call around an AgentRouteAdapter for the given list; the route
     * flag goes to the adapter, and the activity is passed as the listener so a tap reaches
     * onAgentRouteSelected.
     */
    @SuppressLint("InflateParams")
    private void showSelectionDialog(List<AgentRouteDTO.DetailBean> list, boolean route){
        View v = inflater.inflate(R.layout.layout_selection_dialog,null);
        RecyclerView recyclerView = v.findViewById(R.id.rVData);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        AgentRouteAdapter adapter = new AgentRouteAdapter(activity,list,activity,route);
        recyclerView.setAdapter(adapter);
        EditText searchInput = v.findViewById(R.id.eTSearchList);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each keystroke re-filters the adapter with the full current text of the search
                // box.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        builder.setNegativeButton(getString(R.string.cancel),(dialogInterface, i) -> dialogInterface.dismiss());
        // Kept in the field so the selection callback can close it.
        selectionDialog = builder.create();
        selectionDialog.show();
    }

    @Override
    public void onAgentRouteSelected(AgentRouteDTO.DetailBean detailBean) {
        // A bean found in the cached agent list is taken as an agent; anything else, including any
        // pick made while agentDetails is still null, is taken as a route.
        if (agentDetails != null && agentDetails.contains(detailBean)) { agentText.setText(detailBean.getDetail()); agentId = detailBean.getId(); } else {
        routeText.setText(detailBean.getDetail());
        routeId = detailBean.getId();
        }
        selectionDialog.dismiss();
    }

    /**
     * Every text field is checked, so each empty one gets its own error. The route, agent and date
     * alerts run only when everything before them passed, so at most one alert appears.
     */
    private boolean validateInput() {
        boolean isValid = true;
        // These member copies are what submitBooking sends, which is why validation must run
        // first.
        paxName = paxNameInput.getText().toString();
        paxContact = paxContactInput.getText().toString();
        seatCount = seatCountInput.getText().toString();
        seatNumbers = seatNumbersInput.getText().toString();
        if (AppUtils.isEmpty(paxName)){
            isValid = false;
            paxNameInput.setError(getString(R.string.required));
        }
        if (AppUtils.isEmpty(seatCount)){
            isValid = false;
            seatCountInput.setError(getString(R.string.required));
        }
        if (AppUtils.isEmpty(seatNumbers)){
            isValid = false;
            seatNumbersInput.setError(getString(R.string.required));
        }
        if (!isValidPhone(paxContact)){
            isValid = false;
            paxContactInput.setError(getString(R.string.invalid_no));
        }

            if (isValid && routeId==-1) {
                isValid = false;
                AppUtils.showInfoAlert(activity, getString(R.string.please_select_route));
            }

            if (isValid && agentId==-1) {
                isValid = false;
                AppUtils.showInfoAlert(activity, getString(R.string.please_select_agent));
            }

        String date = getResources().getString(R.string.date);
        // An unpicked date is detected by the label still showing the date placeholder string, the
        // same text the post-booking reset restores.
        if (isValid && travelDateText.getText().toString().equalsIgnoreCase(date)) {
            isValid = false;
            AppUtils.showInfoAlert(activity, getString(R.string.please_select_travel_date));
        }

        return isValid;
    }

    private boolean isValidPhone(String mobile) {
        if (mobile == null || mobile.isEmpty())
            return false;
        // The whole string must match: an optional plus sign or digit, any run of hyphens, one
        // digit, then 9 to 13 characters of any kind. A 10-digit number passes with the optional
        // group empty (one digit plus nine), while a 9-digit number fails in every split.
        String regex = "([+0-9]?)(-*)[0-9].{9,13}$";
        return mobile.matches(regex);
    }

   /**
    * Shared error path for the route, agent and booking requests: it hides the loading dialog and
    * shows the error.
    */
   private void onRequestError(VolleyError error) {
        error.printStackTrace();
        loadingDialog.dismiss();
        AppUtils.showErrorDialog(activity, error);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation is applied after super has finished the activity.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rLSelectRoute:
                // A cached non-empty list opens the picker at once; otherwise a fetch is made, and
                // its response opens the picker.
                if(routeDetails!=null && routeDetails.size() > 0) {
                    showSelectionDialog(routeDetails, true);
                }else {
                    fetchRoutes();
                }
                break;
            case R.id.rLSelectAgent:
                if(agentDetails!=null && agentDetails.size() > 0) {
                    showSelectionDialog(agentDetails, false);
                }else {
                    fetchAgents();
                }
                break;
            case R.id.btnSubmit:
                if (validateInput()) {
                    submitBooking();
                }
                break;
            case R.id.lLTravelDate:
                // Gregorian picker unless no date setting is stored or it is set to Nepali
                if (preferences.contains(getString(R.string.date_setting)) &&
                        !preferences.getString(getString(R.string.date_setting),"").equals(getString(R.string.nepali))) {
                    // Opens on the day currently held in travelCalendar.
                    new DatePickerDialog(activity, datePickerListener,travelCalendar.get(Calendar.YEAR),
                                    travelCalendar.get(Calendar.MONTH),travelCalendar.get(Calendar.DAY_OF_MONTH)).show();
                } else
                    showNepaliDatePicker();
                break;
        }
    }

    /**
     * Builds the lookup URL from the server address, the util-data path, the operator-agent
     * permission value, a slash and the operator id, then queues a GET with the default retry
     * policy; the response goes to onAgentsResponse.
     */
    private void fetchAgents() {
        loadingDialog.show();
        StringBuilder sb = new StringBuilder();
        sb.append(AppUtils.getDefaultIp(activity)).append(ApiUrls.utilDataUrl)//IP and util api
                .append(ViewPermission.OPERATOR_AGENT.getValue()).append("/")//permission and /
                .append(operator.getId());//operator id
        ApiRequest request = new ApiRequest(Request.Method.GET, sb.toString(),
                agentResponseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(request);
        requestQueue.add(request);
    }

    private Response.Listener<JSONObject> agentResponseListener() {
        return this::onAgentsResponse;
    }

    private Response.ErrorListener errorListener() {
        return this::onRequestError;
    }

    private void onAgentsResponse(JSONObject response) {
        loadingDialog.dismiss();
        System.out.println("response:: " + response);
        AgentRouteDTO agentRouteDTO = gson.fromJson(response.toString(), AgentRouteDTO.class);
        // Status 1 marks success. An empty list shows a notice and leaves agentDetails unset, so
        // the next tap fetches again.
        if (agentRouteDTO.getStatus() == 1) {
            if (agentRouteDTO.getDetail().size() > 0) {
                agentDetails = agentRouteDTO.getDetail();
                showSelectionDialog(agentDetails,false);
            } else {
                AppUtils.showInfoAlert(activity, getString(R.string.no_agent_found));
            }
        } else
            AppUtils.showErrorAlert(activity, agentRouteDTO.getMessage());
    }

    /**
     * Sends the snapshots from validateInput together with both ids, the operator id and
     * travelCalendar formatted as yyyy-MM-dd; the seat count goes as the entered text.
     */
    private void submitBooking() {
        loadingDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("agentId", agentId);
            jsonObject.put("routeId", routeId);
            jsonObject.put("seatNo", seatNumbers);
            jsonObject.put("noOfSeat", seatCount);
            jsonObject.put("passengerName", paxName);
            jsonObject.put("contactNumber", paxContact);
            jsonObject.put("operatorId", operator.getId());
            jsonObject.put("tripDate", dateFormat.format(travelCalendar.getTime()));
            String url = AppUtils.getDefaultIp(activity) + ApiUrls.addOpenDateTicketUrl;
            ApiRequest request = new ApiRequest(Request.Method.POST, url, jsonObject,
                    bookingResponseListener(), errorListener());
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private Response.Listener<JSONObject> bookingResponseListener() {
        return this::onBookingResponse;
    }

    /**
     * This endpoint reports status as a string, compared with success ignoring case, unlike the
     * numeric status of the lookup responses; the error text is read under the key named by the
     * message string resource.
     */
    private void onBookingResponse(JSONObject response) {
        loadingDialog.dismiss();
        System.out.println("response:: " + response);
        try {
            if(response.getString("status").equalsIgnoreCase("success")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.success));
                builder.setMessage(getString(R.string.added_date_ticket));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Clears the ids and inputs and restores the placeholder labels, which
                        // validateInput relies on to detect an unpicked date; the cached route and
                        // agent lists are kept.
                        routeId =-1;
                        agentId =-1;
                        paxNameInput.setText("");
                        paxContactInput.setText("");
                        seatCountInput.setText("");
                        seatNumbersInput.setText("");
                        agentText.setText(getString(R.string.agent_name));
                        routeText.setText(getString(R.string.route_name));
                        travelDateText.setText(getString(R.string.date));
                    }
                });
                builder.show();
            }else {
                AppUtils.showErrorAlert(activity, response.getString(getString(R.string.message)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same URL shape as fetchAgents but with the route permission value; the response goes to
     * onRoutesResponse.
     */
    private void fetchRoutes() {
        loadingDialog.show();
        StringBuilder sb = new StringBuilder();
        sb.append(AppUtils.getDefaultIp(activity)).append(ApiUrls.utilDataUrl)//IP and util api
                .append(ViewPermission.ROUTE.getValue()).append("/")//permission and /
                .append(operator.getId());//operator
        ApiRequest request = new ApiRequest(Request.Method.GET, sb.toString(),
                routesResponseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(request);
        requestQueue.add(request);
    }

    private Response.Listener<JSONObject> routesResponseListener() {
        return this::onRoutesResponse;
    }

    private void onRoutesResponse(JSONObject response) {
        loadingDialog.dismiss();
        System.out.println("response:: " + response);
        AgentRouteDTO routeDTO = gson.fromJson(response.toString(), AgentRouteDTO.class);
        // Mirrors onAgentsResponse: a non-empty success is cached in routeDetails and shown, and
        // an empty one shows a notice.
        if (routeDTO.getStatus() == 1) {
            if (routeDTO.getDetail().size() > 0) {
                routeDetails = routeDTO.getDetail();
                showSelectionDialog(routeDetails,true);
            } else {
                AppUtils.showInfoAlert(activity, getString(R.string.no_message));
            }
        } else
            AppUtils.showErrorAlert(activity, routeDTO.getMessage());
    }

    /**
     * Reparses a yyyy-MM-dd string and renders it as the day without a leading zero, the
     * abbreviated month and the year. The month name follows the device locale because no locale
     * is given, and input that does not parse is returned unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    public String formatDate(String inputDate){
        SimpleDateFormat inputFormat= new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat displayFormat= new SimpleDateFormat("d MMM yyyy");
        try {
            return displayFormat.format(inputFormat.parse(inputDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return inputDate;
        }
    }

    /**
     * The Nepali picker is capped at two months from now, converted to a Nepali date; no lower
     * bound is set on it.
     */
    private void showNepaliDatePicker(){
        DateConverter dateConverter = new DateConverter();
        Calendar calendar = Calendar.getInstance();
        com.hornet.dateconverter.DatePicker.DatePickerDialog nepaliDatePickerDialog = com.hornet.dateconverter.DatePicker.DatePickerDialog.newInstance(nepaliDateListener);
        nepaliDatePickerDialog.setScrollOrientation(com.hornet.dateconverter.DatePicker.DatePickerDialog.ScrollOrientation.VERTICAL);
        calendar.add(Calendar.MONTH, 2);
        nepaliDatePickerDialog.setMaxDate(dateConverter.getNepaliDate(calendar));
        nepaliDatePickerDialog.show(getSupportFragmentManager(), "DatePicker");
    }

    private void onGregorianDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only the year is checked: a past year is rejected with a toast, while an earlier day of
        // the current year is accepted.
        if(year<today.get(Calendar.YEAR)){
            Toast.makeText(getApplicationContext(),getString(R.string.select_date_invalid),Toast.LENGTH_SHORT).show();
        }else {
            // DatePicker months are zero-based like Calendar's, so they pass straight through; the
            // time of day already in travelCalendar is kept.
            travelCalendar.set(year,month,dayOfMonth);
            travelDateText.setText(formatDate(dateFormat.format(travelCalendar.getTime())));
        }
    }

    private void onNepaliDateSet(com.hornet.dateconverter.DatePicker.DatePickerDialog fragment, int year, int month, int dayOfMonth) {
        // The picker's month is raised by one before conversion, and the converted month then goes
        // straight into Calendar.set, which counts months from zero.
        month=month+1;
        System.out.println(year+"-"+month+"-"+dayOfMonth);
        DateConverter dateConverter = new DateConverter();
        PersianDate selectedDate = dateConverter.getEnglishDate(year, month, dayOfMonth);
        travelCalendar.set(selectedDate.getYear(),selectedDate.getMonth(),selectedDate.getDay());
        updateTravelDateText();
    }

    /**
     * Converts travelCalendar back to a Nepali date and shows the day, month name and year, adding
     * one to the month before the MonthNames lookup.
     */
    @SuppressLint("SetTextI18n")
    private void updateTravelDateText() {
        DateConverter dateConverter = new DateConverter();
        PersianDate selectedDate = dateConverter.getNepaliDate(travelCalendar);
        String sDateTime = selectedDate.getDay() + " "
                + MonthNames.getMonthName(selectedDate.getMonth() + 1) + " " + selectedDate.getYear();
        travelDateText.setText(sDateTime);
    }

    /**
     * The layout must be set before bindViews looks up views, and the toolbar is found in that
     * same layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_op_date_form);
        bindViews();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like the back button, so it gets the same exit animation.
        int id = item.getItemId();
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
