package com.telbenex.launcher.theme.base.userbehavior;

import android.util.Log;

/**
 * Records user behaviour events in the log, one line an event. The upload to the analytics
 * server is not part of this app.
 */
public class UserBehaviorReporter {

    private static final String TAG = "UserBehaviorReporter";

    /**
     * @param keyValues key, value, key, value, ...
     */
    public static void report(boolean immediately, String event, String... keyValues) {
        StringBuilder line = new StringBuilder(event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.i(TAG, line.toString());
    }
}
