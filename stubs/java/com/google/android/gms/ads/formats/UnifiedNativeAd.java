// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract NativeAd.Image getIcon();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract String getPrice();

    public abstract Double getStarRating();

    static UnifiedNativeAd placeholder(String adUnitId) {
        final PlaceholderNativeAd p = new PlaceholderNativeAd(adUnitId);
        return new UnifiedNativeAd() {
            public String getHeadline() { return p.headline; }
            public NativeAd.Image getIcon() { return p.getIcon(); }
            public String getCallToAction() { return p.getCallToAction().toString(); }
            public String getAdvertiser() { return p.getAdvertiser().toString(); }
            public String getPrice() { return null; }
            public Double getStarRating() { return null; }
        };
    }
}
