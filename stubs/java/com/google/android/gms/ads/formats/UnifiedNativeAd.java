// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract NativeAd.Image getIcon();

    public abstract List<NativeAd.Image> getImages();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract String getPrice();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract void destroy();

    static UnifiedNativeAd placeholder(String adUnitId) {
        final PlaceholderNativeAd p = new PlaceholderNativeAd(adUnitId);
        return new UnifiedNativeAd() {
            public String getHeadline() { return p.headline; }
            public String getBody() { return p.getBody().toString(); }
            public NativeAd.Image getIcon() { return p.getIcon(); }
            public List<NativeAd.Image> getImages() { return p.getImages(); }
            public String getCallToAction() { return p.getCallToAction().toString(); }
            public String getAdvertiser() { return p.getAdvertiser().toString(); }
            public String getPrice() { return null; }
            public String getStore() { return ""; }
            public Double getStarRating() { return null; }
            public void destroy() { p.destroyed = true; }
        };
    }
}
