/*
 * Shows a template's pickup points as editable rows and writes each edit straight back into the
 * bean list taken from the template. Binding a row first detaches the previous text watchers and
 * checkbox listener, then fills the fields, then attaches fresh watchers tied to the current bean.
 * Taps on the time field, the set-prices link and the delete icon all go through one click
 * handler. That handler opens a time picker, a price dialog with one price per passenger type, or
 * a delete confirmation. The template's multi-price setting decides whether a row shows a single
 * price field or the set-prices link.
 */
package app.trips.templates;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TripTemplateDTO;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupPointsAdapter extends RecyclerView.Adapter<PickupPointsAdapter.PickupViewHolder> {
    private Context context;
    /**
     * Holds the list returned by the template's getPickupPoints; bean edits and row removals act
     * on that list.
     */
    private List<TripTemplateDTO.PickupPointsBean> pickupPoints;
    private LayoutInflater inflater;
    private TripTemplateDTO template;
    /**
     * Each entry is read for an int id and a string detail, which seed the price dialog for a
     * point that has no price list yet.
     */
    private JSONArray priceDetails;
    private final int viewTypeFirst = 0, viewTypeSecond = 1, viewTypeThird = 2;

    public PickupPointsAdapter(Context context, TripTemplateDTO template, JSONArray priceDetails) {
        this.context = context;
        this.template = template;
        this.priceDetails = priceDetails;
        inflater = LayoutInflater.from(context);
        pickupPoints = template.getPickupPoints();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only hands a recycled holder back
        // to the same position; onCreateViewHolder ignores the type and inflates the same row
        // layout every time.
        return position;
    }


    @Override
    public PickupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_extend_pickup, parent, false);
        return new PickupViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return pickupPoints.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(PickupViewHolder holder, int position) {

        TripTemplateDTO.PickupPointsBean pickupPoint = pickupPoints.get(position);
        // The watchers and listener of the bean this holder showed before come off first, so
        // setting this row's values does not write them into that bean.
        if (holder.timeWatcher != null) holder.timeEditText.removeTextChangedListener(holder.timeWatcher);
        if (holder.priceWatcher != null) holder.routePriceEditText.removeTextChangedListener(holder.priceWatcher);
        if (holder.pointWatcher != null) holder.pickupPointEditText.removeTextChangedListener(holder.pointWatcher);
        // Cleared before setChecked so that restoring the saved flag does not run
        // onRouteFlagChanged and toggle the visibility a second time.
        holder.routeFlgCheckBox.setOnCheckedChangeListener(null);
        holder.timeEditText.setText(pickupPoint.getTime());
        holder.pickupPointEditText.setText(pickupPoint.getPoint());
        holder.routeFlgCheckBox.setChecked(pickupPoint.isRouteFlg());
        // The price is an int and is shown as its decimal text, so an unset price appears as 0.
        holder.routePriceEditText.setText("" + pickupPoint.getTicketPrice());
        // Only the control that belongs to the current mode is shown or hidden here, based on the
        // saved route flag; the other keeps its visibility.
        if (template.isMultiPrice())
            holder.setPricesTextView.setVisibility(pickupPoint.isRouteFlg() ? View.VISIBLE : View.GONE);
        else
            holder.routePriceInputLayout.setVisibility(pickupPoint.isRouteFlg() ? View.VISIBLE : View.GONE);

        // Watchers go on only after the values are set; the type code picks the bean field: 0
        // point, 1 time, 2 ticket price.
        holder.timeWatcher = bindTextWatcher(holder.timeEditText, 1, pickupPoint);
        holder.priceWatcher = bindTextWatcher(holder.routePriceEditText, 2, pickupPoint);
        holder.pointWatcher = bindTextWatcher(holder.pickupPointEditText, 0, pickupPoint);

        // One listener serves all three views and dispatches on view id; the position captured
        // here is the one the delete action removes.
        View.OnClickListener clickListener = view -> onItemClick(holder, pickupPoint, position, view);
        holder.timeEditText.setOnClickListener(clickListener);
        holder.setPricesTextView.setOnClickListener(clickListener);
        holder.deleteImageView.setOnClickListener(clickListener);
        // The listener reads the holder's visibility state rather than the checked value isChecked.
        holder.routeFlgCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onRouteFlagChanged(holder, pickupPoint, compoundButton, isChecked));

    }

    /**
     * Toggles the price control for the current mode and derives the flag from its prior state. If
     * the control was visible it is hidden and routeFlg becomes false; if it was hidden it is
     * shown and routeFlg becomes true. The control of the other mode is forced gone either way.
     */
    private void onRouteFlagChanged(PickupViewHolder holder, TripTemplateDTO.PickupPointsBean pickupPoint, CompoundButton compoundButton, boolean isChecked) {
        boolean wasVisible;
        if (template.isMultiPrice()) {
            holder.routePriceInputLayout.setVisibility(View.GONE);
            wasVisible = holder.setPricesTextView.getVisibility() == View.VISIBLE;
            holder.setPricesTextView.setVisibility(wasVisible ? View.GONE : View.VISIBLE);
        } else {
            holder.setPricesTextView.setVisibility(View.GONE);
            wasVisible = holder.routePriceInputLayout.getVisibility() == View.VISIBLE;
            holder.routePriceInputLayout.setVisibility(wasVisible ? View.GONE : View.VISIBLE);
        }
        // the route flag follows the new visibility of the price input
        pickupPoint.setRouteFlg(!wasVisible);
    }

    private void onItemClick(PickupViewHolder holder, TripTemplateDTO.PickupPointsBean pickupPoint, int position, View view) {
        // The ids match those looked up in PickupViewHolder; any other id falls through with no
        // action.
        switch (view.getId()) {
            case R.id.eTTime:
                showTimePicker(holder.timeEditText);
                break;
            case R.id.tVSetPrices:
                showMultiPriceDialog(pickupPoint);
                break;
            case R.id.iVDeletePickup:
                // Deletion waits for OK; Cancel only dismisses and leaves the list untouched.
                AlertDialog.Builder deleteDialog = AppUtils.createMessageDialogBuilder(context, context.getString(R.string.delete_drop_point), context.getString(R.string.delete_droppoint_msg));
                deleteDialog.setPositiveButton(context.getString(R.string.ok), (dialogInterface, i) -> removePickup(position, dialogInterface, i));
                deleteDialog.setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
                deleteDialog.show();
                break;
        }
    }

    private void removePickup(int position, DialogInterface dialogInterface, int i) {
        // Removes by the position captured at bind time; notifyDataSetChanged then rebinds the
        // visible rows, so their click listeners capture the new positions.
        pickupPoints.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the watcher so onBindViewHolder can keep it on the holder and remove it at the next
     * bind.
     */
    private TextWatcher bindTextWatcher(EditText editText, int editTextType, TripTemplateDTO.PickupPointsBean pickupPoint) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs on each keystroke and on setText, so the bean holds the
                // field's latest text.
                if (editTextType == 0)
                    pickupPoint.setPoint(s.toString());
                else if (editTextType == 1)
                    pickupPoint.setTime(s.toString());
                else if (editTextType == 2) {
                    // Empty text stores 0; otherwise the text is parsed as an int, e.g. "250"
                    // stores 250.
                    int ticketPrice = s.length() > 0 ? Integer.parseInt(s.toString()) : 0;
                    pickupPoint.setTicketPrice(ticketPrice);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        editText.addTextChangedListener(watcher);
        return watcher;
    }

    private void showTimePicker(EditText editText) {
        // The picker opens at the current hour and minute in 12-hour mode.
        Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog.OnTimeSetListener setTime = (view, pickedHour, pickedMinute) -> {
            // Text is written only when the picker's view is shown.
            if (view.isShown()) {
                calendar.set(Calendar.HOUR_OF_DAY, pickedHour);
                calendar.set(Calendar.MINUTE, pickedMinute);
                // Converts the 24-hour pick to 12-hour text: 0 becomes 12 AM, 12 stays 12 PM and
                // 13 becomes 1 PM. Hours and minutes are zero-padded, e.g. 13:05 gives "01:05 PM".
                int hours = pickedHour > 12 ? pickedHour - 12 : pickedHour == 0 ? 12 : pickedHour;
                String sHours = hours >= 10 ? "" + hours : "0" + hours;
                String sMinutes = pickedMinute >= 10 ? "" + pickedMinute : "0" + pickedMinute;
                String time = sHours + ":" + sMinutes + (pickedHour >= 12 ? " PM" : " AM");
                // setText fires the time watcher, which copies this text into the bean's time.
                editText.setText(time);
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, setTime, hour, minute, false);
        timePickerDialog.setTitle(context.getString(R.string.choose_time));
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        timePickerDialog.show();
    }

    @SuppressLint("InflateParams")
    private void showMultiPriceDialog(TripTemplateDTO.PickupPointsBean pickupPoint) {
        // ticketPriceList is handed to PickupPriceAdapter for editing, while originalPriceList is
        // what Cancel puts back.
        List<TripTemplateDTO.PickupPointsBean.TicketPriceDetailBean> originalPriceList = new ArrayList<>();
        List<TripTemplateDTO.PickupPointsBean.TicketPriceDetailBean> ticketPriceList = new ArrayList<>();
        // With no saved list, one bean per priceDetails entry is built with only id and passenger
        // type, and the same bean object goes into both lists. An entry that fails to parse is
        // skipped after its stack trace is printed.
        if (pickupPoint.getTicketPriceList() == null) {
            for (int i = 0; i < priceDetails.length(); i++) {
                try {
                    JSONObject priceObject = priceDetails.getJSONObject(i);
                    TripTemplateDTO.PickupPointsBean.TicketPriceDetailBean ticketPriceDetailBean = new TripTemplateDTO.PickupPointsBean.TicketPriceDetailBean();
                    ticketPriceDetailBean.setId(priceObject.getInt("id"));
                    ticketPriceDetailBean.setPassengerType(priceObject.getString("detail"));
                    ticketPriceList.add(ticketPriceDetailBean);
                    originalPriceList.add(ticketPriceDetailBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With a saved list, each list gets its own new bean built from each saved entry, one
            // per entry.
            for (int i = 0; i < pickupPoint.getTicketPriceList().size(); i++) {
                originalPriceList.add(new TripTemplateDTO.PickupPointsBean.TicketPriceDetailBean(pickupPoint.getTicketPriceList().get(i)));
                ticketPriceList.add(new TripTemplateDTO.PickupPointsBean.TicketPriceDetailBean(pickupPoint.getTicketPriceList().get(i)));
            }
        }
        View multiPriceView = inflater.inflate(R.layout.layout_multi_price_list, null);
        RecyclerView rVMultiPrices = multiPriceView.findViewById(R.id.rVMultiPrices);
        rVMultiPrices.setLayoutManager(new LinearLayoutManager(context));
        rVMultiPrices.setAdapter(new PickupPriceAdapter(context, ticketPriceList));
        // The button row is shown for this dialog. Because the dialog is not cancelable, it closes
        // only through a successful Save or through Cancel.
        multiPriceView.findViewById(R.id.lLButtons).setVisibility(View.VISIBLE);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setView(multiPriceView);
        builder.setCancelable(false);
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        multiPriceView.findViewById(R.id.btnSave).setOnClickListener(view -> savePriceList(ticketPriceList, alertDialog, pickupPoint, view));
        multiPriceView.findViewById(R.id.btnCancel).setOnClickListener(view -> {
            alertDialog.dismiss();
            // The original list is put back only when the point already had one; a point that had
            // none stays null.
            if (pickupPoint.getTicketPriceList() != null)
                pickupPoint.setTicketPriceList(originalPriceList);
        });
        alertDialog.show();
    }

    private void savePriceList(List<TripTemplateDTO.PickupPointsBean.TicketPriceDetailBean> ticketPriceList, androidx.appcompat.app.AlertDialog alertDialog,
                               TripTemplateDTO.PickupPointsBean pickupPoint, View view) {
        // Saving needs at least one price above zero, e.g. prices 0 and 150 save and close the
        // dialog. All zeros show the error and keep the dialog open with its edits.
        boolean shouldSave = false;
        for (int i = 0; i < ticketPriceList.size(); i++) {
            if (ticketPriceList.get(i).getTicketPrice() > 0) {
                shouldSave = true;
                break;
            }
        }
        if (shouldSave) {
            alertDialog.dismiss();
            pickupPoint.setTicketPriceList(ticketPriceList);
        } else {
            String message = context.getString(R.string.set_price_for_one_point);
            AppUtils.showMessageDialog(context, context.getString(R.string.error), message);
        }
    }

    /**
     * Keeps the row views plus the three watchers attached at the last bind, so the next bind can
     * detach them.
     */
    class PickupViewHolder extends RecyclerView.ViewHolder {
        CheckBox routeFlgCheckBox;
        EditText pickupPointEditText, timeEditText, routePriceEditText;
        TextInputLayout routePriceInputLayout;
        ImageView deleteImageView;
        TextView setPricesTextView;
        TextWatcher timeWatcher, priceWatcher, pointWatcher;

        public PickupViewHolder(View itemView) {
            super(itemView);
            timeEditText = itemView.findViewById(R.id.eTTime);
            setPricesTextView = itemView.findViewById(R.id.tVSetPrices);
            routeFlgCheckBox = itemView.findViewById(R.id.cBRouteFlag);
            routePriceInputLayout = itemView.findViewById(R.id.iLRoutePrice);
            routePriceEditText = itemView.findViewById(R.id.eTRoutePrice);
            pickupPointEditText = itemView.findViewById(R.id.eTPickupPoint);
            deleteImageView = itemView.findViewById(R.id.iVDeletePickup);
        }
    }
}
