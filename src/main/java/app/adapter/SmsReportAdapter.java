package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.SMSReportDTO;

import java.util.List;

public class SmsReportAdapter extends RecyclerView.Adapter<SmsReportAdapter.SmsHolder> {

    private Context context;
    private List<SMSReportDTO.DetailBean> detailBeans;
    private LayoutInflater inflater;

    public SmsReportAdapter(Context context, List<SMSReportDTO.DetailBean> detailBeans){
        this.context = context;
        this.detailBeans = detailBeans;
        inflater = LayoutInflater.from(context);
    }

    class SmsHolder extends RecyclerView.ViewHolder{

        TextView recipient,message,sentDate,messageType;
        Button showButton;
        LinearLayout cell;

        SmsHolder(View itemView) {
            super(itemView);
            cell = itemView.findViewById(R.id.lLCell);
            recipient = itemView.findViewById(R.id.tVSentTo);
            message = itemView.findViewById(R.id.tVSentMsg);
            sentDate = itemView.findViewById(R.id.tVMsgDate);
            messageType = itemView.findViewById(R.id.tVMsgType);
            showButton = itemView.findViewById(R.id.btnShowSMS);
        }
    }

    @Override
    public SmsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_sms_report,parent,false);
        return new SmsHolder(view);
    }

    @Override
    public void onBindViewHolder(SmsHolder holder, int position) {
        holder.cell.setBackgroundColor(ContextCompat.getColor(context, position % 2 == 0 ? R.color.white : R.color.gray_light));
        SMSReportDTO.DetailBean detailBean = detailBeans.get(position);
        // The getter name is used as the data model spells it.
        holder.recipient.setText(detailBean.getReceipent());
        holder.sentDate.setText(detailBean.getSentDate());
        holder.messageType.setText(detailBean.getMessageType());
        holder.message.setText(detailBean.getSentMessage());
        // Hidden, with the show label, on every bind because holders are recycled, so a reused row
        // never shows the previous item's message expanded or its hide label.
        holder.message.setVisibility(View.GONE);
        holder.showButton.setText(context.getString(R.string.show_sms));

        // The listener captures this holder, so each button toggles only its own row's message
        // view.
        holder.showButton.setOnClickListener(v -> toggleSms(holder, v));
    }

    /**
     * Decides by the message view's current visibility. After a bind it is GONE, so the first tap
     * shows the text and switches the label to hide, and a second tap hides it again and restores
     * the show label.
     */
    private void toggleSms(SmsHolder holder, View button) {
        if (holder.message.getVisibility() == View.VISIBLE){
            holder.showButton.setText(context.getString(R.string.show_sms));
            holder.message.setVisibility(View.GONE);
        }else {
            holder.showButton.setText(context.getString(R.string.hide_sms));
            holder.message.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // One row per report entry; the list is the caller's, read directly by index.
        return detailBeans.size();
    }
}
