/*
 * Lists a pickup point's ticket price per passenger type with an editable box each. A watcher
 * writes every change into its price bean, and the list is held by reference, so the caller's
 * beans carry the edits. Unlike the drop-point price list, a price of zero or less is not written
 * into the box. Emptying the box stores 0.
 */
package app.trips.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripTemplateDTO.PickupPointsBean;

import java.util.List;

public class PickupPriceAdapter extends RecyclerView.Adapter<PickupPriceAdapter.PickupPriceViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, so edits change the caller's beans.
     */
    private List<PickupPointsBean.TicketPriceDetailBean> prices;

    PickupPriceAdapter(Context context, List<PickupPointsBean.TicketPriceDetailBean> prices) {
        this.context = context;
        this.prices = prices;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public PickupPriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.row_extend_multi_price, parent, false);
        return new PickupPriceViewHolder(view);
    }

    /**
     * One view type per position, so each holder is only reused for its own row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class PickupPriceViewHolder extends RecyclerView.ViewHolder {

        TextView passengerNameText;
        EditText priceInput;
        TextWatcher priceWatcher;

        public PickupPriceViewHolder(View itemView) {
            super(itemView);

            passengerNameText = itemView.findViewById(R.id.tVDetailName);
            priceInput = itemView.findViewById(R.id.eTMultiDetailPrice);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(PickupPriceViewHolder holder, int position) {

        PickupPointsBean.TicketPriceDetailBean priceDetailBean = prices.get(position);
        holder.passengerNameText.setText(priceDetailBean.getPassengerType());

        // The old watcher comes off before the text is set, so binding does not write this row's
        // price into the bean the holder showed before.
        if (holder.priceWatcher != null) holder.priceInput.removeTextChangedListener(holder.priceWatcher);
        // A zero or negative price leaves the box as it is instead of showing "0".
        if (priceDetailBean.getTicketPrice() > 0) {
            holder.priceInput.setText("" + priceDetailBean.getTicketPrice());
        }

        holder.priceWatcher = attachPriceWatcher(holder.priceInput, priceDetailBean);
    }

    @Override
    public int getItemCount() {
        return prices.size();
    }

    /**
     * Parses on each change: an empty box stores 0 and "300" stores 300. Non-digit text or a value
     * beyond int range throws NumberFormatException.
     */
    private TextWatcher attachPriceWatcher(EditText priceInput, PickupPointsBean.TicketPriceDetailBean priceDetailBean) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int price = (s.length() > 0) ? Integer.parseInt(s.toString()) : 0;
                priceDetailBean.setTicketPrice(price);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        priceInput.addTextChangedListener(watcher);
        return watcher;
    }

}
