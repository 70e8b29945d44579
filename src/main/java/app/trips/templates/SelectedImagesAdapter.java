/*
 * Shows a list of bitmaps as image rows, one row per bitmap in list order. The adapter reads the
 * caller's list directly, so changes to it appear once the caller notifies the adapter.
 */
package app.trips.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvilix.bussewaoperator.R;

import java.util.List;

public class SelectedImagesAdapter extends RecyclerView.Adapter<SelectedImagesAdapter.SelectedImageViewHolder> {
    private Context context;
    private List<Bitmap> bitmaps;
    private LayoutInflater inflater;

    public SelectedImagesAdapter(Context context, List<Bitmap> bitmaps) {
        this.context = context;
        this.bitmaps = bitmaps;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public SelectedImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_select_images, parent, false);
        return new SelectedImageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    @Override
    public void onBindViewHolder(SelectedImageViewHolder holder, int position) {
        // The bitmap is set directly on the image view, with no scaling or loading step.
        holder.selectedImage.setImageBitmap(bitmaps.get(position));
    }

    /**
     * Holds the single image view of each row, looked up once when the row is created.
     */
    class SelectedImageViewHolder extends RecyclerView.ViewHolder {
        ImageView selectedImage;

        public SelectedImageViewHolder(View itemView) {
            super(itemView);
            selectedImage = itemView.findViewById(R.id.iVSelected);
        }
    }
}
