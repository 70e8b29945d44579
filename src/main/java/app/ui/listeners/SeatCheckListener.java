/*
 * Callback reporting a seat layout entry and whether it is now checked.
 */
package app.ui.listeners;

import com.velvilix.bussewaoperator.model.TripsDTO;

public interface SeatCheckListener {
    void onSeatChecked(TripsDTO.SeatLayoutBean seatLayoutBean, boolean checked);
}
