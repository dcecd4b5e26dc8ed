package com.fenlerel.msdict.support;

import android.content.Context;

/**
 * Values of the dictionary configuration.
 */
public final class SupportUtils {

    private SupportUtils() {
    }

    /** A number of days; anything else throws NumberFormatException. */
    public static int parseTrialDays(Context context, String value) {
        return Integer.parseInt(value.trim());
    }
}
