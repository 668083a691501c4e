package com.galvevik.vera.utils;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log under one tag.
 */
public class Logger {

    private static final String TAG = "Vera";

    /** Entry into a method or a component's life-cycle step. */
    public static void in(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
