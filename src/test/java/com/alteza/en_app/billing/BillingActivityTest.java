/*
 * Drives the purchase screen from payment links and repost requests against a point store served
 * by a stub server, and checks where each flow ends. AsyncTask work is sent to a paused executor,
 * so the session check and the receipt post run only when settle() or runAll() lets them. That
 * lets tests close the server or abort the screen between steps. Each flow is judged by the page
 * the screen opens in the web viewer, the points the store credited, the billing flag the app
 * keeps and the purchases Play still holds.
 */
package com.alteza.en_app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alteza.en_app.R;
import com.alteza.en_app.webviewer.WebViewerPapyless;
import com.alteza.stubserver.PointStore;
import com.alteza.stubserver.StubServer;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    /**
     * Its ss_id, pid and t match the session that setUp registers, and its path ends in
     * 175_pay_st.cgi, the start page the screen accepts.
     */
    private static final String PAY_LINK = "https://www.alteza.com/175/sc/175_pay_st.cgi?ss_id=S1&pid=point_500&t=T1&u=U1";
    /**
     * Every result page the tests expect begins with this prefix, followed by a completion or
     * error page and its query.
     */
    private static final String RESULT = "https://secure.alteza.com/175/sc/";

    /** The posts to the store run only when settle() lets them. */
    private final PausedExecutorService background = new PausedExecutorService();
    private StubServer server;
    private PointStore store;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, so that the screen's background tasks queue in
        // the paused executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new StubServer();
        store = new PointStore().serveOn(server);
        // Registers session S1 with t T1 and product point_500, the values PAY_LINK carries; an
        // ss_id not registered here is refused by the store.
        store.addSession("S1", "T1", "point_500");
    }

    @After
    public void tearDown() {
        server.close();
        // Resets the paid switch so that a test which doesn't set it sees the next purchase end
        // unpaid.
        BillingClient.setNextPurchasePaid(false);
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> { }).build();
        for (Purchase p : owned()) { // Play's purchases outlive a test
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(), (r, t) -> { });
        }
    }

    /** Starts BillingActivity with the intent WebViewerPapyless sends for a payment link. */
    private static Intent payLink(String url) {
        // The whole link travels as a string under URL_CODE, not as the intent's data.
        return new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class).putExtra("URL_CODE", url);
    }

    private Activity start(Intent intent) {
        Activity a = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        settle();
        return a;
    }

    private void settle() {
        // Idling the main looper can queue background work, and finished background work can post
        // back to the main looper. So the two run in turns until a pass over the executor finds
        // nothing left to run.
        do {
            ShadowLooper.idleMainLooper();
        } while (background.runAll() > 0);
    }

    /** Presses a button of the dialog showing last. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted on the main looper; background work waits for settle().
        ShadowLooper.idleMainLooper();
    }

    private void ok() {
        // Result messages are dismissed with the neutral button; settling afterwards lets the
        // screen carry on to its page.
        press(AlertDialog.BUTTON_NEUTRAL);
        settle();
    }

    /** The page the activity opened in WebViewerPapyless. */
    private static String page(Activity a) {
        // Fails unless the screen has finished and handed the web viewer URL_CODE 5; the page
        // itself is read from SET_URL.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("URL_CODE", 0));
        assertTrue(a.isFinishing());
        return next.getStringExtra("SET_URL");
    }

    private static boolean marker() {
        // True while the app keeps a billing flag. The tests expect one after a receipt failed or
        // was cut short, and none after a cancelled, completed or reposted flow.
        return PapyBillingManager.is_exists_billing_flag(RuntimeEnvironment.getApplication());
    }

    @Test
    public void payLinkEndsCancelledUnlessPaidThenCreditsAndOpensCompletionPage() {
        Activity a = start(payLink(PAY_LINK));
        // The unpaid purchase ends in a message; dismissing it leads to the cancel page.
        ok();
        assertEquals(RESULT + "175_pay_err.cgi?result=ng&code=CANCEL_APP_GOOGLE&gcode=1&status=PURCHASE_FAIL", page(a));
        assertFalse(marker());
        assertTrue(store.credited().isEmpty());

        BillingClient.setNextPurchasePaid(true);
        // Paid this time, the flow reaches the completion page with no message to dismiss, and the
        // purchase ends up consumed.
        a = start(payLink(PAY_LINK));
        String done = page(a);
        assertEquals(RESULT + "175_pay_cmp.cgi?result=ok&ss_id=S1", done);
        assertEquals(1, store.credited().size());
        assertFalse(marker());
        assertTrue(owned().isEmpty());

        // The web viewer shows that page (not its top page).
        WebViewerPapyless web = Robolectric.buildActivity(WebViewerPapyless.class,
                new Intent().putExtra("URL_CODE", 5).putExtra("SET_URL", done)).setup().get();
        WebView view = web.findViewById(R.id.Webview_PapyWebView_main);
        assertEquals(done, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void repostCreditsAPurchaseWhoseReceiptNeverReachedTheStore() throws Exception {
        BillingClient.setNextPurchasePaid(true);
        Activity a = Robolectric.buildActivity(BillingActivity.class, payLink(PAY_LINK)).setup().get();
        background.runAll();               // the session check
        ShadowLooper.idleMainLooper();     // billing, the purchase sheet, paid
        server.close();                    // the store is unreachable for the receipt
        // Runs the receipt post against the closed server; it fails, leaving a flag that names
        // session S1 and the purchase unconsumed.
        settle();
        ok();
        assertEquals(RESULT + "175_pay_err.cgi?result=ng&ss_id=S1&code=ERR_APP_RENTA_SNDDT&status=ASYN_CONNECT_SNDDT", page(a));
        assertTrue(PapyBillingManager.read_billing_flag(RuntimeEnvironment.getApplication()).endsWith(",S1"));
        assertTrue(store.credited().isEmpty());
        assertEquals(1, owned().size());

        // The same store object is served on a new server, keeping session S1 and its empty credit
        // list for the repost.
        server = new StubServer();
        store.serveOn(server);
        a = start(repost());
        ok();                              // "There is a payment history where additional points were not confirmed"
        ok();                              // "Points have been reapplied to your balance."
        assertEquals(RESULT + "175_pay_err.cgi?result=ng&ss_id=S1&code=REPOST_APP_OK&status=REPOST_OK&flg_repost=1", page(a));
        // Exactly one credit after the repost: the earlier purchase is credited once, consumed,
        // and its flag cleared.
        assertEquals(1, store.credited().size());
        assertTrue(owned().isEmpty());
        assertFalse(marker());
    }

    @Test
    public void abortAfterTheReceiptReachedTheStoreThenRepostReportsAlreadyApplied() {
        BillingClient.setNextPurchasePaid(true);
        ActivityController<BillingActivity> c = Robolectric.buildActivity(BillingActivity.class, payLink(PAY_LINK)).setup();
        background.runAll();
        ShadowLooper.idleMainLooper();     // paid; the receipt post is under way
        // Aborting here destroys the screen while the receipt post is still queued in the paused
        // executor.
        abort(c);
        settle();                          // the receipt is credited; the late answer is dropped
        assertEquals(1, store.credited().size());
        assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
        assertTrue(marker());
        assertEquals(1, owned().size());

        // The repost finds the purchase already credited: it adds no second credit but still
        // consumes the purchase and clears the flag.
        Activity a = start(repost());
        ok();
        ok();                              // "Points have already been applied to your balance."
        assertEquals(RESULT + "175_pay_err.cgi?result=ng&ss_id=S1&code=REPOST_APP_NG&status=REPOST_ALREADY_EXISTS&flg_repost=1", page(a));
        assertEquals(1, store.credited().size());
        assertTrue(owned().isEmpty());
        assertFalse(marker());
    }

    @Test
    public void startLinkWithoutAPaymentPathOrAParameterStopsBeforeTheStore() {
        // Rows of link and expected error code: the wrong page (175_pay_cmp.cgi), then pid, t and
        // ss_id each left out in turn.
        String[][] cases = {
            {"https://www.alteza.com/175/sc/175_pay_cmp.cgi?ss_id=S1&pid=point_500&t=T1&u=U1", "BA_IW_BURL"},
            {"https://www.alteza.com/175/sc/175_pay_st.cgi?ss_id=S1&t=T1&u=U1", "OC_CNG_PID"},
            {"https://www.alteza.com/175/sc/175_pay_st.cgi?ss_id=S1&pid=point_500&u=U1", "OC_CNG_TID"},
            {"https://www.alteza.com/175/sc/175_pay_st.cgi?pid=point_500&t=T1&u=U1", "OC_CNG_SSID"},
        };
        for (String[] c : cases) {
            Activity a = Robolectric.buildActivity(BillingActivity.class, payLink(c[0])).setup().get();
            ShadowLooper.idleMainLooper();
            // Nothing reached the background executor, so these checks stop before any post to the
            // store.
            assertFalse(background.hasQueuedTasks());
            assertTrue(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("(code=" + c[1] + ")"));
            // These errors close with the positive button, finish the screen and open no page.
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(a.isFinishing());
            assertEquals(null, shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void sessionTheStoreRefusesEndsOnTheErrorPageWithItsCode() {
        // S9 is not registered in setUp, so the store refuses the session and its code reaches the
        // error page.
        Activity a = start(payLink(PAY_LINK.replace("ss_id=S1", "ss_id=S9")));
        ok();
        assertEquals(RESULT + "175_pay_err.cgi?result=ng&ss_id=S9&code=SESSION_UNKNOWN&status=SESSION_UNKNOWN", page(a));
        assertFalse(marker());
    }

    @Test
    public void abortWhileTheSessionIsCheckedLaunchesNoPurchase() {
        BillingClient.setNextPurchasePaid(true);
        ActivityController<BillingActivity> c = Robolectric.buildActivity(BillingActivity.class, payLink(PAY_LINK)).setup();
        // Aborted before the session check runs; settle() then runs that check, but the destroyed
        // screen launches no purchase.
        abort(c);
        settle();
        assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
        assertTrue(owned().isEmpty());
        assertTrue(store.credited().isEmpty());
    }

    /** Back on the progress dialog, "Cancel purchase", "Final confirmation"; then the system destroys it. */
    private static void abort(ActivityController<BillingActivity> c) {
        // Back on the progress dialog brings up the cancel prompt; the two positive presses accept
        // it and then the final confirmation.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(c.get().isFinishing());
        // The screen only marks itself finishing, so the controller carries it through pause, stop
        // and destroy as the system would.
        c.pause().stop().destroy();
    }

    /** The intent the web viewer's unapplied-payment dialog sends. */
    private static Intent repost() {
        // Carries no payment link, only the repost request extra.
        return new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class).putExtra("REPOST_REQ", "REUQEST_REPOST");
    }

    /** The purchases Play still holds unconsumed. */
    private static List<Purchase> owned() {
        List<Purchase> out = new ArrayList<>();
        // A fresh client with a no-op listener queries in-app purchases; the callback fills the
        // list once the main looper is idled below.
        BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> { }).build()
                .queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (r, list) -> out.addAll(list));
        ShadowLooper.idleMainLooper();
        return out;
    }
}
