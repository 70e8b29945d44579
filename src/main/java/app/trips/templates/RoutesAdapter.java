/*
 * Lists trip templates as tappable rows showing route name, bus type name and departure time. A
 * tap hands that template to the listener given to the constructor, and the adapter does nothing
 * else with the selection.
 */
package app.trips.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.TripTemplateListener;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripTemplateDTO;

import java.util.List;

public class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.RouteViewHolder> {

    private Context context;
    private List<TripTemplateDTO> templates;

    /**
     * Must be non-null, since every row tap calls it.
     */
    private TripTemplateListener listener;
    private LayoutInflater inflater;

    public RoutesAdapter(Context context, List<TripTemplateDTO> templates, TripTemplateListener listener) {
        this.context = context;
        this.listener = listener;
        this.templates = templates;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.row_extend_trips_routes, parent, false);
        return new RouteViewHolder(view);
    }

    class RouteViewHolder extends RecyclerView.ViewHolder {

        TextView routeText, busTypeText, departureText;
        LinearLayout rowLayout;

        public RouteViewHolder(View itemView) {
            super(itemView);

            rowLayout = itemView.findViewById(R.id.lLExRoute);
            routeText = itemView.findViewById(R.id.tVExRoute);
            busTypeText = itemView.findViewById(R.id.tVExBusType);
            departureText = itemView.findViewById(R.id.tVExDeparture);
        }
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {

        // The route and bus type must be non-null, since their names are read directly.
        TripTemplateDTO template = templates.get(position);

        holder.routeText.setText(template.getRoute().getName());
        holder.busTypeText.setText(template.getBusType().getName());
        holder.departureText.setText(template.getDepartureTime());

        // The lambda captures this row's template, so each bind replaces a recycled holder's old
        // listener.
        holder.rowLayout.setOnClickListener((view) -> onRouteClicked(template, view));

    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    private void onRouteClicked(TripTemplateDTO template, View view) {
        listener.onTripTemplateSelected(template);
    }
}
