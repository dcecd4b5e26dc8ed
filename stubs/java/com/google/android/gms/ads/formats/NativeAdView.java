// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Container that keeps the child views of the assets the app reads back. */
public class NativeAdView extends FrameLayout {
    private View headlineView, imageView, logoView, callToActionView, advertiserView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View v) { headlineView = v; }
    public View getHeadlineView() { return headlineView; }
    public void setBodyView(View v) { }
    public void setIconView(View v) { }
    public void setImageView(View v) { imageView = v; }
    public View getImageView() { return imageView; }
    public void setLogoView(View v) { logoView = v; }
    public View getLogoView() { return logoView; }
    public void setCallToActionView(View v) { callToActionView = v; }
    public View getCallToActionView() { return callToActionView; }
    public void setAdvertiserView(View v) { advertiserView = v; }
    public View getAdvertiserView() { return advertiserView; }
    public void setPriceView(View v) { }
    public void setStarRatingView(View v) { }
    public void setMediaView(MediaView v) { }

    public void destroy() {
    }
}
