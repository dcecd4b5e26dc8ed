// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract NativeAd.Image getIcon();

    public abstract List<NativeAd.Image> getImages();

    public abstract CharSequence getCallToAction();

    public abstract Double getStarRating();

    public abstract CharSequence getStore();

    public abstract CharSequence getPrice();

    static NativeAppInstallAd placeholder(String adUnitId) {
        final PlaceholderNativeAd p = new PlaceholderNativeAd(adUnitId);
        return new NativeAppInstallAd() {
            public CharSequence getHeadline() { return p.headline; }
            public CharSequence getBody() { return p.getBody(); }
            public NativeAd.Image getIcon() { return p.getIcon(); }
            public List<NativeAd.Image> getImages() { return p.getImages(); }
            public CharSequence getCallToAction() { return p.getCallToAction(); }
            public Double getStarRating() { return null; }
            public CharSequence getStore() { return ""; }
            public CharSequence getPrice() { return null; }
            public void destroy() { }
        };
    }
}
