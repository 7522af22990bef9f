/*
 * Robolectric tests for the app's usage tracking. The first records a track entry, then opens and
 * pauses a screen. It waits until the queued entries reach analytics as two events and the queue
 * file is gone. The second checks that the daily ping is written once per stored day. Both tests
 * work on the same queue file in the app's private files.
 */
package com.alteza.en_app.data.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.setting.AboutAppActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackLogManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * File where track entries wait before being handed to analytics; the tests check whether it
     * exists and how many lines it has.
     */
    private final File queue = app.getFileStreamPath(PapylessCommClass.FILE_NAME_APPUSELOG);

    /**
     * True when any log line under this tag has exactly the given message.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("Adjust(stand-in)").stream().anyMatch(l -> l.msg.equals(msg));
    }

    /** A day's first screen queues the ping and hands it, with the download's record, to analytics. */
    @Test
    public void firstScreenOfTheDayPingsAndQueueIsHandedOn() throws Exception {
        // Cleared first so that events recorded by an earlier test don't count toward the two
        // expected here.
        List<Map.Entry<String, Bundle>> events = FirebaseAnalytics.getInstance(app).events;
        events.clear();
        TrackLogManager.writeTrackLog(app, 3, "prd001");

        Robolectric.buildActivity(AboutAppActivity.class).setup().pause();
        // The hand-off runs away from the test thread, so this polls up to 100 times, 50 ms apart
        // (about 5 s), until both events are in and the queue file has been removed.
        for (int i = 0; i < 100 && (events.size() < 2 || queue.exists()); i++) {
            Thread.sleep(50);
        }
        // The queued track entry comes first and the daily ping second, so the order of the events
        // is checked as well as their content.
        assertEquals(2, events.size());
        assertEquals("app_track", events.get(0).getKey());
        assertEquals("3", events.get(0).getValue().getString("track_type"));
        assertEquals("prd001", events.get(0).getValue().getString("prd_id"));
        assertEquals("daily", events.get(1).getValue().getString("track_type"));
        assertFalse(queue.exists());
        // the application reports the screen's resume and pause to Adjust
        assertTrue(logged("onResume") && logged("onPause"));
    }

    @Test
    public void oneDailyPingADay() throws Exception {
        assertTrue(TrackLogManager.writeDailyPing(app));
        // A second call on the same day writes nothing and returns false.
        assertFalse(TrackLogManager.writeDailyPing(app));
        app.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE)
                .edit().putString("track_data_last_daily", "20000101").commit();
        assertTrue(TrackLogManager.writeDailyPing(app));
        // One line per ping written, so the two accepted calls leave two lines.
        assertEquals(2, java.nio.file.Files.readAllLines(queue.toPath()).size());
    }
}
