/*
 * Robolectric tests for PapySendPushDataIntentService against an AccountStore on a StubServer. A
 * token is sent only once both a device token and a signed-in USC exist. It is sent again only for
 * a new account or on "resend". After a failed or skipped send, the unsent flag stays set. USC and
 * USER are shared with the messaging service test.
 */
package com.alteza.en_app.notify;

import static com.alteza.en_app.notify.PapyFirebaseMessagingServiceTest.USC;
import static com.alteza.en_app.notify.PapyFirebaseMessagingServiceTest.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alteza.en_app.R;
import com.alteza.en_app.webviewer.WebViewerPapyless;
import com.alteza.stubserver.AccountStore;
import com.alteza.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PapySendPushDataIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AccountStore store;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        store = new AccountStore(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Handles one intent directly on a newly created service. The "resend" extra is only put when
     * true, so a plain run has no such extra at all.
     */
    private void run(boolean resend) {
        Intent intent = new Intent(app, PapySendPushDataIntentService.class);
        if (resend) {
            intent.putExtra("resend", true);
        }
        Robolectric.buildService(PapySendPushDataIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Runs the service the app last started, after checking it is the send service; it fails with
     * a NullPointerException if nothing was started.
     */
    private void runStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PapySendPushDataIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PapySendPushDataIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** A new user: the first token waits until the store's web view sees the user sign in. */
    @Test
    public void tokenBeforeSignInIsSentWhenStoreSeesSignIn() {
        // No USC is saved yet, so this first send reaches the server with nothing.
        Robolectric.buildService(PapyFirebaseMessagingService.class).create().get().onNewToken("token-A");
        runStarted();
        assertNull(store.tokenOf(USER));

        WebViewerPapyless wvp = Robolectric.buildActivity(WebViewerPapyless.class).setup().get();
        WebView web = wvp.findViewById(R.id.Webview_PapyWebView_main);
        // Sets the USC1 cookie as the store site does after sign-in; onPageFinished reads it and
        // starts the send service again.
        CookieManager.getInstance().setCookie("https://www.alteza.com", "USC1=" + USC);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.alteza.com/renta/");
        runStarted();
        assertEquals("token-A", store.tokenOf(USER));
        assertFalse(PapyNotifyDataManager.getNotifyData(app).getFlgNotSend());
    }

    /** Signed in but no token yet, or a token but not signed in: nothing is sent, it stays unsent. */
    @Test
    public void withoutTokenOrUserNothingIsSent() {
        // Signed in but with no device token.
        PapyNotifyDataManager.saveUscData(app, USC);
        run(false);
        assertNull(store.tokenOf(USER));
        assertTrue(PapyNotifyDataManager.getNotifyData(app).getFlgNotSend());

        // An empty USC counts as signed out.
        PapyNotifyDataManager.saveUscData(app, "");
        PapyNotifyDataManager.saveDevTokenData(app, "token-A");
        run(false);
        assertNull(store.tokenOf(USER));
        assertTrue(PapyNotifyDataManager.getNotifyData(app).getFlgNotSend());
    }

    /** Once sent, a plain start sends nothing more; "resend" sends the current settings again. */
    @Test
    public void sentTokenIsSentAgainOnlyOnResend() {
        PapyNotifyDataManager.saveUscData(app, USC);
        PapyNotifyDataManager.saveDevTokenData(app, "token-A");
        run(false);
        assertEquals(Boolean.TRUE, store.notificationsEnabledOf(USER));

        // Turning notifications off after a successful send: a plain run must not report it, and
        // only a resend does.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        run(false);
        assertEquals(Boolean.TRUE, store.notificationsEnabledOf(USER));
        run(true);
        assertEquals(Boolean.FALSE, store.notificationsEnabledOf(USER));
        assertFalse(PapyNotifyDataManager.getNotifyData(app).getFlgNotSend());
    }

    /** Another account signing in gets the token sent for it too. */
    @Test
    public void newAccountGetsTheToken() {
        PapyNotifyDataManager.saveUscData(app, USC);
        PapyNotifyDataManager.saveDevTokenData(app, "token-A");
        run(false);
        // Same 24-character prefix as USC but another user id, u00077.
        String other = "0123456789abcdef01234567u00077";
        PapyNotifyDataManager.saveUscData(app, other);
        // The changed USC makes the service send the same token for the new account.
        run(false);
        assertEquals("token-A", store.tokenOf("u00077"));
    }

    /** A send that does not get through leaves the token unsent. */
    @Test
    public void failedSendKeepsUnsentFlag() {
        PapyNotifyDataManager.saveUscData(app, USC);
        PapyNotifyDataManager.saveDevTokenData(app, "token-A");
        // With the server closed the send cannot get through.
        server.close();
        run(false);
        assertTrue(PapyNotifyDataManager.getNotifyData(app).getFlgNotSend());
    }
}
