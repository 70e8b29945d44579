/*
 * Downloads a ticket PDF to external storage and offers to open it. The constructor starts at
 * once: it derives the file name from the URL, checks that external storage is mounted, and runs
 * DownloadTask. The task shows a blocking progress dialog on the UI thread, streams the response
 * into a file on a worker thread, then reports success with an option to open the file, or reports
 * an error. fileName is set before the task runs, and both the worker and openPdf read it to build
 * the same path.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.velvilix.bussewaoperator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TicketPdfDownloader {
    private Context context;
    private String fileName;
    private String ticketUrl;
    private AlertDialog progressDialog;
    String sampleUrl = "https://www.w3.org/WAI/ER/tests/xhtml/testfiles/resources/pdf/dummy.pdf";

    public TicketPdfDownloader(Context context, String ticketUrl) {
        this.context = context;
        this.ticketUrl = ticketUrl;
        startDownload();
    }

    private void startDownload() {
        // The name is the text after the last slash; e.g. a URL ending in "/4521" gives "Ticket
        // 4521.pdf". A URL with no slash makes substring(-1) throw here, before any task starts.
        int index = ticketUrl.lastIndexOf('/');
        String ticket = ticketUrl.substring(index).substring(1);
        fileName = "Ticket " + ticket + ".pdf";
        Log.e("Download Task", fileName);
        if (isStorageMounted()){
            new DownloadTask().execute();
        }else {
            String msg = context.getString(R.string.no_external_storage);
            AppUtils.showErrorAlert(context, msg);
        }


    }

    private boolean isStorageMounted(){
        String state = Environment.getExternalStorageState();
        // Only the read-write mounted state counts. Read-only or absent storage shows an error,
        // and no download starts.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Both are set during doInBackground and read in onPostExecute. A non-null pdfFile is the
         * only success signal.
         */
        File directory = null;
        File pdfFile = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppUtils.createProgressDialog(context, context.getString(R.string.downloading_pdf_ticket));
            // Not cancelable, so the user can't dismiss it while the worker writes the file.
            // onPostExecute always dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL(ticketUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("user", "mobile");
                urlConnection.setRequestProperty("Authorization", "");
                // getInputStream below throws for an error response status, which lands in the
                // catch and reports a failed download.
                urlConnection.connect();

                directory = new File(Environment.getExternalStorageDirectory() + "/BSOP");
                if (!directory.exists()) {
                    // mkdir creates only the last folder level, under the storage root.
                    directory.mkdir();
                    Log.e("Download Task", "Directory Created.");
                }
                pdfFile = new File(directory, fileName);
                if (!pdfFile.exists()) {
                    pdfFile.createNewFile();
                    Log.e("Download Task", "File Created");
                }

                // Opening the stream truncates an earlier file of the same name, so a repeat
                // download replaces it.
                FileOutputStream fileOutputStream = new FileOutputStream(pdfFile);
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int byteRead = -1;
                // Copies in 1 KB chunks until read returns -1. Only the count actually read is
                // written each time, so a short last chunk adds no stale bytes.
                while ((byteRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, byteRead);
                }

                fileOutputStream.close();
                inputStream.close();


            } catch (Exception e) {
                e.printStackTrace();
                // Clearing pdfFile makes onPostExecute show the error alert, even when the file
                // was already created.
                pdfFile = null;
                Log.e("Download Task", "Download Error Exception " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            progressDialog.dismiss();
            if (pdfFile != null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(context.getString(R.string.success));
                dialogBuilder.setMessage(context.getString(R.string.ticket_pdf_download));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setNegativeButton(context.getString(R.string.close), (dialog, id) -> dialog.dismiss());
                // The positive button opens the saved PDF; the negative one only closes the
                // dialog.
                dialogBuilder.setPositiveButton(context.getString(R.string.show_ticket), (dialog, id) -> openPdf(dialog, id));
                dialogBuilder.show();
            } else {
                String msg = context.getString(R.string.error_downloading_pdf);
                AppUtils.showErrorAlert(context, msg);
            }
            super.onPostExecute(unused);
        }

        private void openPdf(DialogInterface dialog, int id) {
            // Rebuilds the same path that doInBackground wrote, from fileName.
            File file = new File(Environment.getExternalStorageDirectory() + "/BSOP" + "/" + fileName);
            Uri uri;
            // From API level N, file URIs can't be handed to other apps, so a content URI is taken
            // from the FileProvider registered as packageName + ".provider". Older versions pass
            // the file URI directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".provider",
                        file);
            } else
                uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Lets the viewer app read the content URI without holding a storage permission of its
            // own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app can view PDFs.
                Toast.makeText(context, context.getString(R.string.no_application_view_pdf), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
