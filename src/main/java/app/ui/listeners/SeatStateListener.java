/*
 * Callback reporting a seat layout entry along with its block and cancelled flags.
 */
package app.ui.listeners;

import com.velvilix.bussewaoperator.model.TripsDTO;

public interface SeatStateListener {
    void onSeatStateChanged(TripsDTO.SeatLayoutBean seatLayout, boolean blockChecked, boolean cancelled);
}
