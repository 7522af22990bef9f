package com.alteza.en_app.webviewer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Exposed to the pages as "AnalyticsWebInterface": hands their analytics calls on to Firebase
 * Analytics.
 */
public class AnalyticsWebInterface {
    private static final String TAG = AnalyticsWebInterface.class.getSimpleName();

    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsWebInterface(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Logs the event name with the parameters of a JSON object (string and number values).
     */
    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        Log.d(TAG, "logEvent:" + name);
        firebaseAnalytics.logEvent(name, bundleFromJson(jsonParams));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        Log.d(TAG, "setUserProperty:" + name);
        firebaseAnalytics.setUserProperty(name, value);
    }

    /**
     * An empty Bundle for no or malformed JSON. Values other than strings and numbers are left
     * out.
     */
    private Bundle bundleFromJson(String json) {
        Bundle result = new Bundle();
        if (json == null || json.length() < 1) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                if (value instanceof String) {
                    result.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    result.putLong(key, (Integer) value);
                } else if (value instanceof Long) {
                    result.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    result.putDouble(key, (Double) value);
                } else {
                    Log.w(TAG, "unsupported value for " + key);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad JSON params", e);
            return new Bundle();
        }
        return result;
    }
}
