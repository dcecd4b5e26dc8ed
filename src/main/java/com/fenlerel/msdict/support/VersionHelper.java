/*
 * Returns the installed app's version code by delegating to DeviceUtils.getVersionCode.
 */
package com.fenlerel.msdict.support;

import android.content.Context;

import com.fenlerel.msdict.activation.DeviceUtils;

/**
 * Version code of the installed application.
 */
public final class VersionHelper {

    private VersionHelper() {
    }

    public static int getInstalledVersion(Context context) {
        return DeviceUtils.getVersionCode(context);
    }
}
