/*
 * Lets an operator attach photos to a trip template: the user picks a template, collects images
 * from the camera or gallery, then uploads them one at a time. Templates for the current operator
 * are fetched as JSON, parsed with Gson, kept in templates and offered in a routes dialog whose
 * adapter calls back onTripTemplateSelected. Camera and gallery results arrive through
 * onActivityResult and build up in selectedImages, which a two-column grid shows. Submitting opens
 * a progress dialog that cannot be cancelled and chains multipart uploads: each successful
 * response raises uploadedCount and starts the next image until all are sent.
 */
package com.velvilix.bussewaoperator.activities.templateSetting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import lib.request.queue.core.RequestQueueProvider;
import app.trips.templates.RoutesAdapter;
import app.trips.templates.SelectedImagesAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.app.operator.util.MultipartRequest;
import app.ui.listeners.TripTemplateListener;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.OperatorDTO;
import com.velvilix.bussewaoperator.model.TripTemplateDTO;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddImageActivity extends AppCompatActivity implements TripTemplateListener, View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on the literal values 1
     * and 2, so these must stay equal to them.
     */
    private int cameraRequestCode = 1, galleryRequestCode = 2;
    /**
     * Id of the operator whose templates are held in templates; route clicks compare it with the
     * current operator to decide whether to fetch again.
     */
    private int loadedOperatorId;

    private AddImageActivity activity = this;
    private Gson gson;
    /**
     * Images waiting for upload, in the order picked; uploadNextImage reads them by the
     * uploadedCount index, and the list is replaced with a new empty one after a batch completes.
     */
    private List<Bitmap> selectedImages;
    /**
     * Null until the first successful template response, which the route click handler treats as
     * nothing loaded yet.
     */
    private List<TripTemplateDTO> templates;
    private androidx.appcompat.app.AlertDialog loadingDialog, routesDialog;
    private RequestQueue requestQueue;
    private OperatorDTO.OperatorsBean operator;
    private RecyclerView selectedImageList;
    private Button submitButton;
    private LinearLayout selectedTemplateLayout;
    private RelativeLayout selectOperatorLayout;
    /**
     * Template the uploads belong to, taken from the launching intent or chosen in the routes
     * dialog; its template id goes into each upload filename.
     */
    private TripTemplateDTO selectedTemplate;

    private TextView selectedOperatorText, multiOpHeaderText, selectRouteText, exRouteText, departureText, busTypeText;
    ProgressBar uploadProgress;
    private TextView uploadStatusText, uploadPercentText;
    private Dialog uploadDialog;

    /**
     * Drawables looked up by index in imageForBusType, so reordering this array changes which
     * picture each bus type shows.
     */
    private int[] busImageResIds = {
            R.drawable.hiace,
            R.drawable.winger,
            R.drawable.sumo,
            R.drawable.tatasumo,
            R.drawable.ecovan,
            R.drawable.prime_ac_deluxe,
            R.drawable.ac_deluxe,
            R.drawable.deluxe,
            R.drawable.normal,
            R.drawable.volvo,
            R.drawable.semi_deluxe
    };

    /**
     * The Volley listeners are lambdas that forward to the handlers below, so template fetches and
     * uploads share onRequestError for failures.
     */
    private Response.ErrorListener errorListener() {
        return error -> onRequestError(error);
    }

    private Response.Listener<JSONObject> responseListener() {
        return response -> onTemplatesResponse(response);
    }

    /**
     * Shows the blocking loading dialog and GETs the templates of the current operator. operator
     * must be non-null because its id is appended to the URL. The response goes to
     * onTemplatesResponse, which also dismisses the dialog.
     */
    private void fetchTemplates() {
        loadingDialog.show();
        String url = AppUtils.getDefaultIp(activity) + ApiUrls.tripTemplateUrl + operator.getId();
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, responseListener(), errorListener());
        AppUtils.applyDefaultRetryPolicy(apiRequest);
        requestQueue.add(apiRequest);
    }

    /**
     * Opens the content URI read-only and decodes the full-size bitmap straight from the file
     * descriptor, closing the descriptor before returning.
     */
    private Bitmap loadBitmap(Uri selectedFileUri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedFileUri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Exact names are tested first, ignoring case, then vehicle names by case-sensitive substring.
     * For example "prime ac deluxe" returns index 5, "TataSumo 4x4" skips the Sumo branch because
     * it contains TataSumo and returns index 3, and anything unmatched falls back to index 10, the
     * same picture as Semi Deluxe.
     */
    private int imageForBusType(String busType) {
        if (busType.equalsIgnoreCase("Ac Deluxe")) {
            return busImageResIds[6];
        } else if (busType.equalsIgnoreCase("Deluxe")) {
            return busImageResIds[7];
        } else if (busType.equalsIgnoreCase("Volvo")) {
            return busImageResIds[9];
        } else if (busType.equalsIgnoreCase("Semi Deluxe")) {
            return busImageResIds[10];
        } else if (busType.equalsIgnoreCase("Prime AC Deluxe")) {
            return busImageResIds[5];
        } else if (busType.equalsIgnoreCase("Normal")) {
            return busImageResIds[8];
        } else if (busType.contains("Hiace") || busType.contains("Haice")) {
            return busImageResIds[0];
        } else if (busType.contains("Winger")) {
            return busImageResIds[1];
        } else if (busType.contains("Sumo") && !busType.contains("TataSumo")) {
            return busImageResIds[2];
        } else if (busType.contains("TataSumo")) {
            return busImageResIds[3];
        } else if (busType.contains("Ecovan")) {
            return busImageResIds[4];
        } else {
            return busImageResIds[10];
        }
    }

    /**
     * The "template" extra (absent from the drawer) has its route, bus type and bus name
     * dereferenced here. The app's one request queue serves all fetches and uploads.
     */
    @SuppressLint("SetTextI18n")
    private void initViews() {
        TextView routeText, operatorText, tripNumberText, vehicleTypeText, departureTimeText;
        ImageView busTypeImage;
        submitButton = findViewById(R.id.btnSubmit);
        exRouteText = findViewById(R.id.tVExRoute);
        busTypeText = findViewById(R.id.tVBusType);
        selectOperatorLayout = findViewById(R.id.rLSelectOp);
        departureText = findViewById(R.id.tVDeparture);
        selectedOperatorText = findViewById(R.id.tVSelectedOP);
        selectRouteText = findViewById(R.id.tVSelectRoute);
        selectedTemplateLayout = findViewById(R.id.lLTempSelected);
        selectedImageList = findViewById(R.id.rVSelectedImage);
        multiOpHeaderText = findViewById(R.id.tVMultiOpHeader);
        gson = new Gson();
        selectedImages = new ArrayList<>();
        requestQueue = RequestQueueProvider.getInstance(activity).getRequestQueue();
        submitButton.setOnClickListener(activity);
        selectRouteText.setOnClickListener(activity);
        findViewById(R.id.lLCamera).setOnClickListener(activity);
        findViewById(R.id.lLGallery).setOnClickListener(activity);
        loadingDialog = AppUtils.createProgressDialog(activity, getString(R.string.please_wait));
        // May be null; the route click handler checks it before fetching only while the operator
        // selector is visible.
        operator = (OperatorDTO.OperatorsBean) getIntent().getSerializableExtra("operatorDTO");
        routeText = findViewById(R.id.tVRoute);
        busTypeImage = findViewById(R.id.iVTripsIcon);
        operatorText = findViewById(R.id.tVOperator);
        tripNumberText = findViewById(R.id.tVTripNumber);
        vehicleTypeText = findViewById(R.id.tVVehicleType);
        departureTimeText = findViewById(R.id.tVDepartureTime);
        selectedTemplate = (TripTemplateDTO) getIntent().getSerializableExtra("template");
        // Without a template extra the header views stay empty, and the user picks a template
        // through the routes dialog instead.
        if (selectedTemplate == null) return;
        busTypeImage.setImageResource(imageForBusType(selectedTemplate.getBusType().getName()));
        routeText.setText(selectedTemplate.getRoute().getName());
        operatorText.setText(selectedTemplate.getBusName().getName());
        tripNumberText.setText("" + selectedTemplate.getAvailableTripsCount());
        vehicleTypeText.setText(selectedTemplate.getBusType().getName());
        departureTimeText.setText(selectedTemplate.getDepartureTime());
        selectedTemplateLayout.setVisibility(View.VISIBLE);
        exRouteText.setText(selectedTemplate.getRoute().getName());
        departureText.setText(selectedTemplate.getDepartureTime());
        busTypeText.setText(selectedTemplate.getBusType().getName());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.add_image_activity));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Images are uploaded one after another; each successful response triggers the next one
    private void uploadNextImage() {
        // uploadedCount is also the index of the next image, so an upload resumed after Retry
        // continues with the image that failed.
        if (uploadedCount != totalImageCount) {
            Bitmap bitmap = selectedImages.get(uploadedCount);
            uploadImage(bitmap);
        } else {
            // Clearing the list and both counters lets the user start a new batch; the grid is
            // hidden to match the emptied selection.
            uploadDialog.dismiss();
            selectedImages = new ArrayList<>();
            uploadedCount = 0;
            totalImageCount = 0;
            selectedImageList.setVisibility(View.GONE);
            AppUtils.showMessageDialog(activity, getString(R.string.success), getString(R.string.img_upload_success));
        }
    }

    /**
     * Failure path for both template fetches and uploads, so it dismisses whichever dialog may be
     * open; uploadDialog stays null until the first submit.
     */
    private void onRequestError(VolleyError error) {
        error.printStackTrace();
        loadingDialog.dismiss();
        if (uploadDialog != null) {
            uploadDialog.dismiss();
        }
        AppUtils.showErrorDialog(activity, error);
    }

    /**
     * On status 1 each array element is turned back into a JSON string and mapped with Gson to a
     * TripTemplateDTO, the operator id is recorded for later cache checks, and the routes dialog
     * opens. Any other status shows the server message, and malformed JSON shows a generic
     * response error.
     */
    private void onTemplatesResponse(JSONObject response) {
        System.out.println("response:: " + response);
        try {
            if (response.getInt("status") == 1) {
                loadedOperatorId = operator.getId();
                templates = new ArrayList<>();
                JSONArray templatesArray = response.getJSONArray("templates");
                for (int i = 0; i < templatesArray.length(); i++) {
                    String json = templatesArray.getJSONObject(i).toString();
                    TripTemplateDTO templateDTO = gson.fromJson(json, TripTemplateDTO.class);
                    templates.add(templateDTO);
                }
                showRoutesDialog();
                loadingDialog.dismiss();
            } else {
                loadingDialog.dismiss();
                AppUtils.showMessageDialog(activity, getString(R.string.error), response.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            loadingDialog.dismiss();
            AppUtils.showResponseExceptionDialog(activity);
        }
    }

    /**
     * Reopens the progress dialog without touching the counters, so the chain resumes from
     * uploadedCount rather than from the first image.
     */
    private void onRetryClicked(DialogInterface dialog, int which) {
        showUploadProgress();
    }

    /**
     * A 200 with status 1 advances the counters and starts the next upload. Any other status stops
     * the chain with the server message, and any other HTTP code stops it and offers Retry.
     * Progress is an integer percent: after the first of three images, 100 * 1 / 3 shows 33 %.
     */
    private void onUploadResponse(NetworkResponse response) {
        System.out.println("response:: " + response.statusCode);
        if (response.statusCode == 200) {
            try {
                // The body is decoded with the charset named in the response headers before it is
                // parsed as JSON.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                JSONObject jsonResponse = new JSONObject(json);
                System.out.println("response:: " + jsonResponse);
                if (jsonResponse.getInt("status") == 1) {
                    uploadedCount = uploadedCount + 1;
                    uploadProgress.setProgress(uploadedCount);
                    uploadStatusText.setText(uploadedCount + " / " + totalImageCount);
                    uploadPercentText.setText(100 * uploadedCount / totalImageCount + " %");
                    uploadNextImage();
                } else {
                    uploadDialog.dismiss();
                    AppUtils.showMessageDialog(activity, getString(R.string.error), jsonResponse.getString("message"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                uploadDialog.dismiss();
                AppUtils.showResponseExceptionDialog(activity);
            }
        } else {
            uploadDialog.dismiss();
            AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, getString(R.string.error), getString(R.string.img_upload_failed));
            builder.setPositiveButton(getString(R.string.retry), (dialog, which) -> onRetryClicked(dialog, which));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Upload cursor and batch size, shared by onClick, showUploadProgress, onUploadResponse and
     * uploadNextImage; totalImageCount is fixed at submit time.
     */
    private int uploadedCount = 0;
    private int totalImageCount = 0;

    /**
     * Builds a new two-column grid adapter on every pick and shows the submit button once an image
     * has been added.
     */
    private void showSelectedImages() {
        selectedImageList.setLayoutManager(new GridLayoutManager(activity, 2));
        selectedImageList.setAdapter(new SelectedImagesAdapter(activity, selectedImages));
        selectedImageList.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetTextI18n")
    private void showUploadProgress() {
        uploadDialog = new Dialog(activity);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.layout_progress_bar);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
        uploadNextImage();
        uploadProgress = uploadDialog.findViewById(R.id.progress_bar);
        uploadPercentText = uploadDialog.findViewById(R.id.tVpercent);
        uploadStatusText = uploadDialog.findViewById(R.id.tVUploadStatus);
        uploadStatusText.setText(uploadedCount + " / " + totalImageCount);
        uploadProgress.setMax(totalImageCount);
    }

    /**
     * The adapter gets this activity as its TripTemplateListener, so its callback lands in
     * onTripTemplateSelected, which dismisses routesDialog.
     */
    private void showRoutesDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        View contentView = View.inflate(activity, R.layout.layout_extend_routes, null);
        RecyclerView routesList = contentView.findViewById(R.id.rVExtendRoutes);
        routesList.setLayoutManager(new LinearLayoutManager(activity));
        routesList.setAdapter(new RoutesAdapter(activity, templates, activity));
        builder.setView(contentView);
        routesDialog = builder.create();
        routesDialog.show();
    }

    @SuppressLint("SetTextI18n")
    private Response.Listener<NetworkResponse> uploadResponseListener() {
        return response -> onUploadResponse(response);
    }

    /**
     * Posts one image as a multipart request with the auth headers and the default retry policy;
     * the response goes to onUploadResponse.
     */
    private void uploadImage(Bitmap bitmap) {
        System.out.println("url:: " + AppUtils.getDefaultIp(activity) + ApiUrls.uploadImageUrl);
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, AppUtils.getDefaultIp(activity) + ApiUrls.uploadImageUrl, uploadResponseListener(), errorListener()) {

            @Override
            protected Map<String, FilePart> getByteData() {
                Map<String, FilePart> params = new HashMap<>();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The bitmap is compressed to JPEG at quality 100 in memory each time the body is
                // built. The filename carries the selected template id, so selectedTemplate must
                // be set before submitting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                String filename = "image." + selectedTemplate.getTemplateId() + ".jpg";
                params.put("file", new FilePart(filename, outputStream.toByteArray(), "image/jpeg"));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return AppUtils.getAuthHeaders();
            }
        };

        AppUtils.applyDefaultRetryPolicy(multipartRequest);
        requestQueue.add(multipartRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        String failedMessage = getString(R.string.img_fetch_failed);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Bitmap selectedBitmap = (Bitmap) intentData.getExtras().get("data");
                    selectedImages.add(selectedBitmap);
                    showSelectedImages();
                } else {
                    AppUtils.showMessageDialog(activity, getString(R.string.error), failedMessage);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    try {
                        Bitmap selectedImage = loadBitmap(intentData.getData());
                        selectedImages.add(selectedImage);
                        showSelectedImages();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    AppUtils.showMessageDialog(activity, getString(R.string.error), failedMessage);
                }
                break;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Intent intent;
        String title, message;
        switch (v.getId()) {
            case R.id.lLCamera:
                // The check runs before the new image is added, so a seventh pick is refused and
                // up to six images can be held.
                if (selectedImages.size() > 5) {
                    title = getString(R.string.info);
                    message = getString(R.string.image_limit);
                    AppUtils.showMessageDialog(activity, title, message);
                } else {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, cameraRequestCode);
                }
                break;
            case R.id.lLGallery:
                if (selectedImages.size() > 5) {
                    title = getString(R.string.info);
                    message = getString(R.string.image_limit);
                    AppUtils.showMessageDialog(activity, title, message);
                } else {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, galleryRequestCode);
                }
                break;
            case R.id.btnSubmit:
                // Needs at least two images; totalImageCount is captured here, before the first
                // upload starts.
                if (selectedImages.size() > 1) {
                    totalImageCount = selectedImages.size();
                    showUploadProgress();
                } else {
                    title = "Info!";
                    message = getString(R.string.img_min_msg);
                    AppUtils.showMessageDialog(activity, title, message);
                }
                break;
            case R.id.tVSelectRoute:
                // While the operator selector is visible, the cached templates are reused only if
                // they belong to the current operator. Otherwise the operator is fixed by the
                // intent, so any non-empty cache is reused.
                if (selectOperatorLayout.getVisibility() == View.VISIBLE) {
                    if (operator == null) {
                        title = getString(R.string.info);
                        message = getString(R.string.select_operator_continue);
                        AppUtils.showMessageDialog(this.activity, title, message);
                    } else {
                        if (templates != null && templates.size() > 0 && loadedOperatorId == operator.getId()) {
                            showRoutesDialog();
                        } else {
                            fetchTemplates();
                        }
                    }
                } else {
                    if (templates != null && templates.size() > 0) {
                        showRoutesDialog();
                    } else {
                        fetchTemplates();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run after setContentView because it binds views and reads the intent
        // extras.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_image);
        initViews();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The Up arrow behaves like Back, and the event is reported as handled.
        if (i == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onTripTemplateSelected(TripTemplateDTO tripTemplate) {
        routesDialog.dismiss();
        selectedTemplate = tripTemplate;
        selectedTemplateLayout.setVisibility(View.VISIBLE);
        exRouteText.setText(selectedTemplate.getRoute().getName());
        departureText.setText(selectedTemplate.getDepartureTime());
        busTypeText.setText(selectedTemplate.getBusType().getName());
    }
}
