/*
 * Loads native ads of two formats, content and app install, through the Google Mobile Ads AdLoader
 * and keeps the latest one in the shared NativeAdStore. It tells an AdViewCallback about it,
 * passing the headline, body and an icon bitmap downloaded on a new thread. Later, createAdView
 * builds a view from the stored ad when the device is online, or a house banner otherwise. Static
 * helpers decide whether ads are enabled, from the ad unit ids in DictionaryManager and the
 * billing and offer state, and create the AdProvider lazily. State shared across calls: the
 * singleton instance with its listener and appContext, and the NativeAdStore.
 */
package com.fenlerel.msdict.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.billing.Billing;
import com.fenlerel.monetization.AdProvider;
import com.fenlerel.monetization.AdProviderImpl;
import com.fenlerel.monetization.NativeAdStore;
import com.fenlerel.msdict.activation.OfferState;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.offers.util.OfferHelper;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class AdManager extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
        NativeContentAd.OnContentAdLoadedListener {

    /**
     * May be null; every callback checks it before use.
     */
    private AdViewCallback listener;
    /**
     * Created in the static initializer with no listener, so callers must call setListener to
     * receive callbacks.
     */
    private static AdManager instance;
    private long loadStartTime;
    /**
     * volatile so the double-checked locking in getMonetizationProvider publishes a fully built
     * object.
     */
    private static volatile AdProvider monetizationProvider;

    static {

        instance = new AdManager();
    }

    private static Bitmap loadBitmap(URL url) {
        // Decodes at a sample size aimed at roughly 100 by 100 pixels.
        return downloadBitmap(url, 100, 100);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at least the requested
     * size. Example: 800 wide by 600 high with a 100x100 request halves to 400x300; size 2 gives
     * 200/150, size 4 gives 100/75, and 75 < 100 stops it at 4, so the decode comes out 200x150.
     * Images no larger than requested get 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options,
                                           int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads the URL twice: first to decode only the bounds, then to download all the bytes and
     * decode them with the computed sample size. It does network I/O, so it must run off the main
     * thread; the callers here use new threads. Any exception is printed and gives null.
     */
    public static Bitmap downloadBitmap(URL url, int defaultWidth, int defaultHeight) {

        InputStream is = null;
        byte[] imageBytes;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            is = url.openStream();
            BitmapFactory.decodeStream(is, null, options);
            // The bounds-only stream is closed here because the variable is reassigned; the
            // finally block closes only the second stream.
            is.close();
            options.inSampleSize = calculateSampleSize(options, defaultWidth, defaultHeight);
            options.inJustDecodeBounds = false;
            is = url.openStream();
            imageBytes = IOUtils.toByteArray(is);
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        } catch (Exception io) {
            io.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                }
        }
        return null;
    }

    /**
     * Replaces a null view with the go-premium banner, sized by AbsListView.LayoutParams so it
     * fits as a list row; a non-null view is returned unchanged.
     */
    private View wrapAdView(final Context context, View adView, int width, int height) {
        if (adView == null) {
            // the house ad: the go-premium banner, as the banner shows it when no network has an ad
            ImageView houseAd = new ImageView(context);
            houseAd.setImageResource(R.drawable.banner_go_premium);
            houseAd.setLayoutParams(new AbsListView.LayoutParams(width, height));
            adView = houseAd;
        }
        return adView;
    }

    public static AdManager getInstance() {
        return instance;
    }

    private AdManager() {
        this(null);
    }

    public AdManager(AdViewCallback listener) {
        this.listener = listener;
        loadStartTime = 0;
    }

    public void setListener(AdViewCallback listener) {
        this.listener = listener;
    }

    /**
     * Requests a native ad of the dictionary's list ad unit for the search list; this object gets
     * it and keeps it in NativeAdStore.
     */
    public void loadAd(Context context) {
        // Keeps the application context rather than the caller's, so the callbacks hold no
        // reference to an activity.
        appContext = context.getApplicationContext();
        loadStartTime = System.currentTimeMillis();
        // Registers this object for both formats and for failures. Results arrive later through
        // onContentAdLoaded, onAppInstallAdLoaded or onAdFailedToLoad.
        new AdLoader.Builder(context, DictionaryManager.getInstance(context).getAdUnitIdList())
                .forContentAd(this).forAppInstallAd(this).withAdListener(this).build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * Null until the first loadAd, so callbacks can pass a null context.
     */
    @Nullable
    private Context appContext;

    public boolean hasLoadedAd() {
        return NativeAdStore.getInstance().getContentAd() != null
                || NativeAdStore.getInstance().getInstallAd() != null;
    }

    /**
     * A loaded ad while online; otherwise (the MSAd path) wrapAdView gives the house ad in its
     * place.
     */
    public View createAdView(Context context, int width, int height) {
        String adSource = getAdSource(context);
        View ad = null;
        // getAdSource returns only these two values. The house ad therefore appears whenever no ad
        // is stored or the device is offline.
        if (adSource.equals("GoogleAd")) {
            ad = createGoogleAdView(context);
        } else if (adSource.equals("MSAd")) {
            ad = wrapAdView(context, null, width, height);
        }
        return ad;
    }

    public View createGoogleAdView(Context context) {
        // A content ad is preferred when both formats are stored; the result is null when neither
        // is.
        View ad = null;
        NativeContentAd contentAd = NativeAdStore.getInstance().getContentAd();
        NativeAppInstallAd installAd = NativeAdStore.getInstance().getInstallAd();
        if (contentAd != null) {
            ad = View.inflate(context, R.layout.native_ad_content, null);

            NativeContentAdView adView = ad.findViewById(
                    R.id.native_ad_layout);
            populateContentAdView(contentAd, adView);
        } else if (installAd != null) {
            ad = View.inflate(context, R.layout.native_ad_install, null);

            NativeAppInstallAdView adView = ad.findViewById(
                    R.id.ad_install_native);
            populateInstallAdView(installAd, adView);
        }

        return ad;
    }

    public String getAdSource(Context context) {
        boolean isNetworkAvailable = AppUtils.isOnline(context);
        // Example: a stored ad while AppUtils.isOnline is false still gives "MSAd".
        return hasLoadedAd()
                && isNetworkAvailable ? "GoogleAd" : "MSAd";
    }


    @Override
    public void onAdFailedToLoad(int errorCode) {

        super.onAdFailedToLoad(errorCode);
        // Failures reach the listener as onAdUnavailable, carrying the application context saved
        // by loadAd.
        if (listener != null) {
            listener.onAdUnavailable(appContext);
        }
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAppInstallAdLoaded(final NativeAppInstallAd ad) {
        // Stored at once on the callback thread. The worker then stores it again under the lock
        // and clears the content ad, so only one format stays stored.
        NativeAdStore.getInstance().setInstallAd(ad);
        try {
            // Any exception while reading the icon, headline or body is printed, and no callback
            // happens; the ad remains stored.
            final URL iconUrl = new URL(ad.getIcon().getUri().toString());
            final String headline = ad.getHeadline().toString();
            final String body = ad.getBody().toString();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Both load handlers lock this manager, so their set-and-clear pairs never
                    // interleave.
                    synchronized (AdManager.this) {
                        NativeAdStore.getInstance().setInstallAd(ad);
                        NativeAdStore.getInstance().setContentAd((NativeContentAd) null);
                    }
                    // load bitmap
                    Bitmap iconBitMap = loadBitmap(iconUrl);
                    if (AdManager.this.listener != null) {
                        // onAdReady runs on the worker thread, not the main thread, so UI work in
                        // the listener has to switch threads. Install ads pass action type 302 and
                        // content ads pass 301.
                        AdManager.this.listener.onAdReady(appContext, headline,
                                body, iconBitMap, 302);
                    }
                }
            };
            new Thread(r).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onContentAdLoaded(final NativeContentAd ad) {

        NativeAdStore.getInstance().setContentAd(ad);
        final String headline = ad.getHeadline().toString();
        final String body = ad.getBody().toString();
        NativeAd.Image logo = ad.getLogo();
        // With no logo, the first of the ad's images is used; getImages is assumed non-null.
        if (logo == null) {
            List<NativeAd.Image> images = ad.getImages();
            if (images.size() > 0) {
                logo = images.get(0);
            }

        }
        if (logo != null) {
            try {
                final URL logoUrl = new URL(logo.getUri().toString());
                Runnable r = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            synchronized (AdManager.this) {
                                NativeAdStore.getInstance().setContentAd(ad);
                                NativeAdStore.getInstance().setInstallAd((NativeAppInstallAd) null);
                            }
                            // load bitmap
                            Bitmap iconBitMap = loadBitmap(logoUrl);
                            if (AdManager.this.listener != null) {
                                AdManager.this.listener.onAdReady(appContext, headline,
                                        body, iconBitMap, 301);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The logo is downloaded on a new thread. Any exception inside it is printed, and
                // then no callback happens.
                new Thread(r).start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (this.listener != null) {
            this.listener.onAdReady(appContext, headline,
                    body, null, 301);
        }

    }

    /**
     * Binds the advertiser, headline, call to action and first image into the view. setNativeAd
     * comes last, after every asset view is registered.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));

        adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));
        nativeContentAd.getHeadline().toString();

        TextView advertiser = ((TextView) adView.getAdvertiserView());
        advertiser.setText(nativeContentAd.getAdvertiser());
        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getCallToActionView()).setText(
                nativeContentAd.getCallToAction());

        List<NativeAd.Image> images = nativeContentAd.getImages();
        if (images.size() > 0) {
            // The image view is registered only when the ad has an image.
            adView.setImageView(adView.findViewById(R.id.ad_content_icon));
            NativeAd.Image icon = images.get(0);
            ImageView iconView = (ImageView) adView.getImageView();
            iconView.setImageDrawable(icon.getDrawable());
        }


        adView.setNativeAd(nativeContentAd);
    }

    /**
     * Looks up every asset view, fills it from the ad and registers it with the
     * NativeAppInstallAdView before setNativeAd.
     */
    private void populateInstallAdView(NativeAppInstallAd appInstallAd,
                                       NativeAppInstallAdView adView) {


        TextView headline = adView.findViewById(R.id.ad_install_text_headline);
        TextView body = adView.findViewById(R.id.ad_install_text_body);
        ImageView icon = adView.findViewById(R.id.ad_install_image_icon);
        Button button = adView.findViewById(R.id.ad_install_button);
        ImageView imageGooglePlay = adView.findViewById(R.id.imageGooglePlay);
        RatingBar rating = adView.findViewById(R.id.ad_install_rating);

        if (appInstallAd.getImages() != null && appInstallAd.getImages().size() > 0) {
            NativeAd.Image installImage = appInstallAd.getImages().get(0);


        } else {
            NativeAd.Image installImage = appInstallAd.getIcon();

        }

        headline.setText(appInstallAd.getHeadline());
        body.setText(appInstallAd.getBody());
        icon.setImageDrawable(appInstallAd.getIcon().getDrawable());
        button.setText(appInstallAd.getCallToAction());

        // The store badge shows only when the store string is exactly "Google Play"; INVISIBLE
        // keeps its layout space.
        if ("Google Play".equals(appInstallAd.getStore()))
            imageGooglePlay.setVisibility(View.VISIBLE);
        else
            imageGooglePlay.setVisibility(View.INVISIBLE);

        appInstallAd.getPrice();

        if (appInstallAd.getStarRating() != null) {
            rating.setVisibility(View.VISIBLE);
            // The Double rating goes through toString and Float.valueOf, because RatingBar takes a
            // float.
            rating.setRating(Float.valueOf(appInstallAd.getStarRating().toString()));

        } else {
            rating.setVisibility(View.INVISIBLE);
        }

        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setIconView(icon);
        adView.setCallToActionView(button);
        adView.setStarRatingView(rating);
        adView.setNativeAd(appInstallAd);
    }

    public static boolean isAdEnabled(final Context c) {
        final String primaryKey = DictionaryManager.getInstance(c).getAdUnitId();
        final String secondaryKey = DictionaryManager.getInstance(c).getFacebookAdUnitId();

        // Ads stay off only when both ids are empty; one non-empty id is enough to go on to
        // shouldShowAds.
        boolean hasDictionaryKeysMissing = TextUtils.isEmpty(primaryKey) && TextUtils.isEmpty(secondaryKey);

        boolean adEnabled = !hasDictionaryKeysMissing;
        if (adEnabled) {
            adEnabled = shouldShowAds(c);
        }

        return adEnabled;
    }

    public static AdProvider getMonetizationProvider() {
        // Double-checked lazy creation: the unlocked check skips the lock once the provider
        // exists, and the locked check stops two threads from both creating one.
        if (monetizationProvider == null) {
            synchronized(AdManager.class) {
                if (monetizationProvider == null) {
                    monetizationProvider = new AdProviderImpl();
                }
            }
        }
        return monetizationProvider;
    }

    public static boolean hasPrimaryAdConfig(Context context) {
        // Each has*AdConfig is true when its id in DictionaryManager is non-empty.
        return !TextUtils.isEmpty(DictionaryManager.getInstance(context).getAdmobNativeAdId());
    }
    public static boolean hasSecondaryAdConfig(Context context) {
        return !TextUtils.isEmpty(DictionaryManager.getInstance(context).getNativeAdUnitId());
    }

    public static boolean hasTertiaryAdConfig(Context context) {
        return !TextUtils.isEmpty(DictionaryManager.getInstance(context).getAdUnitIdArticle());
    }

    /**
     * Returns true only when Billing.needsPurchaseDialog is true and
     * OfferState.notifyOfferIfNeeded returns false. A null context gives false.
     * OfferHelper.prepare and notifyOfferIfNeeded run on every call, including every isAdEnabled
     * check.
     */
    public static boolean shouldShowAds(Context context) {
        if (context != null) {
            OfferHelper offerHelper = new OfferHelper();
            boolean shouldShowOfferesAtStartup = Billing.needsPurchaseDialog(context);

            offerHelper.prepare(context);
            boolean showingSpecialOfferer = OfferState.notifyOfferIfNeeded(context);
            if (!showingSpecialOfferer && shouldShowOfferesAtStartup) {
                return true;
            }
        }

        return false;
    }

    /**
     * The context in either callback may be null when no load has stored one.
     */
    public interface AdViewCallback {
        public void onAdUnavailable(@Nullable Context context);
        public void onAdReady(@Nullable Context context, String title, String description, Bitmap bitmap, int actiontype);
    }
}
