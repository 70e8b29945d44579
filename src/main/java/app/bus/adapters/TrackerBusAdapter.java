/*
 * Lists buses by number; tapping a bus that has a tracking device IMEI opens MapsActivity for that
 * IMEI once the stored token is usable. checkLicenseAndOpen reads the token status from
 * TokenStore: "VALID" opens the map at once, "MISSING" or "EXPIRED" calls
 * AuthRequester.authenticate, whose callback opens the map only on success. The context is cast to
 * Activity for both calls, so the adapter needs an Activity context.
 */
package app.bus.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.network.AuthRequester;
import app.token.TokenStore;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.TrackerBusListDTO;
import com.zenriro.p2s_plugin.activity.MapsActivity;

import java.util.List;

public class TrackerBusAdapter extends RecyclerView.Adapter<TrackerBusAdapter.BusViewHolder> {

    public class BusViewHolder extends RecyclerView.ViewHolder {
        TextView busNumberView;
        CardView cardView;
        public BusViewHolder(@NonNull View itemView) {
            super(itemView);
            busNumberView = itemView.findViewById(R.id.tVBusNumber);
            cardView = itemView.findViewById(R.id.cVMainView);
        }
    }
    private Context context;
    private List<TrackerBusListDTO> buses;
    private LayoutInflater inflater;

    public TrackerBusAdapter(Context context, List<TrackerBusListDTO> buses) {
        this.context = context;
        this.buses = buses;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Any status other than the three listed matches no case, so the tap does nothing.
     */
    private void checkLicenseAndOpen(String tDIMEI, View v) {
        String tokenStatus = TokenStore.checkTokenStatus((Activity) context);
        switch (tokenStatus) {
            case "MISSING":
            case "EXPIRED":
                // The callback runs after authentication finishes; openMapIfValid drops the tap
                // when isAuthed is false.
                AuthRequester.authenticate(isAuthed -> {
                    openMapIfValid(tDIMEI, isAuthed);
                }, (Activity) context, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
                break;
            // With no break after this last case, control simply leaves the switch.
            case "VALID": openMap(tDIMEI);
        }
    }

    private void openMapIfValid(String tDIMEI, boolean b) {
        if (b) {
            openMap(tDIMEI);
        }
    }

    /**
     * MapsActivity receives the device IMEI under the "imei" extra and a fixed title under
     * "apptitle".
     */
    private void openMap(String tDIMEI) {
        Intent i = new Intent(context, MapsActivity.class);
        i.putExtra("apptitle", "GPS Tracking");
        i.putExtra("imei", tDIMEI);
        context.startActivity(i);
    }

    @NonNull
    @Override
    public BusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_bus_list_tracker, parent, false);
        return new BusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BusViewHolder holder, int position) {
        TrackerBusListDTO busListDTO = buses.get(position);
        holder.busNumberView.setText(busListDTO.getBusNo());
        String tDIMEI = busListDTO.getTrackingDeviceImei();
        System.out.println("imei::::" + tDIMEI);
        // A null or empty IMEI clears the click listener so a recycled card from a tracked bus
        // stops opening the map; the no_gps toast is shown each time such a row is bound.
        if (tDIMEI == null || tDIMEI.isEmpty()) {
            holder.cardView.setOnClickListener(null);
            Toast.makeText(context, context.getString(R.string.no_gps), Toast.LENGTH_SHORT).show();
        } else {
            // The lambda captures this row's IMEI, so each card opens its own bus's tracking.
            holder.cardView.setOnClickListener((v) -> {
                checkLicenseAndOpen(tDIMEI, v);
            });
        }
    }

    @Override
    public int getItemCount() {
        return buses.size();
    }
}
