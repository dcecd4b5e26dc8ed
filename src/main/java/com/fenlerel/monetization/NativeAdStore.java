package com.fenlerel.monetization;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Holds the last native ads loaded for the search list, one of each format, until replaced or
 * cleared with null.
 */
public class NativeAdStore {
    private static final NativeAdStore instance = new NativeAdStore();

    private NativeContentAd contentAd;
    private NativeAppInstallAd installAd;

    public static NativeAdStore getInstance() {
        return instance;
    }

    public synchronized NativeContentAd getContentAd() {
        return contentAd;
    }

    public synchronized void setContentAd(NativeContentAd ad) {
        contentAd = ad;
    }

    public synchronized NativeAppInstallAd getInstallAd() {
        return installAd;
    }

    public synchronized void setInstallAd(NativeAppInstallAd ad) {
        installAd = ad;
    }
}
