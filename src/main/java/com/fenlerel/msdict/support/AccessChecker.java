package com.fenlerel.msdict.support;

import android.content.Context;
import android.os.Build;

import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Which features this device and licence give: the premium look (dark and automatic themes) and
 * tap-to-translate.
 */
public final class AccessChecker {

    private AccessChecker() {
    }

    public static boolean isAccessAllowed(Context context) {
        return AppUtils.isFullVersion(context);
    }

    /** Tap-to-translate draws over other apps, which needs Android 6 or later. */
    public static boolean isTapToTranslateAvailable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MSDictApp.isLiteEdition(context);
    }
}
