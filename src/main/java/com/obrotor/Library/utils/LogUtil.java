/*
 * Passes error and info messages to android.util.Log, with an empty string appended so that a null
 * message is logged as the text null.
 */
package com.obrotor.Library.utils;

import android.util.Log;

/**
 * The library's log calls, over android.util.Log.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg + "");
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg + "");
    }
}
