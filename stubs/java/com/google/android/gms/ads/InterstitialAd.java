// STAND-IN for the Google Mobile Ads SDK (play-services-ads is not served on Maven Central).
// No network: a load answers a plain placeholder ad whose headline names its ad unit.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

/** Full-screen ad: show() opens a full-screen dialog with the placeholder headline. */
public final class InterstitialAd {
    private final Context context;
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
        this.adUnitId = adUnitId;
    }

    /**
     * Ignored in this stub, whereas the SDK applies the immersive flag when showing the ad.
     */
    public void setImmersiveMode(boolean immersiveMode) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        final boolean valid = PlaceholderAds.isValidUnit(adUnitId);
        PlaceholderAds.post(new Runnable() {
            @Override
            public void run() {
                loaded = valid;
                if (adListener != null) {
                    if (valid) {
                        adListener.onAdLoaded();
                    } else {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                }
            }
        });
    }

    /**
     * A plain full-screen Dialog stands in for the SDK's ad screen; when the context is not a
     * running Activity, nothing is shown and onAdClosed follows onAdOpened at once.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
        }
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            TextView text = new TextView(dialog.getContext());
            text.setGravity(Gravity.CENTER);
            text.setText(PlaceholderAds.headline(adUnitId));
            dialog.setContentView(text);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (adListener != null) {
                        adListener.onAdClosed();
                    }
                }
            });
            dialog.show();
        } else if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
