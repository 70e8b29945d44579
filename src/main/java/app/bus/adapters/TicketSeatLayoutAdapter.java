/*
 * Shows a trip's seats as a grid for one ticket, where alreadySeats lists the ticket's seat names
 * separated by commas and status "Yes" marks a booked seat. The constructor ticks each non-booked
 * seat named in the ticket and reports it to the SeatCheckListener. Taps on seats with status "No"
 * toggle the tick and report each change. selectedSeats holds one tick per position, and
 * onBindViewHolder paints from it, so ticks survive view recycling; cells named "na" are drawn as
 * invisible, disabled gaps.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.SeatCheckListener;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.Arrays;
import java.util.List;

public class TicketSeatLayoutAdapter extends RecyclerView.Adapter<TicketSeatLayoutAdapter.SeatViewHolder> {

    /**
     * The status value that marks a seat as already booked, compared ignoring case.
     */
    private String bookedFlag;
    private int selectedCount;
    private List<String> selectedSeatNames;
    private Context context;
    private SeatCheckListener seatListener;
    private LayoutInflater inflater;
    /**
     * One tick per adapter position, read on bind and flipped by onSeatClick.
     * SparseBooleanArray.get returns false for any position never put.
     */
    private SparseBooleanArray selectedSeats;
    private List<TripsDTO.SeatLayoutBean> seatLayouts;

    public TicketSeatLayoutAdapter(Context context, SeatCheckListener listener,
                              List<TripsDTO.SeatLayoutBean> seatLayouts, String alreadySeats) {
        this.selectedCount = 0;
        this.bookedFlag = "Yes";
        this.selectedSeats = new SparseBooleanArray();
        this.context = context;
        this.seatLayouts = seatLayouts;
        this.seatListener = listener;
        initSelection();
        inflater = LayoutInflater.from(context);
        String[] alreadySeatList = alreadySeats.split(",");
        // Names must match exactly, spaces included: "A1,A2" yields A1 and A2, but "A1, A2" yields
        // " A2", which matches no seat named A2.
        this.selectedSeatNames = Arrays.asList(alreadySeatList);
        // The ticket's free seats are ticked here, not on bind, so every one counts whether or
        // not its cell is ever scrolled into view.
        for (int i = 0; i < seatLayouts.size(); i++) {
            TripsDTO.SeatLayoutBean seat = seatLayouts.get(i);
            // A seat named in the ticket whose status is Yes is neither ticked nor reported.
            if (!seat.getBookingStatus().equalsIgnoreCase(bookedFlag) && selectedSeatNames.contains(seat.getDisplayName())) {
                seatListener.onSeatChecked(seat, true);
                selectedCount++;
                selectedSeats.put(i, true);
            }
        }
    }

    @NonNull
    @Override
    public SeatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.row_seat_layout, parent, false);
        return new SeatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeatViewHolder holder, int position) {

        TripsDTO.SeatLayoutBean seat = seatLayouts.get(position);
        String bookingStatus = seat.getBookingStatus();
        // The listener is set before the na check, but na cells are disabled below, so their
        // listener does not fire.
        holder.seatLayout.setOnClickListener(v -> onSeatClick(bookingStatus, position, holder, seat, v));

        if (seat.getDisplayName().equalsIgnoreCase("na")) {
            holder.seatLayout.setVisibility(View.INVISIBLE);
            holder.seatLayout.setEnabled(false);

        } else {
            holder.seatLayout.setVisibility(View.VISIBLE);
            holder.seatLabel.setText(seat.getDisplayName());
            holder.seatLayout.setEnabled(true);

            // Any status other than Yes is drawn as free here, whereas onSeatClick toggles only
            // status No.
            if (!bookingStatus.equalsIgnoreCase(bookedFlag)) {

                boolean isTicketSeat = false;
                for (int i = 0; i < selectedSeatNames.size(); i++) {

                    if (seat.getDisplayName().equals(selectedSeatNames.get(i))) {
                        isTicketSeat = true;
                        break;
                    }
                }
                // Seats from the preselected list were reported to the listener by the constructor
                if (isTicketSeat) {
                    holder.seatIcon.setImageResource(R.drawable.booked_seat);
                    holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
                    System.out.println("seatName:: " + seat.getDisplayName());

                } else {
                    holder.seatIcon.setImageResource(R.drawable.available_seat_index);
                    holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
                }

                // Checked last so a tick overrides either image chosen above; for example, a free
                // ticket seat ticked by the constructor shows as selected.
                if (selectedSeats.get(position)) {
                    holder.seatIcon.setImageResource(R.drawable.selected_seat_index);
                    holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
                }

            } else {
                holder.seatIcon.setImageResource(R.drawable.booked_seat);
                holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return seatLayouts.size();
    }

    class SeatViewHolder extends RecyclerView.ViewHolder {

        TextView seatLabel;
        RelativeLayout seatLayout;
        ImageView seatIcon;

        public SeatViewHolder(@NonNull View view) {
            super(view);
            seatLayout = view.findViewById(R.id.rLSeat);
            seatIcon = view.findViewById(R.id.iVSeat);
            seatLabel = view.findViewById(R.id.tVSeat);
        }
    }

    /**
     * Status No toggles the tick, so tapping twice reports true and then false and leaves the tick
     * false. Status Yes only repaints, showing ticket seats as selected and others as booked,
     * without touching selectedSeats or the listener. Any other status hides the cell.
     */
    private void onSeatClick(String bookingStatus, int position, SeatViewHolder holder, TripsDTO.SeatLayoutBean seat, View v) {

        boolean isSeatBook;

        if (bookingStatus.equalsIgnoreCase("No")) {
            if (!selectedSeats.get(position)) {
                holder.seatIcon.setImageResource(R.drawable.selected_seat_index);
                holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
                isSeatBook = true;
                seatListener.onSeatChecked(seat, isSeatBook);
                selectedCount++;
                selectedSeats.put(position, true);

            } else {
                holder.seatIcon.setImageResource(R.drawable.available_seat_index);
                holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
                isSeatBook = false;
                seatListener.onSeatChecked(seat, isSeatBook);
                selectedCount--;
                selectedSeats.put(position, false);

            }

        } else if (bookingStatus.equalsIgnoreCase(bookedFlag)) {

            boolean isTicketSeat = false;
            for (int i = 0; i < selectedSeatNames.size(); i++) {

                if (seat.getDisplayName().equals(selectedSeatNames.get(i))) {
                    isTicketSeat = true;
                    break;
                }
            }
            if (isTicketSeat) {
                holder.seatIcon.setImageResource(R.drawable.selected_seat_index);
                holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
            } else {
                holder.seatIcon.setImageResource(R.drawable.booked_seat);
                holder.seatLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        } else {
            holder.seatLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every position starts unselected; the constructor then ticks the ticket's seats.
     */
    private void initSelection() {
        for (int i = 0; i < seatLayouts.size(); i++) {
            selectedSeats.put(i, false);
        }
    }
}
