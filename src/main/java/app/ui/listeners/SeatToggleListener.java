/*
 * Callback reporting a seat position and whether that seat is now blocked.
 */
package app.ui.listeners;

public interface SeatToggleListener {
    void onSeatToggled(int seatPosition, boolean blocked);
}
