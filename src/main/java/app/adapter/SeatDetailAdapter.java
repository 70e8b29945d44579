/*
 * Builds one booking-detail row per selected seat, labelled from seatLabels. The trip's input type
 * code picks what each row holds: a nested PassengerDetailAdapter, a passenger-type spinner built
 * from the price list, a name field, or a mix. Edits flow to the shared BookingEditListener keyed
 * by the row's position: spinner choices and name text go through onItemMoved, nested field edits
 * through onItemEdited. pickedTypes outlives view recycling, so a row scrolled back into view
 * shows the type chosen before.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.BookingEditListener;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.ArrayList;
import java.util.List;

public class SeatDetailAdapter extends RecyclerView.Adapter<SeatDetailAdapter.SeatDetailHolder> {
    private Context context;
    private TripsDTO trip;
    private List<String> seatLabels;
    private List<TripsDTO.PriceListBean> priceList;
    private BookingEditListener listener;
    private LayoutInflater inflater;
    /**
     * Maps row position to the chosen spinner index; a position never picked reads as 0, which is
     * the prompt entry.
     */
    private SparseIntArray pickedTypes = new SparseIntArray();

    public SeatDetailAdapter(Context context, TripsDTO trip, List<TripsDTO.PriceListBean> priceList, List<String> seatLabels, BookingEditListener listener) {
        this.context = context;
        this.trip = trip;
        this.seatLabels = seatLabels;
        this.listener = listener;
        this.priceList = priceList;
        inflater = LayoutInflater.from(context);
    }

    class SeatDetailHolder extends RecyclerView.ViewHolder {
        TextView seatIdText;
        Spinner passengerTypeSpinner;
        EditText customerName;
        LinearLayout nameRow, priceRow;
        RecyclerView passengerList;
        TextWatcher nameWatcher;

        SeatDetailHolder(View itemView) {
            super(itemView);
            seatIdText = itemView.findViewById(R.id.tVSeatId);
            nameRow = itemView.findViewById(R.id.lLMPName);
            priceRow = itemView.findViewById(R.id.lLMultiPrice);
            passengerTypeSpinner = itemView.findViewById(R.id.spinnerPassengerType);
            customerName = itemView.findViewById(R.id.eTCustomerName);
            passengerList = itemView.findViewById(R.id.rVPassengerDetails);
        }
    }

    /**
     * Every seat row receives the same passenger-detail list, told apart only by the position
     * passed as the seat index.
     */
    private void setupPassengers(RecyclerView passengerList, int position, List<TripsDTO.PassengerDetailBean> passengerDetail) {
        passengerList.setLayoutManager(new LinearLayoutManager(context));
        passengerList.setAdapter(new PassengerDetailAdapter(context, position, listener, passengerDetail));
    }

    private void setupPriceSpinner(Spinner passengerTypeSpinner, int position, List<TripsDTO.PriceListBean> priceList) {
        // Spinner index is price index plus one, because buildPriceLabels puts the prompt first.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.row_spinner_item, buildPriceLabels(priceList));
        dataAdapter.setDropDownViewResource(R.layout.row_drop_down_spinner_item);
        passengerTypeSpinner.setAdapter(dataAdapter);
        // Restores this row's stored choice before the selection listener is attached.
        passengerTypeSpinner.setSelection(pickedTypes.get(position));
        passengerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                // Index 0 is the prompt and maps to price id -1; index 2, for example, maps to
                // priceList.get(1).getId().
                int priceId = selected > 0 ? priceList.get(selected - 1).getId() : -1;
                pickedTypes.put(position, selected);
                // Sends a null name, so this call carries only the price id for the seat.
                listener.onItemMoved(position, priceId, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setVisibilities(SeatDetailHolder h, int passengerListVis, int priceRowVis, int nameRowVis) {
        h.passengerList.setVisibility(passengerListVis);
        h.priceRow.setVisibility(priceRowVis);
        h.nameRow.setVisibility(nameRowVis);
    }

    private void bindNameWatcher(int position, SeatDetailHolder h) {
        // Drops the watcher left from this holder's previous position, so typing here is reported
        // only for the current seat.
        if (h.nameWatcher != null) h.customerName.removeTextChangedListener(h.nameWatcher);
        h.customerName.addTextChangedListener(h.nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reports the name together with a price id of -1, the same value the spinner
                // sends for the prompt entry.
                listener.onItemMoved(position, -1, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private List<String> buildPriceLabels(List<TripsDTO.PriceListBean> priceList) {
        List<String> labels = new ArrayList<>();
        labels.add(context.getString(R.string.select_passenger_type));
        String ticketType, priceLabel;
        for (int i = 0; i < priceList.size(); i++) {
            TripsDTO.PriceListBean priceBean = priceList.get(i);
            ticketType = priceBean.getPassengerType();
            // For a type "Adult" priced 500 and 5 this gives "# Adult:  ", the rs string, then
            // "500/ $5".
            priceLabel = "# " + ticketType + ":  " + context.getString(R.string.rs) + priceBean.getPriceInRs() + "/ $" + priceBean.getPriceInDollar();
            labels.add(priceLabel);
        }
        return labels;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(SeatDetailHolder h, int position) {
        int inputType = trip.getInputTypeCode();
        h.seatIdText.setText("For seat: " + seatLabels.get(position));
        // Code 2 shows only the passenger
        // list, code 3 shows only the price row and the name, and any other code shows both.
        if (inputType == 2) {
            setVisibilities(h, View.VISIBLE, View.GONE, View.GONE);
        } else if (inputType == 3) {
            setVisibilities(h, View.GONE, View.VISIBLE, View.VISIBLE);
            setupPriceSpinner(h.passengerTypeSpinner, position, priceList);
            bindNameWatcher(position, h);
            // Returns early, so code 3 rows never get a nested passenger list.
            return;
        } else {
            setVisibilities(h, View.VISIBLE, View.VISIBLE, View.GONE);
            setupPriceSpinner(h.passengerTypeSpinner, position, priceList);
        }
        // Reached for code 2 and for every code other than 3.
        setupPassengers(h.passengerList, position, trip.getPassengerDetail());
    }

    @Override
    public SeatDetailHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.row_multi_detail, viewGroup, false);
        return new SeatDetailHolder(view);
    }

    @Override
    public int getItemCount() {
        return seatLabels.size();
    }

}
