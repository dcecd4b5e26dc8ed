package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;

/**
 * Tap-to-translate pauses while an interstitial ad is on screen, so text copied meanwhile raises
 * no prompt, and resumes when the ad is closed.
 */
public class TapToTranslate {

    public static void onAdShown(Context context) {
        TapToTranslatePrefs.disallow(context);
    }

    public static void onInterstitialClosed(Context context) {
        TapToTranslatePrefs.allow(context);
    }
}
