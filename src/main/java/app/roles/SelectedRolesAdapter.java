/*
 * A read-only adapter that shows each given role name as one text row; both role-profile dialogs
 * use it to list a profile's resolved role names.
 */
package app.roles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;

import java.util.ArrayList;

public class SelectedRolesAdapter extends RecyclerView.Adapter<SelectedRolesAdapter.SelectedRoleViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<String> roleNames;

    /**
     * The list is stored rather than copied, so the adapter shows whatever the caller's list holds
     * at bind time.
     */
    SelectedRolesAdapter(Context context, ArrayList<String> roleNames) {
        this.roleNames = roleNames;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // Row count equals the number of names, so an empty list shows no rows.
        return roleNames.size();
    }

    @Override
    public void onBindViewHolder(SelectedRoleViewHolder holder, int position) {
        // Each row just shows the name at its position; there are no listeners to reset when a
        // holder is recycled.
        holder.roleText.setText(roleNames.get(position));
    }

    @Override
    public SelectedRoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_selected_roles, parent, false);
        return new SelectedRoleViewHolder(view);
    }

    public class SelectedRoleViewHolder extends RecyclerView.ViewHolder {

        private TextView roleText;

        public SelectedRoleViewHolder(View itemView) {
            super(itemView);
            roleText = itemView.findViewById(R.id.tVSelectedRole);
        }
    }
}
