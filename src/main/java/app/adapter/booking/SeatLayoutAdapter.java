package app.adapter.booking;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.List;

import app.ui.listeners.SeatStateListener;

public class SeatLayoutAdapter extends RecyclerView.Adapter<SeatLayoutAdapter.SeatHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<TripsDTO.SeatLayoutBean> seatLayoutBeans;
    private SeatStateListener listener;
    /**
     * Keyed by adapter position; a position never stored reads as false, i.e. not selected.
     */
    private SparseBooleanArray selectedStates = new SparseBooleanArray();
    /**
     * The booking status is compared to this value ignoring case to mark a seat as booked.
     */
    private String bookedValue = "Yes";
    /**
     * selectedCount counts selected free seats and offlineCount selected offline-booked seats.
     * Tapping a seat of one kind resets the other counter to zero.
     */
    private int selectedCount = 0,offlineCount = 0;


    public SeatLayoutAdapter(Context context, List<TripsDTO.SeatLayoutBean> seats, SeatStateListener listener){
        this.context = context;
        seatLayoutBeans = seats;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    class SeatHolder extends RecyclerView.ViewHolder{

        TextView seatLabel;
        ImageView seatIcon;
        RelativeLayout seatContainer;

        private SeatHolder(View itemView) {
            super(itemView);
            seatContainer = itemView.findViewById(R.id.rLSeat);
            seatIcon = itemView.findViewById(R.id.iVSeat);
            seatLabel = itemView.findViewById(R.id.tVSeat);
        }
    }

    @Override
    public SeatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.row_seat_layout, parent, false);
        return new SeatHolder(v);
    }

    @Override
    public int getItemCount() {
        return seatLayoutBeans.size();
    }

    @Override
    public void onBindViewHolder(final SeatHolder holder, int position) {
        final TripsDTO.SeatLayoutBean seat = seatLayoutBeans.get(position);
        final String bookedStatus = seat.getBookingStatus();
        // INVISIBLE rather than GONE, so the placeholder still takes its grid cell and the seats
        // around it stay aligned.
        if (seat.getDisplayName().equalsIgnoreCase("na")){
            holder.seatContainer.setVisibility(View.INVISIBLE);
            holder.seatContainer.setEnabled(false);
        } else {
            holder.seatContainer.setVisibility(View.VISIBLE);
            holder.seatLabel.setText(seat.getDisplayName());

            holder.seatContainer.setEnabled(true);
            // Booked status is checked before the offline flag, so a seat with status "Yes" shows
            // as booked even if it is also flagged offline.
            if (bookedStatus.equalsIgnoreCase(bookedValue)){
                holder.seatIcon.setImageResource(R.drawable.booked_seat);
                holder.seatLabel.setTextColor(ContextCompat.getColor(context,R.color.white));
            }else if (seat.getOfflineBook()) {
                holder.seatIcon.setImageResource(R.drawable.booked_seat_index);
                holder.seatLabel.setTextColor(ContextCompat.getColor(context,R.color.black));
            }else {
                holder.seatIcon.setImageResource(R.drawable.available_seat_index);
                holder.seatLabel.setTextColor(ContextCompat.getColor(context,R.color.white));
            }

            // The selection overlay is applied after the base icon, so it wins on every rebind,
            // including the full rebinds notifyDataSetChanged triggers.
            if (selectedStates.get(position))
                holder.seatIcon.setImageResource(seat.getOfflineBook() ? R.drawable.unbook_seat_index: R.drawable.selected_seat_index);
        }

        // The click handler captures the status, seat, position and holder from this bind.
        holder.seatContainer.setOnClickListener(v -> onSeatClicked(bookedStatus, seat, position, holder, v));
    }

    // Free seats and offline-booked seats are selected separately; starting one kind clears the other
    private void onSeatClicked(String bookedStatus, TripsDTO.SeatLayoutBean seat, int position, SeatHolder holder, View v) {
        // Only seats with status "No" can be selected. Every other status just redraws the booked
        // icon and white label.
        if (bookedStatus.equalsIgnoreCase("No")) {
            System.out.println("isBookedOffline:: " + seat.getOfflineBook());
            if (!seat.getOfflineBook()) {
                // A free-seat tap zeroes offlineCount, so a later offline-seat tap counts as a new
                // first selection and clears these.
                offlineCount = 0;
                if (!selectedStates.get(position)) {
                    holder.seatIcon.setImageResource(R.drawable.selected_seat_index);
                    listener.onSeatStateChanged(seat, true, true);
                    selectedStates.put(position, true);
                    // The first free seat selected clears every other position's flag and rebinds
                    // all cells. Example: two offline seats selected, then a free seat tapped,
                    // gives offlineCount 0 and selectedCount 0, so the offline marks are cleared
                    // and selectedCount becomes 1.
                    if (selectedCount == 0){
                        clearOtherSelections(position);
                        notifyDataSetChanged();
                    }
                    selectedCount++;
                    // Returning here skips the flag reset at the end, which would otherwise undo
                    // this selection.
                    return;
                } else {
                    holder.seatIcon.setImageResource(R.drawable.available_seat_index);
                    // Deselection lowers the count, tells the listener, and falls through to clear
                    // the flag.
                    selectedCount--;
                    listener.onSeatStateChanged(seat, true, false);
                }
            } else {
                selectedCount = 0;
                if (!selectedStates.get(position)) {
                    holder.seatIcon.setImageResource(R.drawable.unbook_seat_index);
                    listener.onSeatStateChanged(seat, false, true);
                    selectedStates.put(position, true);
                    // Same first-selection rule for offline-booked seats: the first one clears any
                    // free-seat selections.
                    if (offlineCount == 0){
                        clearOtherSelections(position);
                        notifyDataSetChanged();
                    }
                    offlineCount++;
                    return;
                } else {
                    holder.seatIcon.setImageResource(R.drawable.booked_seat_index);
                    // Restores the offline-booked look, including the black label that the offline
                    // icon uses.
                    holder.seatLabel.setTextColor(ContextCompat.getColor(context,R.color.black));
                    offlineCount--;
                    listener.onSeatStateChanged(seat, false, false);
                }
            }
            // Reached only after a deselection; both select branches return before this line.
            selectedStates.put(position, false);
        } else {
            holder.seatIcon.setImageResource(R.drawable.booked_seat);
            holder.seatLabel.setTextColor(ContextCompat.getColor(context,R.color.white));
        }
    }

    /**
     * Writes false for every index in the layout except position, so the array gains a false entry
     * for each seat.
     */
    private void clearOtherSelections(int position) {
        for (int i = 0; i < seatLayoutBeans.size(); i++){
            if (position != i)
                selectedStates.put(i, false);
        }
    }
}
