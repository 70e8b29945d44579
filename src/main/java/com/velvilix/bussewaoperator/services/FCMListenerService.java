/*
 * Turns incoming Firebase Cloud Messaging data messages into either an immediate activity launch
 * or a system notification. onMessageReceived stores the payload's "message" entry in messageJson
 * and ensures the notification channel exists, then handleNotification reads that field twice:
 * with Gson for the title and image, and with org.json for the nested message. A "Verification
 * Token" title opens the token screen with the OTP. Any other title posts a notification that
 * opens the trips screen, with an id taken from a counter in default shared preferences. New
 * tokens are saved to preferences, and removing the task schedules the service to restart one
 * second later.
 */
package com.velvilix.bussewaoperator.services;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.activities.startup.TokenValidationActivity;
import com.velvilix.bussewaoperator.activities.tripBasics.TripsActivity;
import com.velvilix.bussewaoperator.model.NotificationDTO;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMListenerService extends FirebaseMessagingService {

    /**
     * Default for the notification counter when preferences hold no value yet, so the first
     * notification id is 0.
     */
    private int requestCode = 0;
    /**
     * Used both to create the channel and to build notifications, so the two always refer to the
     * same channel.
     */
    private String CHANNEL_ID = "bsop";
    private Context context = this;
    /**
     * Raw JSON string of the "message" data entry; onMessageReceived must set it before
     * handleNotification reads it.
     */
    private String messageJson;

    /**
     * A non-empty image URL is downloaded synchronously and shown as a big picture, so a failed
     * download passes null as the picture. Otherwise a BigTextStyle with no text is returned.
     */
    private NotificationCompat.Style buildBigPictureStyle(NotificationDTO notificationDTO) {
        String image = notificationDTO.getImage();
        if (image != null && image.length() > 0)
            return new NotificationCompat.BigPictureStyle().bigPicture(downloadBitmap(notificationDTO.getImage()));
        return new NotificationCompat.BigTextStyle();
    }

    private void handleNotification() throws JSONException {
        NotificationDTO dto = new Gson().fromJson(messageJson, NotificationDTO.class);
        // The title doubles as the notification type that selects the branch below.
        String notificationType = dto.getTitle();
        JSONObject payload = new JSONObject(messageJson);
        String title = "";
        String contentText = "";
        Intent intent;
        if (notificationType.equals("Verification Token")) {
            intent = new Intent(context, TokenValidationActivity.class);
            // In this branch "message" is read as a plain string holding the OTP, not as a nested
            // object.
            intent.putExtra("otp", payload.getString("message"));
            // Starting an activity from a service requires a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            intent = new Intent(context, TripsActivity.class);
            // getJSONObject throws JSONException when "message" is not an object, and
            // onMessageReceived catches it, so no notification is shown.
            JSONObject message = payload.getJSONObject("message");
            // Only these four types get extras and display text. Any other type still posts a
            // notification, but with an empty title and text and no hasFCM extra.
            if (notificationType.equals("Add Bus No Remainder") ||
                    notificationType.equals("Chalani Report") ||
                    notificationType.equals("Ticket Issuance Alert") ||
                    notificationType.equals("Customer Feedback Alert To Operator")) {
                intent.putExtra("hasFCM", true);
                intent.putExtra("fcmTitle", notificationType);
                // The nested message is passed as a JSON string for TripsActivity to parse.
                intent.putExtra("fcmMessage", message.toString());
                switch (notificationType) {
                    case "Add Bus No Remainder":
                        title = "Add Bus Number Reminder";
                        contentText = "Please set bus number of your bus. Click to view details";
                        break;
                    case "Chalani Report":
                        title = "Chalani Report";
                        contentText = "Chalani report of your bus. Click to view details";
                        break;
                    case "Ticket Issuance Alert":
                        title = "Ticket Issued Alert";
                        contentText = "A ticket of your has been issued. Click to view details";
                        break;
                    case "Customer Feedback Alert To Operator":
                        title = "Customer Feedback";
                        contentText = "A customer has given feedback about you. Click to view details";
                        break;
                    default:
                        break;
                }
            }
            // CLEAR_TOP reuses an existing TripsActivity in the stack instead of stacking another
            // on top of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Example: a stored count of 5 gives id and request code 5, and then 6 is saved. With
            // no stored value, the id is 0.
            int notificationCount = prefs.getInt("sPFCMCount", requestCode);
            // The id is also the request code, so each notification keeps its own extras.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, notificationCount, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                    .setContentText(contentText)
                    .setStyle(buildBigPictureStyle(dto))
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setContentIntent(notifyPendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setWhen(new Date().getTime());
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Each notification gets a new id, so earlier ones stay visible instead of being
            // replaced.
            notificationManager.notify(notificationCount, mBuilder.build());
            // apply() writes asynchronously; the increment happens only after a successful notify.
            prefs.edit().putInt("sPFCMCount", notificationCount + 1).apply();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Explicit intent targeting this same service class, restricted to this package.
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart fires 1000 ms later or at the
        // next wake after that. FLAG_ONE_SHOT lets the pending intent be used only once.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePI);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        messageJson = remoteMessage.getData().get("message");
        System.out.println("message:: received");
        // The channel is created on every message. Android leaves an existing channel with the
        // same id in place, apart from name and description updates.
        createNotificationChannel();
        try {
            handleNotification();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        System.out.println("token:: received");
        // The token is kept under "fcmToken" in the preferences returned by AppUtils, where other
        // code can read it.
        SharedPreferences pref = AppUtils.getPreferences(getApplicationContext());
        pref.edit().putString("fcmToken", token).apply();
    }

    /**
     * Blocking network fetch on the calling thread. It returns null on any IOException, and
     * decodeStream also yields null for data it cannot decode.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream before the finally block disconnects the
            // connection.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Default importance; once the channel exists, the user can change its settings.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "bsopChannel", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("For bsop");
        notificationManager.createNotificationChannel(channel);
    }


}
