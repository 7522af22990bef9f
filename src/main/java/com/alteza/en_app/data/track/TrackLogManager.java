package com.alteza.en_app.data.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.alteza.en_app.common.PapyUserData;
import com.alteza.en_app.common.PapyUserDataManager;
import com.alteza.en_app.common.PapylessCommClass;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Usage records. Each record is queued as one line "time,type,prd_id,user_id" in the private file
 * papy_app_use_log; startAsyncTrack hands the queue to Firebase Analytics and empties it.
 */
public class TrackLogManager {
    private static final String TAG = TrackLogManager.class.getSimpleName();

    /** Analytics event name of a usage record. */
    private static final String EVENT_NAME = "app_track";
    private static final String PARAM_TIME = "track_time";
    private static final String PARAM_TYPE = "track_type";
    private static final String PARAM_PRD_ID = "prd_id";
    private static final String PARAM_USER_ID = "user_id";

    /** Type of the once-a-day record. */
    private static final String TYPE_DAILY = "daily";
    /** Day (yyyyMMdd) of the last daily record, in papy_app_prefer_name. */
    private static final String PreferKeyLastDaily = "track_data_last_daily";

    /** Guards the queue file between the writers and the sending thread. */
    private static final Object LOCK = new Object();

    /**
     * Queues one usage record of the given type for a product ("" for none).
     */
    public static boolean writeTrackLog(Context c, int type, String prd_id) {
        return writeRecord(c, String.valueOf(type), prd_id);
    }

    /**
     * Queues one "daily" record a calendar day. True only when it did.
     */
    public static boolean writeDailyPing(Context c) {
        SharedPreferences sp_data = c.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (today.equals(sp_data.getString(PreferKeyLastDaily, ""))) {
            return false;
        }
        if (!writeRecord(c, TYPE_DAILY, "")) {
            return false;
        }
        SharedPreferences.Editor editor = sp_data.edit();
        editor.putString(PreferKeyLastDaily, today);
        editor.commit();
        return true;
    }

    /**
     * Hands the queued records to the app's analytics on a background thread and empties the
     * queue.
     */
    public static void startAsyncTrack(Context c) {
        final Context ctx = c.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> lines = takeRecords(ctx);
                if (lines.isEmpty()) {
                    return;
                }
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(ctx);
                for (String line : lines) {
                    String[] items = line.split(",", -1);
                    if (items.length < 4) {
                        continue;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(PARAM_TIME, items[0]);
                    bundle.putString(PARAM_TYPE, items[1]);
                    bundle.putString(PARAM_PRD_ID, items[2]);
                    bundle.putString(PARAM_USER_ID, items[3]);
                    analytics.logEvent(EVENT_NAME, bundle);
                }
                Log.d(TAG, "track sent:" + lines.size());
            }
        }).start();
    }

    private static boolean writeRecord(Context c, String type, String prd_id) {
        PapyUserData user_data = PapyUserDataManager.getUserData(c);
        String user_id = (user_data == null) ? "" : user_data.getLatestUserID();
        String time = PapylessCommClass.getPapyDBDateFormat().format(new Date());
        String line = time + "," + type + "," + (prd_id == null ? "" : prd_id) + "," + user_id + "\n";
        synchronized (LOCK) {
            try {
                FileOutputStream fos = c.openFileOutput(PapylessCommClass.FILE_NAME_APPUSELOG, Context.MODE_APPEND);
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
                pw.append(line);
                pw.close();
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "writeRecord:file write error");
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Reads every queued record and deletes the queue file.
     */
    private static ArrayList<String> takeRecords(Context c) {
        ArrayList<String> lines = new ArrayList<String>();
        synchronized (LOCK) {
            if (!c.getFileStreamPath(PapylessCommClass.FILE_NAME_APPUSELOG).exists()) {
                return lines;
            }
            try {
                InputStream is = c.openFileInput(PapylessCommClass.FILE_NAME_APPUSELOG);
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String s;
                while ((s = br.readLine()) != null) {
                    if (s.length() > 0) {
                        lines.add(s);
                    }
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                return new ArrayList<String>();
            }
            c.deleteFile(PapylessCommClass.FILE_NAME_APPUSELOG);
        }
        return lines;
    }
}
