// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
// The one placeholder behind every native format: headline naming the ad unit, a short body, a
// plain-colour icon, no images, no price, rating or logo.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.PlaceholderAds;

import java.util.ArrayList;
import java.util.List;

final class PlaceholderNativeAd {
    final String headline;

    PlaceholderNativeAd(String adUnitId) {
        headline = PlaceholderAds.headline(adUnitId);
    }

    CharSequence getBody() {
        return "Placeholder ad";
    }

    CharSequence getCallToAction() {
        return "Open";
    }

    CharSequence getAdvertiser() {
        return "";
    }

    NativeAd.Image getIcon() {
        return new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.LTGRAY);
            }

            @Override
            public Uri getUri() {
                return Uri.EMPTY;
            }
        };
    }

    List<NativeAd.Image> getImages() {
        return new ArrayList<>();
    }
}
