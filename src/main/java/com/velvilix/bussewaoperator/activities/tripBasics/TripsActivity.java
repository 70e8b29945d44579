/*
 * Runs the operator's home screen, which shows the day's bus trips for the chosen operator and
 * links to the other screens through the drawer. onCreate binds the views, toolbar and drawer,
 * then requests the operator list. When that list has one operator it is selected straight away;
 * when it has several, a selector row is shown. Selecting an operator stores its name, roles and
 * SMS flag in shared preferences, sets which drawer items show, and posts a trips request for the
 * date in selectedCalendar, or for today when useToday is set for offline mode. Loaded trips go
 * into both the trips field and the static TripListHolder.trips, and are shown either as a list
 * the from/to spinners can filter or, in offline mode, in a dialog. Shared preferences also hold
 * the date-display choice and the passenger-field toggles edited in the settings dialog. After
 * operators load, any offline bookings file left on external storage is offered for upload.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.adapter.ChalaniAdapter;
import app.adapter.booking.OfflineTripsAdapter;
import app.bus.adapters.BusTripsAdapter;
import app.bus.adapters.OperatorAdapter;
import app.enums.ActionPermission;
import app.ui.listeners.OperatorCheckListener;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.LanguageSelector;
import app.util.MonthNames;
import app.json.convert.JsonConverter;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.CancelReportActivity;
import com.velvilix.bussewaoperator.activities.NotificationsActivity;
import com.velvilix.bussewaoperator.activities.OpenDateFormActivity;
import com.velvilix.bussewaoperator.activities.OpenFormReportActivity;
import com.velvilix.bussewaoperator.activities.ReviewListActivity;
import com.velvilix.bussewaoperator.activities.SummaryReportActivity;
import com.velvilix.bussewaoperator.activities.startup.RegistrationActivity;
import com.velvilix.bussewaoperator.activities.templateSetting.AddImageActivity;
import com.velvilix.bussewaoperator.activities.templateSetting.TemplateSetupActivity;
import com.velvilix.bussewaoperator.activities.userSetting.RoleSettingActivity;
import com.velvilix.bussewaoperator.activities.userSetting.UsersActivity;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for operator picks from OperatorAdapter, for toolbar clicks and
 * for drawer selections, and passes itself wherever one of these listeners is needed.
 */
public class TripsActivity extends AppCompatActivity implements OperatorCheckListener, View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    private RecyclerView tripsRecycler;
    private TextView infoText, toolbarDate;
    private AlertDialog operatorDialog, settingDialog;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private LinearLayout noTripLayout, operatorsLayout, tripsFilterLayout;
    private JsonConverter jsonParser;
    /**
     * Holds the operators whose ids go into idList on each trips request. It starts empty, and
     * selectOperator replaces it with a one-element list, so each request carries at most one id.
     */
    private List<OperatorDTO.OperatorsBean> selectedOperators;
    private SwipeRefreshLayout refreshLayout;
    private Spinner spinnerTo, spinnerFrom;
    private RequestQueue requestQueue;
    private OperatorAdapter operatorsAdapter;
    /**
     * Uses yyyy-MM-dd with an English locale so the digits stay Latin. The same format builds the
     * request date and the input that formatDate parses.
     */
    private SimpleDateFormat dateFormat;
    private ImageButton previousButton;
    /**
     * Holds the last parsed operators response. It is null until the first response arrives, and
     * onSwipeRefresh relies on that to decide whether to refetch operators.
     */
    private OperatorDTO operatorDto;
    private LayoutInflater inflater;
    private SharedPreferences prefs;
    /**
     * Set when the only operator is auto-selected or when the user picks one. It is handed to the
     * trips adapter and to the activities opened from the drawer, and those activities are not
     * opened while it is null.
     */
    private OperatorDTO.OperatorsBean selectedOperator;
    private BusTripsAdapter tripsAdapter;
    private SharedPreferences.Editor prefsEditor;
    private RadioGroup dateRadioGroup;
    private RadioButton nepaliDateRadio, englishDateRadio;
    private CheckBox remarksCheck, passengerNameCheck, passengerPhoneCheck, pickupPointCheck, otherDetailsCheck, agentNameCheck, ticketNumberCheck;
    private List<TripsDTO> trips;
    /**
     * Is 0 while the date section of the settings dialog is collapsed and 1 while it is expanded,
     * and flips on each tap of that section's header.
     */
    private int dateSettingExpanded = 0;
    private LinearLayout passengerInfoLayout;
    /**
     * Works like dateSettingExpanded, but for the passenger-info section of the settings dialog.
     */
    private int paxInfoExpanded = 0;
    private ImageView dateSettingArrow, infoSettingArrow;
    private androidx.appcompat.app.AlertDialog progressDialog;
    /**
     * Refers to this activity, so lambdas and inner classes can use it as the Context and as a
     * listener.
     */
    private TripsActivity activity = TripsActivity.this;
    //VARIABLES
    private boolean isAdmin = false, useToday = false, tripsLoaded = false, backPressedOnce = false;
    /**
     * currentCalendar is fixed when the activity is created and is only used to check the year
     * chosen in the date picker. selectedCalendar is the date whose trips are shown; the arrows
     * and both pickers change it.
     */
    private Calendar currentCalendar = Calendar.getInstance(), selectedCalendar = Calendar.getInstance();
    /**
     * Passes results from the platform date picker to onDatePicked; it is used when the date
     * preference is English.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = (view, year, monthOfYear, dayOfMonth) -> onDatePicked(view, year, monthOfYear, dayOfMonth);
    /**
     * Passes results from the Nepali date picker library to onNepaliDatePicked.
     */
    private com.hornet.dateconverter.DatePicker.DatePickerDialog.OnDateSetListener nepaliDatePickerListener = (view, year, month, day) -> onNepaliDatePicked(view, year, month, day);
    /**
     * One listener serves all four clickable views in the settings dialog: save, close, and the
     * two section headers.
     */
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View v) {
            // Stays empty unless a date radio button is checked, and the preference is only
            // written when this is not empty.
            String dateTypeSelected = "";
            switch (v.getId()) {
                // Saves every checkbox under its own key, then has no break, so it falls through
                // into the close case and saving also dismisses the dialog.
                case R.id.buttonSettings:
                    //save here
                    saveCheckPref(passengerNameCheck, "passengerName");
                    saveCheckPref(passengerPhoneCheck, "passengerPhoneNum");
                    saveCheckPref(pickupPointCheck, "pickUpPoint");
                    saveCheckPref(agentNameCheck, "checkAgentName");
                    saveCheckPref(ticketNumberCheck, "ticketNumber");
                    saveCheckPref(remarksCheck, "remarks");
                    saveCheckPref(otherDetailsCheck, "otherDetails");
                    if (nepaliDateRadio.isChecked()) {
                        // Stores the radio button's visible label rather than a fixed code, so
                        // every reader of dateSetting compares it with getString(R.string.nepali).
                        dateTypeSelected = nepaliDateRadio.getText().toString();
                    } else if (englishDateRadio.isChecked()) {
                        dateTypeSelected = englishDateRadio.getText().toString();
                    }
                    // With neither radio checked (the date section never opened), the stored choice stays.
                    if (!dateTypeSelected.isEmpty()) {
                        prefsEditor = prefs.edit();
                        prefsEditor.putString("dateSetting", dateTypeSelected).apply();
                    }
                    // Redraws the toolbar date at once, in whichever calendar was just chosen.
                    updateDateLabel();
                    Toast.makeText(activity, getString(R.string.setting_saved), Toast.LENGTH_SHORT).show();
                // Reached both from the close icon and by fall-through from save; the break below
                // ends both paths.
                case R.id.imageViewClose:
                    settingDialog.dismiss();
                    break;

                // On first expansion, checks the radio button that matches the stored choice
                // before showing the group.
                case R.id.rLSettingDate:
                    if (dateSettingExpanded == 0) {
                        v.setBackgroundColor(getResources().getColor(R.color.normal_state_black));
                        dateSettingArrow.setRotation(180);
                        dateRadioGroup.setVisibility(View.VISIBLE);
                        RadioButton radioDate;
                        // Picks English only when a value is stored and it differs from the Nepali
                        // label, so when nothing is stored Nepali is the default, the same as in
                        // updateDateLabel.
                        if (prefs.contains("dateSetting") && !prefs.getString("dateSetting", "").equals(TripsActivity.this.getString(R.string.nepali))) {
                            radioDate = englishDateRadio;
                        } else {
                            radioDate = nepaliDateRadio;
                        }
                        radioDate.setChecked(true);
                        dateSettingExpanded++;
                    } else if (dateSettingExpanded == 1) {
                        v.setBackgroundColor(getResources().getColor(R.color.white));
                        dateSettingArrow.setRotation(0);
                        dateRadioGroup.setVisibility(View.GONE);
                        dateSettingExpanded--;
                    }
                    break;
                case R.id.rLSettingPaxInfo:
                    // Shows or hides the passenger-field checkboxes, and tints the header and
                    // turns the arrow to show which state it is in.
                    if (paxInfoExpanded == 0) {
                        infoSettingArrow.setRotation(180);
                        v.setBackgroundColor(getResources().getColor(R.color.normal_state_black));
                        passengerInfoLayout.setVisibility(View.VISIBLE);
                        paxInfoExpanded++;
                    } else if (paxInfoExpanded == 1) {
                        v.setBackgroundColor(getResources().getColor(R.color.white));
                        infoSettingArrow.setRotation(0);
                        passengerInfoLayout.setVisibility(View.GONE);
                        paxInfoExpanded--;

                    }
                    break;
            }
        }
    };

    /**
     * Only ever sets a box to checked; a key counts as enabled when it is present, whatever
     * boolean it holds. This relies on every box in a freshly inflated settings view starting
     * unchecked.
     */
    public void restoreCheckState(CheckBox checkBox, String prefKey) {
        if (prefs.contains(prefKey)) {
            checkBox.setChecked(true);
        }
    }

    /**
     * Writes true when the box is checked and the key is absent, and removes the key when the box
     * is unchecked. The first checked box also sets containsData, and nothing in this code clears
     * that flag. Each write is applied separately.
     */
    public void saveCheckPref(CheckBox checkBox, String prefKey) {
        prefsEditor = prefs.edit();
        if (checkBox.isChecked()) {
            if (!prefs.contains(prefKey)) {
                prefsEditor.putBoolean(prefKey, true).apply();
            }
            if (!prefs.contains("containsData")) {
                prefsEditor.putBoolean("containsData", true).apply();
            }
        } else {
            if (prefs.contains(prefKey)) {
                prefsEditor.remove(prefKey).apply();
            }
        }
    }

    /**
     * Must run before setupToolbar and loadOperators, because they use the views, the preferences,
     * the request queue and the progress dialog created here.
     */
    private void initViews() {
        infoText = findViewById(R.id.tVInfo);
        tripsRecycler = findViewById(R.id.rVTrips);
        refreshLayout = findViewById(R.id.refresh);
        noTripLayout = findViewById(R.id.lLNoTrip);
        operatorsLayout = findViewById(R.id.lLOperators);
        toolbarDate = findViewById(R.id.tVToolbarDate);
        tripsFilterLayout = findViewById(R.id.lLTripsFilter);
        spinnerTo = findViewById(R.id.spinnerTripTo);
        spinnerFrom = findViewById(R.id.spinnerTripFrom);
        previousButton = findViewById(R.id.image_button_previous);
        jsonParser = new JsonConverter();
        refreshLayout.setRefreshing(false);
        selectedOperators = new ArrayList<>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        inflater = LayoutInflater.from(activity);
        requestQueue = Volley.newRequestQueue(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        progressDialog = AppUtils.createProgressDialog(activity, getString(R.string.please_wait));
        System.out.println("userType:: " + prefs.getString("userType", ""));
        String roleType = prefs.getString("userType", "");
        // Only a stored userType equal to admin, ignoring case, gives admin rights; a missing
        // value reads as an empty string and counts as non-admin.
        isAdmin = roleType.equalsIgnoreCase("admin");
        refreshLayout.setOnRefreshListener(this::onSwipeRefresh);
    }

    /**
     * Swaps the trip list for the no-trip panel and puts the given text in it; the list comes back
     * only through showTripsList.
     */
    private void showInfoMessage(String message) {
        tripsRecycler.setVisibility(View.GONE);
        noTripLayout.setVisibility(View.VISIBLE);
        infoText.setText(message);
    }

    /**
     * Decides what a pull-to-refresh does. An admin with the operator row visible needs a chosen
     * operator before trips reload; with the row hidden, operators are fetched again. A non-admin
     * reloads trips once operators are known and either one is chosen or there is only one;
     * otherwise a prompt appears. For example, a non-admin with three operators and none chosen
     * gets the prompt. An admin with a single operator always refetches operators, and selecting
     * that operator then loads trips.
     */
    private void onSwipeRefresh() {
        if (isAdmin) {
            if (operatorsLayout.getVisibility() == View.VISIBLE) {
                if (selectedOperators != null && selectedOperators.size() > 0) {
                    loadTrips();
                } else {
                    // No request is sent on this path, so the spinner started by the swipe must be
                    // stopped here.
                    refreshLayout.setRefreshing(false);
                    AppUtils.showMessageDialog(activity, getString(R.string.info), getString(R.string.select_operator_continue));
                }
            } else {
                loadOperators();
            }
        } else {
            if (operatorDto != null && operatorDto.getOperators() != null && operatorDto.getOperators().size() > 0) {
                if (selectedOperators != null && selectedOperators.size() > 0 || operatorDto.getOperators().size() == 1) {
                    loadTrips();
                } else {
                    refreshLayout.setRefreshing(false);
                    AppUtils.showMessageDialog(activity, getString(R.string.info), getString(R.string.select_operator_continue));
                }
            } else {
                loadOperators();
            }
        }
    }

    /**
     * Loads the operators from the admin or the startup endpoint.
     */
    private void loadOperators() {
        // Admins call the operators endpoint. Everyone else calls the startup endpoint with this
        // device's id and "/0" appended. Both are appended to the base address from getDefaultIp.
        String url = isAdmin ? ApiUrls.operatorsUrl : ApiUrls.startupUrl + AppUtils.readDeviceId(activity) + "/0";
        // Either handleOperatorsResponse or handleError closes this dialog.
        progressDialog.show();
        ApiRequest request = new ApiRequest(Request.Method.GET,
                AppUtils.getDefaultIp(activity) + url, operatorsResponseListener(), errorListener(false));
        AppUtils.applyDefaultRetryPolicy(request);
        requestQueue.add(request);
    }

    private Response.Listener<JSONObject> operatorsResponseListener() {
        return response -> handleOperatorsResponse(response);
    }

    /**
     * Handles the response received from operators endpoint.
     *
     * @param response response
     */
    private void handleOperatorsResponse(JSONObject response) {
        progressDialog.dismiss();
        refreshLayout.setRefreshing(false);
        System.out.println("response:: " + response);
        // Parses the whole response into OperatorDTO; status, operators, user and error sub-code
        // are all read from the result.
        operatorDto = jsonParser.fromJson(response.toString(), OperatorDTO.class);

        int responseCode = operatorDto.getStatus();
        // Status 1 means success; any other value is treated as a failure.
        if (responseCode == 1) {
            // Only non-admin responses supply the user name shown in the drawer header.
            if (!isAdmin) {
                //set
                TextView operatorName = navigationView.getHeaderView(0).findViewById(R.id.tVOpName);
                operatorName.setText(operatorDto.getUser());
            }
            if (operatorDto.getOperators().size() > 0) {
                // With exactly one operator the selector is hidden and that operator is selected,
                // which also loads its trips. With more than one, the user has to tap the selector
                // row first.
                if (operatorDto.getOperators().size() == 1) {
                    operatorsLayout.setVisibility(View.GONE);
                    selectedOperator = operatorDto.getOperators().get(0);
                    selectOperator(selectedOperator);
                } else {
                    operatorsLayout.setVisibility(View.VISIBLE);
                    noTripLayout.setVisibility(View.VISIBLE);
                    operatorsLayout.setOnClickListener(this::onOperatorsClick);
                }
                // The offer to upload offline bookings only appears after a non-empty operator
                // list.
                offerSyncOfflineBookings();
            } else {
                AppUtils.showMessageDialog(activity, getString(R.string.info),
                        getString(R.string.no_operator_found));
            }
        } else {
            if (isAdmin) {
                AppUtils.showMessageDialog(activity, getString(R.string.error), operatorDto.getMessage());
            } else {
                // For non-admins, only sub-codes 1 and 2 bring up the registration prompt; any
                // other failure code shows no dialog.
                int subErrorCode = operatorDto.getErrorSubCode();
                if (subErrorCode == 1 || subErrorCode == 2) {
                    String message = getString(R.string.account_details_changed);
                    AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.error), message);
                    builder.setPositiveButton(getString(R.string.go_to_registration), (dialog, which) -> onRegisterConfirmed(dialog, which));
                    builder.show();
                }
            }
        }
    }

    /**
     * Finishes this activity after starting registration, so pressing back does not come back to
     * it.
     */
    private void onRegisterConfirmed(DialogInterface dialog, int which) {
        startActivityWithAnimation(new Intent(activity, RegistrationActivity.class));
        finish();
    }

    /**
     * Shows a dialog for a notification passed in through the hasFCM, fcmTitle and fcmMessage
     * extras, filling the view according to the exact title. A title that matches no case shows
     * the generic layout with nothing filled in. A JSONException from parsing the message reaches
     * onCreate, which catches it.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    private void showFcmNotification() throws JSONException {
        if (getIntent().getBooleanExtra("hasFCM", false)) {
            // Single-element arrays let the button lambda further down read values assigned inside
            // the switch, since the lambda can only capture effectively final variables.
            final String[] busId = {""};
            final int[] operatorId = {-1};
            LayoutInflater inflater = LayoutInflater.from(activity);
            View fcmView = inflater.inflate(R.layout.layout_fcm_ticket_isseue, null);
            LinearLayout busNumberLayout, ticketIssuedLayout, chalaniLayout;
            busNumberLayout = fcmView.findViewById(R.id.lLSetBusNo);
            ticketIssuedLayout = fcmView.findViewById(R.id.lLTicketIssued);
            chalaniLayout = fcmView.findViewById(R.id.lLChalaniReport);
            String fcmTitle = getIntent().getStringExtra("fcmTitle");
            switch (fcmTitle) {
                // Shows only the ticket-issued section and fills it from the message's bus, seats,
                // name, journey, phone, journeydate and pickuppoint keys.
                case "Ticket Issuance Alert":
                    TextView ticketIssuedTitle;
                    ticketIssuedTitle = fcmView.findViewById(R.id.tVFCMTitle);
                    ticketIssuedTitle.setText(getString(R.string.ticket_issued));
                    busNumberLayout.setVisibility(View.GONE);
                    chalaniLayout.setVisibility(View.GONE);
                    ticketIssuedLayout.setVisibility(View.VISIBLE);
                    JSONObject fcmMessageObj = new JSONObject(getIntent().getStringExtra("fcmMessage"));
                    TextView bus = fcmView.findViewById(R.id.tVBus);
                    bus.setText(fcmMessageObj.getString("bus"));
                    TextView seats = fcmView.findViewById(R.id.tVSeats);
                    seats.setText(fcmMessageObj.getString("seats"));
                    TextView passenger = fcmView.findViewById(R.id.tVPaxName);
                    passenger.setText(fcmMessageObj.getString("name"));
                    TextView journey = fcmView.findViewById(R.id.tVRoute);
                    journey.setText(fcmMessageObj.getString("journey"));
                    TextView phone = fcmView.findViewById(R.id.tVContact);
                    phone.setText(fcmMessageObj.getString("phone"));
                    TextView date = fcmView.findViewById(R.id.tVDate);
                    date.setText(fcmMessageObj.getString("journeydate"));
                    TextView pickupPoint = fcmView.findViewById(R.id.tVBoardPoint);
                    pickupPoint.setText(fcmMessageObj.getString("pickuppoint"));
                    break;
                // Keeps the bus id and operator id so the set-bus-number button can open the setup
                // screen for that bus.
                case "Add Bus No Remainder":
                    TextView busNoTitle = fcmView.findViewById(R.id.tVFCMTitle);
                    busNoTitle.setText(getString(R.string.bus_number_remainder));
                    busNumberLayout.setVisibility(View.VISIBLE);
                    ticketIssuedLayout.setVisibility(View.GONE);
                    chalaniLayout.setVisibility(View.GONE);
                    JSONObject msgObj = new JSONObject(getIntent().getStringExtra("fcmMessage"));
                    busId[0] = msgObj.getString("id");
                    operatorId[0] = msgObj.getInt("operatorId");
                    TextView busName = fcmView.findViewById(R.id.tVBusName);
                    busName.setText(msgObj.getString("busName"));
                    TextView busRoute = fcmView.findViewById(R.id.tVBusRoute);
                    busRoute.setText(msgObj.getString("journey"));
                    TextView busDate = fcmView.findViewById(R.id.tVBusDate);
                    busDate.setText(msgObj.getString("journeydate"));
                    break;
                // Fills the report section and gives its list the chalaniDetail array through
                // ChalaniAdapter.
                case "Chalani Report":
                    TextView chalaniTitle = fcmView.findViewById(R.id.tVFCMTitle);
                    chalaniTitle.setText(getString(R.string.chalani_report));
                    busNumberLayout.setVisibility(View.GONE);
                    ticketIssuedLayout.setVisibility(View.GONE);
                    chalaniLayout.setVisibility(View.VISIBLE);
                    JSONObject chalaniObj = new JSONObject(getIntent().getStringExtra("fcmMessage"));
                    TextView chalaniBus = fcmView.findViewById(R.id.tVChalaniBus);
                    chalaniBus.setText(chalaniObj.getString("busName"));
                    TextView chalaniBusNumber = fcmView.findViewById(R.id.tVChalaniBusNo);
                    chalaniBusNumber.setText(chalaniObj.getString("busNumber"));
                    RecyclerView chalaniRvList = fcmView.findViewById(R.id.rVChalaniSummary);
                    chalaniRvList.setLayoutManager(new LinearLayoutManager(activity));
                    chalaniRvList.setAdapter(new ChalaniAdapter(activity, chalaniObj.getJSONArray("chalaniDetail")));
                    break;
                case "Customer Feedback Alert To Operator":
                    JSONObject feedbackObj = new JSONObject(getIntent().getStringExtra("fcmMessage"));
                    // Replaces the generic view with the feedback layout, so the three sections
                    // set up above are not used for this title.
                    fcmView = inflater.inflate(R.layout.layout_customer_feedback, null);
                    TextView rating = fcmView.findViewById(R.id.tVRating);
                    // Shows the rating out of 5; for example, a rating of 4 reads "4 / 5".
                    rating.setText(feedbackObj.getString("rating") + " / " + "5");
                    TextView seat = fcmView.findViewById(R.id.tVSeats);
                    seat.setText(feedbackObj.getString("seat"));
                    TextView route = fcmView.findViewById(R.id.tVRoute);
                    route.setText(feedbackObj.getString("route"));
                    TextView passName = fcmView.findViewById(R.id.tVPaxName);
                    passName.setText(feedbackObj.getString("passenger"));
                    TextView tripDate = fcmView.findViewById(R.id.tVtripDate);
                    tripDate.setText(feedbackObj.getString("tripDate"));
                    TextView feedbackMsg = fcmView.findViewById(R.id.tVFeedback);
                    feedbackMsg.setText(feedbackObj.getString("feedback"));
                    break;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(fcmView);
            // Only the bus-number reminder gets a second button; every title gets the close
            // button.
            if (fcmTitle.equals("Add Bus No Remainder")) {
                dialogBuilder.setPositiveButton(getString(R.string.set_bus_number),
                        (dialog, which) -> openBusNumberSetup(busId[0], operatorId[0], dialog, which));
            }
            dialogBuilder.setNegativeButton(getString(R.string.close),
                    (dialog, which) -> dialog.dismiss());
            dialogBuilder.show();
        }
    }

    /**
     * Always uses request code 5, which onActivityResult checks before taking an updated trip
     * back.
     */
    @SuppressLint("RestrictedApi")
    private void startActivityWithAnimation(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.anim1, R.anim.anim2).toBundle();
            startActivityForResult(intent, 5, bundle);
        } else {
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Sends the bus id under the tripDetail key together with the operator id. It uses plain
     * startActivity, so no result comes back.
     */
    private void openBusNumberSetup(String busId, int operatorId, DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, BusNumberSetupActivity.class);
        intent.putExtra("tripDetail", busId);
        intent.putExtra("operatorId", operatorId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.anim1, R.anim.anim2).toBundle();
            startActivity(intent, bundle);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Reuses the last operators response every time the selector row is tapped.
     */
    private void onOperatorsClick(View v) {
        showOperatorSelection(operatorDto);
    }

    /**
     * Shows the dialog to choose operators.
     *
     * @param operatorDto operatorDTO
     */
    @SuppressLint("InflateParams")
    private void showOperatorSelection(OperatorDTO operatorDto) {
        // Builds a new adapter on each opening and keeps it in operatorsAdapter, which is the
        // adapter the search watcher filters.
        View selectionView = inflater.inflate(R.layout.layout_selection_dialog, null);
        EditText searchEditText = selectionView.findViewById(R.id.eTSearchList);
        addSearchWatcher(searchEditText);
        RecyclerView operatorsRecycler = selectionView.findViewById(R.id.rVData);
        operatorsRecycler.setLayoutManager(new LinearLayoutManager(activity));
        // The activity is passed as the OperatorCheckListener, so a tap on an operator reaches
        // onOperatorChecked, which closes this dialog.
        operatorsAdapter = new OperatorAdapter(activity, operatorDto.getOperators(), activity);
        operatorsRecycler.setAdapter(operatorsAdapter);
        operatorDialog = new AlertDialog.Builder(activity).setView(selectionView).create();
        operatorDialog.show();
    }

    /**
     * Add watcher events to search-edit text.
     *
     * @param searchEditText edit text to add the watcher to.
     */
    private void addSearchWatcher(EditText searchEditText) {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the operator list again on every keystroke with the whole current text;
                // the null check covers typing before an adapter exists.
                if (operatorsAdapter != null) {
                    operatorsAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Setup toolbar.
     */
    private void setupToolbar() {
        // Sends the date label, both arrows and the settings icon to onClick, and connects the
        // hamburger toggle to the drawer.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Views
        toolbarDate.setOnClickListener(activity);
        previousButton.setOnClickListener(activity);
        View imageViewSetting = findViewById(R.id.imageViewSetting);
        imageViewSetting.setOnClickListener(activity);
        View nextButton = findViewById(R.id.image_button_next);
        nextButton.setOnClickListener(activity);
        //Drawer
        drawerLayout = findViewById(R.id.drawerLayoutHome);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout,
                toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Brings the toggle icon in line with whether the drawer is currently open or closed.
        drawerToggle.syncState();
        //Navigation view items click listener
        navigationView = findViewById(R.id.navMenu);
        navigationView.setNavigationItemSelectedListener(activity);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewSetting:
                // Settings open only after a list has been shown, because tripsLoaded is set in
                // showTripsList.
                if (tripsLoaded) {
                    showSettingsDialog();
                } else {
                    Toast.makeText(activity, getString(R.string.setting_msg),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.image_button_next:
                // Calendar.add rolls over month and year ends, and no bound is checked here. Each
                // tap sends its own request, so two quick taps load the trips for two days ahead.
                selectedCalendar.add(Calendar.DATE, 1);
                loadTrips();
                break;
            case R.id.tVToolbarDate:
                String dateChoice = "";
                // Uses the same rule as updateDateLabel: with no stored value, or the Nepali label
                // stored, the Nepali picker opens.
                if (prefs.contains("dateSetting") && !prefs.getString("dateSetting", "").equals(TripsActivity.this.getString(R.string.nepali))) {
                    dateChoice = "english";
                } else {
                    dateChoice = "nepali";
                }
                if (dateChoice.equals("english")) {
                    //show english datepicker
                    DatePickerDialog dialog = new DatePickerDialog(activity, datePickerListener, selectedCalendar.get(Calendar.YEAR),
                            selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                } else {
                    //show nepali datepicker
                    showNepaliDatePicker();
                }
                break;
            case R.id.image_button_previous:
                selectedCalendar.add(Calendar.DATE, -1);
                loadTrips();
                break;
        }
    }

    /**
     * Fills the from and to spinners with the distinct route ends, in the order they first appear,
     * each after its placeholder. Every route is split at its first dash and both halves are
     * trimmed, so the code expects each route to contain a dash. For example, "A - B" adds A to
     * the from list and B to the to list, and a later "A - C" adds only C.
     */
    private void setupRouteFilters() {
        List<String> routesFrom = new ArrayList<>();
        List<String> routesTo = new ArrayList<>();
        routesFrom.add(getString(R.string.select_from));
        routesTo.add(getString(R.string.select_to));
        String fromRoute, toRoute, fullRoute;
        int dashPos;
        boolean routeFromNotExist, routeToNotExist;
        for (int i = 0; i < trips.size(); i++) {
            // Route is "from - to"
            fullRoute = trips.get(i).getRoute();
            dashPos = fullRoute.indexOf("-");
            toRoute = fullRoute.substring(dashPos + 1).trim();
            fromRoute = fullRoute.substring(0, dashPos).trim();
            routeFromNotExist = true;
            routeToNotExist = true;
            // A plain linear scan keeps duplicates out; the placeholder is part of the list being
            // scanned.
            for (int j = 0; j < routesFrom.size(); j++) {
                if (routesFrom.get(j).equals(fromRoute)) {
                    routeFromNotExist = false;
                    break;
                }
            }
            for (int j = 0; j < routesTo.size(); j++) {
                if (routesTo.get(j).equals(toRoute)) {
                    routeToNotExist = false;
                    break;
                }
            }
            if (routeToNotExist) {
                routesTo.add(toRoute);
            }
            if (routeFromNotExist) {
                routesFrom.add(fromRoute);
            }
        }
        ArrayAdapter<String> adapterFrom = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, routesFrom);
        ArrayAdapter<String> adapterTo = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, routesTo);
        adapterFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrom.setAdapter(adapterFrom);
        spinnerTo.setAdapter(adapterTo);
        // The filter row only appears once at least one list of trips has been shown.
        tripsFilterLayout.setVisibility(View.VISIBLE);
        spinnerTo.setOnItemSelectedListener(createFilterListener());
        spinnerFrom.setOnItemSelectedListener(createFilterListener());
    }

    /**
     * Both spinners share the same logic, and it reads both current selections on every change, so
     * a change on either side filters by the pair.
     */
    private AdapterView.OnItemSelectedListener createFilterListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String routeFrom = spinnerFrom.getSelectedItem().toString();
                String routeTo = spinnerTo.getSelectedItem().toString();
                String route, fromRoute, toRoute;
                int dashPos;
                List<TripsDTO> filteredTrips = new ArrayList<>();
                // The first spinner entries are the English or Nepali placeholders
                if (routeFrom.startsWith("\u092c\u093e\u091f") && routeTo.startsWith("\u0938\u092e\u094d\u092e") || routeFrom.startsWith("Select") && routeTo.startsWith("Select")) {
                    filteredTrips = trips;
                } else {
                    for (int i = 0; i < trips.size(); i++) {
                        TripsDTO tripsDTO = trips.get(i);
                        route = tripsDTO.getRoute();
                        dashPos = route.indexOf("-");
                        fromRoute = route.substring(0, dashPos).trim();
                        toRoute = route.substring(dashPos + 1).trim();
                        // Only the destination is chosen, so trips are matched on their to-end
                        // alone.
                        if (routeFrom.startsWith("Select") && !routeTo.startsWith("Select") ||
                                routeFrom.startsWith("\u092c\u093e\u091f") && !routeTo.startsWith("\u0938\u092e\u094d\u092e")) {
                            if (routeTo.equals(toRoute)) {
                                filteredTrips.add(tripsDTO);
                            }
                        } else if (!routeFrom.startsWith("Select") && routeTo.startsWith("Select") ||
                                !routeFrom.startsWith("\u092c\u093e\u091f") && routeTo.startsWith("\u0938\u092e\u094d\u092e")) {
                            if (routeFrom.equals(fromRoute)) {
                                filteredTrips.add(tripsDTO);
                            }
                        } else if (routeTo.equals(toRoute) && routeFrom.equals(fromRoute)) {
                            filteredTrips.add(tripsDTO);
                        }
                    }
                }
                // tripsAdapter exists at this point, because showTripsList creates it before it
                // calls setupRouteFilters.
                tripsAdapter.updateTrips(filteredTrips);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }


    /**
     * Offers optional sync of offline bookings.
     */
    private void offerSyncOfflineBookings() {
        // Creates the BSOP folder at the root of external storage when it is missing, then looks
        // for the file bsop-offline inside it.
        File bsopOffline = new File(Environment.getExternalStorageDirectory() + "/BSOP/");
        if (!bsopOffline.exists()) {
            if (!bsopOffline.mkdirs()) {
                bsopOffline.mkdirs();
            }
        }

        final File readFile = new File(bsopOffline, "bsop-offline");
        if (readFile.exists()) {
            String title = getString(R.string.offline_data_sync);
            String message = getString(R.string.offline_booking_pending) + "\n" + getString(R.string.upload_and_continue);
            // The dialog cannot be cancelled and has only the sync button, so it stays open until
            // the user starts the upload.
            AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, title, message);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.sync_offline_bookings), (dialog, which) -> readOfflineFileAndSync(readFile, dialog, which));
            builder.show();
        }
    }

    /**
     * Reads the whole file, putting a newline after each line, and hands the text to the upload. A
     * read error shows a dialog instead. The prompt is dismissed in both cases.
     */
    private void readOfflineFileAndSync(File readFile, DialogInterface dialog, int which) {
        StringBuilder text = new StringBuilder();
        try {
            FileReader fileReader = new FileReader(readFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                text.append(line).append('\n');
            }
            bufferedReader.close();
            syncOfflineBookings(text.toString());
        } catch (IOException e) {
            e.printStackTrace();
            String message = getString(R.string.error_reading_file);
            AppUtils.showMessageDialog(activity, getString(R.string.error), message);
        }
        dialog.dismiss();
    }

    private void syncOfflineBookings(String offlineTrips) {
        // The upload only goes ahead when isNetworkTypeAvailable reports mobile data; otherwise
        // the no-internet dialog is shown.
        if (AppUtils.isNetworkTypeAvailable(activity, ConnectivityManager.TYPE_MOBILE)) {
            progressDialog.show();
            ApiRequest request;
            try {
                // The file's text has to be a single JSON object, which is sent unchanged as the
                // POST body.
                JSONObject paramsObj = new JSONObject(offlineTrips);
                request = new ApiRequest(Request.Method.POST,
                        AppUtils.getDefaultIp(activity) + ApiUrls.offlineBookUrl,
                        paramsObj, syncResponseListener(), errorListener(false));
                AppUtils.applyDefaultRetryPolicy(request);
                requestQueue.add(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.showNoInternetDialog(activity);
        }
    }


    private Response.Listener<JSONObject> syncResponseListener() {
        return response -> handleSyncResponse(response);
    }

    private void handleSyncResponse(JSONObject response) {
        progressDialog.dismiss();
        System.out.println("response:: " + response);
        try {
            String status = response.getString("status");
            // Deletes the file only on success, so the upload is offered again after the next
            // operator load until the server accepts it.
            if (status.equals("success")) {
                new File(Environment.getExternalStorageDirectory() + "/BSOP/", "bsop-offline").delete();
                AppUtils.showMessageDialog(activity, getString(R.string.success),
                        getString(R.string.offline_booking_synced));
            } else {
                String message = response.getString("message");
                AppUtils.showMessageDialog(activity, getString(R.string.error), message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showResponseExceptionDialog(activity);
        }
    }

    /**
     * Passing true marks a trips request, so a failure also replaces the list with the error text;
     * the operators and sync requests pass false.
     */
    private Response.ErrorListener errorListener(boolean isTripAction) {
        return error -> handleError(isTripAction, error);
    }

    /**
     * Makes this operator the only one in selectedOperators and stores its name, roles as JSON,
     * and SMS flag. These writes come before updateMenuVisibility, which reads smsAuthorization
     * back from preferences.
     */
    private void selectOperator(OperatorDTO.OperatorsBean operator) {
        View navHeader = navigationView.getHeaderView(0);
        TextView operatorName = navHeader.findViewById(R.id.tVHeaderOpName);
        operatorName.setText(operator.getName());
        selectedOperators = new ArrayList<>();
        selectedOperators.add(operator);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("operatorSelected", operator.getName()).apply();
        editor.putString("roleArray", jsonParser.toJson(operator.getRole())).apply();
        editor.putBoolean("smsAuthorization", operator.isSmsAuthorization()).apply();
        loadTrips();
        updateMenuVisibility(operator);
    }


    /**
     * Clears useToday, so the next load uses selectedCalendar again. Then it stops the refresh
     * spinner, shows the error, for trip requests also puts the message in the list area, and
     * closes the progress dialog if it is showing.
     */
    private void handleError(boolean isTripAction, VolleyError error) {
        useToday = false;
        error.printStackTrace();
        refreshLayout.setRefreshing(false);
        AppUtils.showErrorDialog(activity, error);
        if (isTripAction && !useToday) {
            String errorMessage = AppUtils.getErrorMessage(error);
            showInfoMessage(errorMessage);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void onNepaliDatePicked(com.hornet.dateconverter.DatePicker.DatePickerDialog view, int year, int month, int day) {
        // The picker's month is moved up by one before conversion. The converted year, month and
        // day are then passed to Calendar.set as they are.
        int monthNow = month + 1;
        System.out.println(year + "-" + monthNow + "-" + day);
        com.hornet.dateconverter.DateConverter dateConverter = new com.hornet.dateconverter.DateConverter();
        com.hornet.dateconverter.PersianDate date = dateConverter.getEnglishDate(year, monthNow, day);
        //now selected calendar is in Eng date
        selectedCalendar.set(date.getYear(), date.getMonth(), date.getDay());
        loadTrips();
    }

    /**
     * Caps the picker at two months after today's date, with no lower limit, and does not start it
     * on selectedCalendar.
     */
    private void showNepaliDatePicker() {
        com.hornet.dateconverter.DateConverter dateConverter = new com.hornet.dateconverter.DateConverter();
        Calendar c = Calendar.getInstance();
        com.hornet.dateconverter.DatePicker.DatePickerDialog dpd = com.hornet.dateconverter.DatePicker.DatePickerDialog.newInstance(nepaliDatePickerListener);
        dpd.setScrollOrientation(com.hornet.dateconverter.DatePicker.DatePickerDialog.ScrollOrientation.VERTICAL);
        c.add(Calendar.MONTH, 2);
        dpd.setMaxDate(dateConverter.getNepaliDate(c));
        dpd.show(getSupportFragmentManager(), "DatePicker");
    }

    @SuppressLint("SetTextI18n")
    private void showNepaliDate() {
        com.hornet.dateconverter.DateConverter dateConverter = new com.hornet.dateconverter.DateConverter();
        com.hornet.dateconverter.PersianDate date = dateConverter.getNepaliDate(selectedCalendar);
        // Shows the Nepali date as day, month name and year, moving the converter's month up by
        // one for MonthNames.
        String modifiedDate = date.getDay() + " " + MonthNames.getMonthName(date.getMonth() + 1) + " " + date.getYear();
        toolbarDate.setText(modifiedDate);
    }

    /**
     * Only years before the current year are refused, so an earlier month of the current year is
     * still accepted and loaded.
     */
    private void onDatePicked(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (year >= currentCalendar.get(Calendar.YEAR)) {
            selectedCalendar.set(year, monthOfYear, dayOfMonth);
            loadTrips();
        } else {
            Toast.makeText(getApplicationContext(), "Selected Date is invalid", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates the date label before each request so it matches the date being fetched. The request
     * is only sent when mobile data is reported; otherwise the no-internet dialog appears.
     */
    public void loadTrips() {
        updateDateLabel();
        refreshLayout.setRefreshing(true);
        if (AppUtils.isNetworkTypeAvailable(activity, ConnectivityManager.TYPE_MOBILE)) {
            JSONObject paramsObj = new JSONObject();
            try {
                String targetDate;
                if (useToday) {
                    // In offline mode today's date is sent, whatever selectedCalendar holds.
                    targetDate = dateFormat.format(Calendar.getInstance().getTime());
                } else {
                    System.out.println("date:::: " + dateFormat.format(selectedCalendar.getTime()));
                    targetDate = dateFormat.format(selectedCalendar.getTime());
                }
                paramsObj.put("date", targetDate);
                paramsObj.put("mobileSrlNo", AppUtils.readDeviceId(activity));
                List<Integer> idList = new ArrayList<>();
                for (int i = 0; i < selectedOperators.size(); i++) {
                    idList.add(selectedOperators.get(i).getId());
                }
                // The id list is serialised by JsonConverter and parsed back into a JSONArray; for
                // example, ids 12 and 7 are sent as [12,7].
                JSONArray operatorsArray = new JSONArray(jsonParser.toJson(idList));
                paramsObj.put("idList", operatorsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiRequest request = new ApiRequest(Request.Method.POST,
                    AppUtils.getDefaultIp(activity) + ApiUrls.tripsUrl, paramsObj,
                    tripsResponseListener(), errorListener(true));
            AppUtils.applyDefaultRetryPolicy(request);
            requestQueue.add(request);
        } else {
            AppUtils.showNoInternetDialog(activity);
        }
    }

    private Response.Listener<JSONObject> tripsResponseListener() {
        return response -> handleTripsResponse(response);
    }

    /**
     * On success it rebuilds trips from the response, stores the agent name, and shows either the
     * list, the offline dialog or a no-trips message. On failure, code 3 asks the user to log out
     * and other codes show the server's message. The message also goes into the list area unless
     * this was an offline fetch. useToday is cleared at the end, even after a JSONException.
     */
    private void handleTripsResponse(JSONObject response) {
        refreshLayout.setRefreshing(false);
        System.out.println("response:: " + response);
        try {
            prefsEditor = prefs.edit();
            if (response.getString("status").equals("success")) {
                trips = new ArrayList<>();
                JSONArray tripsArray;
                tripsArray = response.getJSONArray("trips");
                String agentName = response.getString("agent");
                prefsEditor.putString("agentName", agentName).apply();
                for (int i = 0; i < tripsArray.length(); i++) {
                    TripsDTO trip;
                    trip = jsonParser.fromJson(tripsArray.getJSONObject(i).toString(), TripsDTO.class);
                    trips.add(trip);
                }
                // Stores the list in the static TripListHolder.trips as well, so a new instance of
                // this activity can show it in onCreate.
                TripListHolder.trips = trips;
                if (trips.size() > 0) {
                    if (useToday) {
                        showOfflineTrips();
                    } else {
                        showTripsList();
                    }
                } else {
                    showInfoMessage(getString(R.string.no_trips));
                }
            } else {
                String errorMessage = response.getString("message");
                int statusCode = response.getInt("code");
                if (statusCode == 3) {
                    String message = getString(R.string.account_details_changed);
                    AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.error), message);
                    builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onLogoutConfirmed(dialog, which));
                    builder.show();
                } else {
                    AppUtils.showMessageDialog(activity, getString(R.string.error), errorMessage);
                }
                if (!useToday) {
                    showInfoMessage(errorMessage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        useToday = false;
    }

    /**
     * Uses the editor created at the start of handleTripsResponse to mark the user as logged out,
     * then opens registration without finishing this activity.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        prefsEditor.putBoolean("loggedIn", false).apply();
        startActivityWithAnimation(new Intent(activity, RegistrationActivity.class));
    }

    /**
     * Shows English dates only when a stored setting differs from the Nepali label; in every other
     * case the Nepali date is shown.
     */
    private void updateDateLabel() {
        if (prefs.contains("dateSetting") && !prefs.getString("dateSetting", "").equals(TripsActivity.this.getString(R.string.nepali))) {
            String selectedDate = dateFormat.format(selectedCalendar.getTime());
            String modifiedDate = formatDate(selectedDate);
            toolbarDate.setText(modifiedDate);
        } else {
            showNepaliDate();
        }
    }

    /**
     * Rewrites a yyyy-MM-dd string as day, abbreviated month and year in the default locale, so
     * the day loses any leading zero. Input that cannot be parsed is returned as it was.
     */
    @SuppressLint("SimpleDateFormat")
    public String formatDate(String dateStr) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat fmtOut = new SimpleDateFormat("d MMM yyyy");
        Date date = null;
        try {
            date = fmt.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateStr;
        }
        return fmtOut.format(date);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent = null;
        switch (itemId) {
            case R.id.summaryReport:
                intent = new Intent(activity, SummaryReportActivity.class);
                break;
            case R.id.smsReport:
                intent = new Intent(activity, SMSReportActivity.class);
                break;
            case R.id.cancelReport:
                intent = new Intent(activity, CancelReportActivity.class);
                break;
            case R.id.openDateForm:
                intent = new Intent(activity, OpenDateFormActivity.class);
                break;
            case R.id.openDateReport:
                intent = new Intent(activity, OpenFormReportActivity.class);
                break;
            case R.id.roleSetting:
                intent = new Intent(activity, RoleSettingActivity.class);
                break;
            case R.id.userSetting:
                intent = new Intent(activity, UsersActivity.class);
                break;
            case R.id.trackBus:
                intent = new Intent(activity, TrackBusActivity.class);
                break;
            case R.id.staffDuty:
                intent = new Intent(activity, StaffDutyRosterActivity.class);
                break;
            case R.id.goOffline:
                // Closing the drawer is left to enableOfflineMode, which only runs once storage
                // permission is granted.
                checkStoragePermission();
                return false;
            case R.id.openChangeLanguage:
                LanguageSelector.showLanguageDialog(activity);
                drawerLayout.closeDrawers();
                return false;
            case R.id.setting:
                showSettingsDialog();
                drawerLayout.closeDrawers();
                return false;
            case R.id.notification:
                intent = new Intent(activity, NotificationsActivity.class);
                break;
            case R.id.tripImage:
                intent = new Intent(activity, AddImageActivity.class);
                break;
            case R.id.customerReview:
                intent = new Intent(activity, ReviewListActivity.class);
                break;
            case R.id.templateSetting:
                intent = new Intent(activity, TemplateSetupActivity.class);
                break;
            default:
                return false;
        }
        startActivityForOperator(intent);
        return false;
    }

    /**
     * Starts activity with selected operator to navigation drawer item.
     *
     * @param intent intent and target activity
     */
    private void startActivityForOperator(Intent intent) {
        if (selectedOperator != null) {
            intent.putExtra("operatorDTO", selectedOperator);
            startActivityWithAnimation(intent);
        } else {
            AppUtils.showMessageDialog(activity, getString(R.string.info), getString(R.string.select_operator));
        }
        drawerLayout.closeDrawers();
    }

    @SuppressLint("InflateParams")
    public void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View settingsView = inflater.inflate(R.layout.layout_setting, null);
        builder.setView(settingsView);
        settingDialogInit(settingsView);
        builder.setCancelable(false);
        settingDialog = builder.create();
        restoreCheckState(passengerNameCheck, "passengerName");
        restoreCheckState(passengerPhoneCheck, "passengerPhoneNum");
        restoreCheckState(pickupPointCheck, "pickUpPoint");
        restoreCheckState(agentNameCheck, "checkAgentName");
        restoreCheckState(ticketNumberCheck, "ticketNumber");
        restoreCheckState(remarksCheck, "remarks");
        restoreCheckState(otherDetailsCheck, "otherDetails");
        settingsView.findViewById(R.id.rLSettingDate).setOnClickListener(settingsClickListener);
        settingsView.findViewById(R.id.imageViewClose).setOnClickListener(settingsClickListener);
        settingsView.findViewById(R.id.buttonSettings).setOnClickListener(settingsClickListener);
        settingsView.findViewById(R.id.rLSettingPaxInfo).setOnClickListener(settingsClickListener);
        settingDialog.show();
    }

    /**
     * Points the shared widget fields at the newly inflated settings view, replacing references to
     * any earlier dialog.
     */
    public void settingDialogInit(View settingDialogView) {
        dateRadioGroup = settingDialogView.findViewById(R.id.radioGroupDate);
        passengerInfoLayout = settingDialogView.findViewById(R.id.lLPassengerInfo);
        remarksCheck = settingDialogView.findViewById(R.id.checkboxRemarks);
        nepaliDateRadio = settingDialogView.findViewById(R.id.radioButtonNepali);
        agentNameCheck = settingDialogView.findViewById(R.id.checkboxAgentName);
        englishDateRadio = settingDialogView.findViewById(R.id.radioButtonEnglish);
        pickupPointCheck = settingDialogView.findViewById(R.id.checkboxPickupPoint);
        dateSettingArrow = settingDialogView.findViewById(R.id.imageViewSettingDate);
        infoSettingArrow = settingDialogView.findViewById(R.id.imageViewSettingInfo);
        ticketNumberCheck = settingDialogView.findViewById(R.id.checkboxTicketNumber);
        otherDetailsCheck = settingDialogView.findViewById(R.id.checkboxOtherDetails);
        passengerNameCheck = settingDialogView.findViewById(R.id.checkboxPassengerName);
        passengerPhoneCheck = settingDialogView.findViewById(R.id.checkboxPassengerPhoneNum);
    }

    /**
     * A user or operator with admin rights sees the role, user and summary items; anyone else sees
     * summary only with the summary permission. SMS is then set from both the SMS ticket
     * permission and the stored SMS flag, which overrides the earlier setting. Because && binds
     * tighter than ||, offline mode shows for admin users, or for operators that are not admins
     * and have the offline permission; for example, a non-admin user with an admin operator does
     * not see it.
     */
    private void updateMenuVisibility(OperatorDTO.OperatorsBean operator) {
        Menu navMenu = navigationView.getMenu();
        MenuItem menuSMS = navMenu.findItem(R.id.smsReport);
        MenuItem menuOffline = navMenu.findItem(R.id.goOffline);
        MenuItem menuAdmin = navMenu.findItem(R.id.roleSetting);
        MenuItem menuUser = navMenu.findItem(R.id.userSetting);
        MenuItem menuSummary = navMenu.findItem(R.id.summaryReport);
        if (isAdmin || operator.isAdmin()) {
            menuSMS.setVisible(true);
            menuUser.setVisible(true);
            menuAdmin.setVisible(true);
            menuSummary.setVisible(true);
        } else {
            menuAdmin.setVisible(false);
            menuUser.setVisible(false);
            if (AppUtils.hasPermission(activity, ActionPermission.SUMMARY_REPORT.getValue())) {
                menuSummary.setVisible(true);
            } else {
                menuSummary.setVisible(false);
            }
        }
        boolean hasSmsTicketsPermission = AppUtils.hasPermission(activity, ActionPermission.SMS_MTICKET.getValue());
        boolean hasSmsPermission = prefs.getBoolean("smsAuthorization", false);
        menuSMS.setVisible(hasSmsTicketsPermission && hasSmsPermission);
        if (isAdmin || AppUtils.hasPermission(activity, ActionPermission.OFFLINE_TICKETING.getValue()) && !operator.isAdmin()) {
            menuOffline.setVisible(true);
        } else {
            menuOffline.setVisible(false);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onOperatorChecked(OperatorDTO.OperatorsBean operatorsBean, boolean checked) {
        selectedOperator = operatorsBean;
        TextView selectedOp = findViewById(R.id.tVSelectedOP);
        selectedOp.setText(operatorsBean.getName());
        selectOperator(operatorsBean);
        operatorDialog.dismiss();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the storage request made in checkStoragePermission. A grant starts offline
        // mode. A denial shows a dialog that cannot be cancelled, and its OK button asks for the
        // permission again.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableOfflineMode();
            } else {
                AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.info),
                        getString(R.string.permission_offline_mode));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onPermissionDialogOk(dialog, which));
                builder.show();
            }
        }
    }

    private void onPermissionDialogOk(DialogInterface dialog, int which) {
        dialog.dismiss();
        checkStoragePermission();
    }

    /**
     * Permission is checked at run time only from Android M onward; on older versions offline mode
     * starts straight away.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            } else {
                enableOfflineMode();
            }
        } else {
            enableOfflineMode();
        }
    }

    /**
     * Setting useToday before loadTrips makes that request fetch today's trips and show them in
     * the offline dialog.
     */
    private void enableOfflineMode() {
        drawerLayout.closeDrawers();
        useToday = true;
        loadTrips();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && data.getBooleanExtra("update", false)) {
            int selectedPos = data.getIntExtra("selectedTrip", 0);
            trips.set(trips.indexOf(tripsAdapter.getTrips().get(selectedPos)), data.getParcelableExtra("toChange"));
            showTripsList();
        }
    }

    @SuppressLint("InflateParams")
    private void showOfflineTrips() {
        View offlineTripsView = LayoutInflater.from(activity).inflate(R.layout.layout_offline_trips, null);
        RecyclerView offlineTripsRecycler = offlineTripsView.findViewById(R.id.rVOfflineTrips);
        offlineTripsRecycler.setLayoutManager(new LinearLayoutManager(activity));
        offlineTripsRecycler.setAdapter(new OfflineTripsAdapter(activity, trips));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(offlineTripsView);
        builder.setPositiveButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Showing the data in recycler view
     */
    public void showTripsList() {
        tripsRecycler.setLayoutManager(new LinearLayoutManager(activity));
        tripsAdapter = new BusTripsAdapter(activity, trips, selectedCalendar, selectedOperator);
        tripsRecycler.setAdapter(tripsAdapter);
        tripsRecycler.setVisibility(View.VISIBLE);
        noTripLayout.setVisibility(View.GONE);
        setupRouteFilters();
        tripsLoaded = true;
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(activity, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips);
        initViews();
        setupToolbar();
        loadOperators();
        try {
            showFcmNotification();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trips = TripListHolder.trips;
        // useToday is still false at this point, so a cached non-empty list goes to the main list,
        // and an empty one shows the prompt to select an operator.
        if (trips.size() > 0) {
            if (useToday) {
                showOfflineTrips();
            } else {
                showTripsList();
            }
        } else {
            showInfoMessage(getString(R.string.select_operator_msg));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's home button goes through onBackPressed, so it follows the same press-twice
        // rule.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
