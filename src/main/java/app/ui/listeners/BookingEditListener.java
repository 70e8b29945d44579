/*
 * Callback reporting a booking edited at a position or moved between positions, with its pnr.
 */
package app.ui.listeners;

public interface BookingEditListener {
    void onItemEdited(int type, int position, String pnr);

    void onItemMoved(int fromPos, int toPos, String pnr);
}
