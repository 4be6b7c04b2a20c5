/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads title,
 * text, badge, image and detail link from the data map, then clears the launcher badge and reports
 * notifications as opened when an activity is visible, or sets the badge count otherwise. It then
 * fetches the optional image, and showNotification posts a notification whose tap opens
 * LoginActivity with the link as an extra, creating the channel first on Android 8 and later.
 */
package com.sd.instalxpert.firebase;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sd.instalxpert.BuildConfig;
import com.sd.instalxpert.LoginActivity;
import com.sd.instalxpert.R;
import com.sd.instalxpert.base.App;
import com.sd.instalxpert.dataModel.PushToken;
import com.sd.instalxpert.network.ApiRequests;
import com.sd.instalxpert.utils.SessionPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            String detailUrl = "";

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            // Both spellings of the link key are accepted; when both are present, detailUrl wins
            // because it is checked first, and with neither an empty string is passed on.
            if (data.containsKey("detailUrl")) {
                detailUrl = data.get("detailUrl");
            } else if (data.containsKey("detailURL")) {
                detailUrl = data.get("detailURL");
            }

            String title = "";
            String body = "";

            if (data.containsKey("title")) {
                title = data.get("title");
            }

            if (data.containsKey("text")) {
                body = data.get("text");
            }

            int badgeCount = 0;
            if (data.containsKey("badge")) {
                // The badge value must be a decimal integer string; anything else makes parseInt
                // throw NumberFormatException out of this handler, and no notification is shown.
                badgeCount = Integer.parseInt(data.get("badge"));
            }

            if ( App.isActivityVisible()) {

                ShortcutBadger.removeCount(this);

                // mark notifications as opened for the logged user
                String loggedUserId = App.getSessionPreferences().getString(SessionPreferences.KEY_USER_ID, "");
                // An empty stored user id skips the server call.
                if (!loggedUserId.equals("")) {
                    markNotificationsOpen(loggedUserId);
                }

            } else {
                ShortcutBadger.applyCount(this, badgeCount);
            }

            Bitmap imageBitmap = null;
            if (data.containsKey("image")) {
                String imageUri = data.get("image");
                // The image is downloaded synchronously here, so the notification is not posted
                // until the fetch finishes or fails; a failed fetch yields null and a notification
                // without the big picture.
                imageBitmap = getBitmapfromUrl(imageUri);
            }
            showNotification(title, body, detailUrl, imageBitmap);
        }
    }

    private void showNotification(String title, String body, String detailUrl, Bitmap imageBitmap) {

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("detailUrl", detailUrl);
        // A unique action per notification keeps each PendingIntent distinct: with request code 0,
        // intents differing only in extras would otherwise match an existing PendingIntent and
        // reuse its old detailUrl.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // This id must equal the one in createChannel, because on Android 8 and later a
        // notification posted to a channel that was never created is not shown.
        String channelId = "fcm_instalconnect_default_channel";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_round);
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (imageBitmap != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(imageBitmap));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }

        notificationManager.notify(getRequestCode(), notificationBuilder.build());
    }

    /**
     * Picks a random notification id so successive messages stack instead of replacing each other:
     * nextInt(900000) gives 0 to 899999, so ids fall in 100 to 900099; two messages drawing the
     * same id would still replace one another.
     */
    private static int getRequestCode() {
        Random rnd = new Random();
        return 100 + rnd.nextInt(900000);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(NotificationManager notificationManager) {
        String channelId = "fcm_instalconnect_default_channel";
        String channelName = "InstalConnect";

        NotificationChannel androidChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);

        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(true);
        // Sets whether notifications posted to this channel can show a badge
        androidChannel.setShowBadge(true);
        androidChannel.setLightColor(Color.GREEN);
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Creating a channel whose id already exists does not create a duplicate, so calling this
        // before every notification only registers it once.
        notificationManager.createNotificationChannel(androidChannel);
    }

    private void markNotificationsOpen(String userId) {
        // The request is queued through App under TAG; the success response's message is only
        // logged and errors are ignored, so a failed call leaves nothing to retry.
        App.addRequest(ApiRequests.markNotificationsOpen(BuildConfig.brand, userId, new Response.Listener<PushToken>() {

            @Override
            public void onResponse(PushToken pushTokenObject) {
                Log.d(TAG, pushTokenObject.getResultMessage());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }), TAG);
    }

    /*
     *To get a Bitmap image from the URL received
     * */
    public Bitmap  getBitmapfromUrl(String imageUrl) {
        // Opens an HTTP connection to the given address and decodes the body into a Bitmap; any
        // exception, such as a malformed URL or network failure, returns null, and decodeStream
        // itself also returns null for data that is not an image.
        Bitmap bitmap = null;
        try {
            Log.d("====", "=====getBitmapfromUrl: " +imageUrl);
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }

    }

}
