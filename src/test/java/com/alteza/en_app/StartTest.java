/*
 * Checks where the splash screen sends each kind of start: a launcher start, stored start-tab
 * settings, app links, notification extras and returns from other screens. Every test goes through
 * start(), which runs the splash, advances the main looper one second and returns the activity the
 * splash started. The splash itself is kept in a static field for the tests that check whether it
 * is finishing. Saved settings and files are written before start(), so the splash reads them
 * during that run.
 */
package com.alteza.en_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;


import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapyAppDataManager;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.download.DLStartActivity;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static Intent startFromLauncher() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Set by every start() call, so it refers to the splash of the most recent start in the
     * current test.
     */
    private static Activity splash;

    private static Intent start(Intent intent) {
        splash = Robolectric.buildActivity(MainSplashActivity.class, intent).setup().get();
        // Advancing one second runs the splash's delayed handover; getNextStartedActivity returns
        // null if nothing was started by then.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static Intent link(String uri) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void defaultStartOpensStoreTopPage() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent next = startFromLauncher();
        assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());

        WebViewerPapyless store = Robolectric.buildActivity(WebViewerPapyless.class, next).setup().get();
        WebView web = store.findViewById(R.id.Webview_PapyWebView_main);
        // The expected top page is the server string joined directly with the top path string,
        // with no separator added between them.
        assertEquals(ctx.getString(R.string.papy_server) + ctx.getString(R.string.path_top),
                shadowOf(web).getLastLoadedUrl());
        // On the way it kept the web view's user agent and made the notification channels.
        assertEquals(new WebView(ctx).getSettings().getUserAgentString(), PapyAppDataManager.getUA(ctx));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(ctx.getString(R.string.notification_id_renta_info)));
        // The splash stays below the store and closes once the store reports back.
        assertFalse(splash.isFinishing());
        shadowOf(splash).receiveResult(next, Activity.RESULT_OK, new Intent());
        assertTrue(splash.isFinishing());
    }

    /** A version file left empty or blank, as by a write that failed partway, is read as no version. */
    @Test
    public void blankVersionFileStillStarts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Writes two line breaks and nothing else where the app keeps its version file; the
        // launcher start must still reach the store.
        Files.write(ctx.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION).toPath(), "\n\n".getBytes());
        assertEquals(WebViewerPapyless.class.getName(), startFromLauncher().getComponent().getClassName());
    }

    @Test
    public void downloadStartSettingOpensBookshelf() {
        PapyDataManager.saveStartTabSetting(RuntimeEnvironment.getApplication(), PapylessCommClass.ST_TAB_ID_DOWNLOAD);
        Intent next = startFromLauncher();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void lastTabOpensBookshelf() {
        PapyDataManager.saveStartTabSetting(RuntimeEnvironment.getApplication(), PapylessCommClass.ST_TAB_ID_AUTO);
        // The bookshelf is shown and stopped before the splash runs, so under the auto setting the
        // start follows it back to the bookshelf.
        Robolectric.buildActivity(BookshelfActivity.class).setup().pause().stop();
        assertEquals(BookshelfActivity.class.getName(), startFromLauncher().getComponent().getClassName());
    }

    /** Start-page setting (and the last tab under "auto") → the store page's URL code. */
    @Test
    public void startPageSettingPicksStorePage() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Each row is {start setting, last tab, expected URL_CODE}. For example, {0, 4, 8} saves
        // setting 0 and last tab 4 and expects code 8, while {1, 4, 1} shows setting 1 ignoring
        // last tab 4. Only the rows with setting 0 change with the last tab.
        int[][] settingLastTabCode = {{1, 4, 1}, {2, 4, 2}, {4, 2, 8}, {7, 4, 1}, {0, 4, 8}, {0, 2, 2}, {0, 1, 1}};
        for (int[] c : settingLastTabCode) {
            PapyDataManager.saveStartTabSetting(ctx, c[0]);
            PapyDataManager.saveLastTabID(ctx, c[1]);
            Intent next = startFromLauncher();
            assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
            // The message names the setting of the failing row; -1 stands for an intent that lacks
            // the extra.
            assertEquals("setting " + c[0], c[2], next.getIntExtra("URL_CODE", -1));
        }
    }

    @Test
    public void altezaLinkOpensItsPageOnTheRightHost() {
        // Pairs of link and expected loaded URL. A link under renta/sc/ssl goes to the secure
        // host, other known paths go to the main host with path and query kept, and a link
        // matching neither opens the bare host.
        String[][] linkPage = {
                {"alteza://renta/sc/ssl/point_buy.cgi?x=1", "https://secure.alteza.com/renta/sc/ssl/point_buy.cgi?x=1"},
                {"alteza://renta/sc/frm/rent", "https://alteza.com/renta/sc/frm/rent"},
                {"alteza://cnt/campaign/a.htm", "https://alteza.com/cnt/campaign/a.htm"},
                {"alteza://other", "https://alteza.com"}};
        for (String[] c : linkPage) {
            Intent next = link(c[0]);
            // Every such link leads to URL_CODE 5; the page itself is checked only after the store
            // screen has loaded.
            assertEquals(5, next.getIntExtra("URL_CODE", -1));
            WebViewerPapyless store = Robolectric.buildActivity(WebViewerPapyless.class, next).setup().get();
            WebView web = store.findViewById(R.id.Webview_PapyWebView_main);
            assertEquals(c[0], c[1], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void downloadLinkStartsDownload() {
        String dl = "https://dcs.alteza.com/sc/dc/csrv.cgi?prd=p1";
        Intent next = link(dl);
        assertEquals(DLStartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(dl, next.getDataString());
        assertEquals("top", next.getStringExtra("from"));
        // Unlike a store start, a download start finishes the splash at once instead of waiting
        // for a result.
        assertTrue(splash.isFinishing());
    }

    /** A link or notification URL on another domain, however its host is named, is no download. */
    @Test
    public void downloadLinkOnOtherDomainIsNoDownload() {
        String[] links = {"https://dcs.shop.example/sc/dc/csrv.cgi?prd=p1", "https://viewer.example.net/sc/android.cgi?go=x"};
        for (String url : links) {
            // The title, body and url extras form a notification start. Both URLs sit on other
            // domains, the first with a host prefix and path shaped like the download link above.
            Intent next = start(new Intent(RuntimeEnvironment.getApplication(), MainSplashActivity.class)
                    .putExtra("title", "Sale").putExtra("body", "50% off").putExtra("url", url));
            assertEquals(url, WebViewerPapyless.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void joinRelayLinkOpensInStore() {
        String join = "https://www.alteza.com/renta/sc/ssl/join_relay_en.cgi?k=1";
        Intent next = link(join);
        assertEquals(5, next.getIntExtra("URL_CODE", -1));
        // The join link's URL is passed on unchanged in SET_URL for the store to open.
        assertEquals(join, next.getStringExtra("SET_URL"));
    }

    @Test
    public void backFromDownloadOpensBookshelf() {
        Intent next = start(new Intent(RuntimeEnvironment.getApplication(), MainSplashActivity.class).putExtra("from", "dl_start"));
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        // A return from the download screen opens the bookshelf with sort number 0.
        assertEquals(0, next.getIntExtra("sort_no", -1));
    }

    @Test
    public void endFlagQuits() {
        // The started intent is not read; the test only needs the splash to finish when flg_end is
        // 1.
        start(new Intent(RuntimeEnvironment.getApplication(), MainSplashActivity.class).putExtra("flg_end", 1));
        assertTrue(splash.isFinishing());
    }
}
