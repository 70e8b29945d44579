/*
 * Builds the passenger-detail inputs for one seat: one text field per entry of the passenger list,
 * hinted with that entry's detail text. Every edit reports the seat index given at construction,
 * the field's position and the full current text to the BookingEditListener.
 */
package app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.BookingEditListener;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripsDTO;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

public class PassengerDetailAdapter extends RecyclerView.Adapter<PassengerDetailAdapter.PassengerDetailHolder> {
    private int seatIndex;
    private BookingEditListener listener;
    private LayoutInflater inflater;
    private List<TripsDTO.PassengerDetailBean> passengers;

    /**
     * Package-private; SeatDetailAdapter creates it with the seat row's position as seatIndex.
     */
    PassengerDetailAdapter(Context context, int seatIndex, BookingEditListener listener, List<TripsDTO.PassengerDetailBean> passengers) {
        this.listener = listener;
        this.seatIndex = seatIndex;
        inflater = LayoutInflater.from(context);
        this.passengers = passengers;
    }

    @Override
    public PassengerDetailAdapter.PassengerDetailHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.row_passenger_detail, viewGroup, false);
        return new PassengerDetailHolder(view);
    }

    @Override
    public void onBindViewHolder(PassengerDetailAdapter.PassengerDetailHolder holder, final int position) {
        holder.inputLayout.setHint(passengers.get(position).getDetail());
        // A recycled holder still carries the watcher from its last position; removing it first
        // keeps one edit from being reported for both the old and the new position.
        if (holder.nameWatcher != null) holder.nameEdit.removeTextChangedListener(holder.nameWatcher);
        // Storing the new watcher on the holder lets the next bind remove it.
        holder.nameEdit.addTextChangedListener(holder.nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke with the whole field text; typing "Ram" reports "R",
                // then "Ra", then "Ram" for the same seat and position.
                listener.onItemEdited(seatIndex, position, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return passengers.size();
    }

    class PassengerDetailHolder extends RecyclerView.ViewHolder {
        TextInputLayout inputLayout;
        EditText nameEdit;
        TextWatcher nameWatcher;

        PassengerDetailHolder(View v) {
            super(v);
            nameEdit = v.findViewById(R.id.eTCustomerName);
            inputLayout = v.findViewById(R.id.inputLayout);
        }
    }

}
