package app.adapter.booking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OfflineTransactionDTO;
import com.velvilix.bussewaoperator.model.TripsDTO;

import java.util.List;

public class OfflineReportAdapter extends RecyclerView.Adapter<OfflineReportAdapter.OfflineHolder> {

    private List<OfflineTransactionDTO.PassengerDetailBean> passengers;
    private Context context;
    private TripsDTO trip;
    private LayoutInflater inflater;

    public OfflineReportAdapter(Context context, TripsDTO trip, List<OfflineTransactionDTO.PassengerDetailBean> passengers){
        this.passengers = passengers;
        this.context = context;
        this.trip = trip;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public OfflineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_offline_report,parent,false);
        return new OfflineHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(OfflineHolder holder, int position) {
        OfflineTransactionDTO.PassengerDetailBean bean = passengers.get(position);
        holder.price.setText(bean.getPrice() + "");
        // The contact number follows the name in parentheses.
        holder.passenger.setText(bean.getName() + " (" + bean.getContactNumber() + ")");
        String seats = "";
        // Each seat is followed by ", ", so seats A1 and A2 build "A1, A2, " before trimming.
        for (int i = 0; i < bean.getSeat().size(); i++){
            seats += bean.getSeat().get(i) + ", ";
        }
        // Drop the trailing ", "
        seats = seats.substring(0,seats.length() - 2);
        holder.seatNumber.setText(seats);
        // Discount and price are shown as plain numbers with no formatting.
        holder.discount.setText(bean.getDiscount() + "");
        // The view called boarding point is filled from getDropPoint.
        holder.boardingPoint.setText(bean.getDropPoint());
    }

    @Override
    public int getItemCount() {
        return passengers.size();
    }

    class OfflineHolder extends RecyclerView.ViewHolder{

        TextView price,passenger,seatNumber,discount,boardingPoint;

        public OfflineHolder(View itemView) {
            super(itemView);
            price = itemView.findViewById(R.id.tVPrice);
            passenger = itemView.findViewById(R.id.passenger);
            seatNumber = itemView.findViewById(R.id.seat_number);
            discount = itemView.findViewById(R.id.tVDiscount);
            boardingPoint = itemView.findViewById(R.id.boarding_point);
        }
    }
}
