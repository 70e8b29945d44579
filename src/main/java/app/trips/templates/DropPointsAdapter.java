/*
 * Edits a trip template's drop points in place. Each row binds a point's name and price to text
 * boxes whose watchers write every change back into the bean, so the template's own list holds the
 * edits with no separate save. When the template is multi-price, the price box gives way to a link
 * that opens a dialog of per-passenger prices, edited the same way through MultiPriceAdapter. End
 * points can't be edited or deleted, and other points are removed after a confirmation dialog.
 */
package app.trips.templates;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripTemplateDTO;
import com.velvilix.bussewaoperator.model.TripTemplateDTO.DropPointsBean;

import java.util.List;

public class DropPointsAdapter extends RecyclerView.Adapter<DropPointsAdapter.DropPointViewHolder> {

    /**
     * These codes are only compared inside the watchers, so they just need to differ.
     */
    private final int pointFieldType = 0, priceFieldType = 2;

    private Context context;
    private LayoutInflater inflater;
    private TripTemplateDTO template;
    private List<DropPointsBean> dropPoints;

    public DropPointsAdapter(Context context, TripTemplateDTO template) {
        this.context = context;
        this.template = template;
        inflater = LayoutInflater.from(context);
        // The template's own list by reference, so a removal here also removes the point from the
        // template.
        dropPoints = template.getDropPoints();
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the same position, at
     * the cost of one holder per row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public DropPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_drop_point, parent, false);
        return new DropPointViewHolder(view);
    }

    class DropPointViewHolder extends RecyclerView.ViewHolder {

        EditText dropPointInput, dropPriceInput;
        LinearLayout cellLayout;
        TextView setPricesText;
        ImageView deleteDropIcon;
        /**
         * The watchers currently attached, kept so the next bind can remove them.
         */
        TextWatcher pointWatcher, priceWatcher;

        public DropPointViewHolder(View itemView) {
            super(itemView);

            cellLayout = itemView.findViewById(R.id.lLCell);
            setPricesText = itemView.findViewById(R.id.tVSetPrices);
            dropPointInput = itemView.findViewById(R.id.eTDropPoint);
            dropPriceInput = itemView.findViewById(R.id.eTDropPrice);
            deleteDropIcon = itemView.findViewById(R.id.iVDeleteDrop);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(DropPointViewHolder holder, int position) {

        DropPointsBean dropPoint = dropPoints.get(position);
        // The watchers of the bean this holder showed before come off first, so setting this
        // row's text does not write it into that bean.
        if (holder.pointWatcher != null) holder.dropPointInput.removeTextChangedListener(holder.pointWatcher);
        if (holder.priceWatcher != null) holder.dropPriceInput.removeTextChangedListener(holder.priceWatcher);

        holder.dropPointInput.setText(dropPoint.getPoint());
        // The int price is shown as text, so 0 appears as "0"; both texts are set before the new
        // watchers attach, so binding writes nothing back.
        holder.dropPriceInput.setText("" + dropPoint.getTicketPrice());

        // In multi-price mode the price box is only hidden; its watcher is still attached.
        if (template.isMultiPrice()) {
            holder.dropPriceInput.setVisibility(View.GONE);
            holder.setPricesText.setVisibility(View.VISIBLE);
        } else {
            holder.setPricesText.setVisibility(View.GONE);
            holder.dropPriceInput.setVisibility(View.VISIBLE);
        }

        System.out.println("endPoint:: " + dropPoint.isEndPoint());

        // the end point can be neither edited nor deleted
        if (dropPoint.isEndPoint()) {
            // Both branches set focusability and the delete icon, so a reused holder never keeps a
            // previous row's state.
            holder.dropPointInput.setFocusable(false);
            holder.deleteDropIcon.setVisibility(View.GONE);
        } else {
            holder.dropPointInput.setFocusable(true);
            holder.deleteDropIcon.setVisibility(View.VISIBLE);
        }

        // The watchers capture the bean rather than the position, so edits reach the right point
        // even after rows shift.
        holder.pointWatcher = attachFieldWatcher(holder.dropPointInput, pointFieldType, dropPoint);
        holder.priceWatcher = attachFieldWatcher(holder.dropPriceInput, priceFieldType, dropPoint);

        holder.deleteDropIcon.setOnClickListener((deleteView) -> confirmDelete(dropPoint, deleteView));
        holder.setPricesText.setOnClickListener((priceView) -> onMultiPriceClicked(dropPoint, priceView));
    }

    private void onMultiPriceClicked(DropPointsBean dropPoint, View priceView) {

        showMultiPriceDialog(dropPoint);
    }

    /**
     * The dialog is inflated without a parent, hence the lint suppression. The nested adapter gets
     * the bean's own price list, so every keystroke lands in it directly. Save only closes the
     * dialog and prints the list, and edits stay even if the dialog is closed another way.
     */
    @SuppressLint("InflateParams")
    private void showMultiPriceDialog(DropPointsBean dropPoint) {

        View multiPriceView = inflater.inflate(R.layout.layout_multi_price_list, null);
        RecyclerView multiPriceRecycler = multiPriceView.findViewById(R.id.rVMultiPrices);
        multiPriceRecycler.setLayoutManager(new LinearLayoutManager(context));
        multiPriceRecycler.setAdapter(new MultiPriceAdapter(context, dropPoint.getTicketPriceList()));

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setView(multiPriceView);
        builder.setPositiveButton(context.getString(R.string.save), (dialog, which) -> {
            dialog.dismiss();
            System.out.println(new Gson().toJson(dropPoint.getTicketPriceList()));
        });

        builder.create().show();
    }

    @Override
    public int getItemCount() {
        return dropPoints.size();
    }

    /**
     * Fires on every change. For the point field the raw text is stored; for price an empty box
     * stores 0 and "250" stores 250. Non-digit text or a number beyond int range throws
     * NumberFormatException.
     */
    private TextWatcher attachFieldWatcher(EditText inputEdit, int type, DropPointsBean dropPoint) {

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (type == pointFieldType) {
                    dropPoint.setPoint(s.toString());

                } else if (type == priceFieldType) {
                    int price = (s.length() > 0) ? Integer.parseInt(s.toString()) : 0;
                    dropPoint.setTicketPrice(price);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        inputEdit.addTextChangedListener(watcher);
        return watcher;
    }

    private void confirmDelete(DropPointsBean dropPoint, View deleteView) {

        AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(context, context.getString(R.string.delete_drop_point),
                context.getString(R.string.delete_droppoint_msg));

        builder.setPositiveButton(context.getString(R.string.ok), (dialog, which) ->
                removeDropPoint(dropPoint, dialog, which));
        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) ->
                dialog.dismiss());

        builder.show();
    }

    /**
     * List.remove(Object) drops the first element equal to the bean, and notifyDataSetChanged
     * rebinds all rows because later positions shift.
     */
    private void removeDropPoint(DropPointsBean dropPoint, DialogInterface dialog, int which) {

        dropPoints.remove(dropPoint);
        notifyDataSetChanged();
    }
}
