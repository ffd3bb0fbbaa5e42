/*
 * Static wrappers over android.util.Log. The many aliases differ only in name and level: v,
 * d/debug, i/info/log, warn and e/error, with TAG used when no tag is given. trace finds its own
 * caller from a stack trace.
 */
package com.evrovan.qudu.utils;

import android.util.Log;

/**
 * The app's log. Every call goes to android.util.Log; calls without a tag use TAG.
 */
public class Logger {
    public static final String TAG = "qudu";

    public static void init() {
        // The pid in this line ties later log lines to the process that wrote them.
        Log.i(TAG, "logger started, pid = " + android.os.Process.myPid());
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debugWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs the calling method, as "Class.method(File:line)".
     */
    public static void trace() {
        trace("");
    }

    public static void trace(String msg) {
        // stack[0] is this method, so frames belonging to Logger are skipped to reach the caller.
        // Example: for trace(), [0] is trace(String), [1] is trace() and [2] is the caller, so i
        // stops at 2.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = 1;
        // The length-1 bound keeps i in range even if every frame belongs to Logger.
        while (i < stack.length - 1 && Logger.class.getName().equals(stack[i].getClassName())) {
            i++;
        }
        Log.d(TAG, stack[i] + " " + msg);
    }
}
