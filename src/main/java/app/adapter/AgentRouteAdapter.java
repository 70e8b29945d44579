/*
 * Shows agent routes in a RecyclerView, one clickable row per route, and narrows the rows to those
 * whose detail starts with a typed query. A click hands the row's route to the
 * AgentRouteSelectListener. The Filter from getFilter builds a result list from allRoutes on the
 * Filter's worker thread. It then swaps that list into routes, which every adapter callback reads,
 * and requests a full refresh.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.AgentRouteSelectListener;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.AgentRouteDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists agent routes and supports prefix filtering. routes is the list currently shown, and
 * allRoutes keeps the full list that every query searches.
 */
public class AgentRouteAdapter extends RecyclerView.Adapter<AgentRouteAdapter.AgentRouteHolder> implements Filterable {
    private Context context;
    private AgentRouteSelectListener listener;
    private List<AgentRouteDTO.DetailBean> routes, allRoutes;
    private LayoutInflater inflater;
    private boolean enabled;

    /**
     * Both fields start as the same list object, so until a filter result is published the shown
     * list and the searched list are one and the same.
     */
    public AgentRouteAdapter(Context context, List<AgentRouteDTO.DetailBean> routes, AgentRouteSelectListener listener, boolean enabled) {
        this.context = context;
        this.listener = listener;
        this.enabled = enabled;
        this.routes = routes;
        this.allRoutes = routes;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(AgentRouteHolder holder, int position) {
        AgentRouteDTO.DetailBean route = routes.get(position);
        holder.detailText.setText(route.getDetail());
        // The lambda captures this row's route, so when a recycled holder is bound again it gets a
        // new click listener for its current item.
        holder.container.setOnClickListener(v -> onRouteClicked(route, v));
    }

    /**
     * Passes the route bound to the tapped row to the listener given at construction.
     */
    private void onRouteClicked(AgentRouteDTO.DetailBean route, View view) {
        if (!enabled) {
        }
        listener.onAgentRouteSelected(route);
    }

    @Override
    public AgentRouteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_agent_route, parent, false);
        return new AgentRouteHolder(view);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                List<AgentRouteDTO.DetailBean> filteredList = new ArrayList<>();

                // When no full list exists yet, a copy of the rows currently shown becomes the
                // search source.
                if (allRoutes == null) {
                    allRoutes = new ArrayList<>(routes);
                }

                // An empty or null query returns allRoutes itself rather than a copy, so
                // publishing it makes routes and allRoutes the same object again.
                if (charSequence == null || charSequence.length() == 0) {
                    results.count = allRoutes.size();
                    results.values = allRoutes;
                } else {
                    // Matching is a case-insensitive prefix test on the detail text: the query
                    // "ka" keeps "Kathmandu - Pokhara" but drops "Pokhara - Kathmandu".
                    String charString = charSequence.toString().toLowerCase();

                    for (int i = 0; i < allRoutes.size(); i++) {
                        if (allRoutes.get(i).getDetail().toLowerCase().startsWith(charString.toString())) {
                            filteredList.add(allRoutes.get(i));
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Only routes is replaced. allRoutes keeps every entry, so later queries can
                // widen the result again.
                routes = (ArrayList<AgentRouteDTO.DetailBean>) filterResults.values;
                // A full refresh is used because the new list can differ from the old one at any
                // position.
                notifyDataSetChanged();
            }
        };
    }

    class AgentRouteHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView detailText;

        AgentRouteHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.lLCell);
            detailText = itemView.findViewById(R.id.tVDataName);
        }
    }
}
