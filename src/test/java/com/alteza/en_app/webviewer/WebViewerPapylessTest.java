/*
 * Robolectric tests of the in-app web screen. They check which page each URL_CODE loads, how its
 * WebViewClient routes links, and how it reacts to each page as it starts. follow hands a URL to
 * the client's shouldOverrideUrlLoading as the web view would; true means the app took the link
 * itself, whether to open another screen, show a dialog or reload with headers. next pops the
 * screen's started intents in order, and clickDialog answers the newest dialog and idles the
 * looper. CookieManager, the data managers, the files directory and the app's preferences hold
 * state that carries across the screens opened within one test.
 */
package com.alteza.en_app.webviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.alteza.en_app.MainSplashActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.billing.BillingActivity;
import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapyUserDataManager;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.download.DLStartActivity;
import com.alteza.en_app.help.HelpActivity;
import com.alteza.en_app.notify.PapyNotifyDataManager;
import com.alteza.en_app.notify.PapySendPushDataIntentService;
import com.alteza.en_app.setting.AboutAppActivity;
import com.alteza.en_app.setting.SettingActivity;
import com.alteza.en_app.setting.SettingLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewerPapylessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static WebViewerPapyless open(Intent intent) {
        // Not laid out: the drawer then opens at once instead of sliding.
        return Robolectric.buildActivity(WebViewerPapyless.class, intent).create().start().resume().get();
    }

    private WebViewerPapyless openCode(int code) {
        // URL_CODE picks the page to load; the meaning of each code is listed in
        // eachUrlCodeLoadsItsPage.
        return open(new Intent(app, WebViewerPapyless.class).putExtra("URL_CODE", code));
    }

    private static WebView web(WebViewerPapyless a) {
        return a.findViewById(R.id.Webview_PapyWebView_main);
    }

    private static String loaded(WebViewerPapyless a) {
        // The URL most recently passed to loadUrl, as the shadow records it.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** Hands a link to the web view client as the real web view would; true: caught. */
    private static boolean follow(WebViewerPapyless a, String url) {
        return shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    }

    private static Intent next(WebViewerPapyless a) {
        // Each call removes one intent, so a later null means nothing more was started.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static void clickDialog(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String server() {
        // The base URL of the service, read from resources; many expected URLs are built on it.
        return app.getString(R.string.papy_server);
    }

    @Test
    public void eachUrlCodeLoadsItsPage() {
        String s = server();
        // Indexed by URL_CODE. null skips code 0 and code 5, which takes its URL from SET_URL.
        String[] pages = {
                null, s + "/renta/", s + "/renta/sc/frm/rent?rct=2&rbc=1002",
                s + "/renta/sc/frm/page/help/index.htm", s + "/renta/sc/frm/page/inquiry.htm", null,
                app.getString(R.string.url_buy_sel), s + "/renta/sc/frm/page/help/help.htm",
                app.getString(R.string.url_mypage), s + "/renta/", s + "/renta/sc/frm/page/help/point.htm",
                app.getString(R.string.path_point_buy)};
        for (int code = 1; code < pages.length; code++) {
            if (pages[code] != null) {
                assertEquals("code " + code, pages[code], loaded(openCode(code)));
            }
        }
        // Code 5 (a given URL) is checked with the host rule below.
        assertEquals(s + "/renta/", loaded(open(new Intent(app, WebViewerPapyless.class))));
    }

    @Test
    public void pagesGetScriptBridgesAndAppUserAgent() {
        WebView w = web(openCode(1));
        // The page scripts reach two bridges through these names.
        assertTrue(shadowOf(w).getJavascriptInterface("AnalyticsWebInterface") instanceof AnalyticsWebInterface);
        assertTrue(shadowOf(w).getJavascriptInterface("AdjustBridge") != null);
        // The app's tag is appended to the web view's default user agent.
        assertTrue(w.getSettings().getUserAgentString().endsWith(" EnRentaApp/3.2.1"));
    }

    @Test
    public void inAppMessagingLinkOpensItsPage() {
        // A view intent carrying this custom scheme wins over the URL_CODE 2 extra. An ssl path
        // maps to the secure host over https, with the query kept.
        Intent ssl = new Intent(Intent.ACTION_VIEW, Uri.parse("alteza-in-app-messaging://renta/sc/ssl/point_buy.cgi?a=1"))
                .putExtra("URL_CODE", 2);
        assertEquals("https://secure.alteza.com/renta/sc/ssl/point_buy.cgi?a=1", loaded(open(ssl)));
        // Other paths map to the main domain over https.
        Intent cnt = new Intent(Intent.ACTION_VIEW, Uri.parse("alteza-in-app-messaging://cnt/campaign/x.htm"));
        assertEquals("https://alteza.com/cnt/campaign/x.htm", loaded(open(cnt)));
    }

    /** Other apps reach the store screen only through its deep link, which plants no cookies. */
    @Test
    public void outsideAppsReachOnlyTheDeepLinkWhichTakesNoCookies() throws Exception {
        PackageManager pm = app.getPackageManager();
        // The screen itself cannot be started by other apps.
        assertFalse(pm.getActivityInfo(new ComponentName(app, WebViewerPapyless.class), 0).exported);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("alteza-in-app-messaging://cnt/campaign/x.htm"));
        // The link resolves to an alias instead, and that alias is exported.
        ActivityInfo alias = pm.resolveActivity(link, 0).activityInfo;
        assertTrue(alias.exported);
        // Targeting the alias by name and adding SET_COOKIE copies what an outside app could send.
        link.setClassName(alias.packageName, alias.name).putExtra("SET_COOKIE", "USC1=planted");
        assertEquals("https://alteza.com/cnt/campaign/x.htm", loaded(open(link)));
        String cookies = CookieManager.getInstance().getCookie("https://www.alteza.com/renta/");
        // null is accepted too, for a cookie jar that holds nothing for this URL.
        assertTrue(cookies, cookies == null || !cookies.contains("planted"));
    }

    /** The host check isServiceUrl: only http(s) on the service's own domains is loaded. */
    @Test
    public void givenUrlMustBeOnServiceHosts() {
        // Accepted: the service's domains and their subdomains, host letters in any case, and http
        // or https.
        String[] accepted = {"https://alteza.com/renta/", "http://www.alteza.com/x", "https://SECURE.Alteza.com/y",
                "https://dre1.papy.co.jp/z", "https://ebookbank.jp/"};
        // Refused: a lookalike prefix, the domain with another host appended, other schemes, a
        // foreign host, an unparsable string and null.
        String[] refused = {"https://evilalteza.com/", "https://alteza.com.evil.net/", "alteza://renta/x",
                "ftp://www.alteza.com/", "https://secure.shop.example/sc/ssl/join_ent.cgi", "not a url", null};
        for (String url : accepted) {
            assertEquals(url, loaded(open(new Intent(app, WebViewerPapyless.class).putExtra("URL_CODE", 5).putExtra("SET_URL", url))));
        }
        for (String url : refused) {
            // Every refused URL falls back to the default page. String.valueOf lets null serve as
            // the message.
            assertEquals(String.valueOf(url), server() + "/renta/",
                    loaded(open(new Intent(app, WebViewerPapyless.class).putExtra("URL_CODE", 5).putExtra("SET_URL", url))));
        }
    }

    @Test
    public void topBarGoesBackForwardReloadsAndOpensMenu() {
        WebViewerPapyless a = openCode(1);
        WebView w = web(a);
        // Two history entries make back and forward possible for the buttons.
        shadowOf(w).pushEntryToHistory("https://www.alteza.com/renta/");
        shadowOf(w).pushEntryToHistory("https://www.alteza.com/renta/sc/frm/rent");
        a.findViewById(R.id.back_button).performClick();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        a.findViewById(R.id.forward_button).performClick();
        assertEquals(1, shadowOf(w).getGoForwardInvocations());
        a.findViewById(R.id.reload_button).performClick();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        // While a page loads the same button stops it.
        follow(a, "https://www.alteza.com/renta/sc/frm/mypage");
        a.findViewById(R.id.reload_button).performClick();
        // The count is still 1, so the second click did not reload.
        assertEquals(1, shadowOf(w).getReloadInvocations());
        a.findViewById(R.id.WebviewButton_lmenue_papy).performClick();
        // The menu button opens the left drawer; because the screen has no layout pass, the drawer
        // opens at once.
        assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void bottomTabsOpenTheirScreens() {
        WebViewerPapyless a = openCode(1);
        int[] buttons = {R.id.menue_shop_button, R.id.menue_cloud_button, R.id.menue_setting_button};
        // Matches buttons by position: shop opens code 1, cloud code 2 and setting code 8.
        int[] codes = {1, 2, 8};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent started = next(a);
            assertOpens(WebViewerPapyless.class, started);
            assertEquals(codes[i], started.getIntExtra("URL_CODE", -1));
        }
        a.findViewById(R.id.menue_library_button).performClick();
        assertOpens(BookshelfActivity.class, next(a));
    }

    @Test
    public void sideMenuRowsOpenTheirScreens() {
        WebViewerPapyless a = openCode(1);
        ListView list = a.findViewById(R.id.left_menu_list);
        // Display order; header rows (null) can't be touched. Web rows give their URL code.
        Object[] rows = {null, 5, SettingLoginActivity.class, null, 1, 2, 6, BookshelfActivity.class, 8,
                HelpActivity.class, null, 7, 4, AboutAppActivity.class, 10, null, SettingActivity.class};
        // The adapter has one row more than rows; that last row quits the app and is tested after
        // the loop.
        assertEquals(rows.length + 1, list.getAdapter().getCount());
        for (int pos = 0; pos < rows.length; pos++) {
            // Only header rows (null) are disabled.
            assertEquals("row " + pos, rows[pos] != null, list.getAdapter().isEnabled(pos));
            if (rows[pos] == null) {
                continue;
            }
            // performItemClick needs a row view, so getView builds one for the position.
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
            Intent started = next(a);
            if (rows[pos] instanceof Class) {
                assertOpens((Class<?>) rows[pos], started);
            } else {
                assertOpens(WebViewerPapyless.class, started);
                assertEquals("row " + pos, rows[pos], started.getIntExtra("URL_CODE", -1));
                if (pos == 1) {
                    // The sign-up row passes code 5 together with its page in SET_URL.
                    assertEquals("https://secure.alteza.com/renta/sc/ssl/join_ent.cgi", started.getStringExtra("SET_URL"));
                }
            }
        }
        // The last row quits: after OK the splash is brought to the top with flg_end.
        int end = rows.length;
        list.performItemClick(list.getAdapter().getView(end, null, list), end, end);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent quit = next(a);
        assertOpens(MainSplashActivity.class, quit);
        assertEquals(1, quit.getIntExtra("flg_end", -1));
        // CLEAR_TOP brings the existing splash to the top, and flg_end tells it to end the app.
        assertTrue((quit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void setCookieHandsSignInCookiesToTheStore() {
        // SET_COOKIE holds one cookie per line; each line is set for the store's domain.
        open(new Intent(app, WebViewerPapyless.class).putExtra("SET_COOKIE", "RSID=abc\nUSC1=off"));
        String cookies = CookieManager.getInstance().getCookie("https://www.alteza.com/renta/");
        assertTrue(cookies, cookies.contains("RSID=abc") && cookies.contains("USC1=off"));
    }

    @Test
    public void signInSeenInUsc1CookieSavesUserIdOnce() {
        // As after the sign-in screen: its cookies come along, and the first page finishes.
        String usc = "0123456789abcdef01234567" + "4711";
        // Only create runs here, so the load callbacks can be run before start and resume.
        ActivityController<WebViewerPapyless> c = Robolectric.buildActivity(WebViewerPapyless.class,
                new Intent(app, WebViewerPapyless.class).putExtra("URL_CODE", 8).putExtra("SET_COOKIE", "USC1=" + usc)).create();
        WebView w = web(c.get());
        // Simulates the first page finishing, which is when the screen reads USC1.
        shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        c.start().resume();
        ShadowLooper.idleMainLooper();
        // The id after the prefix is saved, the whole value goes to the notify data, and the push
        // data service is started.
        assertEquals("4711", PapyUserDataManager.getUserData(app).getLatestUserID());
        assertEquals(usc, PapyNotifyDataManager.getNotifyData(app).getUsc());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PapySendPushDataIntentService.class.getName(), service.getComponent().getClassName());
        // Later pages of the same screen are not checked again.
        CookieManager.getInstance().setCookie("https://www.alteza.com", "USC1=0123456789abcdef01234567" + "999");
        w.loadUrl("https://www.alteza.com/renta/");
        ShadowLooper.idleMainLooper();
        assertEquals("4711", PapyUserDataManager.getUserData(app).getLatestUserID());
        // The id is unchanged and no service was started: the check runs once per screen.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadLinksGoToDownload() {
        WebViewerPapyless a = openCode(2);
        String[] links = {"https://en-dre-viewer.alteza.com/sc/view_pack/1/abc?x=1",
                "https://dcs.alteza.com/sc/dc/csrv.cgi?prd=1&br_id=1"};
        for (String link : links) {
            // Both kinds of download link are caught and passed on unchanged as DLStartActivity's
            // data.
            assertTrue(follow(a, link));
            Intent started = next(a);
            assertOpens(DLStartActivity.class, started);
            assertEquals(link, started.getDataString());
        }
    }

    @Test
    public void paymentLinkGoesToBilling() {
        WebViewerPapyless a = openCode(11);
        String pay = "https://secure.alteza.com/175/sc/175_pay_st.cgi?ss_id=1&pid=p100&t=2&u=9";
        assertTrue(follow(a, pay));
        Intent started = next(a);
        assertOpens(BillingActivity.class, started);
        // For billing, the URL_CODE extra carries the whole payment URL as a string, not a code.
        assertEquals(pay, started.getStringExtra("URL_CODE"));
    }

    @Test
    public void unappliedPaymentIsOfferedForChecking() throws Exception {
        WebViewerPapyless a = openCode(1);
        // The app's own chk_pay scheme is caught, and the screen asks before reposting.
        assertTrue(follow(a, "alteza://chk_pay"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The value is checked exactly as the screen spells it.
        assertEquals("REUQEST_REPOST", next(a).getStringExtra("REPOST_REQ"));
        // A payment left unfinished is offered when the store opens.
        assertTrue(new File(app.getFilesDir(), "papy_purchase_flg").createNewFile());
        WebViewerPapyless b = openCode(1);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertOpens(BillingActivity.class, next(b));
    }

    @Test
    public void loginPageGoesToSignInScreen() {
        WebViewerPapyless a = openCode(8);
        assertTrue(follow(a, "https://secure.alteza.com/renta/sc/ssl/login.cgi?a=1&tgt=https%3A%2F%2Fwww.alteza.com%2Frenta%2Fsc%2Ffrm%2Fmypage"));
        Intent started = next(a);
        assertOpens(SettingLoginActivity.class, started);
        // The tgt parameter is percent-decoded and passed on as back_url.
        assertEquals("https://www.alteza.com/renta/sc/frm/mypage", started.getStringExtra("back_url"));
        // mode=off keeps the page in the web view.
        assertTrue(!follow(a, "https://secure.alteza.com/renta/sc/ssl/login.cgi?mode=off"));
        assertNull(next(a));
    }

    @Test
    public void mailAndOutsideSitesGoToOtherApps() {
        WebViewerPapyless a = openCode(4);
        assertTrue(follow(a, "mailto:support@alteza.com"));
        Intent mail = next(a);
        // mailto opens a mail app through ACTION_SENDTO with the address unchanged.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@alteza.com", mail.getDataString());
        assertTrue(follow(a, "https://twitter.com/alteza"));
        Intent site = next(a);
        // A site outside the service opens through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://twitter.com/alteza", site.getDataString());
        // The store's own pages stay.
        assertTrue(!follow(a, "https://www.alteza.com/renta/sc/frm/rent"));
        assertNull(next(a));
    }

    @Test
    public void soundContentsOpenInTheBrowser() {
        WebViewerPapyless a = openCode(2);
        assertTrue(follow(a, "https://en-dre-viewer.alteza.com/sc/dred/1/abc"));
        // The dred link asks first. After OK, the browser opens the same page that URL_CODE 2
        // loads.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent browser = next(a);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server() + "/renta/sc/frm/rent?rct=2&rbc=1002", browser.getDataString());
    }

    @Test
    public void accountPageIsLoadedWithNotificationHeaders() {
        PapyNotifyDataManager.saveDevTokenData(app, "tok123");
        WebViewerPapyless a = openCode(8);
        String account = "https://secure.alteza.com/renta/sc/ssl/account.cgi";
        // The client catches the account page and loads it itself, sending the saved token and a
        // 32-character hash as headers.
        assertTrue(follow(a, account));
        assertEquals(account, loaded(a));
        Map<String, String> headers = shadowOf(web(a)).getLastAdditionalHttpHeaders();
        assertEquals("tok123", headers.get("X_HD_DEV_TKN"));
        assertEquals(32, headers.get("X_HD_TKN_HASH").length());
        // The app's own header load doesn't come back through the client: a second visit gets them too.
        web(a).loadUrl("https://www.alteza.com/renta/");
        assertTrue(follow(a, account));
        assertEquals(account, loaded(a));
        assertEquals("tok123", shadowOf(web(a)).getLastAdditionalHttpHeaders().get("X_HD_DEV_TKN"));
    }

    @Test
    public void tokenResendStartsPushServiceAndReturnsToAccount() {
        PapyNotifyDataManager.saveDevTokenData(app, "tok123");
        WebViewerPapyless a = openCode(8);
        assertTrue(follow(a, "en_rentaapp://recover_dev_tkn"));
        // The first dialog confirms the resend and starts the push service with resend set.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("resend", false));
        // The second dialog leads back to the account page.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.alteza.com/renta/sc/jump/account", loaded(a));
    }

    @Test
    public void notificationSettingsLinkOpensAppSettings() {
        WebViewerPapyless a = openCode(8);
        assertTrue(follow(a, "enrentaapp://jump_app_notification_setting"));
        Intent settings = next(a);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // Opens the system app details screen for this package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /** The tab a page highlights, and the last tab remembered for the next start. */
    @Test
    public void pageHighlightsItsTab() {
        WebViewerPapyless a = openCode(1);
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        Button[] tabs = {a.findViewById(R.id.menue_shop_button), a.findViewById(R.id.menue_cloud_button),
                a.findViewById(R.id.menue_setting_button)};
        String[] urls = {"https://www.alteza.com/renta/sc/frm/rent?rct=2", "https://www.alteza.com/renta/sc/frm/mypage",
                "https://secure.alteza.com/renta/sc/ssl/account.cgi", "https://www.alteza.com/renta/sc/frm/page/help/index.htm",
                "https://www.alteza.com/renta/", "https://www.alteza.com/renta/sc/frm/buy_sel?type=free",
                "https://dre12.ebookbank.jp/sc/view"};
        // The expected last tab ID for each URL. Tab ID 4 lights the setting button (index 2); any
        // other ID t lights button t - 1. For example, mypage gives 4, so the setting button is
        // lit.
        int[] tab = {2, 4, 4, 4, 1, 1, 1};
        for (int i = 0; i < urls.length; i++) {
            client.onPageStarted(web(a), urls[i], null);
            assertEquals(urls[i], tab[i], PapyDataManager.getLastTabID(app));
            int lit = tab[i] == 4 ? 2 : tab[i] - 1;
            for (int t = 0; t < tabs.length; t++) {
                // The lit tab takes the first colour; every other tab takes the second.
                assertEquals(urls[i], t == lit ? 0xffC8305D : 0xff9A8A8B, tabs[t].getCurrentTextColor());
            }
        }
    }

    /** Reading hosts hide the bars and lock the side menu; other pages bring them back. */
    @Test
    public void readingHostsSwitchToReadingMode() {
        WebViewerPapyless a = openCode(2);
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        View top = a.findViewById(R.id.linearLayoutTop);
        View bottom = a.findViewById(R.id.menue_bottom_linearLayout);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        String[] reading = {"https://en-dre-viewer.alteza.com/sc/read/1", "https://renta-viewer.alteza.com/x",
                "https://dre3.papy.co.jp/y", "https://en-dre2.ebookbank.jp/z"};
        String[] notReading = {"https://www.alteza.com/renta/", "https://en-dre-viewer.alteza.com/sc/view_zip/1",
                "https://viewer.example.com/", "https://dre.papy.co.jp/no-digit"};
        for (String url : reading) {
            client.onPageStarted(web(a), url, null);
            assertEquals(url, View.GONE, top.getVisibility());
            assertEquals(url, View.GONE, bottom.getVisibility());
            assertEquals(url, DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
            // Each reading URL is followed by a store page, so the next one starts again from
            // normal mode.
            client.onPageStarted(web(a), notReading[0], null);
        }
        for (String url : notReading) {
            client.onPageStarted(web(a), url, null);
            assertEquals(url, View.VISIBLE, top.getVisibility());
            assertEquals(url, View.VISIBLE, bottom.getVisibility());
            assertEquals(url, DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
        }
    }
}
