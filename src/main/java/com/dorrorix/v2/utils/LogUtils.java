package com.dorrorix.v2.utils;

import android.util.Log;

/**
 * Logging wrapper around android.util.Log.
 */
public class LogUtils {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, "", tr);
    }

    /**
     * Logs a line whose parameter list may hold passwords or codes: the list is masked.
     */
    public static void secureI(String tag, String msg) {
        Log.i(tag, msg.replaceAll("\\[.*\\]", "[***]"));
    }
}
