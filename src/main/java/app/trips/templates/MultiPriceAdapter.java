/*
 * Lists one drop point's prices per passenger type, each in an editable box. A watcher writes
 * every change straight into its price bean, so the list passed in, held by reference, carries the
 * edits back to its owner. Each bind removes the holder's old watcher before setting text and
 * attaches a fresh one.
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
import com.velvilix.bussewaoperator.model.TripTemplateDTO.DropPointsBean;

import java.util.List;

public class MultiPriceAdapter extends RecyclerView.Adapter<MultiPriceAdapter.MultiPriceViewHolder> {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Held by reference, so setting a price here changes the caller's beans.
     */
    private List<DropPointsBean.TicketPriceListBean> prices;

    MultiPriceAdapter(Context context, List<DropPointsBean.TicketPriceListBean> prices) {
        this.context = context;
        this.prices = prices;
        inflater = LayoutInflater.from(context);
    }

    /**
     * One view type per position, so holders are never shared between rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public MultiPriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.row_extend_multi_price, parent, false);
        return new MultiPriceViewHolder(view);
    }

    class MultiPriceViewHolder extends RecyclerView.ViewHolder {

        TextView passengerNameText;
        EditText priceInput;
        TextWatcher priceWatcher;

        public MultiPriceViewHolder(View itemView) {
            super(itemView);

            passengerNameText = itemView.findViewById(R.id.tVDetailName);
            priceInput = itemView.findViewById(R.id.eTMultiDetailPrice);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(MultiPriceViewHolder holder, int position) {

        DropPointsBean.TicketPriceListBean priceListBean = prices.get(position);
        holder.passengerNameText.setText(priceListBean.getPassengerType());
        // The old watcher comes off before the text is set, so filling in this row's price is not
        // written into the bean the holder showed before.
        if (holder.priceWatcher != null) holder.priceInput.removeTextChangedListener(holder.priceWatcher);
        // Always shown, so a zero price appears as "0".
        holder.priceInput.setText("" + priceListBean.getPrice());

        holder.priceWatcher = attachPriceWatcher(holder.priceInput, priceListBean);

        // Focus goes to the first price box whenever row 0 is bound.
        if (position == 0) {
            holder.priceInput.requestFocus();
        }
    }

    @Override
    public int getItemCount() {
        return prices.size();
    }

    /**
     * Parses on each change: an empty box stores 0 and "120" stores 120. Non-digit text or a value
     * beyond int range throws NumberFormatException.
     */
    private TextWatcher attachPriceWatcher(EditText priceInput, DropPointsBean.TicketPriceListBean priceListBean) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int price = (s.length() > 0) ? Integer.parseInt(s.toString()) : 0;
                priceListBean.setPrice(price);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        priceInput.addTextChangedListener(watcher);
        return watcher;
    }

}
