/*
 * Shows one row per key of a map from issuer to summary detail beans, labelled with the key and
 * showing ticket and amount totals summed over that key's list at bind time. Rows alternate white
 * and light gray by position. Row order follows the HashMap's iteration order. The adapter keeps
 * the caller's map reference and reads it on every bind and count.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.SummaryReportDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupedSummaryAdapter extends RecyclerView.Adapter<GroupedSummaryAdapter.GroupedSummaryHolder> {

    private Context context;
    private HashMap<String,List<SummaryReportDTO.DetailBean>> summaryHashMap;
    private LayoutInflater inflater;

    public GroupedSummaryAdapter(Context context, HashMap<String,List<SummaryReportDTO.DetailBean>> summaryHashMap){
        this.context = context;
        this.summaryHashMap = summaryHashMap;
        this.inflater = LayoutInflater.from(context);
    }


    class GroupedSummaryHolder extends RecyclerView.ViewHolder{

        TextView issuedBy,totalTickets,totalAmount;
        LinearLayout container;

        public GroupedSummaryHolder(View itemView) {
            super(itemView);
            issuedBy = itemView.findViewById(R.id.tVIssuedBy);
            totalTickets = itemView.findViewById(R.id.tVRTotalTkt);
            totalAmount = itemView.findViewById(R.id.tVRTotalSum);
            container = itemView.findViewById(R.id.lLSummaryMain);
        }
    }


    @Override
    public GroupedSummaryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_summary_report,parent,false);
        return new GroupedSummaryHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(GroupedSummaryHolder holder, int position) {
        holder.container.setBackgroundColor(ContextCompat.getColor(context, position % 2 == 0 ? R.color.white : R.color.lightGray2));
        // Both lists are rebuilt on every bind. keySet and values of the same unchanged HashMap
        // iterate in matching order, so the key at index position labels the list at that same
        // index.
        List<String> mapKeyList = new ArrayList<>(summaryHashMap.keySet());
        List<List<SummaryReportDTO.DetailBean>> listOfSumList = new ArrayList<>(summaryHashMap.values());
        List<SummaryReportDTO.DetailBean> beans = listOfSumList.get(position);
        // Example: beans with 2 tickets at 500 and 3 tickets at 750 give 5 and 1250. An empty list
        // shows 0 and 0.
        int totalTkt = 0,totalAmount = 0;
        for (int i = 0; i < beans.size(); i++){
            SummaryReportDTO.DetailBean bean = beans.get(i);
            totalTkt += bean.getTotal_tkt();
            totalAmount += bean.getTotal_amt();
        }
        // The key is shown as the issuer name for the row.
        holder.issuedBy.setText(mapKeyList.get(position));
        holder.totalTickets.setText(totalTkt + "");
        holder.totalAmount.setText(totalAmount + "");
    }

    @Override
    public int getItemCount() {
        // One row per map key, so issuers with equal keys cannot appear twice.
        return summaryHashMap.size();
    }
}
