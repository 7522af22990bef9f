// Stand-in for Firebase Analytics (its libraries can't be had here): keeps the events and user
// properties it is given, and logs them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics(stand-in)";
    private static FirebaseAnalytics instance;

    /** Events in the order given: name and parameters. */
    public final List<Map.Entry<String, Bundle>> events = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent " + name + " " + params);
        events.add(new java.util.AbstractMap.SimpleEntry<>(name, params));
    }

    public synchronized void setUserProperty(String name, String value) {
        Log.d(TAG, "setUserProperty " + name + "=" + value);
        userProperties.put(name, value);
    }
}
