/*
 * Callback handing over the trip template a user picked as the new one.
 */
package app.ui.listeners;

import com.velvilix.bussewaoperator.model.TripTemplateDTO;

public interface TripTemplateListener {
    void onTripTemplateSelected(TripTemplateDTO newTripTemplate);
}
