/*
 * Callback reporting a seat position's new selection state along with the whole selection map.
 */
package app.ui.listeners;

import android.util.SparseBooleanArray;

public interface SeatSelectionListener {
    void onSeatSelectionChanged(int seatPosition, boolean selected, SparseBooleanArray mSelectedItemsIds);
}
