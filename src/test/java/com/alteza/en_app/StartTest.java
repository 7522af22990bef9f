package com.alteza.en_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;


import com.alteza.en_app.bookshelf.BookshelfActivity;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static Intent startFromLauncher() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(MainSplashActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void defaultStartOpensStoreTopPage() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent next = startFromLauncher();
        assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());

        WebViewerPapyless store = Robolectric.buildActivity(WebViewerPapyless.class, next).setup().get();
        WebView web = store.findViewById(R.id.Webview_PapyWebView_main);
        assertEquals(ctx.getString(R.string.papy_server) + ctx.getString(R.string.path_top),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void downloadStartSettingOpensBookshelf() {
        PapyDataManager.saveStartTabSetting(RuntimeEnvironment.getApplication(), PapylessCommClass.ST_TAB_ID_DOWNLOAD);
        Intent next = startFromLauncher();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
    }
}
