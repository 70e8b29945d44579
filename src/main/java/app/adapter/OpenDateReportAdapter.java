/*
 * Shows open-date report entries as a plain list, one row per entry. Each bind copies the entry's
 * route, seat count, contact number and passenger name into the row's four text views, overwriting
 * whatever a recycled row showed before.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OpenDateReportDTO;

import java.util.List;

public class OpenDateReportAdapter extends RecyclerView.Adapter<OpenDateReportAdapter.OpenDateReportHolder> {
    private Context context;
    private List<OpenDateReportDTO.DetailBean> reports;
    private LayoutInflater inflater;

    public OpenDateReportAdapter(Context context, List<OpenDateReportDTO.DetailBean> reports) {
        this.context = context;
        this.reports = reports;
        inflater = LayoutInflater.from(context);
    }

    class OpenDateReportHolder extends RecyclerView.ViewHolder {
        TextView seatText, routeText, paxNameText, contactText;

        public OpenDateReportHolder(View v) {
            super(v);
            seatText = v.findViewById(R.id.tVSeat);
            routeText = v.findViewById(R.id.tVRoute);
            paxNameText = v.findViewById(R.id.tVPaxName);
            contactText = v.findViewById(R.id.tVContact);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the list size on every call, so an empty list shows no rows, and later changes
        // appear only after the adapter is notified.
        return reports.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(OpenDateReportHolder h, int p) {
        OpenDateReportDTO.DetailBean data = reports.get(p);
        h.routeText.setText(data.getRoute());
        // Concatenating with the empty string turns the seat count into a String before it reaches
        // setText.
        h.seatText.setText("" + data.getNoOfSeat());
        h.contactText.setText(data.getContactNumber());
        h.paxNameText.setText(data.getPassengerName());
    }

    @Override
    public OpenDateReportHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.row_open_date_report, viewGroup, false);
        return new OpenDateReportHolder(v);
    }
}
