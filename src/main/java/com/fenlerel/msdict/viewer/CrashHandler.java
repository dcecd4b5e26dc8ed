/*
 * Filters uncaught exceptions before passing them to the default handler that was in place when
 * this class was initialized. Exceptions on threads other than the initializing thread are dropped
 * when their top stack frames match the listed names; all other exceptions are forwarded.
 */
package com.fenlerel.msdict.viewer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Id of the thread that initializes this class; exceptions on that thread are never ignored.
     */
    private static final long mainThreadId = Thread.currentThread().getId();

    // Stack frames of known crashes that are swallowed instead of being reported
    private static final String[] ignoredStackNames = new String[] {
            "com.google.android.gms.common.internal.zzbs.zza",
            "com.google.android.gms.common.internal.hi.J",
            "com.google.android.gms.internal.zzeb.zzb",
            "com.google.android.gms.common.internal.li.J",
    };

    private static boolean shouldIgnore(Thread thread, Throwable ex, long mainThreadId) {
        if (ex == null || thread.getId() == mainThreadId)
            return false;

        if (ex.getStackTrace() == null || ex.getStackTrace().length <= 0)
            return false;

        if (isIgnoredStack(ex.getStackTrace()))
            return true;

        return false;
    }

    /**
     * The caller guarantees at least one frame, because index 0 is read unconditionally. The third
     * name only matches when the two top frames are both in Parcel.readException and the third
     * frame contains it.
     */
    private static boolean isIgnoredStack(StackTraceElement[] stackTrace) {
        boolean result = false;

        if (stackTrace[0].toString().contains(ignoredStackNames[0]))
            result = true;

        if (stackTrace[0].toString().contains(ignoredStackNames[1]))
            result = true;

        if (stackTrace.length > 2) {
            if (stackTrace[0].toString().contains("android.os.Parcel.readException") && stackTrace[1].toString().contains("android.os.Parcel.readException")) {
                if (stackTrace[2].toString().contains(ignoredStackNames[2]))
                    result = true;
            }
        }

        if (stackTrace[0].toString().contains(ignoredStackNames[3]))
            result = true;

        return result;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // When no default handler was captured, every exception is dropped here, including those
        // from the initializing thread.
        if (defaultHandler != null) {
            if (!shouldIgnore(thread, ex, mainThreadId))
                defaultHandler.uncaughtException(thread, ex);
       }
    }
}
