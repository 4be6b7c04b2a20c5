/*
 * Sends data messages to MyFirebaseMessagingService while BaseActivity is showing and checks the
 * result. An empty message must post nothing. A full one must post a notification with its title,
 * its text and a picture fetched from a local HTTP server, add a notification read on the API, and
 * carry a tap intent that reaches the link through LoginActivity and BaseActivity.
 */
package com.sd.instalxpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.sd.instalxpert.firebase.MyFirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingServiceTest extends ApiTest {

    @Test
    public void dataMessagePostsANotificationThatOpensTheLink() throws Exception {
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Port 0 lets the system pick a free port. Every request gets the launcher icon's PNG
        // bytes, so the service has a real image to decode.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        // A visible BaseActivity whose first notification read is done gives a baseline count that
        // the message must raise.
        final BaseActivity visible = BaseActivityTest.start("1001");
        await(() -> api.notificationReads("1001") > 0);
        final int reads = api.notificationReads("1001");

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A message without data fields must post nothing.
        service.onMessageReceived(new RemoteMessage("sender", new HashMap<String, String>()));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        Map<String, String> data = new HashMap<>();
        data.put("title", "Nueva oportunidad");
        data.put("text", "Tienes una oportunidad");
        data.put("badge", "2");
        data.put("detailURL", BaseActivityTest.MEMBERS + "/oportunidades/detalle/9");
        data.put("image", "http://127.0.0.1:" + images.getAddress().getPort() + "/foto.png");
        service.onMessageReceived(new RemoteMessage("sender", data));
        // The image server stops right after onMessageReceived returns, so the picture must
        // already have been fetched by then.
        images.stop(0);

        assertNotNull(manager.getNotificationChannel("fcm_instalconnect_default_channel"));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nueva oportunidad", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tienes una oportunidad", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        await(() -> api.notificationReads("1001") > reads);

        // the tap goes through LoginActivity to BaseActivity, which opens the link
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Only create() runs on LoginActivity, which is enough for it to pass the link on with the
        // stored session.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).create().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        BaseActivity opened = BaseActivityTest.open(next);
        assertEquals(data.get("detailURL"), Uri.parse(BaseActivityTest.lastUrl(opened)).getQueryParameter("url"));
    }
}
