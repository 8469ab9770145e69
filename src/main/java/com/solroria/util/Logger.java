/*
 * Maps each public method to an android.util.Log priority and passes everything to write. write
 * builds the text and catches any Throwable, so a call can never fail its caller. A message is
 * logged as given. A throwable adds a newline and its stack trace. With no message, the
 * throwable's own message comes first.
 */
package com.solroria.util;

import android.util.Log;

/**
 * Writes the app's log messages to android.util.Log under one tag.
 * Used inside catch blocks, so none of its methods ever throws.
 */
public final class Logger {

    public static final String TAG = "TasksToDo";

    private Logger() {
    }

    public static void trace(String msg) {
        write(Log.VERBOSE, msg, null);
    }

    public static void debug(String msg) {
        write(Log.DEBUG, msg, null);
    }

    public static void debug(Throwable t) {
        write(Log.DEBUG, null, t);
    }

    public static void debug(String msg, Throwable t) {
        write(Log.DEBUG, msg, t);
    }

    public static void info(String msg) {
        write(Log.INFO, msg, null);
    }

    public static void info(Throwable t) {
        write(Log.INFO, null, t);
    }

    public static void info(String msg, Throwable t) {
        write(Log.INFO, msg, t);
    }

    public static void warn(String msg) {
        write(Log.WARN, msg, null);
    }

    public static void warn(Throwable t) {
        write(Log.WARN, null, t);
    }

    public static void warn(String msg, Throwable t) {
        write(Log.WARN, msg, t);
    }

    /**
     * A short form with the same effect as error(String).
     */
    public static void e(String msg) {
        write(Log.ERROR, msg, null);
    }

    public static void error(String msg) {
        write(Log.ERROR, msg, null);
    }

    public static void error(Throwable t) {
        write(Log.ERROR, null, t);
    }

    public static void error(String msg, Throwable t) {
        write(Log.ERROR, msg, t);
    }

    private static void write(int priority, String msg, Throwable t) {
        try {
            // With msg null and t given, the text starts with t.getMessage(), and String.valueOf
            // turns a null message into "null"; with both null the text is "null".
            String text = msg != null ? msg : (t != null ? String.valueOf(t.getMessage()) : "null");
            if (t != null) {
                // e.g. debug("sync", ex) logs "sync", a newline and the stack trace of ex.
                text = text + '\n' + Log.getStackTraceString(t);
            }
            Log.println(priority, TAG, text);
        } catch (Throwable ignored) {
            // logging must never fail its caller
        }
    }
}
