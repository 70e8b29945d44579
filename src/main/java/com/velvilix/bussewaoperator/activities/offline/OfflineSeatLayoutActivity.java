/*
 * Runs an offline seat-booking screen for one trip read from shared preferences. The operator
 * marks seats as booked or frees them, each booking is stored locally, receipts can be printed to
 * a paired Bluetooth printer, and all stored bookings are uploaded later. Seat taps arrive in
 * onSeatStateChanged, which fills selectedSeats and switches the confirm button between book and
 * free modes. The confirm dialog then either frees seats or validates passenger, drop point and
 * price before saveBooking. After each change the seat grid is rebuilt from the local store and a
 * JSON copy of all bookings is rewritten to external storage, while the print dialog's status
 * label text serves as the printer connection state.
 */
package com.velvilix.bussewaoperator.activities.offline;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.startup.StarterActivity;
import com.velvilix.bussewaoperator.model.OfflineTransactionDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hornet.dateconverter.PersianDate;
import com.hornet.dateconverter.PersianDateConverter;
import app.adapter.booking.SeatLayoutAdapter;
import app.offline.db.OfflineBookingsDao;
import app.ui.listeners.SeatStateListener;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.LineBreak;
import app.util.MonthNames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the seat adapter's SeatStateListener and as the single click listener for the toolbar
 * icons, the confirm button and the print dialog controls, so onClick dispatches on the view id.
 */
public class OfflineSeatLayoutActivity extends AppCompatActivity implements SeatStateListener, View.OnClickListener {

    /**
     * addDropButton toggles manual drop-point entry in the booking dialog. printStatusText is read
     * by printReceipt and cancelPrint to decide what the printer can do next, so its text doubles
     * as connection state.
     */
    private TextView selectedSeatsText, addDropButton, printStatusText;
    private RecyclerView seatRecycler;
    private OfflineBookingsDao offlineStore;
    private SharedPreferences prefs;
    private RequestQueue requestQueue;
    private TripsDTO trip;
    private LinearLayout bottomLayout;
    private Button confirmButton, completeButton;
    private RadioButton bookRadio, cancelRadio;
    /**
     * Display names of the seats picked in the current mode. It is replaced with a new list, not
     * cleared, on reset and on a mode switch.
     */
    private List<String> selectedSeats;
    private Gson gson;
    /**
     * bookingDialog is rebuilt each time the confirm button opens it, and printDialog each time a
     * print is offered; progressDialog is built once and reused for every upload.
     */
    private androidx.appcompat.app.AlertDialog progressDialog, bookingDialog, printDialog;
    private Spinner dropPointSpinner, btSpinner;
    private ProgressBar progressBar;
    /**
     * Set in onConfirmBooking from the dialog inputs, then read by saveBooking and by writeReceipt
     * for the total.
     */
    private double price, discount;
    private String passengerName, passengerPhone;
    private EditText priceEdit;
    private ImageView statusImage;
    private TextInputLayout nameLayout, phoneLayout, dropPointLayout;
    /**
     * valid collects the results of validateField across several calls: each call can only set it
     * to false, so it must be reset before a round of checks. dropPointManual records whether the
     * custom drop-point field is shown.
     */
    private boolean valid = true, dropPointManual = false;
    /**
     * seatNumbers is a comma-joined snapshot of the selection, taken when the confirm dialog opens
     * and later printed on the receipt.
     */
    private String dropPointName = "", seatNumbers = "";
    private OfflineSeatLayoutActivity context = this;
    private boolean printing = false;
    private OutputStream printStream = null;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when opening the printer
     * socket.
     */
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Opened by connectPrinter on a worker thread and closed by whichever print-dialog exit path
     * runs.
     */
    private BluetoothSocket socket = null;
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Bound to the complete button after a print. It closes the dialog, clears the printing flag
     * and closes the socket; a failing close is only logged.
     */
    private void cancelPrinting(View view) {
        printDialog.dismiss();
        printing = false;
        if (socket != null) {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only from the OK button shown after the server reports a successful upload. It clears
     * the local store, turns off the offlineMode preference, deletes the backup file written by
     * saveOfflineFile, then opens StarterActivity and finishes so back does not return here.
     */
    private void finishOfflineMode(DialogInterface dialog, int id) {
        offlineStore.clearAll();
        dialog.dismiss();
        prefs.edit().putBoolean("offlineMode", false).apply();
        // Same directory and file name that saveOfflineFile writes, so this deletes that backup.
        File myDir = new File(Environment.getExternalStorageDirectory() + "/BSOP/");
        if (!myDir.exists()) {
            if (!myDir.mkdirs()) {
                myDir.mkdirs();
            }
        }
        File tempFile = new File(myDir, "bsop-offline");
        if (tempFile.exists()) {
            tempFile.delete();
        }
        startActivity(new Intent(context, StarterActivity.class));
        finish();
    }

    /**
     * The progress dialog is dismissed first so it closes whether the server reports success,
     * failure, or sends a body without the expected keys.
     */
    private void handleSyncResponse(JSONObject response) {
        progressDialog.dismiss();
        System.out.println("response:: " + response);
        try {
            // A missing "status" or "message" key throws JSONException, which is only logged, so
            // no dialog appears in that case.
            if (response.getString("status").equals("success")) {
                AlertDialog.Builder b = AppUtils.createMessageDialogBuilder(
                        context, getString(R.string.success), getString(R.string.offline_successfully_synced)
                );
                // Not cancelable, so the only way out is OK, and that is the path that ends
                // offline mode.
                b.setCancelable(false);
                b.setPositiveButton(getString(R.string.ok), (dialog, id) ->
                        finishOfflineMode(dialog, id));
                b.show();
            } else {
                AppUtils.showMessageDialog(
                        context, getString(R.string.error), response.getString("message")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upload button handler for the confirmation dialog built in onClick.
     */
    private void uploadBookings(DialogInterface dialog, int id) {
        syncBookings();
        dialog.dismiss();
    }

    /**
     * Touch listener on the printer spinner that refreshes its entries from the paired devices on
     * ACTION_UP. It returns false so the spinner still handles the touch and opens its dropdown
     * with the refreshed list.
     */
    private boolean populateDeviceList(final List deviceList, View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {

            try {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    // Keeps the placeholder at index 0 and drops the devices from earlier touches,
                    // so repeated taps do not add duplicates.
                    while (deviceList.size() > 1) {
                        deviceList.remove(1);
                    }
                    if (pairedDevices.size() == 0) {
                        AppUtils.showMessageDialog(context, getString(R.string.print_receipt), getString(R.string.noPairedDevice));
                    }
                    // Entries are "name#address"; connectPrinter relies on the address being the
                    // final characters.
                    for (BluetoothDevice bt : pairedDevices) deviceList.add(bt.getName() + "#" + bt.getAddress());
                } else {
                    AppUtils.showMessageDialog(
                            context, getString(R.string.print_receipt), getString(R.string.noBluetooth)
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * printDialogInit must run before populatePrinterList, because the latter sets the adapter on
     * the btSpinner that the former looks up.
     */
    private void showPrintDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
        androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);
        View printLayout = View.inflate(context, R.layout.layout_print_receipt, null);
        printDialogInit(printLayout);
        populatePrinterList();
        b.setView(printLayout);
        b.setCancelable(false);
        printDialog = b.create();
        printDialog.show();
    }

    /**
     * Index 0 of the spinner is the placeholder text; the other entries are the trip's drop-point
     * addresses in list order.
     */
    private void setupDropPointSpinner() {
        List<TripsDTO.DropPointBean> newDropPointList = trip.getDropPoint();
        List<String> dropPointNames = new ArrayList<>();
        dropPointNames.add(getString(R.string.drop_point_txt));
        for(int i=0; i< newDropPointList.size(); i++)
        {
            dropPointNames.add(newDropPointList.get(i).getPointAddress());
        }
        ArrayAdapter dropPointAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, dropPointNames);
        dropPointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropPointSpinner.setAdapter(dropPointAdapter);
        // Sets the default price from the id-0 drop point before the listener is attached, so the
        // field is filled even if no selection event fires.
        resetPriceToDropPoint();
        dropPointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reselecting the placeholder restores the default price. Any other entry is
                // matched by exact address, and if two points share an address the later one's
                // price wins.
                String text = dropPointSpinner.getSelectedItem().toString();
                if(text.equals(getString(R.string.drop_point_txt)))
                {
                    resetPriceToDropPoint();
                }
                else
                {
                    for(int i=0; i< trip.getDropPoint().size(); i++)
                    {
                        TripsDTO.DropPointBean dp= trip.getDropPoint().get(i);
                        if(dp.getPointAddress().equals(text))
                        {
                            priceEdit.setText(dp.getPrice() + "");
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Applies the seat layout and column count from the "offlineData" preference to the trip. A
     * missing preference becomes an empty string, which makes the JSONObject constructor throw;
     * that is only logged and the progress bar is still hidden.
     */
    private void loadOfflineData() {
        try {
            JSONObject offlineData = new JSONObject(prefs.getString("offlineData", ""));
            int status = offlineData.getInt("status");
            // Only status 1 is treated as usable data; any other value shows the payload's message
            // instead.
            if (status == 1) {
                int column = offlineData.getInt("noOfColumn");
                trip.setNoOfColumn(column);
                Type listType = new TypeToken<List<TripsDTO.SeatLayoutBean>>() {}.getType();
                JSONArray seatArray = offlineData.getJSONArray("seatLayout");
                List<TripsDTO.SeatLayoutBean> seatLayoutList = gson.fromJson(seatArray.toString(), listType);
                trip.setSeatLayout(seatLayoutList);
                // Runs after setNoOfColumn, since refreshSeatLayout builds the grid from that
                // column count.
                refreshSeatLayout();
                resetSelection();
            } else {
                AppUtils.showMessageDialog(
                        context, getString(R.string.error), offlineData.getString("message")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressBar.setVisibility(View.GONE);
    }

    private Response.Listener<JSONObject> syncResponseListener() {
        return response -> handleSyncResponse(response);
    }

    /**
     * Removes the selected seats from the store, then clears their offline-booked flag in the
     * layout. refreshSeatLayout only ever sets the flag to true, so freed seats would stay marked
     * without this loop. For example, freeing A1 and A2 removes both from the store, sets both
     * flags to false, rebuilds the grid and rewrites the backup file.
     */
    private void freeSelectedSeats() {
        bookingDialog.dismiss();
        offlineStore.removeSeats(selectedSeats);
        List<TripsDTO.SeatLayoutBean> newSeatList = trip.getSeatLayout();
        for(int j = 0; j < selectedSeats.size(); j++) {
            for (int seatIndex = 0; seatIndex < newSeatList.size(); seatIndex++) {
                TripsDTO.SeatLayoutBean item = trip.getSeatLayout().get(seatIndex);
                // Seats are matched by display name; the search stops at the first match.
                if (selectedSeats.get(j).equals(item.getDisplayName())) {
                    item.setOfflineBook(false);
                    newSeatList.set(seatIndex, item);
                    trip.setSeatLayout(newSeatList);
                    break;
                }
            }
        }
        refreshSeatLayout();
        resetSelection();
        saveOfflineFile();
    }

    private Response.ErrorListener syncErrorListener() {
        return error -> onSyncError(error);
    }

    /**
     * When the last seat is deselected, the bottom layout slides back and confirm is disabled,
     * mirroring addSeat.
     */
    private void removeSeat(TripsDTO.SeatLayoutBean seat) {
        selectedSeats.remove(seat.getDisplayName());
        if (selectedSeats.size() == 0) {
            bottomLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slid_up));
            bottomLayout.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
        }
    }

    /**
     * Stores one PassengerDetailBean per confirmed booking, holding every selected seat. The bean
     * is serialized before resetSelection swaps selectedSeats for a new list. refreshSeatLayout
     * then reads the store again, so the new seats show as booked.
     */
    private void saveBooking() {
        OfflineTransactionDTO.PassengerDetailBean pass = new OfflineTransactionDTO.PassengerDetailBean();
        pass.setPrice(price);
        pass.setDiscount(discount);
        pass.setName(passengerName);
        pass.setSeat(selectedSeats);
        pass.setDropPoint(dropPointName);
        pass.setContactNumber(passengerPhone);
        offlineStore.saveItem(gson.toJson(pass));
        refreshSeatLayout();
        resetSelection();
        showBookingSuccess();
        // Runs after saveItem so the rewritten backup file includes the new booking.
        saveOfflineFile();
        bookingDialog.dismiss();
    }

    /**
     * The first seat added hides the bottom layout and enables confirm. The same display name is
     * not checked for before adding.
     */
    private void addSeat(TripsDTO.SeatLayoutBean seat) {
        if (selectedSeats.size() == 0) {
            bottomLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down));
            bottomLayout.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
        }
        selectedSeats.add(seat.getDisplayName());
    }

    /**
     * Sets the price field from every drop point whose id is 0, so the last such point wins; with
     * none, the field is left unchanged.
     */
    @SuppressLint("SetTextI18n")
    private void resetPriceToDropPoint() {
        for(int k=0; k< trip.getDropPoint().size(); k++)
        {
            TripsDTO.DropPointBean dp= trip.getDropPoint().get(k);
            if(dp.getId() == 0)
            {
                priceEdit.setText(dp.getPrice() + "");
            }
        }
    }

    /**
     * For example, ["A1","B2"] gives "A1, B2, ", trimmed to "A1, B2,", and dropping the final
     * character shows "A1, B2". An empty list shows "".
     */
    private void updateSelectedSeatsText() {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < selectedSeats.size(); k++) {
            sb.append(selectedSeats.get(k));
            sb.append(", ");
        }
        StringBuilder commaRemoved = new StringBuilder(sb.toString().trim());
        int length = commaRemoved.length();
        selectedSeatsText.setText(length > 0 ? commaRemoved.substring(0, length - 1) : commaRemoved.toString());
    }

    /**
     * Assigns a new list rather than clearing the old one, so a list already handed to a stored
     * bean is not emptied.
     */
    private void resetSelection() {
        selectedSeats = new ArrayList<>();
        bottomLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slid_up));
        bottomLayout.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);
        selectedSeatsText.setText("");
    }

    /**
     * Rebuilds the grid with the trip's column count and a new adapter on each call. It marks
     * every seat named in any stored booking as offline-booked, matching by display name and
     * stopping at the first match; it never unmarks a seat.
     */
    private void refreshSeatLayout() {
        seatRecycler.setLayoutManager(new GridLayoutManager(context, trip.getNoOfColumn()));
        List<OfflineTransactionDTO.PassengerDetailBean> offlineList = offlineStore.loadBookings();
        List<TripsDTO.SeatLayoutBean> oldLayout = trip.getSeatLayout();
        if (offlineList.size() > 0) {
            List<String> bookedSeats = new ArrayList<>();
            for (int j = 0; j < offlineList.size(); j++) {
                bookedSeats.addAll(offlineList.get(j).getSeat());
            }
            for (int j = 0; j < bookedSeats.size(); j++) {
                for (int seatIndex = 0; seatIndex < oldLayout.size(); seatIndex++) {
                    TripsDTO.SeatLayoutBean old_item = oldLayout.get(seatIndex);
                    if (old_item.getDisplayName().equals(bookedSeats.get(j))) {
                        old_item.setOfflineBook(true);
                        oldLayout.set(seatIndex, old_item);
                        break;
                    }
                }
            }
        }
        seatRecycler.setAdapter(new SeatLayoutAdapter(context, oldLayout, context));
        seatRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Only a mobile-type network is checked before sending. The request body is the same
     * transaction (trip id, device id, all stored bookings) that saveOfflineFile writes.
     */
    private void syncBookings() {
        if (AppUtils.isNetworkTypeAvailable(context, ConnectivityManager.TYPE_MOBILE)) {
            progressDialog.show();
            OfflineTransactionDTO transaction = new OfflineTransactionDTO();
            transaction.setId(trip.getId());
            transaction.setMobileSrlNo(AppUtils.readDeviceId(context));
            transaction.setPassengerDetail(offlineStore.loadBookings());
            try {
                ApiRequest syncRequest = new ApiRequest(Request.Method.POST, AppUtils.getDefaultIp(context) +
                        ApiUrls.offlineBookUrl, new JSONObject(gson.toJson(transaction)), syncResponseListener(), syncErrorListener());
                // Retry settings come from AppUtils. The response and error go to
                // handleSyncResponse and onSyncError, which both dismiss the progress dialog.
                AppUtils.applyDefaultRetryPolicy(syncRequest);
                requestQueue.add(syncRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            AppUtils.showNoInternetDialog(context);
        }
    }

    /**
     * Sets dropPointName and returns true when a drop point can be determined. With the
     * placeholder selected, the manual field must be visible and non-empty; otherwise the spinner
     * shows an error.
     */
    private boolean validateDropPoint(View dialogLayout) {
        String potentialDropPoint = dropPointSpinner.getSelectedItem().toString();
        if(potentialDropPoint.equals(getString(R.string.drop_point_txt))) // Custom Drop Point
        {
            if (dropPointLayout.getVisibility() == View.VISIBLE) {
                String customDropPoint = ((EditText) dialogLayout.findViewById(R.id.eTDropPoint)).getText().toString();
                if (customDropPoint.equals("")) {
                    dropPointLayout.setError(getString(R.string.required));
                    return false;
                } else {
                    dropPointName = customDropPoint;
                }
            } else {
                styleSpinnerError(dropPointSpinner, false);
                return false;
            }
        }
        else // Drop Point from Spinner
        {
            for(int i=0; i< trip.getDropPoint().size(); i++)
            {
                TripsDTO.DropPointBean dp= trip.getDropPoint().get(i);
                // Uses contains rather than equals, so every point whose address occurs in the
                // selected text matches and the last match in list order is kept.
                if(potentialDropPoint.contains(dp.getPointAddress()))
                {
                    dropPointName = String.valueOf(dp.getPointAddress());
                }
            }
            System.out.println("selectedDropId:: " + dropPointName);
        }
        return true;
    }

    /**
     * Writes the printer newline bytes count times to the open print stream.
     */
    private void writeNewLines(int count) throws IOException {
        for(int k = 0; k < count; k++)
            printStream.write(LineBreak.newlineBytes);
    }

    /**
     * Parses an "h:mm a" time and moves it back 1800000 ms, which is 30 minutes: "9:00 AM" gives
     * "8:30 AM", and "12:15 AM" wraps to "11:45 PM". Unparsable input returns "".
     */
    private String subtractHalfHour(String myDateString) {
        SimpleDateFormat df = new SimpleDateFormat("h:mm a");
        try {
            Date d = df.parse(myDateString);
            long halfHourEarlier = d.getTime() - 1800000;
            return df.format(new Date(halfHourEarlier));
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println("Parse exception");
        }
        return "";
    }

    /**
     * Builds "day month year time" from today's Persian calendar date, passing the month plus one
     * to MonthNames, with the clock time in "h:mm a".
     */
    private String issuedDateTime() {
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
        PersianDate today = new PersianDateConverter().fromCalendar(Calendar.getInstance());
        String month = MonthNames.getMonthName(today.getMonth() + 1);
        String currentTime = timeFormat.format(new Date());
        return today.getDay() + " " + month + " " + today.getYear() + " "+ currentTime;
    }

    /**
     * Holds the passenger name line only when a name was entered; an empty list makes writeReceipt
     * skip that section.
     */
    private List<String> passengerLines() {
        List<String> data = new ArrayList<>();
        if (!passengerName.equals("")) {
            data.add("Passenger Name: " + passengerName);
        }
        return data;
    }

    /**
     * Joins with bare commas, for example ["A1","B2"] gives "A1,B2"; writeReceipt splits on that
     * comma to count passengers.
     */
    private String joinSelectedSeats() {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < selectedSeats.size(); j++) {
            sb.append(selectedSeats.get(j));
            sb.append(",");
        }
        String seats = sb.toString();
        if (seats.equals("")) {
            return seats;
        } else {
            return sb.substring(0, sb.length() - 1);
        }
    }

    /**
     * Must run first in onCreate: it creates the store, queue, preferences and Gson, and parses
     * trip from the "offlineTrip" preference, all of which setupToolbar and loadOfflineData use.
     */
    private void bindViews() {
        progressBar = findViewById(R.id.pBarSeats);
        seatRecycler = findViewById(R.id.rVSeatLayout);
        selectedSeatsText = findViewById(R.id.tVSelectedSeats);
        bookRadio = findViewById(R.id.radioButtonBook);
        confirmButton = findViewById(R.id.btnConfirmBooking);
        cancelRadio = findViewById(R.id.radioButtonCancel);
        bottomLayout = findViewById(R.id.toHideLinearLayout);
        gson = new Gson();
        selectedSeats = new ArrayList<>();
        offlineStore = new OfflineBookingsDao(context);
        requestQueue = Volley.newRequestQueue(context);
        prefs = AppUtils.getPreferences(context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        progressDialog = AppUtils.createProgressDialog(
                context, getString(R.string.please_wait)
        );
        trip = gson.fromJson(prefs.getString("offlineTrip", ""), TripsDTO.class);
        confirmButton.setOnClickListener(context);
        findViewById(R.id.lLEsewa).setVisibility(View.GONE);
        findViewById(R.id.lLSelected).setVisibility(View.GONE);
        findViewById(R.id.lLBookedOnline).setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetTextI18n")
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        System.out.println("tripName:: " + trip.getBusType());
        ((TextView) findViewById(R.id.tVBusType)).setText(trip.getBusType());
        ((TextView) findViewById(R.id.tVRouteName)).setText(trip.getRoute());
        ((TextView) findViewById(R.id.tVBusOperator)).setText(trip.getOperator());
        ((TextView) findViewById(R.id.tvDepartureTime)).setText(" (" + trip.getDepartureTime() + ")");
        TextView busNumber = findViewById(R.id.tv_bus_number);
        if(trip.getBusNo().equalsIgnoreCase("n/a"))
        {
            busNumber.setVisibility(View.GONE);
        }
        else
        {
            busNumber.setText(trip.getBusNo());
        }
        // The upload icon is shown only on this offline screen, and both it and the report button
        // route through onClick.
        ImageView uploadIcon = findViewById(R.id.iVUpload);
        uploadIcon.setVisibility(View.VISIBLE);
        uploadIcon.setOnClickListener(context);
        findViewById(R.id.btn_viewreport).setOnClickListener(context);
    }

    /**
     * The null checks let this run whatever part of the UI was set up before the request failed.
     */
    private void onSyncError(VolleyError error) {
        error.printStackTrace();
        AppUtils.showErrorDialog(context, error);
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Yes button of the cancel confirmation in cancelPrint. It stops printing, closes the dialog
     * and closes the socket.
     */
    private void disconnectPrinter(DialogInterface dialog, int which) {
        printing = false;
        printDialog.dismiss();
        if (socket != null) {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches between spinner and manual drop-point entry. Entering manual mode disables the
     * spinner and forces it back to the placeholder, so validateDropPoint takes the manual branch.
     * Both directions reset the price to the id-0 drop point.
     */
    private void toggleDropPointInput(View view) {
        if (!dropPointManual) {
            addDropButton.setBackground(ContextCompat.getDrawable(context, R.color.colorPrimaryDark));
            addDropButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            dropPointLayout.setVisibility(View.VISIBLE);
            dropPointSpinner.setEnabled(false);
            styleSpinnerError(dropPointSpinner, true);
            dropPointSpinner.setSelection(0);
            dropPointManual = true;
        } else {
            styleSpinnerError(dropPointSpinner, true);
            addDropButton.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_confirm_spinner));
            addDropButton.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            dropPointLayout.setVisibility(View.GONE);
            dropPointSpinner.setEnabled(true);
            dropPointManual = false;
        }

        resetPriceToDropPoint();
    }

    /**
     * Runs on the worker thread started by startPrinterConnect, because socket.connect blocks. UI
     * changes are posted with runOnUiThread, and the resulting status text is what printReceipt
     * checks.
     */
    private void connectPrinter() {
        String info = (String) btSpinner.getSelectedItem();
        // entries end with the 17-character device address
        String address = info.substring(info.length() - 17);
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(sppUuid);
            socket.connect();
            runOnUiThread(() -> {
                statusImage.setImageResource(R.drawable.printer_connected);
                printStatusText.setText(getString(R.string.connected));
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                statusImage.setImageResource(R.drawable.connection_broken);
                printStatusText.setText(getString(R.string.connectionFailed));
            });
        }
    }

    /**
     * The continue button's behaviour depends on the confirm button text set in
     * onSeatStateChanged: free mode releases the seats, and book mode reads the inputs and saves
     * only if every check passes.
     */
    private void onConfirmBooking(View dialogLayout, View button) {
        if (confirmButton.getText().toString().equalsIgnoreCase(getString(R.string.free_seats))) {
            freeSelectedSeats();
        } else {
            getDialogEditText(dialogLayout);
            if(validateDropPoint(dialogLayout)) {
                // Reset before the validators because they can only set valid to false.
                valid = true;
                validateField(nameLayout, passengerName, "");
                validateField(phoneLayout, passengerPhone, "phone");

                String discountPrice = ((EditText) dialogLayout.findViewById(R.id.eTDiscount)).getText().toString();
                // An empty discount counts as 0.0.
                discount = discountPrice.equals("") ? 0.0 : Double.parseDouble(discountPrice);

                String ticketPrice = priceEdit.getText().toString();
                if(ticketPrice.equals(""))
                {
                    valid = false;
                    AppUtils.showMessageDialog(context, getString(R.string.error), getString(R.string.price_not_empty));
                }
                else
                {
                    // Price is parsed only when the field is non-empty; otherwise valid is false
                    // and the error dialog explains why.
                    price = Double.parseDouble(ticketPrice);
                }
                if (valid) saveBooking();
            }
        }
    }

    private void dismissDialog(View button) {
        bookingDialog.dismiss();
    }

    /**
     * Fields whose layout is hidden are skipped. An empty value is flagged as required, and the
     * "phone" status adds a phone-format check through AppUtils.
     */
    public void validateField(TextInputLayout textLayout, String value, String status) {
        if (textLayout.getVisibility() == View.VISIBLE) {
            if (value.isEmpty()) {
                textLayout.setError(getString(R.string.required));
                valid = false;
            } else if(status.equals("phone")) {
                if (!AppUtils.isValidPhone(value)) {
                    textLayout.setError(getString(R.string.not_valid_number));
                    valid = false;
                }
            }
        }
    }

    /**
     * Starts the printer spinner with only the placeholder; paired devices are added when the
     * spinner is touched.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void populatePrinterList() {
        final List deviceList = new ArrayList();
        deviceList.add(getString(R.string.spinner_first_value));
        final ArrayAdapter deviceAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, deviceList);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        btSpinner.setAdapter(deviceAdapter);
        btSpinner.setOnTouchListener((v, event) -> populateDeviceList(deviceList, v, event));
    }

    /**
     * While connected and with Bluetooth on, the printing flag blocks a second print. Once the
     * label reads action completed, doPrint runs again without that check, which reprints on the
     * same socket.
     */
    public void printReceipt() {
        if (printStatusText.getText().toString().equals(getString(R.string.connected))) {
            if (bluetoothAdapter.isEnabled()) {
                if (!printing) doPrint();
            } else {
                AppUtils.showMessageDialog(
                        context, getString(R.string.print_receipt), getString(R.string.noBluetooth)
                );
            }
        } else if (printStatusText.getText().toString().equals(getString(R.string.actionCompleted))) {
            doPrint();
        } else {
            AppUtils.showMessageDialog(
                    context, getString(R.string.print_receipt), getString(R.string.not_connected)
            );
        }
    }

    /**
     * OK leads to the print dialog and cancel just closes the message; the booking is already
     * stored either way.
     */
    public void showBookingSuccess() {
        AlertDialog.Builder b = AppUtils.createMessageDialogBuilder(context,
                getString(R.string.success), getString(R.string.booked_successfully) + "\n" + getString(R.string.ask_print_ticket));
        b.setCancelable(false);
        b.setPositiveButton(getString(R.string.ok), (dialog, id) ->
                showPrintDialog(dialog, id)
        );
        b.setNegativeButton(getString(R.string.cancel), (dialog, id) ->
                dialog.dismiss()
        );
        b.show();
    }

    /**
     * Writes one receipt to printStream, so a connected socket's stream must already be assigned.
     * Each detail line is followed by two newlines.
     */
    public void writeReceipt( boolean isCopy) throws IOException {
        List<String> details = new ArrayList<>();
        details.add(trip.getRoute());
        details.add("Issued Date: " + issuedDateTime());
        details.add("================================");
        details.add("Journey Date: " + trip.getDate());
        details.add("Departure Time: " + trip.getDepartureTime());
        details.add("Arrival Time: " + subtractHalfHour(trip.getDepartureTime()));
        details.add("================================");

        details.add("Bus Name: " + trip.getOperator());
        details.add("Bus Type: " + trip.getBusType());
        details.add("Bus Num: " + trip.getBusNo());

        details.add("================================");
        details.add("Seat No.(s): " + seatNumbers);
        details.add("Rate: " + trip.getTicketPrice());

        // The passenger count is the number of comma-separated entries in seatNumbers; "A1,B2"
        // counts as 2.
        List<String> seatList = Arrays.asList(seatNumbers.split(","));
        details.add("No. of Pax.: " + seatList.size());

        // A total is printed only when multiDetail is not "true": (price − discount) × seats, for
        // example (500 − 50) × 2 = 900.0.
        if(!trip.getMultiDetail().equalsIgnoreCase("true")) {
            double netPrice = (price - discount);
            double totalPrice = netPrice * seatList.size();
            details.add("Total Price: " + totalPrice);
        }

        // ESC a 0: left-align printed text
        printStream.write(new byte[] {27,97,0});

        printStream.write(LineBreak.newlineBytes);
        for (int k = 0; k < details.size(); k++) {
            // Detail and passenger lines are encoded as GBK, while separator lines use the
            // platform default charset.
            printStream.write(details.get(k).getBytes("GBK"));
            writeNewLines(2);
        }

        List<String> passList = passengerLines();
        if (passList.size() > 0) {
            printStream.write("================================".getBytes());
            writeNewLines(2);
            for (int k = 0; k < passList.size(); k++) {
                printStream.write(passList.get(k).getBytes("GBK"));
                writeNewLines(2);
            }
        }

        // The copy ends with two separator lines; the original ends with one separator and five
        // newlines.
        if(isCopy) {
            printStream.write("================================".getBytes());
            writeNewLines(2);
            printStream.write("================================".getBytes());
            writeNewLines(2);
        } else {
            // PRINTER FOOTER
            printStream.write("================================".getBytes());
            writeNewLines(5);
        }
    }

    /**
     * Replaces BSOP/bsop-offline under external storage with a JSON transaction of all stored
     * bookings. Any failure is only logged, and the local store stays the primary record.
     */
    public void saveOfflineFile() {
        File myDir = new File(Environment.getExternalStorageDirectory() + "/BSOP/");
        if (!myDir.exists()) {
            if (!myDir.mkdirs()) {
                myDir.mkdirs();
            }
        }
        File tempFile = new File(myDir, "bsop-offline");
        if (tempFile.exists()) {
            tempFile.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            PrintWriter pw = new PrintWriter(fos);

            OfflineTransactionDTO transaction = new OfflineTransactionDTO();
            transaction.setId(trip.getId());
            transaction.setMobileSrlNo(AppUtils.readDeviceId(context));
            transaction.setPassengerDetail(offlineStore.loadBookings());
            pw.println(gson.toJson(transaction));

            pw.flush();
            pw.close();
            fos.flush();
            fos.close();

            // Asks the media scanner to index the new file so it becomes visible to other apps
            // browsing storage.
            MediaScannerConnection.scanFile(context, new String[]{
                    tempFile.toString()
            }, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a completed print it closes everything at once; otherwise it asks the operator to
     * confirm first, and yes leads to disconnectPrinter.
     */
    public void cancelPrint() {
        if(printStatusText.getText().toString().equals(getString(R.string.actionCompleted))) {
            printing = false;
            printDialog.dismiss();
            if (socket != null) {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);
            b.setTitle(getString(R.string.print_receipt));
            b.setMessage(getString(R.string.save_reading));
            b.setPositiveButton(getString(R.string.yes), (dialog, id) ->
                    disconnectPrinter(dialog, id));
            b.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss());
            b.show();
        }
    }

    /**
     * In free mode the passenger, price and drop-point sections are hidden because only the seats
     * matter. In book mode the drop-point spinner is filled, which also sets the default price.
     */
    public void checkAndRenderActionType(View view) {
        String actionText = confirmButton.getText().toString();
        if(actionText.equalsIgnoreCase(getString(R.string.free_seats))) {
            view.findViewById(R.id.lLPassengerDetail).setVisibility(View.GONE);
            view.findViewById(R.id.lLPriceDetails).setVisibility(View.GONE);
            view.findViewById(R.id.rLSpinnerDrop).setVisibility(View.GONE);
        } else if(actionText.equalsIgnoreCase(getString(R.string.book_seats))) {
            setupDropPointSpinner();
        }
    }

    /**
     * Reads seatNumbers, so onClick must set it before calling this. The book radio decides
     * whether the question says booked or available.
     */
    @SuppressLint("SetTextI18n")
    public void checkAndSetActionText(View view) {
        ((TextView) view.findViewById(R.id.tVDialogTitle)).setText(getString(R.string.confirmation));
        String dialogMsg = getString(R.string.mark_seats) + seatNumbers + " " + getString(R.string.as) + " ";
        TextView messageText = view.findViewById(R.id.tVDialogMessage);
        if (bookRadio.isChecked()) {
            messageText.setText(dialogMsg + getString(R.string.booked) + " ? ");
        } else {
            messageText.setText(dialogMsg + getString(R.string.available) + " ? ");
        }
    }

    /**
     * Inflates a fresh dialog layout and rebinds the field references to it, so the fields always
     * point at the dialog currently open.
     */
    public View inflateBookingDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_offline_booking_confirm, null);
        nameLayout = view.findViewById(R.id.iLName);
        priceEdit = view.findViewById(R.id.eTPrice);
        phoneLayout = view.findViewById(R.id.iLPhone);
        addDropButton = view.findViewById(R.id.tVAddDrop);
        dropPointLayout = view.findViewById(R.id.iLDropPoint);
        dropPointSpinner = view.findViewById(R.id.spinnerDropPoint);
        addDropButton.setOnClickListener(view1 -> toggleDropPointInput(view1));
        return view;
    }

    /**
     * Styles the spinner's selected view, which is cast to TextView. Clearing removes the error,
     * sets gray or black text depending on manual mode, and reselects the placeholder. Otherwise
     * it shows a red error.
     */
    public void styleSpinnerError(Spinner dropPoint, boolean clearError) {
        TextView spinnerText = (TextView) dropPoint.getSelectedView();
        if(clearError) {
            spinnerText.setError(null);
            int textColor = !dropPointManual ? R.color.gray : R.color.black;
            spinnerText.setTextColor(ContextCompat.getColor(context, textColor));
            dropPoint.setSelection(0);
        } else {
            spinnerText.setError(getString(R.string.select_drop_point));
            spinnerText.setTextColor(Color.RED);
            spinnerText.setTextSize(15F);
        }
    }

    /**
     * Both handlers capture the dialog layout so onConfirmBooking can read its inputs.
     */
    public void dialogButtonsAction(View view) {
        view.findViewById(R.id.buttonContinue).setOnClickListener(v -> onConfirmBooking(view, v));
        view.findViewById(R.id.buttonCancel).setOnClickListener(v -> dismissDialog(v));
    }

    /**
     * The placeholder entry means no printer was chosen. Otherwise the label shows connecting and
     * the blocking connect runs off the main thread.
     */
    @SuppressLint("SetTextI18n")
    public void startPrinterConnect() {
        String deviceNameAddress = btSpinner.getSelectedItem().toString();
        if (deviceNameAddress.equals(getString(R.string.spinner_first_value))) {
            AppUtils.showMessageDialog(
                    context, getString(R.string.print_receipt), getString(R.string.spinner_first_value)
            );
        } else {
            statusImage.setImageResource(R.drawable.connecting_icon);
            printStatusText.setText(getString(R.string.printer_connecting));
            new Thread(() -> connectPrinter()).start();
        }
    }

    /**
     * Trimmed, so whitespace-only input counts as empty in validateField and passengerLines.
     */
    public void getDialogEditText(View view) {
        passengerName = ((EditText) view.findViewById(R.id.eTPassengerName)).getText().toString().trim();
        passengerPhone = ((EditText) view.findViewById(R.id.eTPassPhoneNum)).getText().toString().trim();
    }

    /**
     * Prints a copy first and then the original over the socket's stream. On success it shows
     * action completed and the complete button; an IOException clears the flag and shows a failed
     * connection.
     */
    public void doPrint() {
        try {
            printing = true;
            printStream = socket.getOutputStream();
            writeReceipt(true);
            writeReceipt(false);
            printStream.flush();
            statusImage.setImageResource(R.drawable.action_completed);
            printStatusText.setText( getString(R.string.actionCompleted));
            completeButton.setVisibility(View.VISIBLE);
            completeButton.setOnClickListener(view -> cancelPrinting(view));
        } catch (IOException e) {
            printing = false;
            e.printStackTrace();
            statusImage.setImageResource(R.drawable.connection_broken);
            printStatusText.setText(getString(R.string.connectionFailed));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles toolbar, confirm and print-dialog clicks by view id.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_viewreport:
                Intent intent = new Intent(context, OfflineReportActivity.class);
                // The custom transition is used only from the API level where
                // ActivityOptions.makeCustomAnimation exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.anim1, R.anim.anim2).toBundle());
                } else {
                    startActivity(intent);
                }
                break;
            case R.id.btnConfirmBooking:
                // Taken first because checkAndSetActionText and, later, the receipt both read
                // seatNumbers.
                seatNumbers = joinSelectedSeats();
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                View inflatedLayout = inflateBookingDialog();
                builder.setView(inflatedLayout);
                checkAndRenderActionType(inflatedLayout);
                checkAndSetActionText(inflatedLayout);
                dialogButtonsAction(inflatedLayout);
                bookingDialog = builder.create();
                // Resize mode lets the dialog shrink so its inputs stay visible above the
                // keyboard.
                bookingDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                bookingDialog.show();
                break;
            case R.id.iVUpload:
                // Gathers every stored seat into one ", "-joined list for the confirmation. The
                // size check means at least one booking exists before the trailing separator is
                // cut.
                List<OfflineTransactionDTO.PassengerDetailBean> offlineBookingsList = offlineStore.loadBookings();
                if (offlineBookingsList.size() > 0) {
                    List<String> seatList = new ArrayList<>();
                    for (int k = 0; k < offlineBookingsList.size(); k++) {
                        seatList.addAll(offlineBookingsList.get(k).getSeat());
                    }
                    String seats = "";
                    for (int k = 0; k < seatList.size(); k++) {
                        seats += seatList.get(k) + ", ";
                    }
                    seats = seats.substring(0, seats.length() - 2);
                    String dialogMessage = getString(R.string.continue_upload) + "\n" + seats;
                    AlertDialog.Builder b = AppUtils.createMessageDialogBuilder(context,
                            getString(R.string.upload_bookings), dialogMessage);
                    b.setPositiveButton(getString(R.string.upload), (dialog, id) ->
                            uploadBookings(dialog, id)
                    );
                    b.setNegativeButton(getString(R.string.cancel), (dialog, id) ->
                            dialog.dismiss()
                    );
                    b.show();
                } else {
                    AppUtils.showMessageDialog(
                            context, getString(R.string.info), getString(R.string.no_bookings)
                    );
                }
                break;
            case R.id.lLConnectPrinter:
                startPrinterConnect();
                break;
            case R.id.lLPrintData:
                printReceipt();
                break;
            case R.id.lLCancel:
                cancelPrint();
                break;
        }
    }

    /**
     * The order matters: bindViews parses the trip, setupToolbar reads it, and loadOfflineData
     * applies the seat layout and draws the grid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_offline_seat_layout);
        bindViews();
        setupToolbar();
        loadOfflineData();
    }

    /**
     * Binds the print dialog's views into fields shared with the print methods and routes its
     * three controls to onClick.
     */
    public void printDialogInit(View printLayout) {
        printStatusText = printLayout.findViewById(R.id.tVPrintStatus);
        statusImage = printLayout.findViewById(R.id.iVStatusImage);
        btSpinner = printLayout.findViewById(R.id.spinnerBTList);
        completeButton = printLayout.findViewById(R.id.buttonActionComplete);
        printLayout.findViewById(R.id.lLCancel).setOnClickListener(context);
        printLayout.findViewById(R.id.lLPrintData).setOnClickListener(context);
        printLayout.findViewById(R.id.lLConnectPrinter).setOnClickListener(context);
    }

    /**
     * A status of true means the tapped seat is being booked, and false means it is being freed.
     * Switching mode starts a new selection, so book and free seats never mix; for example,
     * selecting free seat A1 and then booked seat B2 leaves only B2 in free mode. The button label
     * follows the active radio.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onSeatStateChanged(TripsDTO.SeatLayoutBean seat, boolean status, boolean isSelected) {
        if(status) {
            if (!bookRadio.isChecked()) selectedSeats = new ArrayList<>();
            bookRadio.setChecked(true);
        }
        else
        {
            if (!cancelRadio.isChecked()) selectedSeats = new ArrayList<>();
            cancelRadio.setChecked(true);
        }
        if (isSelected) {
            addSeat(seat);
        } else {
            removeSeat(seat);
        }
        confirmButton.setText(bookRadio.isChecked() ? getString(R.string.book_seats) : getString(R.string.free_seats));
        updateSelectedSeatsText();
    }
}
