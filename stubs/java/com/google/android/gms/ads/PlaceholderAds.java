// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
// Shared by the stand-in classes: the placeholder text and the main-thread delivery of results.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class PlaceholderAds {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PlaceholderAds() {
    }

    /** The headline of the placeholder ad for an ad unit. */
    public static String headline(String adUnitId) {
        return "Ad unit " + adUnitId;
    }

    public static boolean isValidUnit(String adUnitId) {
        return !TextUtils.isEmpty(adUnitId);
    }

    /** Results arrive later on the main thread, as from the SDK. */
    public static void post(Runnable r) {
        MAIN.post(r);
    }
}
