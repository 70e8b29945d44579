/*
 * Opens a websocket to the tracker as soon as it is constructed and passes each incoming text
 * message to java.util.Observable observers. The message is parsed into the public data field
 * first; setChanged then makes notifyObservers actually notify, so observers read data from the
 * source. A message that fails to parse is logged, and data and the observers are left untouched.
 */
package app.service.net.socket;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.util.Observable;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiUrls;

/**
 * The tracker's live positions. It connects to the tracker's websocket when made; each message is
 * parsed into data and handed to the observers.
 */
public class WebSocketSource extends Observable {
    public static WebSocketSource instance;
    public JSONObject data;
    private final WebSocketClient client;

    public WebSocketSource(Context context) {
        URI uri = URI.create(ApiUrls.trackerSocketUrl);
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Log.i("TrackerPlugin", "Websocket connected to " + uri);
            }

            @Override
            public void onMessage(String message) {
                onSocketMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("TrackerPlugin", "Websocket closed: " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.e("TrackerPlugin", "Websocket error", ex);
            }
        };
        // connect does not block, so the constructor returns before the handshake. The callbacks,
        // and therefore the observer notifications, run on the client's own thread rather than the
        // UI thread.
        client.connect();
    }

    private void onSocketMessage(String message) {
        try {
            data = new JSONObject(message);
            setChanged();
            notifyObservers();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
