/*
 * Launches the splash screen the way the launcher would and lets it hand over. Then it starts
 * whichever activity the splash chose and prints what that screen shows: the URL the store web
 * view loaded, or else the screen's class and title. It makes no assertions, so it reports what a
 * start does rather than checking it.
 */
package com.alteza.en_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program as the system would (README: mvn -B test -Dtest=StartExample) and prints
 * which screen opened and what it shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(MainSplashActivity.class, launch).setup().get();
        // Runs the main-looper tasks due within one second of virtual time, so a handover the
        // splash posts with a short delay has already happened when the next line reads it.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash handed over to: " + next.getComponent().getClassName());
        // The handed-over intent is reused to build the next screen, so that screen sees the same
        // extras the splash set.
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // Only the store screen has this web view; any other screen gives null here and takes the
        // else branch.
        WebView web = screen.findViewById(R.id.Webview_PapyWebView_main);
        if (web != null) {
            System.out.println("The store screen loaded: " + shadowOf(web).getLastLoadedUrl());
        } else {
            System.out.println("Screen shown: " + screen.getClass().getSimpleName() + ", title " + screen.getTitle());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class is resolved from the component name by reflection; an unknown name
            // surfaces as an IllegalStateException instead of a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
