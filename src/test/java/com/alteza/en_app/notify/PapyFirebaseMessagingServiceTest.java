/*
 * Robolectric tests for the push message service. An incoming data message becomes a notification
 * on one of two channels, opens the web viewer at its URL when tapped, and logs an analytics
 * event. A new token is stored and flagged unsent, then sent through PapySendPushDataIntentService
 * to the AccountStore on a StubServer. That send happens either at once or later, when the store
 * screen opens, if the service could not be started. Each test gets a fresh server, which is
 * closed afterwards.
 */
package com.alteza.en_app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alteza.en_app.R;
import com.alteza.en_app.common.PapyFirebaseCommDef;
import com.alteza.en_app.webviewer.WebViewerPapyless;
import com.alteza.stubserver.AccountStore;
import com.alteza.stubserver.StubServer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PapyFirebaseMessagingServiceTest {
    /** A signed-in session: the user id is the part from the 25th character on. */
    static final String USC = "0123456789abcdef01234567u00042";
    /**
     * The id under which AccountStore records tokens; it equals USC from index 24 on, the last six
     * of its 30 characters.
     */
    static final String USER = "u00042";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AccountStore store;
    private PapyFirebaseMessagingService fms;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        store = new AccountStore(server);
        // The service is created once per test and reused by post().
        fms = Robolectric.buildService(PapyFirebaseMessagingService.class).create().get();
        // Events are cleared so each test counts only its own.
        FirebaseAnalytics.getInstance(app).events.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a message payload from alternating key and value arguments; an odd count makes kv[i +
     * 1] go out of bounds.
     */
    private static Map<String, String> data(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Delivers the message and returns the notification posted under its "id" value, or null if
     * none was posted. An "id" pair is required, since parseInt(null) throws.
     */
    private Notification post(String... kv) {
        fms.onMessageReceived(new RemoteMessage(data(kv)));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Integer.parseInt(data(kv).get("id")));
    }

    /**
     * A tap must open WebViewerPapyless with URL_CODE 5 and the message's url as SET_URL.
     */
    private static void assertOpens(Notification n, String url) {
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebViewerPapyless.class.getName(), tap.getComponent().getClassName());
        assertEquals(5, tap.getIntExtra("URL_CODE", 0));
        assertEquals(url, tap.getStringExtra("SET_URL"));
    }

    @Test
    public void twoMessagesPostOnTheirChannelsAndOpenTheirUrls() throws Exception {
        // An 8x4 PNG is stored on the server, and the string putImage returns goes in the
        // message's image field.
        BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String image = store.putImage("sale.png", png.toByteArray());

        Notification info = post("id", "11", "title", "Sale", "body", "All manga 50% off",
                "notify_type", "info", "url", "https://www.alteza.com/renta/sale.htm", "image", image);
        assertEquals(app.getString(R.string.notification_id_renta_info), info.getChannelId());
        assertEquals("Sale", info.extras.getString(Notification.EXTRA_TITLE));
        // A picture width of 8 shows the image was fetched and decoded into the notification.
        assertEquals(8, ((android.graphics.Bitmap) info.extras.get(Notification.EXTRA_PICTURE)).getWidth());
        assertOpens(info, "https://www.alteza.com/renta/sale.htm");

        Notification zokkan = post("id", "12", "title", "New volume", "body", "Vol. 8 is out",
                "notify_type", "zokkan", "url", "https://www.alteza.com/renta/vol8.htm");
        assertEquals(app.getString(R.string.notification_id_renta_zokkan), zokkan.getChannelId());
        // Without an image field, no picture is attached.
        assertNull(zokkan.extras.get(Notification.EXTRA_PICTURE));
        assertOpens(zokkan, "https://www.alteza.com/renta/vol8.htm");

        // One receive event per posted message, with the receive key first.
        assertEquals(2, FirebaseAnalytics.getInstance(app).events.size());
        assertEquals(PapyFirebaseCommDef.FBKEY_NOTIFY_RECEIVE, FirebaseAnalytics.getInstance(app).events.get(0).getKey());
    }

    @Test
    public void messageWithoutBodyPostsNothing() {
        // A message with no "body" posts nothing under its id, posts nothing at all, and logs no
        // event.
        assertNull(post("id", "13", "title", "No text", "url", "https://www.alteza.com/"));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertTrue(FirebaseAnalytics.getInstance(app).events.isEmpty());
    }

    /** Only "zokkan" (any case) picks the new-volume channel; no or another type is "info". */
    @Test
    public void channelChoice() {
        String zokkan = app.getString(R.string.notification_id_renta_zokkan);
        String info = app.getString(R.string.notification_id_renta_info);
        // Upper-case "ZOKKAN" still selects the new-volume channel, so the type is matched without
        // regard to case.
        assertEquals(zokkan, post("id", "21", "body", "b", "notify_type", "ZOKKAN").getChannelId());
        assertEquals(info, post("id", "22", "body", "b").getChannelId());
        assertEquals(info, post("id", "23", "body", "b", "notify_type", "campaign").getChannelId());
    }

    @Test
    public void newTokenReachesServerForSignedInUser() {
        // Saving the USC makes the user signed in before the token arrives.
        PapyNotifyDataManager.saveUscData(app, USC);
        fms.onNewToken("token-A");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PapySendPushDataIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test runs the send service's handler
        // itself.
        Robolectric.buildService(PapySendPushDataIntentService.class, started).create().get().onHandleIntent(started);

        assertEquals("token-A", store.tokenOf(USER));
        assertEquals(Boolean.TRUE, store.notificationsEnabledOf(USER));
        // Besides reaching the server, the token is kept locally and its unsent flag is cleared.
        PapyNotifyData stored = PapyNotifyDataManager.getNotifyData(app);
        assertEquals("token-A", stored.getDevToken());
        assertFalse(stored.getFlgNotSend());
    }

    /** On Android 8+ a service can't be started from the background: the token waits for the store screen. */
    @Test
    public void newTokenInBackgroundIsSentWhenStoreOpens() {
        PapyNotifyDataManager.saveUscData(app, USC);
        // startService is overridden to throw, as Android 8+ does for a background app.
        PapyFirebaseMessagingService background = ServiceController.of(new PapyFirebaseMessagingService() {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        }, null).create().get();
        background.onNewToken("token-A");
        // The failed start leaves the token flagged unsent instead of losing it.
        assertTrue(PapyNotifyDataManager.getNotifyData(app).getFlgNotSend());

        // Opening the viewer starts the send service for the flagged token.
        Robolectric.buildActivity(WebViewerPapyless.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PapySendPushDataIntentService.class, started).create().get().onHandleIntent(started);
        assertEquals("token-A", store.tokenOf(USER));
    }

    /** The same token again is neither flagged nor sent; another one is stored and flagged. */
    @Test
    public void unsentFlagFollowsTokenChanges() {
        // Sets up a token that was already sent.
        PapyNotifyDataManager.saveDevTokenData(app, "token-A");
        PapyNotifyDataManager.saveNotSendFlg(app, false);

        fms.onNewToken("token-A");
        // Receiving the same token again starts no service and keeps the flag cleared.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(PapyNotifyDataManager.getNotifyData(app).getFlgNotSend());

        fms.onNewToken("token-B");
        PapyNotifyData stored = PapyNotifyDataManager.getNotifyData(app);
        assertEquals("token-B", stored.getDevToken());
        // A different token replaces the stored one and is flagged unsent.
        assertTrue(stored.getFlgNotSend());
    }
}
