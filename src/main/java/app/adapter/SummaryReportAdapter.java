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

import java.util.List;

public class SummaryReportAdapter extends RecyclerView.Adapter<SummaryReportAdapter.SummaryHolder> {

    private Context context;
    private List<SummaryReportDTO.DetailBean> issuedBeans;
    private LayoutInflater inflater;


    public SummaryReportAdapter(Context context, List<SummaryReportDTO.DetailBean> issuedBeans) {
        this.context = context;
        this.issuedBeans = issuedBeans;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public SummaryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_summary_filter,parent,false);
        return new SummaryHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(SummaryHolder holder, int position) {
        // Even positions are white and odd positions light gray, e.g. rows 0, 2 and 4 are white.
        holder.container.setBackgroundColor(ContextCompat.getColor(context, position % 2 == 0 ? R.color.white : R.color.lightGray2));
        SummaryReportDTO.DetailBean bean = issuedBeans.get(position);
        // The date is framed by dashes, so a trip date of D shows as "- D -".
        holder.date.setText("- " + bean.getTrip_date() + " -");
        holder.route.setText(bean.getRoute());
        holder.issuedBy.setText(bean.getIssued_by());
        // Appending "" turns the numbers into text as they are, with no grouping or currency
        // formatting.
        holder.totalAmount.setText(bean.getTotal_amt() + "");
        holder.totalTickets.setText(bean.getTotal_tkt() + "");
    }

    @Override
    public int getItemCount() {
        return issuedBeans.size();
    }

    /**
     * Views are looked up once for each inflated row, so a bind only sets their values and
     * colours.
     */
    class SummaryHolder extends RecyclerView.ViewHolder{

        TextView issuedBy,date,route,totalTickets,totalAmount;
        LinearLayout container;

        public SummaryHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tVDate);
            route = itemView.findViewById(R.id.tVRRoute);
            issuedBy = itemView.findViewById(R.id.tVIssuedBy);
            totalTickets = itemView.findViewById(R.id.tVRTotalTkt);
            totalAmount = itemView.findViewById(R.id.tVRTotalSum);
            container = itemView.findViewById(R.id.lLSummaryMain);
        }
    }


}
