/*
 * Callback handing over the agent route a user picked as the new route.
 */
package app.ui.listeners;

import com.velvilix.bussewaoperator.model.AgentRouteDTO;

public interface AgentRouteSelectListener {
    void onAgentRouteSelected(AgentRouteDTO.DetailBean newRoute);
}
