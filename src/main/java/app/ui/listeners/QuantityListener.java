/*
 * Callback naming the list position whose quantity changed and whether add was set.
 */
package app.ui.listeners;

public interface QuantityListener {
    void onQuantityChanged(boolean add, int position);
}
