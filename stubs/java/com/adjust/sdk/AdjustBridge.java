// Stand-in for the Adjust web bridge (not served by the registries here): it logs and exposes an
// object with no script methods to the web view.
package com.adjust.sdk;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

public class AdjustBridge {
    private static final String TAG = "AdjustBridge(stand-in)";
    private static final AdjustBridge defaultInstance = new AdjustBridge();

    public static void setApplicationContext(Application application) {
        Log.d(TAG, "setApplicationContext");
    }

    public static void setWebView(WebView webView) {
        Log.d(TAG, "setWebView");
    }

    public static AdjustBridge getDefaultInstance() {
        return defaultInstance;
    }
}
