/*
 * Forwards tagged messages to Android's Log; the error form includes the throwable's stack trace.
 */
package com.iflytek.common.util.log;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
