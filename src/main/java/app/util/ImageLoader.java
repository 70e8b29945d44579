/*
 * Shows a remote image in an ImageView, preferring a PNG copy kept under the app's data directory.
 * displayImage tries readCachedBitmap first. On a miss it casts the context to Activity and hands
 * off to downloadAndCache, which loads through Picasso and, once the view holds the result, writes
 * that bitmap back with saveBitmap. Both cache methods build their path from toFileName, so an
 * image saved once is found by later reads of the same URL. Failures are printed and leave the
 * view as it was, or show the launcher icon when the download fails.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.velvilix.bussewaoperator.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageLoader {
    /**
     * Removes the fixed host prefix and then every slash; e.g. that prefix followed by
     * "img/bus/7.png" becomes "imgbus7.png", and callers then append ".png" again.
     */
    private static String toFileName(String url) {
        return url.replace("http://tickets.example/", "").replaceAll("/", "");
    }

    private static void downloadAndCache(final Activity activity, final String url, final ImageView view) {
        Picasso.with(activity).load(url).into(view, new Callback() {
            @Override
            public void onSuccess() {
                // Picasso has already set the drawable when onSuccess runs, so the bitmap is taken
                // back from the view rather than from the request.
                Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
                if (bitmap != null)
                    saveBitmap(activity, bitmap, url);
            }

            @Override
            public void onError() {
                // A failed load shows the launcher icon instead, and nothing is written to the
                // cache.
                view.setImageResource(R.drawable.ic_launcher);
            }
        });
    }

    private static Bitmap readCachedBitmap(Context context, String url) {
        if (context == null || url == null)
            return null;
        String fileName = toFileName(url);
        try {
            // The path nests the file as images/<name>.png/<name>.png. saveBitmap builds the same
            // nesting, so the two must change together.
            String imageDirPath = "/data/user/0/" + context.getPackageName() + "/images";
            File dir = new File(imageDirPath, fileName + ".png");
            File file = new File(dir, fileName + ".png");
            // A missing file ends in FileNotFoundException and a null result, which makes
            // displayImage download instead.
            dir.mkdirs();
            return BitmapFactory.decodeStream(new FileInputStream(file));
        } catch (FileNotFoundException fileNotFoundException) {
            return null;
        }
    }


    /**
     * Writes the bitmap as PNG, where the quality argument has no effect. A null activity skips
     * the write silently. Errors are printed, and the stream is closed in finally whether or not
     * the write succeeded.
     */
    private static void saveBitmap(Activity activity, Bitmap bitmap, String url) {

        if (activity != null) {
            String fileName = toFileName(url);
            String appID = activity.getPackageName();
            String dir = "/data/user/0/" + appID + "/images";
            File imageDir = new File(dir, fileName + ".png");

            File file = new File(imageDir, fileName + ".png");
            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void displayImage(Context context, String url, ImageView view) {
        try {
            if (url != null) {
                Bitmap bitmap = readCachedBitmap(context, url);
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else {
                    // A context that is not an Activity throws ClassCastException here. The outer
                    // catch only prints it, so the view stays unchanged.
                    final Activity activity = (Activity) context;
                    downloadAndCache(activity, url, view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
