package com.velvabex.gametools.uitls;

import android.util.Log;

/**
 * Log wrapper; the message is a format only when arguments are given, so text holding JSON or a
 * percent sign can be logged as it is.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    private static String format(String format, Object[] args) {
        // Example: d(tag, "100%") logs 100% as it is, while d(tag, "%d%%", 5) logs 5%.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
