/*
 * Drives DLStartActivity from link intents through its start dialog, the hidden web view it loads
 * a page into, and the DLContentsIntentService it then starts. start() builds the activity and
 * clears ShadowHiddenWebView.last. Clicking the positive button makes the activity load a URL,
 * which the shadow records. webViewFinishes() fetches that URL and reports the final address to
 * the view's client, and serviceRuns() runs the service intent that follows. The steps must come
 * in this order, because each one reads what the previous step left in the static field or the
 * started-service queue.
 */
package com.alteza.en_app.data.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteza.en_app.MainSplashActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapyViewerManager;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.viewer.image.ImageViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * Registering the shadow here makes every WebView in these tests use it, including the one
 * DLStartActivity creates for itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DLStartActivityTest.ShadowHiddenWebView.class)
public class DLStartActivityTest extends DownloadTestBase {

    /** Keeps the last web view that loaded a URL: DLStartActivity's hidden one is in no window. */
    @Implements(WebView.class)
    public static class ShadowHiddenWebView extends ShadowWebView {
        /**
         * Static so tests can reach a view the activity made; start() resets it to null, so a null
         * value afterwards means nothing was loaded.
         */
        static ShadowHiddenWebView last;
        /**
         * The WebView this shadow belongs to, handed to onPageFinished as a real view would be.
         */
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            last = this;
            super.loadUrl(url);
        }
    }

    static void idle() {
        // Dialog clicks, broadcasts and handler posts run on the paused main looper, so tests
        // drain it after each step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static DLStartActivity start(Intent intent) {
        ShadowHiddenWebView.last = null;
        return Robolectric.buildActivity(DLStartActivity.class, intent).setup().get();
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Does what the real web view does: fetches the page it loads and tells its client when it is finished. */
    static String webViewFinishes() throws Exception {
        ShadowHiddenWebView web = ShadowHiddenWebView.last;
        // HttpURLConnection follows same-protocol redirects by default, so once the response is
        // read, con.getURL() is the address finally reached, such as the view_pack page a csrv
        // link leads to.
        HttpURLConnection con = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // From status 400 up, the body comes only from getErrorStream, because getInputStream
        // would throw.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        in.readAllBytes();
        in.close();
        String url = con.getURL().toString();
        // Passing the final address lets the activity act on where the link ended: a view_pack
        // page leads to the service starting, while the csrv error page in
        // dcsLinkDownloadsTheBookItNames leads to nothing.
        web.getWebViewClient().onPageFinished(web.real, url);
        idle();
        return url;
    }

    /** Runs the service that DLStartActivity started, on an intent it got as the system would give it. */
    void serviceRuns() {
        // The started-service queue is read in order and gives null when nothing was started,
        // which later tests assert.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DLContentsIntentService.class.getName(), sent.getComponent().getClassName());
        // The intent must carry a free_size above zero, as the activity sends it.
        assertTrue(sent.getLongExtra("free_size", 0) > 0);
        // onHandleIntent runs here on the test thread, so the whole download is done when it
        // returns.
        Robolectric.buildService(DLContentsIntentService.class, sent).create().get().onHandleIntent(sent);
        idle();
    }

    @Test
    public void browserLinkPutsTheBookOnShelfOneAndItOpensInTheViewer() throws Exception {
        makeBook("9-200-1", "Three Pages", "A short book", 3);
        String page = viewPack("9-200-1") + "?t=1";
        // The book page travels URL-encoded in the go parameter, as a browser passes it.
        Intent browser = link("https://en-dre-viewer.alteza.com/sc/android_en.cgi?go=" + URLEncoder.encode(page, "UTF-8"));
        Activity splash = Robolectric.buildActivity(MainSplashActivity.class, browser).setup().get();
        // Runs main-looper tasks due within the next second, by which time the splash has started
        // its next activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DLStartActivity.class.getName(), next.getComponent().getClassName());

        DLStartActivity dl = start(next);
        assertEquals(dl.getString(R.string.pg_dlstart_chk_dl_start), shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(page, ShadowHiddenWebView.last.getLastLoadedUrl());
        assertEquals(page, webViewFinishes());
        serviceRuns();

        // Cover received: back to the top screen, which opens the bookshelf.
        next = shadowOf(dl).getNextStartedActivity();
        assertEquals(MainSplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dl_start", next.getStringExtra("from"));
        assertTrue(dl.isFinishing());

        assertEquals("9-200-1", shelf1().get(0));
        assertEquals("Three Pages", bookRow("9-200-1").getTitle());
        // The .jpg kept beside the book holds exactly the first page's bytes, while the .res holds
        // all three pages.
        assertArrayEquals(page("9-200-1", 1), java.nio.file.Files.readAllBytes(ctx.getFileStreamPath("9-200-1.jpg").toPath()));
        assertEquals(page("9-200-1", 1).length + page("9-200-1", 2).length + page("9-200-1", 3).length,
                ctx.getFileStreamPath("9-200-1.res").length());
        // After a finished download the book is listed as new, checkDLEnd holds, and no book is
        // left as downloading.
        assertTrue(new PapyDataManager().getNewBookArray(ctx).contains("9-200-1"));
        assertTrue(new PapyDataManager().checkDLEnd(ctx, "9-200-1"));
        assertTrue(new PapyDataManager().getNowDLBookArray(ctx).isEmpty());

        // The top screen opens the bookshelf, where the book opens in the viewer: page 1 of 3,
        // decoded from the downloaded bytes.
        splash = Robolectric.buildActivity(MainSplashActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        Activity shelf = Robolectric.buildActivity(BookshelfActivity.class, next).setup().get();
        assertTrue(new PapyViewerManager().startViewer(shelf, bookRow("9-200-1")));
        Intent view = shadowOf(shelf).getNextStartedActivity();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
        assertEquals("1/3", ((TextView) viewer.findViewById(R.id.seek_no_text)).getText().toString());
        Drawable shown = ((ImageView) ((ViewGroup) viewer.findViewById(R.id.MainLayout)).getChildAt(0)).getDrawable();
        // makeBook made page 1 40 pixels wide and each later page wider, so a width of 40 shows
        // the first page is on screen.
        assertEquals(40, shown.getIntrinsicWidth());

        // The same link again asks before overwriting.
        start(link(page));
        assertEquals(dl.getString(R.string.pg_dlstart_dl_pre_overwrite_msg), shadowOf(dialog()).getMessage());
    }

    @Test
    public void linkFormsItAcceptsAndRejects() throws Exception {
        String page = viewPack("9-1-2") + "?a=1&b=2";
        // Each accepted link asks first, then the hidden web view loads this https page.
        String[][] accepted = {
                {page, page},
                {"renta://en-dre-viewer.alteza.com/sc/view_pack/a/9-1-2/b/77/c/index.cgi?a=1&b=2", page},
                {"https://renta-viewer.alteza.com/sc/android.cgi?go=" + URLEncoder.encode(page, "UTF-8"), page},
                {"https://dcs.alteza.com/sc/dc/csrv.cgi?pid=1-234-5&u=77", "https://dcs.alteza.com/sc/dc/csrv.cgi?pid=1-234-5&u=77"},
        };
        for (String[] form : accepted) {
            DLStartActivity dl = start(link(form[0]));
            assertEquals(form[0], dl.getString(R.string.pg_dlstart_chk_dl_start), shadowOf(dialog()).getMessage());
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals(form[1], ShadowHiddenWebView.last.getLastLoadedUrl());
        }
        // A csrv link names the book 9-B-C: one already there asks to overwrite.
        ctx.openFileOutput("9-234-5.idx", 0).close();
        DLStartActivity dl = start(link(accepted[3][0]));
        assertEquals(dl.getString(R.string.pg_dlstart_dl_pre_overwrite_msg), shadowOf(dialog()).getMessage());

        // In turn: a book code without its dashes, a go target with no query string, and a cgi
        // name other than the accepted ones.
        String[] rejected = {
                viewPack("9000") + "?a=1",
                "https://renta-viewer.alteza.com/sc/android.cgi?go=" + URLEncoder.encode(viewPack("9-1-2"), "UTF-8"),
                "https://en-dre-viewer.alteza.com/sc/other.cgi?a=1",
        };
        for (String url : rejected) {
            ShadowToast.reset();
            dl = start(link(url));
            assertTrue(url, ShadowToast.showedToast(dl.getString(R.string.pg_dlstart_wrong_url)));
            assertTrue(dl.isFinishing());
        }
        dl = start(new Intent(ctx, DLStartActivity.class));
        assertTrue(ShadowToast.showedToast(dl.getString(R.string.pg_dlstart_none_url)));
        assertTrue(dl.isFinishing());
        // No link above started the service, because webViewFinishes was never called for any of
        // them.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void dcsLinkDownloadsTheBookItNames() throws Exception {
        makeBook("9-234-5", "By Code", "d", 2);
        start(link("https://dcs.alteza.com/sc/dc/csrv.cgi?pid=1-234-5&u=77"));
        click(DialogInterface.BUTTON_POSITIVE);
        // The csrv link redirects to the view_pack page of 9-234-5 with the code passed on as pid,
        // and that final address is what gets downloaded.
        assertEquals(viewPack("9-234-5") + "?pid=1-234-5", webViewFinishes());
        serviceRuns();
        assertEquals("9-234-5", shelf1().get(0));
        assertTrue(new PapyDataManager().checkDLEnd(ctx, "9-234-5"));

        // A code the store doesn't know stays on its error page: nothing is downloaded.
        start(link("https://dcs.alteza.com/sc/dc/csrv.cgi?pid=1-999-9&u=77"));
        click(DialogInterface.BUTTON_POSITIVE);
        // No redirect was followed: the final address is the csrv link itself.
        assertEquals("https://dcs.alteza.com/sc/dc/csrv.cgi?pid=1-999-9&u=77", webViewFinishes());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void anotherDownloadOrAnUnknownBookIsRefusedWithNothingOnTheShelf() throws Exception {
        new PapyDataManager().saveNowDLBookData(ctx, "9-7-7");
        start(link(viewPack("9-404-1") + "?a=1"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.pg_dlstart_dl_pre_err_nowdl), shadowOf(dialog()).getMessage());
        // Null means the hidden web view never loaded anything.
        assertNull(ShadowHiddenWebView.last);

        // With that entry gone the request goes ahead, but 9-404-1 was never made in the store, so
        // the service reports an error.
        new PapyDataManager().removeNowDLBookData(ctx, "9-7-7");
        DLStartActivity dl = start(link(viewPack("9-404-1") + "?a=1"));
        click(DialogInterface.BUTTON_POSITIVE);
        webViewFinishes();
        serviceRuns();
        // The failure comes back to the still-open activity as an error dialog whose message
        // starts with msg1.
        assertEquals(dl.getString(R.string.pg_dlstart_dl_pre_err), shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(dl.getString(R.string.pg_dlstart_dl_pre_err_msg1)));
        assertTrue(shelf1().isEmpty());
        assertGone("9-404-1");
        // Confirming the error dialog closes the activity.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dl.isFinishing());
    }
}
