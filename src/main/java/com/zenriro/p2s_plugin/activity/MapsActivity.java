/*
 * Shows one tracker, chosen by the "imei" intent extra, as a rotating marker on a Google Map. Once
 * the map is ready, an authorized Volley GET fetches the tracker's attributes, places the marker,
 * centers the camera and fills the info card. The same response registers the activity as an
 * observer of the shared WebSocketSource. Later socket pushes for the same IMEI move the marker
 * and camera on the UI thread. The latitude and longitude fields are shared by the socket handler
 * and the locate button, and socket updates only reach the map once the marker exists.
 */
package com.zenriro.p2s_plugin.activity;

import lib.request.queue.core.RequestQueueProvider;
import app.service.net.socket.WebSocketSource;
import app.tracker.core.R;
import app.network.NetworkErrorHandler;
import app.token.TokenStore;
import app.util.ApiUrls;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenriro.p2s_plugin.model.AttributeDataSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, Observer {

    public MapView mapView;
    public TextView infoText;
    public FloatingActionButton locateButton;
    public Observable socketObservable;
    /**
     * True until the first successful response is handled; that response sets the map padding and
     * shows the info card, then clears this flag.
     */
    public boolean followBus = true;
    public GoogleMap googleMap;
    public Marker busMarker;
    /**
     * 0.0 doubles as "no position yet": centerOnBus does nothing while either coordinate is zero.
     */
    public double latitude = 0.0, longitude = 0.0;
    public String apptitle, imeiNumber;
    public CardView infoCard;
    /**
     * Logs the error and passes it to NetworkErrorHandler for display; any exception from showing
     * it is caught and only logged, so a failed error display cannot crash the response path.
     */
    private void handleError(VolleyError error) {
        try {
            Log.e("TrackerPlugin", error.toString());
            error.printStackTrace();
            NetworkErrorHandler.showNetworkError(error, MapsActivity.this);
        } catch (Exception e) {
            Log.d("TrackerPlugin", e.toString());
        }
    }

    public void requestTrackerData() {
        // Example: with imei 123 the URL ends in tracker/attribute/123; if the intent had no imei
        // extra, string concatenation puts the text null in the path.
        String url = ApiUrls.trackerUrl + "tracker/attribute/" + imeiNumber;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("TrackerPlugin", "Response From Server OK!!");
                // The socket source is one shared static instance, created lazily here, so it
                // comes into being only after a REST response arrives.
                if (WebSocketSource.instance == null) {
                    WebSocketSource.instance = new WebSocketSource(MapsActivity.this);
                }
                socketObservable = WebSocketSource.instance;
                // onDestroy removes this registration.
                socketObservable.addObserver(MapsActivity.this);

                if (followBus && googleMap != null) {
                    // leave room at the bottom of the map for the info card
                    googleMap.setPadding(0, 0, 0, 180);
                    infoCard.setVisibility(View.VISIBLE);
                }
                AttributeDataSet dataSet = null;
                Gson parser = new Gson();
                try {
                    // The payload sits under the result key; it is taken as a string and parsed by
                    // Gson, and either kind of parse failure leaves dataSet null.
                    dataSet = parser.fromJson(response.getString("result"), AttributeDataSet.class);
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                }
                // A missing or malformed result is reported as a Volley ParseError through the
                // same path as network failures.
                if (dataSet == null) {
                    handleError(new ParseError());
                    return;
                }
                if (busMarker != null) {
                    Log.d("TrackerPlugin", "Updating Marker");
                    busMarker.setPosition(new LatLng(dataSet.getLat(), dataSet.getLng()));
                    busMarker.setRotation(dataSet.getCourse());
                    busMarker.setSnippet("Speed : " + dataSet.getSpeed() + " kmph");
                    // An open info window is a rendered snapshot, so it is shown again to pick up
                    // the new snippet; a closed one stays closed.
                    if (busMarker.isInfoWindowShown())
                        busMarker.showInfoWindow();
                    Log.d("TrackerPlugin", "Updated Marker");

                } else {
                    Log.d("TrackerPlugin", "Marker is Null");
                    // First fix: the marker is anchored at its center so that rotating it by
                    // course turns the icon about the tracker's position.
                    busMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(dataSet.getLat(), dataSet.getLng())));
                    Log.d("TrackerPlugin", "LAT " + dataSet.getLat() + "LNG " + dataSet.getLng());
                    busMarker.setAnchor(0.5f, 0.5f);
                    busMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon));
                    busMarker.setRotation(dataSet.getCourse());
                    busMarker.setTitle("Name : " + dataSet.getTrackerName());
                    busMarker.setSnippet("Speed : " + dataSet.getSpeed() + " kmph");
                    busMarker.showInfoWindow();
                    // Zoom 16 is the level used here, by the locate button and by socket updates.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dataSet.getLat(), dataSet.getLng()), 16));
                    // Only this branch seeds the stored coordinates and the address text; the
                    // update branch above leaves them unchanged.
                    MapsActivity.this.latitude = dataSet.getLat();
                    MapsActivity.this.longitude = dataSet.getLng();
                    infoText.setText(dataSet.getAddress());
                    Log.d("TrackerPlugin", "Marker initalized");
                }
                if (followBus)
                    followBus = false;
            }
        }, error -> handleError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", TokenStore.getToken(MapsActivity.this));
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Each attempt gets a 60000 ms timeout, and the reported retry count is fixed at 1.
        jsonRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 60000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) {

            }
        });
        RequestQueueProvider.getInstance(MapsActivity.this).getRequestQueue().add(jsonRequest);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The map view's lifecycle is forwarded by hand, so leaving with back also destroys the
        // map view.
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_activity);
        locateButton = findViewById(R.id.locateButton);
        infoCard = findViewById(R.id.infoCard);
        infoText = findViewById(R.id.infoText);
        apptitle = getIntent().getStringExtra("apptitle");
        imeiNumber = getIntent().getStringExtra("imei");
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.titleText);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        toolbar.setTitle("");
        // Falls back to "Fleet View" when no apptitle extra was passed.
        title.setText(apptitle == null ? "Fleet View" : apptitle);
        mapView = findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded: onCreate must come before getMapAsync, and
        // onResume is called at once so the map renders and onMapReady can fire.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.onResume();
        locateButton.setOnClickListener(view -> centerOnBus(view));
    }

    private void centerOnBus(View v) {
        // Centers at zoom 16 on the last known position, taken from the first response or the
        // latest matching socket push.
        if (latitude != 0 && longitude != 0) {
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The socket source is static and outlives the activity, so it must stop notifying this
        // instance.
        if (socketObservable != null)
            socketObservable.deleteObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The request only needs googleMap, which is assigned just above; the info window adapter
        // is attached afterwards.
        requestTrackerData();
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                LinearLayout layout = new LinearLayout(MapsActivity.this);
                layout.setBackground(getResources().getDrawable(R.drawable.popup));
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding((int) getResources().getDimension(R.dimen.popup_padding_left),
                        (int) getResources().getDimension(R.dimen.popup_padding_top),
                        (int) getResources().getDimension(R.dimen.popup_padding_right),
                        (int) getResources().getDimension(R.dimen.popup_padding_buttom));
                TextView popupTitle = new TextView(MapsActivity.this);
                popupTitle.setTextSize(16);
                popupTitle.setTextColor(getResources().getColor(R.color.colorText));
                popupTitle.setGravity(Gravity.START);
                popupTitle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                popupTitle.setText(marker.getTitle());
                TextView popUpSpeed = new TextView(MapsActivity.this);
                popUpSpeed.setTextColor(Color.WHITE);
                popUpSpeed.setTextSize(14);
                popUpSpeed.setText(marker.getSnippet());
                layout.addView(popupTitle);
                layout.addView(popUpSpeed);
                return layout;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only pushes from the socket source are handled; its latest message is read from its data
        // field and parsed with Gson.
        if (o instanceof WebSocketSource) {
            Log.i("TrackerPlugin", "Receiving Websocket Data.. ");
            JSONObject data = ((WebSocketSource) o).data;
            AttributeDataSet dataSet = new Gson().fromJson(String.valueOf(data), AttributeDataSet.class);
            // Messages for other trackers are dropped by a case-insensitive IMEI match;
            // coordinates are stored even before the marker exists, so the locate button can use
            // them.
            if (imeiNumber.equalsIgnoreCase(dataSet.getImeiNumber())) {
                latitude = dataSet.getLat();
                longitude = dataSet.getLng();
                if (busMarker != null) {
                    // Map objects must be changed on the UI thread, so the marker update is posted
                    // there.
                    this.runOnUiThread(() -> updateMarker(dataSet));
                }
            }
        }
    }

    /**
     * Unlike the REST path, this also animates the camera to each push at zoom 16, using the
     * coordinates that update just stored.
     */
    private void updateMarker(AttributeDataSet dataSet) {
        busMarker.setPosition(new LatLng(dataSet.getLat(), dataSet.getLng()));
        busMarker.setRotation(dataSet.getCourse());
        busMarker.setSnippet("Speed : " + dataSet.getSpeed() + " kmph");
        if (busMarker.isInfoWindowShown())
            busMarker.showInfoWindow();
        if (googleMap != null)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
    }
}
