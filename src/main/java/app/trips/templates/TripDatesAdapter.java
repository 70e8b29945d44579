/*
 * Lists a template's available trip dates as text rows, colouring each date by whether it is
 * available: the primary colour when available, red otherwise. TripTemplateAdapter fills it with a
 * template's date list inside its dates dialog.
 */
package app.trips.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripTemplateDTO;

import java.util.List;

public class TripDatesAdapter extends RecyclerView.Adapter<TripDatesAdapter.DateViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<TripTemplateDTO.TripAvailableDatesBean> dates;

    public TripDatesAdapter(Context context, List<TripTemplateDTO.TripAvailableDatesBean> dates) {
        this.context = context;
        this.dates = dates;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_trip_dates, parent, false);
        return new DateViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    @Override
    public void onBindViewHolder(DateViewHolder holder, int position) {
        TripTemplateDTO.TripAvailableDatesBean dateBean = dates.get(position);
        holder.dateTextView.setText(dateBean.getDate());
        // The colour is set on every bind, in both branches, so a recycled row never keeps the
        // colour of the date it showed before.
        holder.dateTextView.setTextColor(dateBean.isAvailable() ?
                ContextCompat.getColor(context, R.color.colorPrimary)
                : ContextCompat.getColor(context, R.color.red));

    }

    class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateTextView;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateTextView = itemView.findViewById(R.id.tVDate);
        }
    }
}
