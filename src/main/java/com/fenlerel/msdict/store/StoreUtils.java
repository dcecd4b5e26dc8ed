package com.fenlerel.msdict.store;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The store this copy came from.
 */
public final class StoreUtils {

    private static final String PREF_INSTALLER = "installer-package";

    private StoreUtils() {
    }

    /** Remembers the installing store once, before the main screen opens. */
    public static void prepare(Context context) {
        if (getInstaller(context) == null) {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (installer != null)
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(PREF_INSTALLER, installer).apply();
        }
    }

    private static String getInstaller(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_INSTALLER, null);
    }
}
