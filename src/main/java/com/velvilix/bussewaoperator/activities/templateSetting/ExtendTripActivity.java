/*
 * An Android screen that takes a trip template from the launching intent, lets the operator edit
 * it in a two-step form, and posts it to the server to extend the trip. onCreate binds views,
 * wires click and text listeners, then requests passenger details; only after that response does
 * populateFromTemplate assign the shared template field and fill the form. Text watchers, pickers
 * and dialogs write every edit straight into that template, while a sliding route panel edits
 * pickup and drop points against snapshot copies that are restored on cancel and refreshed on
 * save. Bus name and vehicle type dialogs load options from the server and post either a chosen
 * entry or a new one. The final submit serializes the whole template with Gson, adds the operator
 * id, and finishes with RESULT_OK when the server answers status 1.
 */
package com.velvilix.bussewaoperator.activities.templateSetting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;


import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import lib.request.queue.core.RequestQueueProvider;

import com.velvilix.bussewaoperator.R;
import app.roles.RoleCheckAdapter;
import app.trips.templates.DropPointsAdapter;
import app.trips.templates.PickupPointsAdapter;
import app.trips.templates.TripDatesAdapter;
import app.enums.ViewPermission;
import app.ui.listeners.SeatSelectionListener;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TripTemplateDTO;
import com.google.android.material.textfield.TextInputLayout;
import com.hornet.dateconverter.PersianDate;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendTripActivity extends AppCompatActivity implements View.OnClickListener, SeatSelectionListener {
    /**
     * Mode codes that addTextWatcher and addStationWatcher compare to decide which template field
     * a listener writes; the values only need to be distinct from each other.
     */
    private final int busTypeMode = 0;
    private final int busNameMode = 1;
    private final int departTimeMode = 2;
    private final int subDescMode = 3;
    private final int destinationMode = 4;
    private final int departureMode = 5;
    private final int fromDateMode = 6;
    private final int toDateMode = 7;
    /**
     * Kept as a field so anonymous classes and lambdas can pass the activity as Context or
     * OnClickListener, where a bare this would mean the inner object.
     */
    private ExtendTripActivity activity = this;
    /**
     * Set true by fetchPassengerTypes and not cleared anywhere here, so from then on handleError
     * answers any failed request with the retry dialog that refetches passenger types.
     */
    private boolean fetchingPrices = false;
    private RequestQueue requestQueue;
    private OperatorDTO.OperatorsBean operator;
    /**
     * The picked from and to days, kept so onDatePicked can check a new pick against the other end
     * of the range.
     */
    private Calendar fromCalendar, toCalendar;
    private TextView selectRouteView, busTypeView, busNameView, dateFromView, dateToView, departTimeView;
    private EditText subDescEdit, departureEdit, destinationEdit;
    private ScrollView pickupScroll;
    private androidx.appcompat.app.AlertDialog progressDialog;
    private LinearLayout restLayout, paxDetailsLayout;
    private RadioButton dayRadio, nightRadio;
    private Button nextButton, addButton;
    private CardView stepOneCard, stepTwoCard;
    private RelativeLayout mainLayout, selectOperatorLayout;
    private TextView stepCountView;
    private SimpleDateFormat dateFormat;
    /**
     * pickupDetailArray holds the passenger type list that PickupPointsAdapter receives and stays
     * null unless a multi-price fetch succeeded; passengerDetailArray holds the passenger details
     * shown in the selection dialog.
     */
    private JSONArray pickupDetailArray, passengerDetailArray;
    private Gson gson;
    /**
     * Maps each option's display text to its server id; rebuilt whenever buildSetupSpinner runs,
     * and two options with the same text collapse to one key holding the later id.
     */
    private HashMap<String, Integer> detailIdMap;
    private TripTemplateDTO template;
    /**
     * Deep copies of the template's drop and pickup points taken by copyPointLists;
     * restoreRoutePoints copies them back when the route panel is closed without saving.
     */
    private List<TripTemplateDTO.DropPointsBean> dropPointList;
    private List<TripTemplateDTO.PickupPointsBean> pickupPointList;
    /**
     * Holds just the template being edited; handleUpdateResponse replaces the matching entry after
     * a bus setup change.
     */
    private List<TripTemplateDTO> templateList;
    /**
     * The yyyy-MM-dd form of the converted picked date, or the date placeholder after a rejected
     * pick; the date watchers copy these, not the view text, into the template.
     */
    private String fromDateText = "", toDateText = "";
    private int detailType;
    /**
     * These values double as the typeId sent to the server and as the detailType that selects
     * which dialog texts and template bean are used.
     */
    private int busNameType = 1, busTypeType = 2;
    /**
     * needsPassengerLoad is never set false here, so each opening of the passenger dialog rebuilds
     * passengerIds from the template.
     */
    private boolean selectAllChecked = false, needsPassengerLoad = true;
    private List<String> passengerIds;
    /**
     * Holds the localized pickup_point or drop_point label; every branch compares it
     * case-insensitively with pickup_point and treats anything else as drop points.
     */
    private String activeListKind = "";
    /**
     * Label of the bus setup currently open, used in dialog texts, hints and success messages and
     * to pick the bus name or vehicle type branch.
     */
    private String setupLabel = "";

    /**
     * The main layout is shown first so it sits behind the panel as it slides down; the panel is
     * only hidden once the animation ends so the slide stays visible.
     */
    public void hidePickupPanel() {
        mainLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.top_to_bottom);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                pickupScroll.setFocusable(false);
                pickupScroll.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        pickupScroll.startAnimation(animation);
    }

    /**
     * getSupportActionBar is read right after setSupportActionBar, so it returns the toolbar just
     * installed.
     */
    public void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.trip_setup));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Opens a 12-hour picker preset to the current time and writes the chosen time as hh:mm a into
     * departTimeView, whose departTimeMode watcher then stores it in the template; in an English
     * locale 14:05 is written as 02:05 PM.
     */
    public void showTimePicker() {
        final Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // The time is applied only while the picker view is on screen.
                if (timePicker.isShown()) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                    Date time = calendar.getTime();
                    departTimeView.setText(simpleDateFormat.format(time));
                }
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, listener, hourOfDay, minute, false);
        timePickerDialog.setTitle(getString(R.string.choose_time));
        // Clears the window background so only the themed dialog content shows.
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        timePickerDialog.show();
    }

    /**
     * Back closes the route panel first (restoring its snapshot), then returns from step two to
     * step one, and only otherwise leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (pickupScroll.getVisibility() == View.VISIBLE) {
            restoreRoutePoints();
            hidePickupPanel();
        } else if (stepCountView.getText().toString().equalsIgnoreCase(getString(R.string.step_2_of_2))) {
            showStepOne();
            nextButton.setText(getString(R.string._continue));
            stepCountView.setText(getString(R.string.step_1_of_2));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Single click handler for every view registered in setClickListeners; each case returns at
     * once, and check collects the outcome of the route form validation under btnSave.
     */
    @Override
    @SuppressLint({"SetTextI18n", "NonConstantResourceId"})
    public void onClick(View view) {
        boolean check = true;
        switch (view.getId()) {
            // Appends an empty point to the active list on the template itself, then rebuilds the
            // adapter so the new blank row appears.
            case R.id.btnAdd:
                if (activeListKind.equalsIgnoreCase(getString(R.string.pickup_point))) {
                    TripTemplateDTO.PickupPointsBean pointsBean = new TripTemplateDTO.PickupPointsBean();
                    List<TripTemplateDTO.PickupPointsBean> pickupPoints = template.getPickupPoints();
                    pickupPoints.add(pointsBean);
                    template.setPickupPoints(pickupPoints);
                } else {
                    TripTemplateDTO.DropPointsBean bean = new TripTemplateDTO.DropPointsBean();
                    List<TripTemplateDTO.DropPointsBean> dropPoints = template.getDropPoints();
                    dropPoints.add(bean);
                    template.setDropPoints(dropPoints);
                }
                refreshRouteList();
                return;
            // Both bus setup buttons store the type code and label first, because loadBusSetup,
            // the response handler and the dialog all read detailType and setupLabel.
            case R.id.btnAddBusName:
                detailType = busNameType;
                setupLabel = getString(R.string.bus_name);
                loadBusSetup(detailType);
                return;
            case R.id.btnAddBusType:
                detailType = busTypeType;
                setupLabel = getString(R.string.bus_type);
                loadBusSetup(detailType);
                return;
            // Checks the active route list before accepting it; a failing point only clears check,
            // so the loop still runs to the end and a later multi-price point with no price can
            // still show its own error dialog.
            case R.id.btnSave:
                if (activeListKind.equalsIgnoreCase(getString(R.string.pickup_point))) {
                    check = true;
                    int i = 0;
                    while (true) {
                        if (i >= template.getPickupPoints().size()) {
                            break;
                        }
                        TripTemplateDTO.PickupPointsBean pickupPointsBean = template.getPickupPoints().get(i);
                        // Every pickup point needs both a place and a time; the price check below
                        // applies only to points whose route flag is set.
                        if (AppUtils.isEmpty(pickupPointsBean.getPoint()) || AppUtils.isEmpty(pickupPointsBean.getTime())) {
                            check = false;
                        } else if (pickupPointsBean.isRouteFlg()) {
                            // Multi-price points need at least one entry above zero; for example
                            // prices 0, 0, 150 pass at the third entry, while a null or all-zero
                            // list stops the save with a dialog naming the point.
                            if (template.isMultiPrice()) {
                                boolean hasPrice = false;
                                if (pickupPointsBean.getTicketPriceList() != null) {
                                    int priceIndex = 0;
                                    while (true) {
                                        if (priceIndex >= pickupPointsBean.getTicketPriceList().size()) {
                                            break;
                                        } else if (pickupPointsBean.getTicketPriceList().get(priceIndex).getTicketPrice() > 0) {
                                            hasPrice = true;
                                            break;
                                        } else {
                                            priceIndex++;
                                        }
                                    }
                                }
                                if (!hasPrice) {
                                    AppUtils.showMessageDialog(activity, getString(R.string.error), getString(R.string.set_price_for_one_point) + " " + pickupPointsBean.getPoint());
                                    return;
                                }
                            } else if (pickupPointsBean.getTicketPrice() == 0) {
                                check = false;
                            }
                        }
                        i++;
                    }
                } else {
                    // Drop points need a place name, and a nonzero ticket price unless the
                    // template is multi-price.
                    int dropIndex = 0;
                    while (true) {
                        if (dropIndex >= template.getDropPoints().size()) {
                            break;
                        }
                        TripTemplateDTO.DropPointsBean dropPointsBean = template.getDropPoints().get(dropIndex);
                        if (AppUtils.isEmpty(dropPointsBean.getPoint())) {
                            check = false;
                        }
                        if (!template.isMultiPrice() && dropPointsBean.getTicketPrice() == 0) {
                            check = false;
                        }
                        dropIndex++;
                    }
                }
                // On success the snapshots are retaken from the template, so a later cancel
                // restores to this saved state instead of an older one.
                if (check) {
                    copyPointLists();
                    hidePickupPanel();
                    return;
                }
                AppUtils.showMessageDialog(activity, getString(R.string.info), getString(R.string.fill_entire_form));
                return;
            // restLayout becomes visible only once populateFromTemplate has run, so before that
            // the button just asks to select a template.
            case R.id.buttonNext:
                if (restLayout.getVisibility() == View.VISIBLE) {
                    // The button label records the step: continue moves to step two and relabels
                    // it finish, and pressing finish runs validation and submission.
                    if (nextButton.getText().toString().equalsIgnoreCase(getString(R.string._continue))) {
                        stepCountView.setText(getString(R.string.step_2_of_2));
                        showStepTwo();
                        nextButton.setText(getString(R.string.finish));
                        return;
                    }
                    validateAndSubmit();
                    return;
                }
                AppUtils.showMessageDialog(activity, getString(R.string.select_template), getString(R.string.select_template_msg));
                return;
            // Closing the panel discards unsaved point edits by restoring the snapshot for the
            // active list.
            case R.id.iVClosePickup:
                restoreRoutePoints();
                hidePickupPanel();
                return;
            case R.id.iVShowDates:
                showAvailableDates();
                return;
            // Id 0 sets the range start and id 1 the range end; onDatePicked receives the same id.
            case R.id.lLDateFrom:
                showDatePicker(0);
                return;
            case R.id.lLDateTo:
                showDatePicker(1);
                return;
            case R.id.lLPaxDetails:
                showPassengerSelection();
                return;
            // activeListKind must be set before showRoutePanel, because refreshRouteList reads it
            // to pick the adapter, header and add button text.
            case R.id.rLDrop:
                activeListKind = getString(R.string.drop_point);
                showRoutePanel();
                return;
            case R.id.rLPickup:
                activeListKind = getString(R.string.pickup_point);
                showRoutePanel();
                return;
            // Same step-one reset as the back key performs from step two.
            case R.id.tVBack:
                showStepOne();
                nextButton.setText(getString(R.string._continue));
                stepCountView.setText(getString(R.string.step_1_of_2));
                return;
            case R.id.tVDepartTime:
                showTimePicker();
                return;
            default:
                return;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: dates, then departure
     * station, then destination station.
     */
    private void validateAndSubmit() {
        boolean check;
        String message;
        // A date still equal to the placeholder string means that end of the range was never
        // picked or a pick was rejected.
        if (template.getFromDate().equalsIgnoreCase(getString(R.string.date)) || template.getToDate().equalsIgnoreCase(getString(R.string.date))) {
            check = false;
            message = getString(R.string.select_from_to);
        } else if (template.getDepartureStation().isEmpty()) {
            check = false;
            message = getString(R.string.select_departure_station);
        } else if (template.getDestinationStation().isEmpty()) {
            check = false;
            message = getString(R.string.select_destination_station);
        } else {
            check = true;
            message = "";
        }
        if (check) {
            submitTrip();
        } else {
            AppUtils.showMessageDialog(activity, getString(R.string.info), message);
        }
    }

    /**
     * Opens a dialog listing passenger details with check boxes, seeded from the template's id
     * list; the template changes only when Done is pressed.
     */
    @SuppressLint("InflateParams")
    private void showPassengerSelection() {
        View inflate = LayoutInflater.from(activity).inflate(R.layout.layout_set_routes_to_users, null);
        RecyclerView recyclerView = inflate.findViewById(R.id.rVRoutes);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Ids are held as strings for the adapter and the selection callback, and are parsed back
        // to integers on Done.
        if (needsPassengerLoad) {
            passengerIds = new ArrayList<>();
            for (int i = 0; i < template.getPassengerDetailIdList().size(); i++) {
                passengerIds.add(template.getPassengerDetailIdList().get(i).toString());
            }
        }
        RoleCheckAdapter roleCheckAdapter = new RoleCheckAdapter(activity, passengerDetailArray, activity, passengerIds);
        recyclerView.setAdapter(roleCheckAdapter);
        // Select all starts checked only when every detail is selected, for example 3 ids against
        // 3 details.
        selectAllChecked = passengerDetailArray.length() == passengerIds.size();
        CheckBox checkBox = inflate.findViewById(R.id.cBSelectAll);
        checkBox.setChecked(selectAllChecked);
        // Toggling select all passes the new state to the adapter for every row.
        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            selectAllChecked = isChecked;
            roleCheckAdapter.selectAll(isChecked);
        });
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setView(inflate);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        // Done turns the string ids back into integers and stores them on the template; closing
        // the dialog any other way leaves the template's list unchanged, and the next opening
        // rebuilds passengerIds from it.
        inflate.findViewById(R.id.btnDone).setOnClickListener(view -> {
            dialog.dismiss();
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < passengerIds.size(); i++) {
                list.add(Integer.parseInt(passengerIds.get(i)));
            }
            template.setPassengerDetailIdList(list);
        });
    }

    /**
     * Ties each form field to its template field so the template always holds what is shown; the
     * shift group stores the text of the checked radio button, which also fires when
     * populateFromTemplate checks Day or Night.
     */
    private void setupTextWatchers() {
        addTextWatcher(dateToView, toDateMode);
        addTextWatcher(dateFromView, fromDateMode);
        addTextWatcher(busNameView, busNameMode);
        addTextWatcher(busTypeView, busTypeMode);
        addTextWatcher(departTimeView, departTimeMode);
        addStationWatcher(subDescEdit, subDescMode);
        addStationWatcher(departureEdit, departureMode);
        addStationWatcher(destinationEdit, destinationMode);
        ((RadioGroup) findViewById(R.id.rGShift)).setOnCheckedChangeListener((radioGroup, i) -> {
            template.setShift(((RadioButton) findViewById(i)).getText().toString());
        });
    }

    /**
     * onTextChanged also fires on programmatic setText, so filling the form or picking a date
     * updates the template too.
     */
    private void addTextWatcher(TextView textView, int mode) {
        textView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            // Bus name and type edits rename the bean already on the template, keeping its id.
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (mode == busNameMode) {
                    TripTemplateDTO.BusNameBean busName = template.getBusName();
                    busName.setName(charSequence.toString());
                    template.setBusName(busName);
                } else if (mode == busTypeMode) {
                    TripTemplateDTO.BusTypeBean busType = template.getBusType();
                    busType.setName(charSequence.toString());
                    template.setBusType(busType);
                } else if (mode == departTimeMode) {
                    template.setDepartureTime(charSequence.toString());
                } else if (mode == fromDateMode) {
                    template.setFromDate(fromDateText);
                } else if (mode == toDateMode) {
                    template.setToDate(toDateText);
                }
            }
        });
    }

    /**
     * Same pattern as addTextWatcher for the editable station and sub-description fields, copying
     * the typed text as it changes.
     */
    private void addStationWatcher(EditText editText, int mode) {
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (mode == departureMode) {
                    template.setDepartureStation(charSequence.toString());
                } else if (mode == destinationMode) {
                    template.setDestinationStation(charSequence.toString());
                } else if (mode == subDescMode) {
                    template.setSubDescription(charSequence.toString());
                }
            }
        });
    }

    /**
     * Shows the template's available dates in a dialog, or a message when the list is empty.
     */
    private void showAvailableDates() {
        List<TripTemplateDTO.TripAvailableDatesBean> tripAvailableDates = template.getTripAvailableDates();
        if (tripAvailableDates.size() > 0) {
            View inflate = LayoutInflater.from(activity).inflate(R.layout.layout_template_dates, null);
            RecyclerView recyclerView = inflate.findViewById(R.id.rVDates);
            // The dates are laid out three per row.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
            recyclerView.setAdapter(new TripDatesAdapter(activity, tripAvailableDates));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(inflate);
            builder.setPositiveButton(getString(R.string.close), (dialogInterface, i) -> dialogInterface.dismiss());
            builder.show();
            return;
        }
        AppUtils.showMessageDialog(activity, getString(R.string.trip_date), getString(R.string.no_dates_to_show));
    }

    /**
     * Opens the date picker limited to the span from today to two calendar months ahead, both
     * bounds converted with the library's getNepaliDate.
     */
    private void showDatePicker(int id) {
        // The lambda carries id so one callback can serve both the from and the to field.
        com.hornet.dateconverter.DatePicker.DatePickerDialog datePickerDialog = com.hornet.dateconverter.DatePicker.DatePickerDialog.newInstance((datePicker, year, month, dayOfMonth) -> {
            ExtendTripActivity.this.onDatePicked(id, datePicker, year, month, dayOfMonth);
        });
        com.hornet.dateconverter.DateConverter converter = new com.hornet.dateconverter.DateConverter();
        Calendar instance = Calendar.getInstance();
        // The same Calendar is moved forward two months for the maximum and then back two months
        // for the minimum.
        instance.add(Calendar.MONTH, 2);
        datePickerDialog.setMaxDate(converter.getNepaliDate(instance));
        instance.add(Calendar.MONTH, -2);
        datePickerDialog.setMinDate(converter.getNepaliDate(instance));
        datePickerDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Converts the picked day with getEnglishDate, rejects it when it would invert the range, then
     * stores the formatted value and updates the view.
     */
    private void onDatePicked(int id, com.hornet.dateconverter.DatePicker.DatePickerDialog datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Display text built from the picker's own values; monthOfYear is shifted by one, and the
        // converter is also given the shifted month.
        String str = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        PersianDate convertedDate = new com.hornet.dateconverter.DateConverter().getEnglishDate(year, monthOfYear + 1, dayOfMonth);
        Calendar instance = Calendar.getInstance();
        // Only the picked day counts, not the time of day it was picked at.
        instance.clear();
        instance.set(convertedDate.getYear(), convertedDate.getMonth(), convertedDate.getDay());
        if (id == 0) {
            fromCalendar = instance;
            // An error needs both a real to date already shown and the new from day strictly after
            // it; the same day on both ends is accepted.
            if (!(dateToView.getText().toString().equals(getString(R.string.date)) || !instance.after(toCalendar))) {
                AppUtils.showMessageDialog(activity, getString(R.string.error), getString(R.string.to_section));
                str = getString(R.string.date);
            }
            // On rejection the placeholder is both shown and stored, so validateAndSubmit reports
            // the range as unset.
            fromDateText = str.equals(getString(R.string.date)) ? str : dateFormat.format(instance.getTime());
            // setText runs last because it fires the fromDateMode watcher, which copies
            // fromDateText into the template.
            dateFromView.setText(str);
            return;
        }
        // Mirror of the from branch: a to day strictly before a shown from date is rejected.
        toCalendar = instance;
        if (!(dateFromView.getText().toString().equals(getString(R.string.date)) || !instance.before(fromCalendar))) {
            AppUtils.showMessageDialog(activity, getString(R.string.error), getString(R.string.from_section));
            str = getString(R.string.date);
        }
        toDateText = str.equals(getString(R.string.date)) ? str : dateFormat.format(instance.getTime());
        dateToView.setText(str);
    }

    /**
     * Slides step two out to the right and pops step one back in.
     */
    private void showStepOne() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.pop_up_anim);
        stepTwoCard.startAnimation(AppUtils.createSlideOutToRight());
        stepTwoCard.setVisibility(View.GONE);
        stepOneCard.startAnimation(animation);
        stepOneCard.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks step one away while step two slides in from the right.
     */
    private void showStepTwo() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shrink_n_fade_anim);
        stepTwoCard.setAnimation(AppUtils.createSlideInFromRight());
        stepTwoCard.setVisibility(View.VISIBLE);
        stepOneCard.startAnimation(animation);
        stepOneCard.setVisibility(View.GONE);
    }

    /**
     * The progress dialog is dismissed by handleCreateResponse or handleError.
     */
    private void submitTrip() {
        try {
            progressDialog.show();
            // The whole template goes through Gson and back into org.json so operatorId can be
            // added alongside its fields.
            JSONObject jSONObject = new JSONObject(gson.toJson(template));
            jSONObject.put("operatorId", operator.getId());
            ApiRequest request = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.extendTripUrl, jSONObject, createResultListener(), createErrorListener());
            AppUtils.applyDefaultRetryPolicy(request);
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createResultListener() {
        return this::handleCreateResponse;
    }

    /**
     * Status 1 shows a non-cancelable success dialog whose OK resets the form to step one, returns
     * RESULT_OK and closes the screen; any other status shows the server message.
     */
    private void handleCreateResponse(JSONObject jSONObject) {
        progressDialog.dismiss();
        System.out.println("response:: " + jSONObject);
        try {
            if (jSONObject.getInt("status") == 1) {
                AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.success), jSONObject.getString("message"));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                    stepOneCard.setVisibility(View.VISIBLE);
                    stepTwoCard.setVisibility(View.GONE);
                    restLayout.setVisibility(View.GONE);
                    stepCountView.setText(getString(R.string.step_1_of_2));
                    nextButton.setText(getString(R.string._continue));
                    dialogInterface.dismiss();
                    setResult(RESULT_OK, new Intent());
                    finish();
                });
                builder.show();
                return;
            }
            AppUtils.showMessageDialog(activity, getString(R.string.retry), jSONObject.getString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One layout serves both bus name and vehicle type setup; setupLabel decides the texts and
     * detailType decides whether the amenities section is shown.
     */
    @SuppressLint("SetTextI18n")
    private void showBusSetupDialog(JSONArray jSONArray) throws JSONException {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        View inflate = View.inflate(activity, R.layout.layout_bus_setup, null);
        EditText editText = inflate.findViewById(R.id.eTAmenities);
        LinearLayout linearLayout = inflate.findViewById(R.id.lLAddNew);
        RelativeLayout relativeLayout = inflate.findViewById(R.id.rLSelectExisting);
        Button button = inflate.findViewById(R.id.buttonAddNew);
        // This generic label is replaced in both branches below.
        button.setText(getString(R.string.add_new) + " " + setupLabel);
        if (setupLabel.equalsIgnoreCase(getString(R.string.bus_name))) {
            button.setText(getString(R.string.add_new_bus_name));
            button.setOnClickListener(view -> toggleBusNameMode(button, linearLayout, relativeLayout, view));
            inflate.findViewById(R.id.iVAddAmenities).setOnClickListener(view -> {
                String str = editText.getText().toString() + "\n";
                editText.setText(str);
                editText.setSelection(str.length());
            });
            ((TextInputLayout) inflate.findViewById(R.id.iLSetup)).setHint(setupLabel);
            ((TextView) inflate.findViewById(R.id.tVSetupName)).setText(getString(R.string.bus_name_setup));
            ((TextView) inflate.findViewById(R.id.tVEnterNew)).setText(getString(R.string.enter_new_bus_name));
            ((TextView) inflate.findViewById(R.id.tVSelectLabel)).setText(getString(R.string.select_existing_bus_name));
        } else {
            button.setText(getString(R.string.add_new_vehicle_type));
            button.setOnClickListener(view -> toggleVehicleTypeMode(button, linearLayout, relativeLayout, view));
            inflate.findViewById(R.id.iVAddAmenities).setOnClickListener(view -> {
                String str = editText.getText().toString() + "\n";
                editText.setText(str);
                editText.setSelection(str.length());
            });
            ((TextInputLayout) inflate.findViewById(R.id.iLSetup)).setHint(setupLabel);
            ((TextView) inflate.findViewById(R.id.tVSetupName)).setText(getString(R.string.vehicle_type_setup));
            ((TextView) inflate.findViewById(R.id.tVEnterNew)).setText(getString(R.string.enter_new_vehicle_type));
            ((TextView) inflate.findViewById(R.id.tVSelectLabel)).setText(getString(R.string.select_existing_vehicle_type));
        }
        // Each press appends a line break and moves the cursor to the end, so every amenity sits
        // on its own line for buildBusSetupJson to split.
        inflate.findViewById(R.id.iVAddAmenities).setOnClickListener(view -> {
            String str = editText.getText().toString() + "\n";
            editText.setText(str);
            editText.setSelection(str.length());
        });
        // Amenities apply only to vehicle types.
        inflate.findViewById(R.id.lLAmenities).setVisibility(detailType == busTypeType ? View.VISIBLE : View.GONE);
        Spinner spinner = buildSetupSpinner(inflate, jSONArray);
        builder.setCancelable(false).setView(inflate);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        // When the new-entry layout is visible, a bus name is sent as plain text and a vehicle
        // type as a JSON object with name and amenities; otherwise the spinner choice is used.
        inflate.findViewById(R.id.buttonSave).setOnClickListener(view -> {
            if (linearLayout.getVisibility() == View.VISIBLE) {
                addBusSetup(detailType == busNameType ? ((EditText) inflate.findViewById(R.id.eTValue)).getText().toString() : buildBusSetupJson(((EditText) inflate.findViewById(R.id.eTValue)).getText().toString(), editText), dialog);
                return;
            }
            String data = spinner.getSelectedItem().toString();
            // The placeholder compared depends on which setup is open; choosing it marks the
            // spinner with an error instead of sending.
            if (setupLabel.equalsIgnoreCase(getString(R.string.bus_name)) ? !data.equalsIgnoreCase(getString(R.string.please_select_bus_name)) : !data.equalsIgnoreCase(getString(R.string.please_select_vehicle_type))) {
                updateBusSetup(data, dialog);
            } else {
                showSpinnerError(spinner);
            }
        });
        inflate.findViewById(R.id.buttonCancel).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * The button label shows the current mode: a label starting with either literal prefix means
     * the existing list is shown, so the dialog switches to new-entry mode and relabels the
     * button.
     */
    private void toggleBusNameMode(Button button, LinearLayout layoutNew, RelativeLayout layoutExisting, View clickView) {
        if (button.getText().toString().startsWith("Add") || button.getText().toString().startsWith("नयाँ")) {
            button.setText(getString(R.string.select_existing_bus_name));
            layoutNew.setVisibility(View.VISIBLE);
            layoutExisting.setVisibility(View.GONE);
            return;
        }
        button.setText(getString(R.string.add_new_bus_name));
        layoutNew.setVisibility(View.GONE);
        layoutExisting.setVisibility(View.VISIBLE);
    }

    /**
     * Same switch as toggleBusNameMode with the vehicle type strings.
     */
    private void toggleVehicleTypeMode(Button button, LinearLayout layoutNew, RelativeLayout layoutExisting, View clickView) {
        if (button.getText().toString().startsWith("Add") || button.getText().toString().startsWith("नयाँ")) {
            button.setText(getString(R.string.select_existing_vehicle_type));
            layoutNew.setVisibility(View.VISIBLE);
            layoutExisting.setVisibility(View.GONE);
            return;
        }
        button.setText(getString(R.string.add_new_vehicle_type));
        layoutNew.setVisibility(View.GONE);
        layoutExisting.setVisibility(View.VISIBLE);
    }

    /**
     * Fills detailIdMap from the response objects, then lists their texts with the placeholder
     * first.
     */
    private Spinner buildSetupSpinner(View parentView, JSONArray response) throws JSONException {
        Spinner spinner = parentView.findViewById(R.id.spinnerSetup);
        detailIdMap = new HashMap<>();
        for (int index = 0; index < response.length(); ++index) {
            JSONObject detail = response.getJSONObject(index);
            detailIdMap.put(detail.getString("detail"), detail.getInt("id"));
        }
        // HashMap key order is unspecified, so option order can differ from the response order.
        List<String> names = new ArrayList<>(detailIdMap.keySet());
        int detailId;
        if (setupLabel.equalsIgnoreCase(getString(R.string.bus_name))) {
            detailId = R.string.please_select_bus_name;
        } else {
            detailId = R.string.please_select_vehicle_type;
        }
        names.add(getString(detailId));
        // The placeholder was appended last, so reversing puts it first; keys A, B plus
        // placeholder P become P, B, A.
        Collections.reverse(names);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        return spinner;
    }

    /**
     * Requests the existing options for typeId 1 (bus name) or 2 (vehicle type) for this template.
     */
    private void loadBusSetup(int id) {
        progressDialog.show();
        JSONObject request = new JSONObject();
        try {
            request.put("typeId", id);
            request.put("tripId", template.getTemplateId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.dataTypeListUrl, request, createBusSetupListListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    private Response.Listener<JSONObject> createBusSetupListListener() {
        return this::handleBusSetupListResponse;
    }

    /**
     * On status 1 it opens the setup dialog with the "detail" array.
     */
    private void handleBusSetupListResponse(JSONObject jSONObject) {
        System.out.println("response:: " + jSONObject);
        progressDialog.dismiss();
        try {
            if (jSONObject.getInt("status") == 1) {
                showBusSetupDialog(jSONObject.getJSONArray("detail"));
            } else {
                AppUtils.showMessageDialog(activity, getString(R.string.info), jSONObject.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showResponseExceptionDialog(activity);
        }
    }

    /**
     * Assigns an existing option to the trip, looking up its id from the spinner text; isUpdate
     * true tells the handler to take the id from detailIdMap.
     */
    private void updateBusSetup(String busSetup, androidx.appcompat.app.AlertDialog dialog) {
        progressDialog.show();
        JSONObject request = new JSONObject();
        try {
            request.put("tripId", template.getTemplateId());
            // The server receives a one-element changesDetail array carrying the type code and the
            // chosen id.
            request.put("changesDetail", new JSONArray().put(new JSONObject().put("typeId", detailType).put("detailIdSingle", detailIdMap.get(busSetup))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.updateTripUrl, request, createUpdateListener(dialog, busSetup, true), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    /**
     * Builds the new vehicle type payload with its name and one amenity per line.
     */
    private JSONObject buildBusSetupJson(String name, EditText amenitiesEdit) {
        JSONObject result = new JSONObject();
        try {
            result.put("name", name);
            // String.split drops trailing empty strings, so "Wifi\nAC\n" gives Wifi and AC, while
            // empty text gives one empty entry.
            List<String> amenities = Arrays.asList(amenitiesEdit.getText().toString().split("\n"));
            // Gson turns the list into JSON array text and JSONArray parses it back for the
            // request.
            result.put("amenities", new JSONArray(new Gson().toJson(amenities)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * setup is a String for a bus name or a JSONObject for a vehicle type; both are accepted by
     * JSONObject.put and passed on to the response handler.
     */
    private void addBusSetup(Object setup, DialogInterface dialog) {
        progressDialog.show();
        JSONObject request = new JSONObject();
        try {
            request.put("typeId", detailType);
            request.put("tripId", template.getTemplateId());
            request.put("detail", setup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.newDataTypeUrl, request, createUpdateListener(dialog, setup, false), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    private Response.Listener<JSONObject> createUpdateListener(DialogInterface dialog, Object setup, boolean isUpdate) {
        return response -> handleUpdateResponse(dialog, setup, isUpdate, response);
    }

    /**
     * On status 1 it closes the setup dialog, shows the new value, replaces the template's bean
     * with one holding the right id, and reports success by both dialog and toast.
     */
    private void handleUpdateResponse(DialogInterface dialog, Object setup, boolean isUpdate, JSONObject response) {
        System.out.println("response:: " + response);
        progressDialog.dismiss();
        try {
            if (response.getInt("status") == 1) {
                dialog.dismiss();
                AppUtils.showMessageDialog(activity, getString(R.string.success), setupLabel + " " + getString(R.string.updated_successfully));
                if (detailType == busNameType) {
                    busNameView.setText(setup.toString());
                } else if (detailType == busTypeType) {
                    // A new vehicle type arrives as a JSONObject, so its name field is shown; a
                    // chosen existing type is a plain string.
                    if (setup instanceof String) {
                        busTypeView.setText(setup.toString());
                    } else {
                        busTypeView.setText(((JSONObject) setup).getString("name"));
                    }
                }
                // setText above already fired the watcher that renamed the old bean; the bean is
                // now replaced so the template also carries the new id.
                if (isUpdate) {
                    if (detailType != busTypeType) {
                        TripTemplateDTO.BusNameBean busName = new TripTemplateDTO.BusNameBean();
                        // For a chosen option, setup is the spinner text, so the id comes from
                        // detailIdMap.
                        busName.setId(detailIdMap.get(setup));
                        busName.setName((String) setup);
                        template.setBusName(busName);
                    } else {
                        TripTemplateDTO.BusTypeBean busTypeBean = new TripTemplateDTO.BusTypeBean();
                        busTypeBean.setId(detailIdMap.get(setup));
                        busTypeBean.setName((String) setup);
                        template.setBusType(busTypeBean);
                    }
                } else if (detailType != busTypeType) {
                    TripTemplateDTO.BusNameBean busName = new TripTemplateDTO.BusNameBean();
                    busName.setId(response.getInt("id"));
                    busName.setName(response.getString("detail"));
                    template.setBusName(busName);
                } else {
                    TripTemplateDTO.BusTypeBean busTypeBean = new TripTemplateDTO.BusTypeBean();
                    busTypeBean.setId(response.getInt("id"));
                    busTypeBean.setName(response.getString("detail"));
                    template.setBusType(busTypeBean);
                }
                // Replaces the list entry whose template id matches the edited template.
                for (int index = 0; index < templateList.size(); ++index) {
                    String templateId = template.getTemplateId();
                    if (templateList.get(index).getTemplateId().equalsIgnoreCase(templateId)) {
                        templateList.set(index, template);
                        break;
                    }
                }
                Toast.makeText(activity, setupLabel + " " + getString(R.string.updated_successfully), Toast.LENGTH_SHORT).show();
                return;
            }
            AppUtils.showMessageDialog(activity, getString(R.string.error), response.getString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showResponseExceptionDialog(activity);
        }
    }

    /**
     * Loads passenger types for the operator; runs only for multi-price templates and feeds the
     * pickup price editor.
     */
    private void fetchPassengerTypes() {
        progressDialog.show();
        fetchingPrices = true;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, AppUtils.getDefaultIp(activity) + ApiUrls.utilDataUrl + ViewPermission.PASSENGER_TYPE.getValue() + "/" + operator.getId(), createPickupListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    private Response.Listener<JSONObject> createPickupListener() {
        return this::handlePickupResponse;
    }

    /**
     * Status 1 stores the types; otherwise a non-cancelable dialog offers a retry.
     */
    private void handlePickupResponse(JSONObject jSONObject) {
        progressDialog.dismiss();
        System.out.println("response:: " + jSONObject);
        try {
            if (jSONObject.getInt("status") == 1) {
                pickupDetailArray = jSONObject.getJSONArray("detail");
                return;
            }
            AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.error), jSONObject.getString("message"));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.retry), (dialogInterface, i) -> {
                fetchPassengerTypes();
                dialogInterface.dismiss();
            });
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Response.ErrorListener createErrorListener() {
        return volleyError -> handleError(volleyError);
    }

    /**
     * After fetchingPrices has been set, a failure offers a retry of the passenger type fetch;
     * before that it shows the general error dialog.
     */
    private void handleError(VolleyError volleyError) {
        volleyError.printStackTrace();
        progressDialog.dismiss();
        if (fetchingPrices) {
            String errorMessage = AppUtils.getErrorMessage(volleyError);
            AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.error), errorMessage);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.retry), (dialogInterface, i) -> {
                fetchPassengerTypes();
                dialogInterface.dismiss();
            });
            builder.show();
            return;
        }
        AppUtils.showErrorDialog(activity, volleyError);
    }

    /**
     * Replaces only the active list with fresh copies of its snapshot, so edits made in the panel
     * are dropped and the snapshot itself is not shared with the template.
     */
    private void restoreRoutePoints() {
        if (activeListKind.equalsIgnoreCase(getString(R.string.pickup_point))) {
            List<TripTemplateDTO.PickupPointsBean> list = new ArrayList<>();
            for (int i = 0; i < pickupPointList.size(); i++) {
                list.add(new TripTemplateDTO.PickupPointsBean(pickupPointList.get(i)));
            }
            template.setPickupPoints(list);
        } else {
            List<TripTemplateDTO.DropPointsBean> list = new ArrayList<>();
            for (int i = 0; i < dropPointList.size(); i++) {
                list.add(new TripTemplateDTO.DropPointsBean(dropPointList.get(i)));
            }
            template.setDropPoints(list);
        }
    }

    /**
     * Rebuilds the panel's header, add button text and adapter for the active list kind; the
     * adapters get the template itself, so row edits land in its point lists.
     */
    @SuppressLint("SetTextI18n")
    private void refreshRouteList() {
        addButton.setText(activeListKind.equalsIgnoreCase(getString(R.string.pickup_point)) ? getString(R.string.add_pickup_point) : getString(R.string.add_drop_point));
        ((TextView) findViewById(R.id.tVLayoutHeader)).setText(activeListKind + " " + getString(R.string.action_setting));
        RecyclerView recyclerView = findViewById(R.id.rVExtendRoutes);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // A new adapter is created each call, which is how added rows appear after btnAdd.
        recyclerView.setAdapter(activeListKind.equalsIgnoreCase(getString(R.string.pickup_point)) ? new PickupPointsAdapter(activity, template, pickupDetailArray) : new DropPointsAdapter(activity, template));
    }

    /**
     * Marks the spinner's selected row, which simple_spinner_item renders as a TextView, with an
     * error and red text.
     */
    public void showSpinnerError(Spinner spinner) {
        TextView textView = (TextView) spinner.getSelectedView();
        textView.setError(getString(R.string.select) + " " + setupLabel);
        textView.setTextColor(Color.RED);
        textView.setTextSize(15.0f);
    }

    /**
     * Binds views and creates the shared helpers that the listeners and requests rely on, and
     * reads the operator from the intent.
     */
    @SuppressLint("SimpleDateFormat")
    private void bindViews() {
        dayRadio = findViewById(R.id.rBDay);
        addButton = findViewById(R.id.btnAdd);
        mainLayout = findViewById(R.id.rLMain);
        restLayout = findViewById(R.id.lLRest);
        nightRadio = findViewById(R.id.rBNight);
        stepOneCard = findViewById(R.id.cVStep1);
        stepTwoCard = findViewById(R.id.cVStep2);
        dateToView = findViewById(R.id.tVDateTo);
        subDescEdit = findViewById(R.id.eTSubDesc);
        selectOperatorLayout = findViewById(R.id.rLSelectOp);
        dateFromView = findViewById(R.id.tVDateFrom);
        nextButton = findViewById(R.id.buttonNext);
        stepCountView = findViewById(R.id.tVStepCount);
        busTypeView = findViewById(R.id.tVExBusType);
        busNameView = findViewById(R.id.tVExBusName);
        departureEdit = findViewById(R.id.eTDeparture);
        paxDetailsLayout = findViewById(R.id.lLPaxDetails);
        departTimeView = findViewById(R.id.tVDepartTime);
        destinationEdit = findViewById(R.id.eTDestination);
        selectRouteView = findViewById(R.id.tVSelectRoute);
        pickupScroll = findViewById(R.id.sVPickupPoint);
        gson = new Gson();
        // An English locale keeps the stored dates in ASCII digits as yyyy-MM-dd.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        requestQueue = RequestQueueProvider.getInstance(this).getRequestQueue();
        progressDialog = AppUtils.createProgressDialog(this, getString(R.string.please_wait));
        // The operator id from this extra is used in the passenger requests and in the submit
        // payload.
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");
    }

    /**
     * First request of the screen; its success handler is what loads the template into the form.
     */
    private void fetchPassengerDetails() {
        progressDialog.show();
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, AppUtils.getDefaultIp(activity) + ApiUrls.utilDataUrl + ViewPermission.PASSENGER_DETAIL.getValue() + "/" + operator.getId(), createDetailsListener(), createErrorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    private Response.Listener<JSONObject> createDetailsListener() {
        return this::handleDetailsResponse;
    }

    private void handleDetailsResponse(JSONObject jSONObject) {
        progressDialog.dismiss();
        System.out.println("response:: " + jSONObject);
        try {
            if (jSONObject.getInt("status") == 1) {
                passengerDetailArray = jSONObject.getJSONArray("detail");
                // The passenger selection row is shown only when there is more than one detail.
                paxDetailsLayout.setVisibility(passengerDetailArray.length() > 1 ? View.VISIBLE : View.GONE);
                populateFromTemplate();
                return;
            }
            AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.error), jSONObject.getString("message"));
            builder.setPositiveButton(getString(R.string.retry), (dialogInterface, i) -> {
                fetchPassengerDetails();
                dialogInterface.dismiss();
            });
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigns the template from the intent and fills the form from it; later handlers rely on this
     * assignment.
     */
    private void populateFromTemplate() {
        templateList = new ArrayList<>();
        template = (TripTemplateDTO) getIntent().getSerializableExtra("template");
        templateList.add(template);
        // Keeps the keyboard closed when the form appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The template takes the date views' current text, the same value validateAndSubmit
        // compares with the date placeholder.
        template.setToDate(dateToView.getText().toString());
        template.setFromDate(dateFromView.getText().toString());
        subDescEdit.setText(template.getSubDescription());
        departTimeView.setText(template.getDepartureTime());
        departureEdit.setText(template.getDepartureStation());
        busTypeView.setText(template.getBusType().getName());
        busNameView.setText(template.getBusName().getName());
        selectRouteView.setText(template.getRoute().getName());
        destinationEdit.setText(template.getDestinationStation());
        // Exact, case-sensitive match on the shift text; any other value leaves both radios
        // unchecked.
        dayRadio.setChecked(template.getShift().equals("Day"));
        nightRadio.setChecked(template.getShift().equals("Night"));
        restLayout.setVisibility(View.VISIBLE);
        // Snapshots are taken after the form is filled, so cancelling the route panel returns to
        // the template as loaded.
        copyPointLists();
        if (template.isMultiPrice()) {
            fetchPassengerTypes();
        }
    }

    /**
     * Deep-copies both point lists with the bean copy constructors so later edits to the template
     * do not reach the snapshots.
     */
    private void copyPointLists() {
        dropPointList = new ArrayList<>();
        for (int j = 0; j < template.getDropPoints().size(); j++) {
            dropPointList.add(new TripTemplateDTO.DropPointsBean(template.getDropPoints().get(j)));
        }
        pickupPointList = new ArrayList<>();
        for (int j = 0; j < template.getPickupPoints().size(); j++) {
            pickupPointList.add(new TripTemplateDTO.PickupPointsBean(template.getPickupPoints().get(j)));
        }
        System.out.println("finalList:: " + gson.toJson(template.getPickupPoints()));
    }

    /**
     * Every target sends its clicks to onClick, which dispatches on the view id.
     */
    private void setClickListeners() {
        addButton.setOnClickListener(activity);
        nextButton.setOnClickListener(activity);
        selectOperatorLayout.setOnClickListener(activity);
        departTimeView.setOnClickListener(activity);
        paxDetailsLayout.setOnClickListener(activity);
        findViewById(R.id.tVBack).setOnClickListener(activity);
        findViewById(R.id.rLDrop).setOnClickListener(activity);
        findViewById(R.id.btnSave).setOnClickListener(activity);
        findViewById(R.id.lLDateTo).setOnClickListener(activity);
        findViewById(R.id.rLPickup).setOnClickListener(activity);
        findViewById(R.id.lLDateFrom).setOnClickListener(activity);
        findViewById(R.id.iVShowDates).setOnClickListener(activity);
        findViewById(R.id.iVClosePickup).setOnClickListener(activity);
        findViewById(R.id.btnAddBusType).setOnClickListener(activity);
        findViewById(R.id.btnAddBusName).setOnClickListener(activity);
    }

    /**
     * bindViews must run first because the later steps use the fields it sets; the passenger
     * request goes last and drives template loading.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_extend_trip);
        bindViews();
        setupToolbar();
        setClickListeners();
        setupTextWatchers();
        fetchPassengerDetails();
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so it steps back through the panel and the
     * steps like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    /**
     * Rebuilds passengerIds from the keys whose value is true; for example 3 true, 5 false, 7 true
     * gives 3 and 7.
     */
    @Override
    public void onSeatSelectionChanged(int position, boolean isChecked, SparseBooleanArray sparseBooleanArray) {
        passengerIds = new ArrayList<>();
        for (int i = 0; i < sparseBooleanArray.size(); i++) {
            if (sparseBooleanArray.valueAt(i)) {
                passengerIds.add(String.valueOf(sparseBooleanArray.keyAt(i)));
            }
        }
        boolean allSelected = false;
        // Select all counts as checked when every detail is selected; this only updates the flag,
        // not the checkbox.
        if (passengerDetailArray.length() == passengerIds.size()) {
            allSelected = true;
        }
        selectAllChecked = allSelected;
    }

    /**
     * The panel is made visible at once and slides up, and the main layout is hidden only when the
     * slide ends.
     */
    public void showRoutePanel() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mainLayout.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        pickupScroll.startAnimation(animation);
        pickupScroll.setVisibility(View.VISIBLE);
        refreshRouteList();
    }
}
