package com.fenlerel.util;

import android.util.Log;

/**
 * Debug checks. A failed check is logged with its stack trace and execution goes on: the code
 * often follows a failed check with its own error handling.
 */
public final class Assert {
    private Assert() {
    }

    public static void check(boolean condition) {
        if (!condition) {
            Log.e("Assert", "Check failed", new AssertionError());
        }
    }

    public static void assertTrue(boolean condition) {
        check(condition);
    }

    public static void log(String tag, String message) {
        Log.d(tag.trim(), message);
    }
}
