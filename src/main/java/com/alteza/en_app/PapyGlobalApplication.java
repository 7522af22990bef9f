/*
 * Sets up the Adjust SDK once when the application process starts, using the production
 * environment. It then sends every activity's resume and pause to Adjust through one lifecycle
 * callback, so each activity needs no tracking code of its own. The bridge also receives the
 * application context.
 */
package com.alteza.en_app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustBridge;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

public class PapyGlobalApplication extends Application {
    private static final String TAG     = PapyGlobalApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // 本番 Adjustアプリ
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        AdjustConfig config = new AdjustConfig(this, appToken, "production");
        // ASSERT limits the SDK's logging to the most severe level.
        config.setLogLevel(LogLevel.ASSERT);
        Adjust.onCreate(config);
        // Registered once here, these callbacks cover every activity of the app, including those
        // that do not extend PapyBaseActivity.
        this.registerActivityLifecycleCallbacks(new AdjustActivityLifecycleCallbacks());
        AdjustBridge.setApplicationContext(this);
    }

    private static final class AdjustActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "onActivityResumed");
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(TAG, "onActivityPaused");
            Adjust.onPause();
        }

        /**
         * The other lifecycle events need no SDK call and are left empty.
         */
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
        @Override public void onActivityDestroyed(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        @Override public void onActivityStarted(Activity activity) {}
    }

}
