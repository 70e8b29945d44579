package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.ReviewDTO;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewHolder> {

    private Context context;
    private List<ReviewDTO.DetailBean> reviews;
    private LayoutInflater inflater;
    /**
     * Created once in the constructor and shared by every request: shown before a post and
     * dismissed by either the response or the error handler.
     */
    private AlertDialog progressDialog;

    public ReviewAdapter(Context context, List<ReviewDTO.DetailBean> reviews) {
        this.context = context;
        this.reviews = reviews;
        inflater = LayoutInflater.from(context);
        progressDialog = AppUtils.createProgressDialog(context,context.getString(R.string.please_wait));
    }

    class ReviewHolder extends RecyclerView.ViewHolder{

        TextView message,status;
        LinearLayout container;

        public ReviewHolder(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.tVMsg);
            status = itemView.findViewById(R.id.tVReadStatus);
            container = itemView.findViewById(R.id.lLReviewCell);
        }
    }

    @Override
    public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_review_list,parent,false);
        return new ReviewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReviewHolder holder, int position) {
        holder.container.setBackgroundColor(ContextCompat.getColor(context, position % 2 == 0 ? R.color.white : R.color.lightGray2));
        ReviewDTO.DetailBean detailBean = reviews.get(position);
        holder.message.setText(detailBean.getReview());
        // The status flag picks both the colour and the text, so the two always agree.
        int color = ContextCompat.getColor(context,detailBean.isStatus() ? R.color.green_header : R.color.red);
        String statusText = context.getString(detailBean.isStatus() ? R.string.seen : R.string.not_seen);
        holder.status.setText(statusText);
        holder.status.setTextColor(color);

        // The lambda captures the bean and the position at bind time, and handleReviewResponse
        // later writes to that captured position.
        holder.container.setOnClickListener(v -> onReviewClicked(detailBean, position, v));
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    private void onReviewClicked(ReviewDTO.DetailBean detailBean, int position, View v) {
        boolean status = detailBean.isStatus();
        if (status){
            AppUtils.showMessageDialog(context,context.getString(R.string.user_review) , detailBean.getReview());
        }else {
            // Unseen review: mark it as seen on the server before showing it
            progressDialog.show();
            JSONObject jsonObject = new JSONObject();
            // If building the body throws, the exception is only printed and the request is still
            // sent with whatever fields were added.
            try {
                jsonObject.put("id",detailBean.getId());
                jsonObject.put("mobileSrlNo",AppUtils.readDeviceId(context));
            }catch (JSONException e){
                e.printStackTrace();
            }
            ApiRequest request = new ApiRequest(Request.Method.POST,
                    AppUtils.getDefaultIp(context) + ApiUrls.updateRemarkSeenUrl,
                    jsonObject, createReviewListener(detailBean,position),
                    createErrorListener());

            // The default retry policy must be set before the request is queued to take effect.
            AppUtils.applyDefaultRetryPolicy(request);
            // Each tap on an unseen review creates a new Volley request queue for this one
            // request.
            Volley.newRequestQueue(context).add(request);
        }
    }

    private Response.Listener<JSONObject> createReviewListener(ReviewDTO.DetailBean detailBean, int position) {
        return jsonObject -> handleReviewResponse(detailBean,position,jsonObject);
    }

    private Response.ErrorListener createErrorListener() {
        return error -> handleError(error);
    }

    private void handleReviewResponse(ReviewDTO.DetailBean detailBean, int position, JSONObject jsonObject) {
        // Dismissed first, so the dialog closes on every path, including a body without a readable
        // "status", where getInt throws and no dialog follows.
        progressDialog.dismiss();
        System.out.println("response:: " + jsonObject);
        try {
            // Only status 1 counts as success; any other value leaves the bean unseen and shows
            // the generic failure message.
            if (jsonObject.getInt("status") == 1){
                AppUtils.showMessageDialog(context,context.getString(R.string.user_review),detailBean.getReview());
                detailBean.setStatus(true);
                // Puts the same, now-seen bean back at its position, then notifyDataSetChanged
                // rebinds every row so this one redraws as seen in green.
                reviews.set(position, detailBean);
                notifyDataSetChanged();
            }else
                AppUtils.showMessageDialog(context,context.getString(R.string.cancel), context.getString(R.string.SOMETHING_WRONG));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Network or server failure: prints the error, closes the progress dialog and lets AppUtils
     * show the error to the user; the review stays unseen.
     */
    private void handleError(VolleyError error) {
        error.printStackTrace();
        progressDialog.dismiss();
        AppUtils.showErrorDialog(context,error);
    }

}
