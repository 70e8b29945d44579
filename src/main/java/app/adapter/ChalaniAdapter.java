/*
 * Shows a chalani summary as table rows built straight from a JSONArray, one row per JSON object,
 * with alternating row shades. Each bind reads the object at that position and copies its
 * issuedBy, ticketCount, totalAmount and ticket values into the row's four text views.
 */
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChalaniAdapter extends RecyclerView.Adapter<ChalaniAdapter.ChalaniHolder> {
    private Context context;
    private JSONArray items;
    private LayoutInflater inflater;

    public ChalaniAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    class ChalaniHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        TextView seatsText, ticketText, amountText, issuedByText;

        public ChalaniHolder(View v) {
            super(v);
            row = v.findViewById(R.id.lLCell);
            seatsText = v.findViewById(R.id.tVSeats);
            ticketText = v.findViewById(R.id.tVTicket);
            amountText = v.findViewById(R.id.tVAmount);
            issuedByText = v.findViewById(R.id.tVIssuedBy);
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(ChalaniHolder h, int p) {
        // Even positions get lightGray2 and odd ones white, so rows 0, 1 and 2 show gray, white,
        // gray.
        h.row.setBackgroundColor(ContextCompat.getColor(context, p % 2 == 0 ? R.color.lightGray2 : R.color.white));
        try {
            JSONObject item = items.getJSONObject(p);
            h.issuedByText.setText(item.getString("issuedBy"));
            // Concatenating with the empty string turns the int into text; an int passed straight
            // to setText would be read as a string resource id.
            h.ticketText.setText("" + item.getInt("ticketCount"));
            h.amountText.setText("" + item.getString("totalAmount"));
            h.seatsText.setText(item.getString("ticket"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ChalaniHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.row_fcm_chalani, viewGroup, false);
        return new ChalaniHolder(v);
    }
}
