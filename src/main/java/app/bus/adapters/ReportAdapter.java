/*
 * Binds each ticket report of one trip to a list row and runs the per-ticket actions behind that
 * row's seat icon. Tapping the icon opens an options dialog that can start a seat-edit activity,
 * edit passenger details, send an SMS mTicket, download a PDF or print a receipt. Detail editing
 * is a chain of steps: a GET for the ticket's details, a details dialog built on shared input
 * fields, validation, a POST of the edited values, and then an update of the ReportDTO followed by
 * a list refresh. All requests share one Volley queue, one loading dialog and one error handler,
 * and each dialog field holds only the most recently built dialog.
 */
package app.bus.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.enums.ActionPermission;
import app.enums.MessageChannel;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.MonthNames;
import app.util.ReceiptPrintDialog;
import app.util.TicketPdfDownloader;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.tripBasics.UpdateSeatsActivity;
import com.velvilix.bussewaoperator.model.ReportDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;
import com.google.android.material.textfield.TextInputLayout;
import com.hornet.dateconverter.DateConverter;
import com.hornet.dateconverter.PersianDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The adapter keeps the caller's list by reference, and onDetailsSaved changes its elements in
     * place.
     */
    private List<ReportDTO> reports;
    private TripsDTO trip;
    private Calendar journeyDate;
    private Context context;
    /**
     * The dialog fields hold the most recently created dialog of each kind. Later callbacks
     * dismiss whatever these fields hold at that moment.
     */
    private AlertDialog optionsDialog;
    private RequestQueue requestQueue;
    private AlertDialog loadingDialog;
    private AlertDialog detailsDialog;
    private AlertDialog smsDialog;
    private SharedPreferences prefs;
    /**
     * These input and layout fields are reassigned each time inflateDetailsView runs. readInputs
     * and validateField therefore always work on the details dialog built last.
     */
    private EditText remarksInput;
    private EditText pickUpPointInput;
    private EditText agentNameInput;
    private EditText ticketNumberInput;
    private EditText passengerPhoneInput;
    private EditText passengerNameInput;
    private TextInputLayout nameLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout pickUpLayout;
    private TextInputLayout agentLayout;
    private TextInputLayout ticketLayout;
    private TextInputLayout remarksLayout;
    private LinearLayout extraInfoLayout;
    String pdfUrl = "https://www.w3.org/WAI/ER/tests/xhtml/testfiles/resources/pdf/dummy.pdf";
    /**
     * These hold the trimmed values readInputs copied from the details dialog. submitTicketUpdate
     * sends them, and they keep their empty defaults until readInputs first runs.
     */
    private String ticketNo = "";
    private String remark = "";
    private String passengerName = "";
    private String phoneNo = "";
    private String pickupPoint = "";
    private String agentName = "";
    /**
     * This flag is reset to true by onContinueClick. Each failing validateField call sets it to
     * false, so it is true only if every visible checked field passed.
     */
    private boolean inputValid;

    public ReportAdapter(Context context, List<ReportDTO> reports, TripsDTO trip, Calendar journeyDate) {
        this.context = context;
        this.trip = trip;
        this.journeyDate = journeyDate;
        this.reports = reports;
        // A single loading dialog and a single request queue are created per adapter and reused by
        // every request below. Each response or error path dismisses that same dialog.
        inflater = LayoutInflater.from(context);
        prefs = AppUtils.getPreferences(context);
        requestQueue = Volley.newRequestQueue(context);
        loadingDialog = AppUtils.createProgressDialog(context, context.getString(R.string.please_wait));
    }

    /**
     * Cancel closes the SMS dialog. OK only sends the request and leaves the dialog open;
     * onSmsResponse closes it, but only after a successful send.
     */
    private void onSmsDialogClick(ReportDTO reportDTO, View v) {
        switch(v.getId()) {
            case R.id.btnCancel:
                smsDialog.dismiss();
                break;
            case R.id.btnOK:
                sendMTicket(reportDTO);
                break;
        }
    }

    /**
     * Branches that return leave the options dialog open. Edit details and SMS close it later from
     * their success callbacks, and edit seats dismisses it itself. PDF download, print and cancel
     * fall through to the dismiss at the end. Any other view id returns without doing anything.
     */
    private void onOptionClick(ReportDTO reportDTO, View v) {
        switch (v.getId()) {
            case R.id.lLEditSeats:
                optionsDialog.dismiss();
                Intent intent = new Intent(context, UpdateSeatsActivity.class);
                intent.putExtra("tripDetail", trip);
                intent.putExtra("reportDTO", reportDTO);
                ((Activity)context).startActivityForResult(intent, 101);
                return;

            case R.id.lLEditDetails:
                loadingDialog.show();
                // The ticket id is appended directly to the detail URL, so the request is a plain
                // GET with no body.
                String url = AppUtils.getDefaultIp(context) + ApiUrls.passengerDetailUrl + reportDTO.getTicketId();
                ApiRequest req = new ApiRequest(Request.Method.GET, url, detailsResponseListener(reportDTO), errorListener());
                AppUtils.applyDefaultRetryPolicy(req);
                requestQueue.add(req);
                return;

            case R.id.lLDownloadPDF:
                String pdfDownloadUrl = AppUtils.getDefaultIp(context) + ApiUrls.pdfDownloadUrl + reportDTO.getTicketId();
                System.out.println("url::: " + pdfDownloadUrl);
                // The downloader is constructed and not kept; constructing it is the whole call.
                new TicketPdfDownloader(context,pdfDownloadUrl);

                break;

            case R.id.lLPrintTicket:
                askPrintTicket(reportDTO);
                break;

            case R.id.lLSendSms:
                showSmsDialog(reportDTO);
                return;

            case R.id.lLCancel:
                break;

            default:
                return;
        }

        optionsDialog.dismiss();
    }

    /**
     * ticketData is the body this adapter posted, not the server response. On success, the local
     * row is updated from the values the user submitted.
     */
    private void onTicketUpdateResponse(JSONObject ticketData, ReportDTO reportDTO, JSONObject response) {
        loadingDialog.dismiss();
        System.out.println("response:: " + response);

        try {
            String status = response.getString("status");
            if (status.equals("success")) {
                String message = context.getString(R.string.ticket_deatils_updated);
                android.app.AlertDialog.Builder messageDialog = AppUtils.createMessageDialogBuilder(context,context.getString(R.string.success),message);
                // The success dialog cannot be cancelled, so the user must press OK for
                // onDetailsSaved to apply the values and close the details dialog.
                messageDialog.setCancelable(false);
                messageDialog.setPositiveButton(context.getString(R.string.ok),(dialog, which) -> {
                    onDetailsSaved(ticketData, reportDTO, dialog, which);
                });
                messageDialog.show();
            } else {
                String msg = response.getString("message");
                AppUtils.showMessageDialog(context,context.getString(R.string.error), msg);
            }
        } catch (JSONException e) {
            // A response without status or message is only logged here. The loading dialog was
            // already dismissed above.
            e.printStackTrace();
        }
    }

    private void validateField(TextInputLayout tiLayout, String data, String regex) {
        // Only visible fields are checked, so a field hidden by prepareField never blocks
        // submission. A failing check sets the error on its layout and clears inputValid.
        if (tiLayout.getVisibility() == View.VISIBLE) {
            if (data.isEmpty()) {
                tiLayout.setError(context.getString(R.string.required));
                inputValid = false;
            } else if (regex != null && !AppUtils.isValidPhone(data)) {
                tiLayout.setError(context.getString(R.string.not_valid_number));
                inputValid = false;
            }
        }
    }

    private Response.Listener<JSONObject> detailsResponseListener(ReportDTO reportDTO) {
        return (response) -> {
            onEditResponse(reportDTO, response);
        };
    }

    private void sendMTicket(ReportDTO reportDTO) {
        loadingDialog.show();

        JSONObject params = new JSONObject();
        try {
            // The server picks the message channel from actionIndex and the ticket from
            // ticketSrlNo.
            params.put("actionIndex", MessageChannel.CUSTOMER_mTICKET.getValue());
            params.put("ticketSrlNo", reportDTO.getTicketId());

            String url = AppUtils.getDefaultIp(context) + ApiUrls.smsEmailFcmControlUrl;
            Request<JSONObject> req = new ApiRequest(Request.Method.POST, url, params, smsResponseListener(), errorListener());
            // This request uses AppUtils.createRetryPolicy, while the detail and update requests
            // use applyDefaultRetryPolicy.
            req.setRetryPolicy(AppUtils.createRetryPolicy());
            requestQueue.add(req);
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showResponseExceptionDialog(context);
        }
    }

    private Response.Listener<JSONObject> smsResponseListener() {
        return (response) -> {
            onSmsResponse(response);
        };
    }

    @SuppressLint("SetTextI18n")
    private void showSmsDialog(ReportDTO report) {
        String title = context.getString(R.string.send_sms_mticket);
        String message = context.getString(R.string.send_sms_mticket_to_ticket) + " " + report.getTicketId();
        // The confirmation view names the ticket id in its message. The OK label is changed to the
        // send-SMS string after the view is created.
        View v = AppUtils.createConfirmationView(context, title, message, true);

        Button btnOK = v.findViewById(R.id.btnOK);
        View btnCancel = v.findViewById(R.id.btnCancel);
        btnOK.setText(context.getString(R.string.send_sms));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        smsDialog = builder.create();

        // Both buttons share one listener, and onSmsDialogClick tells them apart by view id.
        View.OnClickListener listener = (vv) -> {
            onSmsDialogClick(report, vv);
        };

        btnOK.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
        smsDialog.show();
    }

    @SuppressLint("InflateParams")
    private void showOptionsDialog(ReportDTO reportDTO) {
        View v = inflater.inflate(R.layout.layout_chalani_setting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout lLEditDetails = v.findViewById(R.id.lLEditDetails);
        LinearLayout lLEditSeats = v.findViewById(R.id.lLEditSeats);
        LinearLayout lLSendSms = v.findViewById(R.id.lLSendSms);
        LinearLayout lLDownloadPDF = v.findViewById(R.id.lLDownloadPDF);
        LinearLayout lLPrintTicket = v.findViewById(R.id.lLPrintTicket);
        LinearLayout lLCancel = v.findViewById(R.id.lLCancel);

        // The SMS option needs two things: the SMS_MTICKET permission and a stored
        // smsAuthorization flag that is true. With the permission but no stored flag, the option
        // stays hidden. Edit details and edit seats both depend on EDIT_CHALANI alone.
        boolean hasEditChalaniPermission = AppUtils.hasPermission(context, ActionPermission.EDIT_CHALANI.getValue());
        boolean hasSmsPermission = false;

        if (AppUtils.hasPermission(context, ActionPermission.SMS_MTICKET.getValue())) {
            hasSmsPermission = prefs.getBoolean("smsAuthorization", false);
        }

        lLEditDetails.setVisibility(hasEditChalaniPermission ? View.VISIBLE : View.GONE);
        lLEditSeats.setVisibility(hasEditChalaniPermission ? View.VISIBLE : View.GONE);
        lLSendSms.setVisibility(hasSmsPermission ? View.VISIBLE : View.GONE);

        View.OnClickListener listener = (vv) -> {
            onOptionClick(reportDTO, vv);
        };

        // Print, PDF download and cancel are not tied to either permission, so they are always
        // visible.
        lLSendSms.setOnClickListener(listener);
        lLEditDetails.setOnClickListener(listener);
        lLEditSeats.setOnClickListener(listener);
        lLPrintTicket.setOnClickListener(listener);
        lLDownloadPDF.setOnClickListener(listener);
        lLCancel.setOnClickListener(listener);
        builder.setView(v);
        optionsDialog = builder.create();
        // The dialog cannot be dismissed by tapping outside it. Only the cancel row or an action
        // closes it.
        optionsDialog.setCancelable(false);
        optionsDialog.show();
    }

    private Response.Listener<JSONObject> updateResponseListener(ReportDTO reportDTO, JSONObject dataObject) {
        return (response) -> {
            onTicketUpdateResponse(dataObject, reportDTO, response);
        };
    }

    private void submitTicketUpdate(ReportDTO reportDTO) {
        loadingDialog.show();
        // Every submission sends detailStatus 2. This is the same value that makes onEditResponse
        // open a details dialog filled from the server.
        int detailStatus = 2;
        JSONObject dataObject = new JSONObject();

        try {
            dataObject.put("remark", remark);
            dataObject.put("detailStatus", detailStatus);
            dataObject.put("agent", agentName);
            dataObject.put("ticketNo", ticketNo);
            dataObject.put("pickupPoint", pickupPoint);
            dataObject.put("phoneNo", phoneNo);
            dataObject.put("passengerName", passengerName);
            // ticketSrlNo identifies the ticket. The other keys carry the values readInputs last
            // captured, and empty strings are sent for any field the user did not fill.
            dataObject.put("ticketSrlNo", reportDTO.getTicketId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = AppUtils.getDefaultIp(context) + ApiUrls.ticketUpdateUrl;
        // The same dataObject goes to the server and into the response listener, which later
        // copies it back into reportDTO.
        ApiRequest request = new ApiRequest(Request.Method.POST, url, dataObject, updateResponseListener(reportDTO, dataObject), errorListener());
        AppUtils.applyDefaultRetryPolicy(request);
        requestQueue.add(request);
    }

    private void showDetailsDialog(JSONObject response, ReportDTO reportDTO) {
        // The stored containsData flag decides whether any details form is shown. Without it the
        // user gets a message asking them to pick a detail setting, and the options dialog stays
        // open.
        if (prefs.getBoolean("containsData", false)) {
            optionsDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The views must be inflated first, because this step assigns the layout and input
            // fields that fillDetails, prepareField and readInputs rely on.
            View view = inflateDetailsView();
            fillDetails(view, response);
            bindDetailButtons(view, reportDTO);
            builder.setView(view);
            detailsDialog = builder.create();
            detailsDialog.show();
        } else {
            String title = context.getString(R.string.detail_setting);
            String message = context.getString(R.string.detail_not_selected) + "\n\n" + context.getString(R.string.select_desired_detail_setting);
            AppUtils.showMessageDialog(context, title, message);
        }
    }

    private void fillDetails(View view, JSONObject jsonObject) {
        LinearLayout linearLayout = view.findViewById(R.id.lLPassengerDetail);
        linearLayout.setVisibility(View.GONE);
        linearLayout.setVisibility(View.VISIBLE);
        // Pickup and drop spinners, price details and the mid-point checkbox are always hidden in
        // this edit form. Name, phone and remarks keep the visibility set in the layout.
        view.findViewById(R.id.rLSpinnerPickup).setVisibility(View.GONE);
        view.findViewById(R.id.lLPriceDetails).setVisibility(View.GONE);
        view.findViewById(R.id.rLSpinnerDrop).setVisibility(View.GONE);
        view.findViewById(R.id.cBMidPoint).setVisibility(View.GONE);
        // Each stored preference key turns on one optional field and fills it from the matching
        // response key. For example, a stored checkAgentName shows the agent field and sets it to
        // response "agent".
        prepareField("checkAgentName",agentLayout,"agent",jsonObject, agentNameInput);
        prepareField("pickUpPoint",pickUpLayout,"pickupPoint",jsonObject, pickUpPointInput);
        prepareField("ticketNumber",ticketLayout,"ticketNo",jsonObject,ticketNumberInput);
    }

    /**
     * Any stored value under key shows the field, whatever it is. If response lacks responseKey,
     * getString throws and the field keeps its current text. extraInfoLayout is shown as soon as
     * one field is shown.
     */
    private void prepareField(String key, TextInputLayout inputLayout, String responseKey, JSONObject response, EditText editText) {
        if (prefs.contains(key)) {
            inputLayout.setVisibility(View.VISIBLE);
            extraInfoLayout.setVisibility(View.VISIBLE);

            // The response is null when the user reaches this form from the no-details prompt. In
            // that case, visible fields keep their current text, so the agent field keeps the name
            // filled in from preferences.
            if(response != null){
                try {
                    editText.setText(response.getString(responseKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            inputLayout.setVisibility(View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    private View inflateDetailsView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_confirm_dialog, null);
        nameLayout = view.findViewById(R.id.iLName);
        phoneLayout = view.findViewById(R.id.iLPhone);

        agentLayout = view.findViewById(R.id.iLAgent);
        pickUpLayout = view.findViewById(R.id.iLPickUp);
        ticketLayout = view.findViewById(R.id.iLTicket);
        remarksLayout = view.findViewById(R.id.iLRemarks);

        extraInfoLayout = view.findViewById(R.id.lLExtraInfo);
        remarksInput = view.findViewById(R.id.eTRemarks);
        pickUpPointInput = view.findViewById(R.id.eTPickUpPoint);
        agentNameInput = view.findViewById(R.id.eTAgentName);
        ticketNumberInput = view.findViewById(R.id.eTicketNumber);

        passengerPhoneInput = view.findViewById(R.id.eTPassPhoneNum);
        passengerNameInput = view.findViewById(R.id.eTPassengerName);

        // The agent field starts with the stored agentName. prepareField replaces it only when
        // checkAgentName is stored and the response has an "agent" value.
        agentNameInput.setText(prefs.getString("agentName",""));

        return view;
    }

    private void bindDetailButtons(View v, ReportDTO reportDTO) {
        // Continue validates and submits, and the dialog stays open until the update succeeds.
        // Cancel closes it without sending anything.
        v.findViewById(R.id.buttonContinue).setOnClickListener((vv) ->{
            onContinueClick(reportDTO, vv);
        });

        v.findViewById(R.id.buttonCancel).setOnClickListener((vv) ->{
            onCancelClick(vv);
        });
    }

    /**
     * One error listener serves the detail, update and SMS requests. Every failure therefore ends
     * in handleError, which closes the shared loading dialog.
     */
    private Response.ErrorListener errorListener() {
        return (error) -> {
            handleError(error);
        };
    }

    @SuppressLint("SimpleDateFormat")
    private String formatIssuedDate(String dateTime) {
        // The input must match yyyy-MM-dd HH:mm:ss, for example 2024-01-15 15:45:00. A string that
        // fails to parse, or a null one, yields an empty result.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Calendar cal = Calendar.getInstance();
            Date date = simpleDateFormat.parse(dateTime);
            cal.setTime(date);

            // Converted date
            DateConverter converter = new DateConverter();
            PersianDate bsDate = converter.getNepaliDate(cal);
            // The converter's month index is moved up by one before MonthNames looks up the name.
            String month = MonthNames.getMonthName(bsDate.getMonth() + 1);

            SimpleDateFormat timeFormat =  new SimpleDateFormat("h:mm a");
            // The time part uses h:mm a, so 15:45:00 in the example above appears as 3:45 PM after
            // the day, month name and year.
            return bsDate.getDay() + " " + month + " " + bsDate.getYear() + " " + timeFormat.format(date);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    private String getArrivalTime(String departureTime) {
        String arrivalTime = "";
        // Thirty minutes before the departure time
        int diffInterval = 1000 * 60 * 30;
        // The input is read and written in the same 12-hour format, so only the time of day takes
        // part. For example, 5:30 PM gives 5:00 PM, and 12:15 AM wraps back to 11:45 PM.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");
        Date time;

        try {
            time = simpleDateFormat.parse(departureTime);
            arrivalTime = simpleDateFormat.format(new Date(time.getTime() - diffInterval));
        } catch (ParseException e) {
            // A departure time that does not parse makes the arrival line empty rather than
            // failing the print.
            e.printStackTrace();
            System.out.println("Parse exception");
        }

        return arrivalTime;
    }

    /**
     * All six inputs are read and trimmed, even hidden ones. Whitespace-only text becomes empty
     * and then fails the required check wherever that field is visible.
     */
    private void readInputs() {
        agentName = agentNameInput.getText().toString().trim();
        pickupPoint = pickUpPointInput.getText().toString().trim();
        remark = remarksInput.getText().toString().trim();
        ticketNo = ticketNumberInput.getText().toString().trim();
        phoneNo = passengerPhoneInput.getText().toString().trim();
        passengerName = passengerNameInput.getText().toString().trim();
    }

    /**
     * Only non-empty values produce a line, so the list can hold zero to three entries. For
     * example, passenger "A - 123", an empty bookedBy and remark "late" give two lines. Each value
     * must be non-null, because equals is called on it.
     */
    private List<String> buildPassengerInfo(ReportDTO reportDTO) {
        List<String> list = new ArrayList<>();
        String passenger = reportDTO.getPassenger();
        String bookedBy = reportDTO.getBookedBy();
        String remark = reportDTO.getRemark();

        if (!passenger.equals("")) {
            list.add("Passenger: " + passenger);
        }

        if (!bookedBy.equals("")) {
            list.add("Booked By: " + bookedBy);
        }

        if (!remark.equals("")) {
            list.add("Remark: " + remark);
        }

        return list;
    }

    private void onContinueClick(ReportDTO reportDTO, View view) {
        // The flag must be reset before validation, or a failure from an earlier press would block
        // this submission.
        inputValid = true;
        readInputs();
        validateField(nameLayout, passengerName, null);
        // Passing a non-null regex makes the phone field the only one checked with isValidPhone.
        // Remarks and ticket number are never validated.
        validateField(phoneLayout, phoneNo, "");
        validateField(pickUpLayout, pickupPoint, null);
        validateField(agentLayout, agentName, null);
        System.out.println("cheker:: " + inputValid);

        if(inputValid) {
            submitTicketUpdate(reportDTO);
        }
    }

    private void onCancelClick(View view) {
        detailsDialog.dismiss();
    }

    private void handleError(VolleyError error) {
        error.printStackTrace();
        loadingDialog.dismiss();
        AppUtils.showErrorDialog(context, error);
    }

    /**
     * The view argument is not used. The click does nothing unless at least one permission was
     * true when the row was bound.
     */
    private void onSeatClick(boolean hasEditChalaniPermission, boolean hasSmsPermission,
                             ReportDTO reportDTO, View view) {
        if (hasEditChalaniPermission || hasSmsPermission) {
            showOptionsDialog(reportDTO);
        }
    }

    private void onNoDetailsOk(ReportDTO reportDTO, DialogInterface dialog, int which) {
        // A null response opens the details form with its optional fields shown but left unfilled
        // from the server.
        showDetailsDialog(null, reportDTO);
    }

    private void onDetailsSaved(JSONObject ticketData, ReportDTO reportDTO, DialogInterface dialog, int which) {
        try {
            // The row shows the passenger as name and phone joined by " - ", so name A and phone
            // 123 become "A - 123". notifyDataSetChanged then redraws the list with the new
            // passenger, remark and booked-by values.
            reportDTO.setPassenger(ticketData.getString("passengerName") + " - " + ticketData.getString("phoneNo"));
            reportDTO.setRemark(ticketData.getString("remark"));
            reportDTO.setBookedBy(ticketData.getString("agent"));
            notifyDataSetChanged();

            dialog.dismiss();
            // Both the success message and the details form are closed, so the user lands back on
            // the list.
            detailsDialog.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onEditResponse(ReportDTO reportDTO, JSONObject response) {
        loadingDialog.dismiss();
        System.out.println("response:: " + response);

        try {
            String status = response.getString("status");
            if (status.equals("success")) {
                // The options dialog is closed only on success. On an error status it stays open
                // so the user can pick again.
                optionsDialog.dismiss();
                int detailStatus = response.getInt("detailStatus");

                // detailStatus 1 means the ticket has no details yet. The user is asked first, and
                // the positive button opens an empty form. Status 2 opens a form filled from this
                // response, and any other value only logs.
                if (detailStatus == 1) {
                    String title = context.getString(R.string.no_details_edit);
                    String message = context.getString(R.string.no_details_input) + "\n\n" + context.getString(R.string.add_details_trip);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
                        onNoDetailsOk(reportDTO, dialog, which);
                    });

                    builder.setNegativeButton(context.getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                    });

                    builder.show();
                } else if (detailStatus == 2) {
                    showDetailsDialog(response, reportDTO);
                } else {
                    System.out.println("inputType 2");
                }

            } else {
                String msg = response.getString("message");
                AppUtils.showErrorAlert(context, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing status or detailStatus, or a wrong JSON type, ends here with a generic
            // exception dialog.
            AppUtils.showResponseExceptionDialog(context);
        }
    }

    private void onSmsResponse(JSONObject response) {
        loadingDialog.dismiss();
        System.out.println("response:: " + response);

        try {
            // This endpoint reports success as the integer 1, unlike the detail and update
            // endpoints, which use the string "success".
            int status = response.getInt("status");
            if (status == 1) {
                // On success both the SMS confirmation and the options dialog close.
                smsDialog.dismiss();
                optionsDialog.dismiss();
                AppUtils.showSuccessAlert(context, context.getString(R.string.sms_send_successful));
            } else {
                String msg = response.getString("message");
                AppUtils.showErrorAlert(context, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The print dialog cannot be cancelled by tapping outside it. OK builds the receipt, and
     * Cancel only closes the prompt.
     */
    public void askPrintTicket(ReportDTO reportDTO) {
        android.app.AlertDialog.Builder messageDialog = AppUtils.createMessageDialogBuilder(context,context.getString(R.string.success),
                context.getString(R.string.ask_print_ticket));
        messageDialog.setCancelable(false);
        messageDialog.setPositiveButton(context.getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                printTicket(reportDTO);
            }
        });

        messageDialog.setNegativeButton(context.getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        messageDialog.show();
    }

    public void printTicket(ReportDTO reportDTO) {
        List<String> ticketDetailList = new ArrayList<>();
        // The receipt starts with the stored operatorSelected value and the route, followed by
        // sections separated by rules of 32 equals signs.
        ticketDetailList.add(prefs.getString("operatorSelected",""));
        ticketDetailList.add(trip.getRoute());
        ticketDetailList.add("================================");
        ticketDetailList.add( "Bus Name: " + trip.getOperator());
        ticketDetailList.add( "Bus Type: " + trip.getBusType());
        ticketDetailList.add( "Bus Num: " + trip.getBusNo());

        ticketDetailList.add("================================");
        ticketDetailList.add( "Ticket No. : " + reportDTO.getTicketId());
        ticketDetailList.add("Issued On: " + formatIssuedDate(reportDTO.getIssuedDate()));

        ticketDetailList.add("================================");
        ticketDetailList.add( "Journey Date: " + trip.getDate());
        // The arrival time is derived from the trip's departure time by getArrivalTime, not read
        // from the trip.
        ticketDetailList.add( "Arrival Time: " + getArrivalTime(trip.getDepartureTime()));
        ticketDetailList.add( "Departure Time: " + trip.getDepartureTime());
        ticketDetailList.add( "PickUp Point: " + reportDTO.getPickupPoint());

        ticketDetailList.add( "================================");
        ticketDetailList.add( "Seat No.(s): " + reportDTO.getSeat());
        ticketDetailList.add( "Rate: " + trip.getTicketPrice());
        // The total price line is left out when the trip's multiDetail text equals "true" in any
        // letter case. Any other value, including "false", includes it.
        if(!trip.getMultiDetail().equalsIgnoreCase("true")) {
            ticketDetailList.add( "Total Price: " + reportDTO.getTotalAmt());
        }

        // The trip and ticket lines go in as one list, and the passenger, booked-by and remark
        // lines go in as a separate list.
        ReceiptPrintDialog printDialog = new ReceiptPrintDialog(context, ticketDetailList,buildPassengerInfo(reportDTO));
        printDialog.setCancelable(false);
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so every field below is set again for each position, including the
        // seat image and its listener.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_report_layout, null);
        }

        ReportDTO report = reports.get(position);
        TextView tVRemarks = convertView.findViewById(R.id.remarks);
        TextView tVPrice = convertView.findViewById(R.id.tVPrice);
        TextView tVBookedBy = convertView.findViewById(R.id.booked_by);
        TextView passengerView = convertView.findViewById(R.id.passenger);
        TextView tVSeat = convertView.findViewById(R.id.seat_number);
        TextView tVIssueDate = convertView.findViewById(R.id.tVIssueDate);
        TextView ticketNumberView = convertView.findViewById(R.id.ticket_number);
        TextView tVPassengerType = convertView.findViewById(R.id.passengerType);
        TextView tVBoardingPoint = convertView.findViewById(R.id.boarding_point);
        ImageView iVSeat = convertView.findViewById(R.id.iVSeat);

        tVRemarks.setText(report.getRemark());
        tVPrice.setText(context.getString(R.string.rs) + " " + report.getTotalAmt());
        tVBookedBy.setText(report.getBookedBy());
        passengerView.setText(report.getPassenger());
        tVSeat.setText(report.getSeat());
        tVIssueDate.setText(formatIssuedDate(report.getIssuedDate()));
        ticketNumberView.setText(report.getTicketId());
        tVPassengerType.setText(report.getPassengerType());
        tVBoardingPoint.setText(report.getPickupPoint());
        // The plain seat icon is the default. It changes only when the row becomes clickable
        // below.
        iVSeat.setImageResource(R.drawable.report_seat);
        // A recycled row may still hold the listener of another report
        iVSeat.setOnClickListener(null);

        // Rows become clickable only when a journey date was given and isBeforeToday is false
        // for it. With a null journeyDate, no row ever opens the options dialog.
        if (journeyDate != null && !AppUtils.isBeforeToday(journeyDate)) {
            // Permissions are checked again for each bound row, so a change in stored permissions
            // shows up the next time a row is bound.
            boolean hasEditChalaniPermission = AppUtils.hasPermission(context, ActionPermission.EDIT_CHALANI.getValue());

            boolean hasSmsPermission = false;
            if (AppUtils.hasPermission(context, ActionPermission.SMS_MTICKET.getValue())) {
                hasSmsPermission = prefs.getBoolean("smsAuthorization", false);
            }

            // The lambda needs an effectively final copy, because hasSmsPermission is assigned
            // after it is declared.
            boolean finalHasSmsPermission = hasSmsPermission;
            String ticketNo = report.getTicketId();
            // Rows without a ticket id stay unclickable and keep the plain seat icon. When neither
            // permission is held, a row with an id gets a listener but keeps the plain icon.
            if (ticketNo != null && !ticketNo.isEmpty()) {
                iVSeat.setImageResource(hasEditChalaniPermission || hasSmsPermission ? R.drawable.setting : R.drawable.report_seat);
                iVSeat.setOnClickListener((v) -> {
                    onSeatClick(hasEditChalaniPermission, finalHasSmsPermission, report, v);
                });
            }
        }

        return convertView;
    }
}
