/*
 * Shows one native ad inside a frame, trying ad providers in the order given by a dash-separated
 * config string and falling back to the next provider when one fails. The constructor inflates a
 * Facebook container and an AdMob container, hides both and calls showAds, which reads the order
 * and calls loadAd from the none key. loadAd asks resolveAdType for the next allowed provider and
 * starts its request. That provider's listener then fills and shows its container, or on failure
 * calls loadAd with its own key to move down the list. The adLoading flag, set by showAds and
 * cleared by hideAd, gates these callbacks.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.support.AdManager;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

public class SmartNativeAd extends FrameLayout {
    /**
     * Provider keys compared against the tokens of the config string; emptyAd also serves as the
     * start key and as the end-of-list result.
     */
    private final String fbAd = "facebook";
    private final String admobAd = "admob";
    private final String emptyAd = "none";

    private View facebookView;
    private FrameLayout admobView;
    private UnifiedNativeAdView unifiedAdView;
    private NativeAd facebookAd;

    /**
     * Replaced on each AdMob request; loadAdmobAd destroys the previous listener's ads first.
     */
    private AdMobListener admobListener;
    private SmartNativeAdListener listener;

    /**
     * True from showAds until hideAd; listeners check it so a late callback neither shows an ad
     * nor starts a fallback request.
     */
    private boolean adLoading = false;
    private boolean pendingRetry = false;
    private boolean adFailed = false;

    /**
     * Time in ms of the last request to each provider, -1 until the first one; read by the 1500 ms
     * throttle in canRequestAdmob and canRequestFacebook.
     */
    private long admobLastRequest = -1;
    private long facebookLastRequest = -1;

    private String admobPlacementId;
    private String facebookPlacementId;

    /**
     * Placement IDs are read before showAds runs because loadAdmobAd and loadFacebookAd use them.
     * No listener can be set yet, so on a small screen the showAds call here neither hides the
     * frame nor reports anything.
     */
    public SmartNativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        admobPlacementId = DictionaryManager.getInstance(context).getAdmobNativeAdId();
        facebookPlacementId = DictionaryManager.getInstance(context).getNativeAdUnitId();

        facebookView = inflateFacebookView(context);
        admobView = inflateAdmobView(context);

        addView(facebookView);
        addView(admobView);

        // Both containers start hidden; only a provider callback that arrives while loading makes
        // one visible.
        hideAdViews();
        showAds(context);
    }

    /**
     * onAdLoaded receives the provider's own ad object and the provider key, fbAd or admobAd.
     * onNoAd fires when the chain reaches emptyAd, or when showAds finds the screen too small once
     * a listener is set.
     */
    public interface SmartNativeAdListener {
        void onAdLoaded(Object nativeAd, String provider);
        void onNoAd();
    }

    /**
     * Provider order parsed by readAdTypes, or null when the config string is empty.
     */
    private String[] adTypes;

    /**
     * Walks forward from lastAdType to a provider whose config is present, giving up after two
     * rejections. Example with order admob-facebook, start none, no primary config but a secondary
     * one: admob is rejected (repeats 1), then facebook is allowed and returned. With neither
     * config, facebook is the second rejection and emptyAd is returned. A token that matches none
     * of the three keys counts as a rejection, so only fbAd, admobAd or emptyAd come back.
     */
    private String resolveAdType(Context context, String lastAdType) {
        boolean allowed = false;
        String adType = lastAdType;
        int repeats = 0;
        while (!allowed && repeats < 2) {
            adType = nextAdType(adType);
            switch (adType) {
                case fbAd:
                    allowed = AdManager.hasSecondaryAdConfig(context);
                    break;
                case admobAd:
                    allowed = AdManager.hasPrimaryAdConfig(context);
                    break;
                case emptyAd:
                    allowed = true;
                    break;
                default:
                    allowed = false;
                    break;
            }

            if (!allowed)
                ++repeats;
        }

        if (!allowed)
            adType = emptyAd;

        return adType;
    }

    /**
     * Returns the entry after current in adTypes, or emptyAd after the last entry. A current value
     * not found in the list leaves the index at -1, so the first entry is returned; this is how
     * starting from none picks the first provider. With order admob-facebook the steps are none to
     * admob, admob to facebook, facebook to none. When adTypes is null or empty, current is
     * returned unchanged.
     */
    private String nextAdType(String current) {
        String result = current;

        if  (adTypes != null && adTypes.length > 0 && current != null) {
            // Convert from current to next
            int adTypeNo = -1;
            for (int i = 0; i < adTypes.length; ++i) {
                if (current.equals(adTypes[i])) {
                    adTypeNo = i;
                    break;
                }
            }

            if (adTypeNo < (adTypes.length - 1)) {
                result = adTypes[adTypeNo + 1];
            } else
                result = emptyAd;
        }

        return result;
    }

    /**
     * Copies the unified ad's assets into the layout's views and registers those views with the ad
     * view so the SDK can attribute clicks and impressions to them.
     */
    private void populateUnifiedAd(Context context, UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ImageView iconView = adView.findViewById(R.id.ad_image);
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        TextView headlineView = adView.findViewById(R.id.ad_text_headline);
        Button buttonCall = adView.findViewById(R.id.ad_button);
        TextView textAdvertiser = adView.findViewById(R.id.ad_content_text_advertiser);
        TextView textPrice = adView.findViewById(R.id.ad_text_price);
        RatingBar ratingBar = adView.findViewById(R.id.ad_rating);

        // The icon is optional; without it the image view keeps whatever the layout set.
        if (nativeAd.getIcon() != null)
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());

        textAdvertiser.setText(nativeAd.getAdvertiser());
        headlineView.setText(nativeAd.getHeadline());
        buttonCall.setText(nativeAd.getCallToAction());

        // A null price leaves the price view unchanged, while an empty one shows the localized
        // free string in upper case.
        CharSequence price = nativeAd.getPrice();
        if (price != null) {
            if (price.length() > 0)
                textPrice.setText(price);
            else
                textPrice.setText(context.getString(R.string.free).toUpperCase());
        }

        // Only one of rating and advertiser is shown, and INVISIBLE keeps the hidden one's space
        // so the row does not shift. The rating arrives as a Double and is converted through its
        // string to a float.
        if (nativeAd.getStarRating() != null) {
            ratingBar.setRating(Float.valueOf(nativeAd.getStarRating().toString()));
            ratingBar.setVisibility(View.VISIBLE);
            textAdvertiser.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setVisibility(View.INVISIBLE);
            textAdvertiser.setVisibility(View.VISIBLE);
        }

        adView.setIconView(iconView);
        adView.setHeadlineView(headlineView);
        adView.setMediaView(mediaView);
        adView.setNativeAd(nativeAd);

        adView.setHeadlineView(headlineView);

        adView.setCallToActionView(buttonCall);

        adView.setPriceView(textPrice);

        adView.setStarRatingView(ratingBar);
        adView.setAdvertiserView(textAdvertiser);
    }

    private FrameLayout inflateAdmobView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; the constructor adds it to this frame.
        return (FrameLayout) inflater.inflate(R.layout.article_native_admob, null);
    }

    /**
     * Chooses the provider after lastAdType and starts its request, or ends the chain. Ads
     * disabled or no network hides the frame without notifying the listener, while reaching
     * emptyAd hides it and calls onNoAd.
     */
    private void loadAd(Context context, String lastAdType) {
        String nextAdType = resolveAdType(context, lastAdType);

        if (isAdAllowed(context)) {
            // The frame becomes visible before the request so the container a callback reveals can
            // be seen.
            setVisibility(View.VISIBLE);
            switch (nextAdType) {
                case fbAd:
                    loadFacebookAd(context);
                    break;
                case admobAd:
                    loadAdmobAd(context);
                    break;
                case emptyAd:
                    hideAd();
                    if (listener != null)
                        listener.onNoAd();
                    break;
                default:
                    throw new UnsupportedOperationException(
                            "ArticleNativeAd.getNextAdType(" + lastAdType + ") " +
                            "returned an unknown native Ad type: " + nextAdType);
            }
        } else
            hideAd();
    }

    private View inflateFacebookView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot false the inflated layout itself is returned, using this frame only
        // for its layout parameters.
        return inflater.inflate(R.layout.article_native_facebook, this, false);
    }

    private UnifiedNativeAdView inflateUnifiedView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (UnifiedNativeAdView) inflater.inflate(R.layout.ad_unified, null);
    }

    /**
     * Each show path calls this first, so at most one provider container is visible at a time.
     */
    private void hideAdViews() {
        if (facebookView != null)
            facebookView.setVisibility(View.GONE);

        if (admobView != null)
            admobView.setVisibility(View.GONE);
    }

    /**
     * Receives AdMob results for one request and keeps the install and content ads it shows so
     * destroyAds can release them. Its callbacks read adLoading through the outer class, so
     * results that arrive after hideAd are dropped.
     */
    private class AdMobListener extends AdListener
            implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
                       NativeContentAd.OnContentAdLoadedListener,
                       UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        private Context context;

        private NativeAppInstallAd installAd;
        private NativeContentAd contentAd;

        private AdMobListener(Context context) {
            this.context = context;
        }

        /**
         * Only ads kept by this listener are destroyed; the unified ad view is released by
         * releaseAds or replaced in onUnifiedNativeAdLoaded.
         */
        private void destroyAds() {
            if (contentAd != null)
                contentAd.destroy();

            if (installAd != null)
                installAd.destroy();
        }

        /**
         * Clears the previous AdMob content even when loading has stopped, then adds the new view
         * only while loading, so a late result leaves the container empty and hidden.
         */
        private void showAdView(View view) {
            hideAdViews();

            admobView.removeAllViews();
            if (isAdLoading()) {
                admobView.setVisibility(VISIBLE);
                admobView.addView(view);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            // Falls back to the provider after admob in the configured order, unless hideAd has
            // ended loading meanwhile.
            if (isAdLoading())
                loadAd(context, admobAd);
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
            // Kept so destroyAds can release it before the next request.
            installAd = appInstallAd;

            LayoutInflater inflater = LayoutInflater.from(context);
            // Uses admobView only for layout parameters without attaching; showAdView adds the
            // view.
            View adView = inflater.inflate(R.layout.article_native_admob_install, admobView, false);

            NativeAppInstallAdView nativeAdView =
                    adView.findViewById(R.id.ad_install_native);

            // Only the first image is shown as the large image.
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = appInstallAd.getImages();
            if (images != null && images.size() > 0) {
                com.google.android.gms.ads.formats.NativeAd.Image image = images.get(0);
                if (image != null) {
                    ImageView imageLargeView =
                            nativeAdView.findViewById(R.id.imageLarge);
                    Drawable drawable = image.getDrawable();
                    imageLargeView.setImageDrawable(drawable);
                }
            }
            ((TextView)nativeAdView.findViewById(R.id.ad_install_text_headline))
                    .setText(appInstallAd.getHeadline());
            ((ImageView)nativeAdView.findViewById(R.id.ad_install_image_icon))
                    .setImageDrawable(appInstallAd.getIcon().getDrawable());
            ((Button)nativeAdView.findViewById(R.id.ad_install_button))
                    .setText(appInstallAd.getCallToAction());

            TextView textPrice = nativeAdView.findViewById(R.id.ad_install_text_price);
            CharSequence price = appInstallAd.getPrice();
            if (price != null) {
                if (price.length() > 0)
                    textPrice.setText(price);
                else
                    textPrice.setText(context.getString(R.string.free).toUpperCase());
            }

            RatingBar ratingBar = nativeAdView.findViewById(R.id.ad_install_rating);
            if (appInstallAd.getStarRating() != null) {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(Float.valueOf(appInstallAd.getStarRating().toString()));
            } else
                ratingBar.setVisibility(View.INVISIBLE);

            // Each asset view is registered with the install ad view before setNativeAd so the SDK
            // can track clicks on it.
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_install_text_headline));
            nativeAdView.setImageView(nativeAdView.findViewById(R.id.imageLarge));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_install_image_icon));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_install_button));
            nativeAdView.setPriceView(nativeAdView.findViewById(R.id.ad_install_text_price));
            nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_install_rating));
            nativeAdView.setNativeAd(appInstallAd);

            showAdView(adView);

            if (listener != null)
                listener.onAdLoaded(appInstallAd, admobAd);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd contentAd) {
            this.contentAd = contentAd;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent; showAdView adds it to admobView.
            View adView = inflater.inflate(R.layout.article_native_admob_content, null);

            NativeContentAdView nativeAdView =
                    adView.findViewById(R.id.native_ad_layout);

            // Set ad assets.
            nativeAdView.setImageView(nativeAdView.findViewById(R.id.imageLarge));
            nativeAdView.setLogoView(nativeAdView.findViewById(R.id.ad_content_icon));
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_content_text_headline));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_content_button));
            nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_content_text_advertiser));

            List<com.google.android.gms.ads.formats.NativeAd.Image> images = contentAd.getImages();
            if (images != null && images.size() > 0) {
                com.google.android.gms.ads.formats.NativeAd.Image image = images.get(0);
                if (image != null)
                    ((ImageView)nativeAdView.getImageView()).setImageDrawable(image.getDrawable());
            }

            ((TextView)nativeAdView.getHeadlineView()).setText(contentAd.getHeadline());
            ((TextView)nativeAdView.getCallToActionView()).setText(contentAd.getCallToAction());
            ((TextView) nativeAdView.getAdvertiserView()).setText(contentAd.getAdvertiser());

            // The logo is optional, and its view is removed from the layout when absent.
            com.google.android.gms.ads.formats.NativeAd.Image logoImage = contentAd.getLogo();
            if (logoImage != null) {
                nativeAdView.getLogoView().setVisibility(VISIBLE);
                ((ImageView)nativeAdView.getLogoView())
                        .setImageDrawable(logoImage.getDrawable());
            } else {
                nativeAdView.getLogoView().setVisibility(GONE);
            }

            // Assign native ad object to the native view.
            nativeAdView.setNativeAd(contentAd);

            if (listener != null)
                listener.onAdLoaded(contentAd, admobAd);

            showAdView(adView);
        }

        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
            // Destroying and removing the previous unified view before adding the new one keeps a
            // single unified view in the frame.
            if (unifiedAdView != null) {
                unifiedAdView.destroy();
                removeView(unifiedAdView);
            }

            // Added directly to this frame, next to the two provider containers rather than inside
            // admobView.
            unifiedAdView = inflateUnifiedView(context);
            addView(unifiedAdView);

            populateUnifiedAd(context, ad, unifiedAdView);
            if (listener != null)
                listener.onAdLoaded(installAd, admobAd);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
    }

    /**
     * Requests unified native ads unless a request went out in the last 1500 ms; when throttled
     * nothing is sent and no callback follows, so adLoading stays true until hideAd.
     */
    private void loadAdmobAd(Context context) {
        if (canRequestAdmob()) {
            AdLoader.Builder builder = new AdLoader.Builder(context, admobPlacementId);
            // The old listener's ads are destroyed here because once the field is replaced they
            // can no longer be reached.
            if (admobListener != null)
                admobListener.destroyAds();

            admobListener = new AdMobListener(context);

            builder.forUnifiedNativeAd(admobListener);

            // Start video ads muted
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setAdChoicesPlacement(1)
                    .build();

            builder.withNativeAdOptions(adOptions);

            // The same listener serves as the failure listener, so a failed load lands in its
            // onAdFailedToLoad and falls back.
            builder.withAdListener(admobListener).build().loadAd(new AdRequest.Builder().build());

            admobLastRequest = System.currentTimeMillis();
        }
    }

    /**
     * Measures the visible window height in dp; below 400 dp the ad is not shown.
     */
    private boolean isScreenSmall() {
        Rect rc = new Rect();
        getWindowVisibleDisplayFrame(rc);
        return DisplayUtils.pxToDp(rc.height()) < 400;
    }

    /**
     * Splitting admob-facebook gives the order admob then facebook; an empty string leaves adTypes
     * null, which makes resolveAdType return emptyAd.
     */
    private void readAdTypes() {
        String adTypesStr = AppConfig.getArticleNativeAd();
        adTypes =  null;
        if (!TextUtils.isEmpty(adTypesStr))
            adTypes = adTypesStr.split("-");
    }

    /**
     * Unregisters the previous Facebook ad's views before replacing it, then requests a new ad
     * with a fresh listener; like loadAdmobAd it does nothing inside the throttle window.
     */
    private void loadFacebookAd(Context context) {
        if (canRequestFacebook()) {
            if (facebookAd != null)
                facebookAd.unregisterView();

            facebookAd = new NativeAd(context, facebookPlacementId);
            facebookAd.setAdListener(new FacebookListener(context));
            facebookAd.loadAd();

            facebookLastRequest = System.currentTimeMillis();
        }
    }

    /**
     * Example: a request at 10000 ms blocks further requests until 11501 ms, because the
     * difference must exceed 1500.
     */
    private boolean canRequestAdmob() {
        if (admobLastRequest == -1)
            return true;
        else
            return (System.currentTimeMillis() - admobLastRequest) > 1500;
    }

    private boolean isAdAllowed(Context context) {
        boolean adsEnabled = AdManager.isAdEnabled(context);
        boolean connected = DeviceUtils.isNetworkConnected(context);
        return adsEnabled && connected;
    }

    /**
     * Same throttle as canRequestAdmob, but it also allows a request when no Facebook ad object
     * exists.
     */
    private boolean canRequestFacebook() {
        if (facebookLastRequest == -1)
            return true;
        else
            return (System.currentTimeMillis() - facebookLastRequest) > 1500
                    || facebookAd == null;
    }

    /**
     * Stops the load chain and hides the frame. The current Facebook ad loses its listener so its
     * callbacks no longer reach FacebookListener, while AdMob callbacks are stopped by the
     * adLoading check.
     */
    public void hideAd() {
        adLoading = false;
        setVisibility(View.GONE);

        if (facebookAd != null)
            facebookAd.setAdListener(null);
    }

    /**
     * A call while a load is in progress is ignored. The order is reread for each new load, and
     * starting from emptyAd makes nextAdType pick the first listed provider.
     */
    public void showAds(Context context) {
        if (isScreenSmall()) {
            if (listener != null) {
                hideAd();
                listener.onNoAd();
            }
        } else {
            if (!isAdLoading()) {
                adLoading = true;
                readAdTypes();
                loadAd(context, emptyAd);
            }
        }
    }

    /**
     * Destroys the held AdMob ads and the unified ad view; the Facebook ad and the frame's
     * visibility are left as they are.
     */
    public void releaseAds() {
        if (admobListener != null)
            admobListener.destroyAds();

        if (unifiedAdView != null) {
            unifiedAdView.destroy();
            unifiedAdView = null;
        }
    }

    public boolean isAdLoading() {
        return adLoading;
    }

    public void setSmartNativeAdListener(SmartNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Receives Facebook callbacks for one request; a failure falls back to the provider after
     * facebook in the configured order.
     */
    private class FacebookListener implements NativeAdListener {
        private Context context;

        private FacebookListener(Context context) {
            this.context = context;
        }

        /**
         * Hiding both containers first means a result arriving after hideAd leaves them hidden.
         * The ad's earlier registration is removed before its views are registered again.
         */
        private void showFacebookAd(Ad ad, NativeAd nativeAd) {
            hideAdViews();
            if (!isAdLoading())
                return;

            if (facebookView != null) {
                facebookView.setVisibility(VISIBLE);

                AdIconView  imageLarge =
                            facebookView.findViewById(R.id.imageLarge);
                Button buttonCallToAction =
                            facebookView.findViewById(R.id.buttonCallToAction);
                TextView textTitle =
                            facebookView.findViewById(R.id.textTitle);
                TextView textBody =
                            facebookView.findViewById(R.id.textBody);

                LinearLayout linearAdChoices =
                        facebookView.findViewById(R.id.linearAdChoices);

                AdIconView imageIcon =
                            facebookView.findViewById(R.id.imageIcon);

                if (nativeAd != null) {
                    nativeAd.unregisterView();

                    buttonCallToAction.setText(nativeAd.getAdCallToAction());

                    String adTitle = nativeAd.getAdvertiserName();
                    // Long advertiser names get the extra line: a 25-character name gives the
                    // title two lines and the body one, a 12-character name gives one and two. An
                    // empty name leaves the title text and line limits as they were.
                    if (!TextUtils.isEmpty(adTitle)) {
                        if (adTitle.length() > 20) {
                            // Reverse the title and the body
                            textTitle.setMaxLines(2);
                            textBody.setMaxLines(1);
                        } else {
                            textTitle.setMaxLines(1);
                            textBody.setMaxLines(2);
                        }

                        textTitle.setText(adTitle);
                    }
                    textBody.setText(nativeAd.getAdBodyText());

                    AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                    // Clearing first keeps a single AdChoices view when the layout is reused for a
                    // later ad.
                    linearAdChoices.removeAllViews();
                    linearAdChoices.addView(adChoicesView);

                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(imageLarge);
                    clickableViews.add(imageIcon);
                    clickableViews.add(buttonCallToAction);
                    clickableViews.add(textTitle);
                    clickableViews.add(textBody);

                    // imageLarge serves as the media view and imageIcon as the icon view; all five
                    // listed views respond to clicks.
                    nativeAd.registerViewForInteraction(facebookView, imageLarge, imageIcon, clickableViews);

                    if (listener != null)
                        listener.onAdLoaded(ad, fbAd);
                }
            }
        }
        @Override
        public void onError(Ad ad, AdError adError) {
            if (isAdLoading())
                loadAd(context, fbAd);
        }

        @Override
        public void onAdLoaded(Ad ad) {
             // Only the ad from the most recent request is shown, so a load finishing for an ad
             // already replaced by a newer request is ignored.
             if (facebookAd != null && facebookAd == ad)
                showFacebookAd(ad, facebookAd);
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Do nothing
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Do nothing
        }

        @Override
        public void onMediaDownloaded(Ad ad) {
            // Do nothing
        }
    }
}
