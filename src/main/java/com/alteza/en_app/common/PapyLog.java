package com.alteza.en_app.common;

import android.util.Log;

import com.alteza.en_app.BuildConfig;

/**
 * Debug log wrappers. Both stay quiet when BuildConfig.DEBUG is false.
 */
public class PapyLog {

    /**
     * Debug message at error level, so that it stands out.
     */
    public static void elog_debug(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }

    /**
     * Debug message at debug level.
     */
    public static void dlog(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
