/*
 * Lists notification-history entries and opens a detail dialog for the one tapped. Each entry's
 * body is a JSON string that is parsed again on every bind and again when the dialog opens. The
 * title decides which keys are read and which icon and labels are shown. The dialog layout holds
 * both a ticket section and a chalani section, and the title decides which one is visible; chalani
 * reports embed a ChalaniAdapter over the body's chalaniDetail array. Parsing errors are printed
 * and leave the affected views unchanged.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.NotificationHistoryDTO;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {
    private Context context;
    private List<NotificationHistoryDTO.DetailBean> notifications;
    private LayoutInflater inflater;

    public NotificationAdapter(Context context, List<NotificationHistoryDTO.DetailBean> notifications) {
        this.context = context;
        this.notifications = notifications;
        inflater = LayoutInflater.from(context);
    }

    class NotificationHolder extends RecyclerView.ViewHolder {
        TextView dateText, titleText, label1, label2, value1, value2;
        ImageView icon;
        CardView card;

        public NotificationHolder(View v) {
            super(v);
            card = v.findViewById(R.id.cVCell);
            dateText = v.findViewById(R.id.tVDate);
            titleText = v.findViewById(R.id.tVTitle);
            label1 = v.findViewById(R.id.tVLabel1);
            label2 = v.findViewById(R.id.tVLabel2);
            value1 = v.findViewById(R.id.tVValue1);
            value2 = v.findViewById(R.id.tVValue2);
            icon = v.findViewById(R.id.iVNotification);
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(NotificationHolder h, int p) {
        NotificationHistoryDTO.DetailBean notice = notifications.get(p);
        h.dateText.setText(notice.getSent_date());
        h.titleText.setText(notice.getTitle());
        try {
            JSONObject object;
            // Only the exact title "Ticket Issuance Alert" uses the bus and journey keys; every
            // other title, chalani reports included, is read with busName and busNumber.
            if (notice.getTitle().equals("Ticket Issuance Alert")) {
                h.icon.setImageResource(R.drawable.bus_setting);
                object = new JSONObject(notice.getBody());
                h.label1.setText("Bus Name");
                h.label2.setText("Route");
                h.value1.setText(object.getString("bus"));
                h.value2.setText(object.getString("journey"));
            } else {
                h.icon.setImageResource(R.drawable.operator_report_black);
                object = new JSONObject(notice.getBody());
                h.label1.setText("Bus Name");
                h.label2.setText("Bus Number");
                h.value1.setText(object.getString("busName"));
                h.value2.setText(object.getString("busNumber"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The entry captured for this position is passed on, so the dialog shows the item
        // currently bound to the card.
        h.card.setOnClickListener(v -> showDetailDialog(notice, v));
    }

    private void showDetailDialog(NotificationHistoryDTO.DetailBean notice, View v) {
        // Inflated with a null parent because the view is handed to the dialog instead of being
        // attached to a layout.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_fcm_ticket_isseue, null);
        LinearLayout lLTicketIssued = view.findViewById(R.id.lLTicketIssued);
        LinearLayout lLChalaniReport = view.findViewById(R.id.lLChalaniReport);
        String title;
        // Switches on the same title text as the row binding; each of the two known titles shows
        // its own section and hides the other.
        switch (notice.getTitle()) {
            case "Ticket Issuance Alert":
                title = context.getString(R.string.ticket_issued);
                lLChalaniReport.setVisibility(View.GONE);
                lLTicketIssued.setVisibility(View.VISIBLE);
                try {
                    JSONObject object = new JSONObject(notice.getBody());
                    TextView tVBus = view.findViewById(R.id.tVBus),
                            tVRoute = view.findViewById(R.id.tVRoute),
                            tVJourneyDate = view.findViewById(R.id.tVDate),
                            tVContact = view.findViewById(R.id.tVContact),
                            tVSeats = view.findViewById(R.id.tVSeats),
                            tVPaxName = view.findViewById(R.id.tVPaxName),
                            tVBoardPoint = view.findViewById(R.id.tVBoardPoint);
                    tVBus.setText(object.getString("bus"));
                    tVRoute.setText(object.getString("journey"));
                    tVJourneyDate.setText(object.getString("journeydate"));
                    tVPaxName.setText(object.getString("name"));
                    tVContact.setText(object.getString("phone"));
                    tVSeats.setText(object.getString("seats"));
                    tVBoardPoint.setText(object.getString("pickuppoint"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "Chalani Report":
                title = context.getString(R.string.chalani_report);
                lLTicketIssued.setVisibility(View.GONE);
                lLChalaniReport.setVisibility(View.VISIBLE);
                try {
                    JSONObject object = new JSONObject(notice.getBody());
                    TextView tVBus = view.findViewById(R.id.tVChalaniBus),
                            tVBusNo = view.findViewById(R.id.tVChalaniBusNo);
                    tVBus.setText(object.getString("busName"));
                    tVBusNo.setText(object.getString("busNumber"));
                    RecyclerView rVChalaniSummary = view.findViewById(R.id.rVChalaniSummary);
                    rVChalaniSummary.setLayoutManager(new LinearLayoutManager(context));
                    // The nested list gets its own LinearLayoutManager and shows one row per
                    // object in the body's chalaniDetail array.
                    rVChalaniSummary.setAdapter(new ChalaniAdapter(context, object.getJSONArray("chalaniDetail")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Any other title leaves both sections at their layout defaults and shows an empty
            // heading.
            default:
                title = "";
                break;
        }
        TextView tVFCMTitle = view.findViewById(R.id.tVFCMTitle);
        tVFCMTitle.setText(title);

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        // Not cancelable, so back presses and outside taps do not close it; the Close button only
        // dismisses the dialog.
        b.setCancelable(false);
        b.setView(view);
        b.setPositiveButton(context.getString(R.string.close), (dialog, which) -> dialog.dismiss());
        b.show();
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.row_notifications, viewGroup, false);
        return new NotificationHolder(v);
    }
}
