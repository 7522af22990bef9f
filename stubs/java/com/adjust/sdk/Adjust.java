// Stand-in for the Adjust SDK's Adjust class (ad attribution, which can't be had here and is not
// rebuilt): it only logs what the app reports.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust(stand-in)";

    public static void onCreate(AdjustConfig config) {
        Log.d(TAG, "onCreate environment=" + config.environment);
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void setPushToken(String token, Context context) {
        Log.d(TAG, "setPushToken " + token);
    }
}
