// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads.formats;

/** Hands AdLoader the placeholder of each format. */
public final class PlaceholderFormats {
    private PlaceholderFormats() {
    }

    public static UnifiedNativeAd unified(String adUnitId) {
        return UnifiedNativeAd.placeholder(adUnitId);
    }

    public static NativeContentAd content(String adUnitId) {
        return NativeContentAd.placeholder(adUnitId);
    }

    public static NativeAppInstallAd install(String adUnitId) {
        return NativeAppInstallAd.placeholder(adUnitId);
    }
}
