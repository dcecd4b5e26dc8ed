// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract List<NativeAd.Image> getImages();

    public abstract NativeAd.Image getLogo();

    public abstract CharSequence getCallToAction();

    public abstract CharSequence getAdvertiser();

    static NativeContentAd placeholder(String adUnitId) {
        final PlaceholderNativeAd p = new PlaceholderNativeAd(adUnitId);
        return new NativeContentAd() {
            public CharSequence getHeadline() { return p.headline; }
            public CharSequence getBody() { return p.getBody(); }
            public List<NativeAd.Image> getImages() { return p.getImages(); }
            public NativeAd.Image getLogo() { return null; }
            public CharSequence getCallToAction() { return p.getCallToAction(); }
            public CharSequence getAdvertiser() { return p.getAdvertiser(); }
            public void destroy() { }
        };
    }
}
