/*
 * Robolectric tests for bus tracking: the drawer's track-bus list, MapsActivity following a device
 * over the tracker's websocket, observer cleanup when the map is left, and the toast
 * NetworkErrorHandler shows for each Volley error kind. Before each test, the WebSocketSource and
 * request-queue singletons and the shared trip holder are cleared so that no state carries over
 * between tests. The map tests start MapsActivity directly with an IMEI extra and drive device
 * reports through the backend.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.velvilix.bussewaoperator.BackendTestBase;
import com.velvilix.bussewaoperator.R;
import com.zenriro.p2s_plugin.activity.MapsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.network.NetworkErrorHandler;
import app.service.net.socket.WebSocketSource;
import lib.request.queue.core.RequestQueueProvider;

public class TrackBusTest extends BackendTestBase {
    /**
     * BUS is the IMEI of a tracked bus; OTHER is a device whose reports must not move BUS's map.
     */
    private static final String BUS = "358000000000001", OTHER = "358000000000002";

    /** Both singletons may still hold the previous test's context, looper and (stopped) tracker. */
    @Before
    public void freshSingletons() throws Exception {
        WebSocketSource.instance = null;
        // The request-queue singleton's field is private, so it is cleared by reflection; null is
        // passed as the target because the field is static.
        Field queue = RequestQueueProvider.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        TripListHolder.trips = new ArrayList<>();
    }

    /** Drawer "track bus" on the staff device (its operator is picked by itself). */
    private TrackBusActivity trackBus() throws Exception {
        deviceId(STAFF_DEVICE);
        prefs().edit().putBoolean("loggedIn", true).putString("userType", "staff").commit();
        TripsActivity trips = Robolectric.buildActivity(TripsActivity.class).setup().get();
        waitFor(() -> ((RecyclerView) trips.findViewById(R.id.rVTrips)).getChildCount() > 0);
        ((NavigationView) trips.findViewById(R.id.navMenu)).getMenu().performIdentifierAction(R.id.trackBus, 0);
        Intent i = shadowOf(trips).getNextStartedActivityForResult().intent;
        TrackBusActivity a = Robolectric.buildActivity(TrackBusActivity.class, i).setup().get();
        RecyclerView list = a.findViewById(R.id.rVBusList);
        // The operator has three buses, so the list is ready once three rows are bound.
        waitFor(() -> list.getChildCount() == 3);
        return a;
    }

    private static MapsActivity map(String imei) {
        Intent i = new Intent().putExtra("apptitle", "GPS Tracking").putExtra("imei", imei);
        return Robolectric.buildActivity(MapsActivity.class, i).setup().get();
    }

    /**
     * Returns the latest toast's text, or null when none has been shown.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Coordinates are compared within 1e-6 degrees.
     */
    private static void assertAt(LatLng at, double lat, double lng) {
        assertEquals(lat, at.latitude, 1e-6);
        assertEquals(lng, at.longitude, 1e-6);
    }

    @Test
    public void listsTheOperatorsTrackedBusesAndSaysWhichHasNoDevice() throws Exception {
        RecyclerView list = trackBus().findViewById(R.id.rVBusList);
        assertEquals("Ba 2 Kha 1234", text(list.getChildAt(0), R.id.tVBusNumber));
        assertEquals("Ga 1 Kha 5678", text(list.getChildAt(1), R.id.tVBusNumber));
        assertEquals("Ba 3 Pa 4321", text(list.getChildAt(2), R.id.tVBusNumber));
        // The bus without a tracking device triggers the no-GPS toast.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.no_gps)));
        assertTrue(list.getChildAt(0).findViewById(R.id.cVMainView).hasOnClickListeners());
        // Only the bus without a device gets a row without a click listener.
        assertFalse(list.getChildAt(2).findViewById(R.id.cVMainView).hasOnClickListeners());
    }

    @Test
    public void theTrackersLicenceRefusalShowsItsMessageAndOpensNoMap() throws Exception {
        TrackBusActivity a = trackBus();
        ((RecyclerView) a.findViewById(R.id.rVBusList)).getChildAt(0).findViewById(R.id.cVMainView).performClick();
        waitFor(() -> context.getString(R.string.error_auth_failure).equals(toast()));
        settle(200);
        // Drains every activity started so far and checks that none of them is the map.
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; )
            assertNotEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        // A refused tracker login must leave no token in the app's preferences.
        assertNull(a.getSharedPreferences(a.getPackageName(), 0).getString("token", null));
    }

    @Test
    public void theMapShowsTheBusAndFollowsItsReportsButNotAnotherDevices() {
        MapsActivity a = map(BUS);
        waitFor(() -> a.busMarker != null);
        Marker m = a.busMarker;
        assertAt(m.getPosition(), 27.6939, 85.2815);
        assertEquals(270f, m.getRotation(), 0);
        assertEquals("Name : Ba 2 Kha 1234", m.getTitle());
        assertEquals("Speed : 42 kmph", m.getSnippet());
        assertAt(a.googleMap.getCameraPosition().target, 27.6939, 85.2815);
        assertEquals(16f, a.googleMap.getCameraPosition().zoom, 0);
        assertEquals("Kalanki, Kathmandu", a.infoText.getText().toString());
        assertEquals(View.VISIBLE, a.infoCard.getVisibility());
        assertEquals("GPS Tracking", ((TextView) a.findViewById(app.tracker.core.R.id.titleText)).getText().toString());

        // a device's report reaches the map through the tracker's websocket (once it is connected)
        waitFor(() -> backend.report(BUS, 27.7000, 85.3000, 90, 50).get("message").getAsString().contains("to 1 "));
        // The marker moves asynchronously, so the test polls its latitude before checking the
        // whole position.
        waitFor(() -> Math.abs(m.getPosition().latitude - 27.7) < 1e-6);
        assertAt(m.getPosition(), 27.7, 85.3);
        assertEquals(90f, m.getRotation(), 0);
        assertEquals("Speed : 50 kmph", m.getSnippet());
        assertAt(a.googleMap.getCameraPosition().target, 27.7, 85.3);

        // another device's report moves nothing; the locate button still finds this bus
        List<String> seen = new ArrayList<>();
        // The observer records the IMEI of every message; the list is synchronized because it is
        // also read by the polling loop.
        WebSocketSource.instance.addObserver((o, x) -> { synchronized (seen) { seen.add(((WebSocketSource) o).data.optString("imeiNumber")); } });
        // The camera is moved away first, so an unwanted recentring by OTHER's report would be
        // caught.
        a.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(27.0, 85.0), 12));
        backend.report(OTHER, 28.2, 83.9, 0, 0);
        // Waiting until OTHER's message has been observed proves it was delivered, so the
        // unchanged marker and camera below show it was ignored.
        waitFor(() -> { synchronized (seen) { return seen.contains(OTHER); } });
        settle(200);
        assertAt(m.getPosition(), 27.7, 85.3);
        assertAt(a.googleMap.getCameraPosition().target, 27.0, 85.0);
        // The locate button recentres the camera on the bus at zoom 16.
        a.locateButton.performClick();
        CameraPosition c = a.googleMap.getCameraPosition();
        assertAt(c.target, 27.7, 85.3);
        assertEquals(16f, c.zoom, 0);
    }

    @Test
    public void leavingTheMapStopsItsPositionUpdates() {
        // The controller is kept so the test can run the activity's lifecycle through to destroy.
        ActivityController<MapsActivity> c = Robolectric.buildActivity(MapsActivity.class, new Intent().putExtra("imei", BUS)).setup();
        waitFor(() -> c.get().busMarker != null);
        c.get().onBackPressed();
        c.pause().stop().destroy();
        // Destroying the map must remove its observer from the websocket source.
        assertEquals(0, WebSocketSource.instance.countObservers());
    }

    @Test
    public void aTrackerErrorShowsTheHandlersMessageForItsKind() {
        MapsActivity a = map("358000000000999");   // a device the tracker doesn't know: HTTP 404
        waitFor(() -> context.getString(R.string.error_server).equals(toast()));
        assertNull(a.busMarker);
        // With the backend stopped, a new map must report a connection error; the backend is then
        // restarted for later tests.
        backend.stop();
        ShadowToast.reset();
        map(BUS);
        waitFor(() -> context.getString(R.string.error_connection).equals(toast()));
        backend = backend.start(0);

        // Each Volley error kind is paired with the message expected for it; the assertion names
        // the error class so a failure shows which kind did not match.
        Map<VolleyError, Integer> kinds = Map.of(new TimeoutError(), R.string.error_timeout, new AuthFailureError(), R.string.error_auth_failure,
                new ServerError(), R.string.error_server, new ParseError(), R.string.error_parse, new NetworkError(), R.string.error_no_network,
                new VolleyError(new MalformedURLException()), R.string.error_malformed_url, new VolleyError(), R.string.error_generic);
        for (Map.Entry<VolleyError, Integer> k : kinds.entrySet()) {
            NetworkErrorHandler.showNetworkError(k.getKey(), a);
            assertEquals(k.getKey().getClass().getName(), context.getString(k.getValue()), toast());
        }
    }
}
