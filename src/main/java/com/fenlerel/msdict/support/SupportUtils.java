package com.fenlerel.msdict.support;

import android.content.Context;

/**
 * Values of the dictionary configuration.
 */
public final class SupportUtils {

    private SupportUtils() {
    }

    /**
     * A number of days, or a reference "@integer/name" to one in the application's resources.
     * Anything else throws NumberFormatException.
     */
    public static int parseTrialDays(Context context, String value) {
        String v = value.trim();
        if (v.startsWith("@integer/")) {
            int id = context.getResources().getIdentifier(v.substring(9), "integer", context.getPackageName());
            if (id == 0)
                throw new NumberFormatException(value);
            return context.getResources().getInteger(id);
        }
        return Integer.parseInt(v);
    }
}
