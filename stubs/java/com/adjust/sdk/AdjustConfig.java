// Stand-in for the Adjust SDK's AdjustConfig: holds the values the app gives it.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final String environment;
    LogLevel logLevel;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
