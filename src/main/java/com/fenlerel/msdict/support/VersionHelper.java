package com.fenlerel.msdict.support;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version code of the installed application.
 */
public final class VersionHelper {

    private VersionHelper() {
    }

    public static int getInstalledVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
