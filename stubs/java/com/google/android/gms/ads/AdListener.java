// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
