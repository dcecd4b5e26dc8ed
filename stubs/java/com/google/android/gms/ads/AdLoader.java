// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.PlaceholderFormats;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Loads one native ad of a registered format: unified first, then content, then app install.
 */
public final class AdLoader {
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
    private final AdListener adListener;

    private AdLoader(Builder b) {
        adUnitId = b.adUnitId;
        unifiedListener = b.unifiedListener;
        contentListener = b.contentListener;
        installListener = b.installListener;
        adListener = b.adListener;
    }

    /**
     * No request is sent in this stub: any non-empty ad unit succeeds with one placeholder,
     * whereas the SDK asks the ad server and can fail for other reasons.
     */
    public void loadAd(AdRequest request) {
        final boolean valid = PlaceholderAds.isValidUnit(adUnitId);
        PlaceholderAds.post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                if (unifiedListener != null) {
                    unifiedListener.onUnifiedNativeAdLoaded(PlaceholderFormats.unified(adUnitId));
                } else if (contentListener != null) {
                    contentListener.onContentAdLoaded(PlaceholderFormats.content(adUnitId));
                } else if (installListener != null) {
                    installListener.onAppInstallAdLoaded(PlaceholderFormats.install(adUnitId));
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public static final class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener l) {
            unifiedListener = l;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener l) {
            contentListener = l;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener l) {
            installListener = l;
            return this;
        }

        public Builder withAdListener(AdListener l) {
            adListener = l;
            return this;
        }

        /**
         * The options are dropped here, unlike the SDK, which applies the AdChoices placement and
         * video settings to the ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
