/*
 * Shows operator names in a RecyclerView and narrows them to those whose name starts with typed
 * text. The list given to the constructor is both the shown list (operators) and the filter source
 * (allOperators). getFilter builds a Filter: performFiltering picks matches from allOperators, and
 * publishResults swaps them into operators and redraws. Tapping a row hands its operator to the
 * OperatorCheckListener.
 */
package app.bus.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.OperatorCheckListener;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * operators is the list currently displayed and changes with each filter. allOperators keeps
 * the full list and is the source every filter searches.
 */
public class OperatorAdapter extends RecyclerView.Adapter<OperatorAdapter.OperatorViewHolder> implements Filterable {
    /**
     * Holds the name label and the clickable row container for one inflated row_operator view, so
     * binding does not look them up again.
     */
    class OperatorViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        LinearLayout container;
        OperatorViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.lLOperators);
            nameView = itemView.findViewById(R.id.tVOperatorName);
        }
    }

    private List<OperatorDTO.OperatorsBean> operators, allOperators;
    private LayoutInflater inflater;
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private OperatorCheckListener listener;

    /**
     * Both fields start as the same list reference, so an unfiltered adapter shows exactly the
     * source list the filter later searches.
     */
    public OperatorAdapter(Context context, List<OperatorDTO.OperatorsBean> operators, OperatorCheckListener listener) {
        this.listener = listener;
        this.operators = operators;
        this.allOperators = operators;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return operators.size();
    }

    @Override
    public void onBindViewHolder(OperatorViewHolder holder, int position) {
        // Position indexes the currently filtered list, not allOperators, so it stays valid only
        // alongside getItemCount.
        OperatorDTO.OperatorsBean operator = operators.get(position);
        holder.nameView.setText(operator.getName());
        // The listener is set on every bind because rows are recycled; the lambda captures this
        // position's operator so a reused row never reports the operator it showed before.
        holder.container.setOnClickListener((v) -> onOperatorClicked(operator,v));
    }

    @Override
    public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_operator, parent, false);
        return new OperatorViewHolder(view);
    }

    private void onOperatorClicked(OperatorDTO.OperatorsBean operator, View view) {
        // Only the operator is passed on, always with false as the second argument; the tapped
        // view is not used.
        listener.onOperatorChecked(operator,false);
    }


    @Override
    public Filter getFilter() {

        // A new Filter is built on each call; it shares the adapter's fields rather than keeping
        // its own copy.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charsearch) {
                FilterResults results = new FilterResults();
                List<OperatorDTO.OperatorsBean> filteredArrList = new ArrayList<>();

                if (allOperators == null) {
                    allOperators = new ArrayList<>(operators);
                }

                // An empty or null query gives back the full source list itself, undoing any
                // earlier narrowing.
                if(charsearch == null || charsearch.length() == 0){
                    // set the Original result to return
                    results.count = allOperators.size();
                    results.values = allOperators;


                }
                else {
                    // Both sides are lowercased, so the match ignores case: the query "BL" becomes
                    // "bl" and keeps "Blue Line" but not "Red Blue", since only name prefixes
                    // count.
                    charsearch = charsearch.toString().toLowerCase();
                    for (int i = 0; i < allOperators.size(); i++) {

                        String filterableString = allOperators.get(i).getName();
                        if (filterableString.toLowerCase().startsWith(charsearch.toString())) {
                            filteredArrList.add(allOperators.get(i));
                        }

                    }

                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;

            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs after performFiltering on the UI thread; replacing operators and calling
                // notifyDataSetChanged makes getItemCount and onBindViewHolder read the new
                // subset.
                operators = (ArrayList<OperatorDTO.OperatorsBean>) filterResults.values;
                notifyDataSetChanged();
            }

        };
    }

}
