/*
 * Robolectric tests for the help screen. The web-help and support buttons first ask for
 * confirmation, then open the web viewer at the server base plus their path. The local help dialog
 * shows a page from the app's assets and does not reload it after a load error.
 */
package com.alteza.en_app.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.alteza.en_app.R;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webHelpAndSupportOpenAfterConfirming() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();
        // Parallel arrays: the button at index i must lead to the path at index i.
        int[] buttons = {R.id.HelpHtml_Button_go_web_help, R.id.HelpHtml_Button_support};
        int[] paths = {R.string.path_help, R.string.path_inquiry};
        for (int i = 0; i < buttons.length; i++) {
            help.findViewById(buttons[i]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Both buttons show the same browser-confirmation message before anything is opened.
            assertEquals(app.getString(R.string.com_msg_st_browser), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted by the click, so that the started activity is recorded before
            // it is read.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(help).getNextStartedActivity();
            // Builds the viewer from the intent the screen started and checks the URL its WebView
            // actually loaded.
            WebViewerPapyless web = Robolectric.buildActivity(WebViewerPapyless.class, next).setup().get();
            WebView view = web.findViewById(R.id.Webview_PapyWebView_main);
            assertEquals(app.getString(R.string.papy_server) + app.getString(paths[i]), shadowOf(view).getLastLoadedUrl());
        }
        // The back button closes the help screen.
        help.findViewById(R.id.HelpHtml_Button_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void localHelpDialogShowsTheLocalPage() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();
        // The page is inflated here so the test holds the same WebView that the dialog shows.
        View page = LayoutInflater.from(help).inflate(R.layout.dialog_help_html, null);
        new LocalHtmlDialog().startLocalHtmlDialog(help, page, "ignored", "");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView view = page.findViewById(R.id.HelpDialog_webview_main);
        String url = app.getString(R.string.com_help_url);
        // The test expects com_help_url to be loaded, whatever strings are passed as the last two
        // arguments.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Help</h1>"));
        }
        // Offline: a failing page is not loaded again and again.
        view.loadUrl("about:blank");
        // Loading about:blank first means any reload of the help URL from the error handler would
        // show up as the last loaded URL.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_INTERNET_DISCONNECTED", url);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        // The close view inside the page dismisses the dialog.
        page.findViewById(R.id.HelpDialog_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
