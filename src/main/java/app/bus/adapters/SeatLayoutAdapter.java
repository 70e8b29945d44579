/*
 * Draws one cell per seat in a RecyclerView. Cells whose display name is "na" are hidden gaps, and
 * the other cells get an image from booking status and bookedByCustomer. Tapping a cell toggles
 * its flag in selectedSeats and calls SeatStateListener with the seat, whether it is free, and
 * whether it is now selected. Free and booked selections are counted separately. The first
 * selection after the other kind was tapped clears every other flag and redraws, so the flags
 * never mix free and booked seats.
 */
package app.bus.adapters;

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

import app.ui.listeners.SeatStateListener;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripsDTO.SeatLayoutBean;

import java.util.List;

/**
 * An adapter for the {@link RecyclerView} to display the seat layout of the bus.
 *
 */
public class SeatLayoutAdapter extends RecyclerView.Adapter<SeatLayoutAdapter.SeatViewHolder> {

    /**
     * Used to resolve label colours.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<SeatLayoutBean> seatLayouts;
    private SeatStateListener listener;
    /**
     * Keyed by adapter position, true while that seat is selected; every position starts false.
     */
    private SparseBooleanArray selectedSeats;
    /**
     * Compared ignoring case with booking status, but exactly with bookedByCustomer.
     */
    private String yesValue = "Yes";
    /**
     * These count the selected free seats and selected booked seats; tapping a seat of one kind
     * resets the other kind's count to zero.
     */
    private int noSeatCount = 0, yesSeatCount = 0;

    public SeatLayoutAdapter(Context context, List<SeatLayoutBean> seatLayouts, SeatStateListener listener) {
        selectedSeats = new SparseBooleanArray();
        this.context = context;
        this.listener = listener;
        this.seatLayouts = seatLayouts;
        inflater = LayoutInflater.from(context);
        initSelections();
    }

    private void initSelections() {
        for(int i = 0; i < seatLayouts.size(); i++)
            selectedSeats.put(i, false);
    }

    /**
     * Changes flags only; callers follow it with notifyDataSetChanged so the cleared cells are
     * redrawn.
     */
    private void clearOtherSelections(int currentIndex) {
        for(int j = 0; j < seatLayouts.size(); j++) {
            if(currentIndex != j)
                selectedSeats.put(j , false);
        }
    }

    /**
     * A status of "No" in any case is a free seat, and any other value counts as booked. Example:
     * tapping free A clears the other flags (count 1), then free B (count 2, no clear). Tapping
     * booked C then resets the free count, clears A and B, redraws and sets the booked count to 1.
     */
    private void onSeatClicked(String status, int position, SeatViewHolder holder, SeatLayoutBean layout, View view) {
        if (status.equalsIgnoreCase("No")) {
            // The seat is not booked.
            yesSeatCount = 0;

            if (!selectedSeats.get(position)) {
                // Selecting a free seat.
                holder.seatImage.setImageResource(R.drawable.selected_seat_index);
                listener.onSeatStateChanged(layout, true, true);
                // This branch only runs when the flag is false, so the flag becomes true.
                selectedSeats.put(position, !selectedSeats.get(position));

                if(noSeatCount == 0) {
                    clearOtherSelections(position);
                    notifyDataSetChanged();
                }

                noSeatCount++;
                // The return skips the final reset, which only the deselect paths need.
                return;
            } else {
                // De-selecting a selected seat (setting back as available).
                holder.seatImage.setImageResource(R.drawable.available_seat_index);
                noSeatCount--;
                listener.onSeatStateChanged(layout, true, false);
            }
        } else {
            // The seat is booked.
            noSeatCount = 0;
            if (!selectedSeats.get(position)) {
                // Selecting a booked seat to unbook it.
                holder.seatImage.setImageResource(R.drawable.unbook_seat_index);
                listener.onSeatStateChanged(layout, false, true);
                selectedSeats.put(position, !selectedSeats.get(position));

                if(yesSeatCount == 0) {
                    clearOtherSelections(position);
                    notifyDataSetChanged();
                }

                yesSeatCount++;
                return;
            } else {
                // De-selecting a booked seat (restoring its booked look).
                if(layout.getBookedByCustomer().equals(yesValue)) {
                    holder.seatImage.setImageResource(R.drawable.sold_seats_image);
                    holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    holder.seatImage.setImageResource(R.drawable.booked_seat_index);
                    holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
                }

                yesSeatCount--;
                listener.onSeatStateChanged(layout, false, false);
            }
        }

        // Both deselect paths end here, clearing the seat's flag.
        selectedSeats.put(position, false);
    }

    @Override
    public int getItemCount() {
        // Returns the total number of seats to display.
        return seatLayouts.size();
    }

    @Override
    public void onBindViewHolder(SeatViewHolder holder, int position) {
        // Get the current seat layout.
        SeatLayoutBean layout = seatLayouts.get(position);
        final String status = layout.getBookingStatus();

        // Matched ignoring case; INVISIBLE keeps the cell's space in the layout while hiding it.
        if (layout.getDisplayName().equalsIgnoreCase("na")) {
            // Setting the row as invisible.
            holder.rowLayout.setVisibility(View.INVISIBLE);
            holder.rowLayout.setEnabled(false);
        } else {
            // Setting the row as visible.
            holder.rowLayout.setVisibility(View.VISIBLE);
            holder.seatLabel.setText(layout.getDisplayName());
            holder.rowLayout.setEnabled(true);

            // Setting whether the current seat has been sold or not.
            if (status.equalsIgnoreCase(yesValue)) {
                if(!layout.getBookedByCustomer().equals(yesValue)) {
                    holder.seatImage.setImageResource(R.drawable.booked_seat_index);
                    holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
                } else {
                    holder.seatImage.setImageResource(R.drawable.sold_seats_image);
                    holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
            } else {
                holder.seatImage.setImageResource(R.drawable.available_seat_index);
                holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
            }

            // Setting whether the seat is selected or not.
            if (selectedSeats.get(position)) {
                if(layout.getBookingStatus().equalsIgnoreCase(yesValue))
                    holder.seatImage.setImageResource(R.drawable.unbook_seat_index);
                else
                    holder.seatImage.setImageResource(R.drawable.selected_seat_index);
            }
        }

        // The lambda captures the status, position and layout read in this bind.
        holder.rowLayout.setOnClickListener(v -> onSeatClicked(status, position, holder, layout, v));
    }

    @Override
    public SeatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = inflater.inflate(R.layout.row_seat_layout, parent, false);
        return new SeatViewHolder(rowItem);
    }

    /**
     * {@link RecyclerView.ViewHolder} class used to display the components of a row in the {@link RecyclerView}.
     */
    class SeatViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rowLayout;
        ImageView seatImage;
        TextView seatLabel;

        private SeatViewHolder(View rowItem) {
            super(rowItem);
            rowLayout = rowItem.findViewById(R.id.rLSeat);
            seatImage = rowItem.findViewById(R.id.iVSeat);
            seatLabel = rowItem.findViewById(R.id.tVSeat);
        }
    }
}
