/*
 * Keeps at most one interstitial ad ready from either AdMob or Facebook, choosing the network from
 * a dash-separated order read from AppConfig. preload resolves that order and starts a load, which
 * first clears currentNetwork to None. The SDK load callbacks then set currentNetwork to the
 * network that finished. Failure callbacks call loadNetwork with the failed network, so the next
 * entry in the order is tried. show displays whatever getLoadedNetwork confirms as loaded, resets
 * the state and then preloads again; timestamps and currentNetwork are shared by the public
 * methods, this class as Facebook listener, and the inner AdMobListener.
 */
package com.fenlerel.monetization;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.support.AdManager;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslate;

/**
 * Acts as the Facebook interstitial listener itself, so each Facebook ad made by loadFacebook
 * reports into this instance.
 */
public class InterstitialAdManager implements InterstitialAdListener {

    private InterstitialAd admobInterstitial;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    /**
     * Names split from the AppConfig interstitial setting, e.g. "admob-facebook" becomes {"admob",
     * "facebook"}; null when the setting is empty.
     */
    private String[] networkOrder;
    /**
     * Milliseconds of the latest load request per network, 0 before any; they drive the 30-minute
     * expiry and the 5000 ms reload gap.
     */
    private long admobLoadTime, facebookLoadTime;
    /**
     * Network whose ad has finished loading; None while nothing is loaded or a new load is in
     * flight.
     */
    private AdNetwork currentNetwork;
    private Context context;


    public InterstitialAdManager(Context context) {
        this.context = context;

        admobLoadTime = facebookLoadTime = 0;
        currentNetwork = AdNetwork.None;
    }

    /**
     * Marks no ad as ready so the next preload does not return early; the ad objects themselves
     * are kept.
     */
    public void reset() {
        currentNetwork = AdNetwork.None;
    }


    public void preload(Context context) {
        AdNetwork network;
        // Skips loading only while a loaded ad exists, was requested under 30 minutes ago and ads
        // are still wanted.
        if (hasCurrentNetwork() && !isCacheExpired() && AppUtils.shouldShowAds(context)) return;

        // Reread on each call so a changed AppConfig setting takes effect on the next preload.
        loadNetworkOrder();

        // "none" is not in the order, so resolution starts from the first entry: for
        // "admob-facebook" it tries "admob" first.
        network = pickNetwork("none");

        if (network == AdNetwork.Facebook) {
            loadFacebook();
        } else if (network == AdNetwork.AdMob) {
            loadAdMob();
        }
    }

    /**
     * Detaches listeners so no callback reaches this manager, and nulls both ads so the canLoad
     * checks treat them as never loaded.
     */
    public void release() {
        if (this.admobInterstitial != null)
            this.admobInterstitial.setAdListener(null);

        if (this.facebookInterstitial != null) {
            this.facebookInterstitial.setAdListener(null);
            this.facebookInterstitial.destroy();
        }

        this.admobInterstitial = null;
        this.facebookInterstitial = null;
    }


    public boolean show(Context context) {
        boolean displayed = true;

        // None when ads are disabled, no order is configured, or the current network's ad has not
        // reported loaded.
        AdNetwork network = getLoadedNetwork();
        if (network == AdNetwork.AdMob) {
            this.admobInterstitial.show();
        } else if (network == AdNetwork.Facebook) {
            this.facebookInterstitial.show();
        } else {
            // Nothing to show, so both ads are dropped and preload starts from fresh objects.
            release();
            displayed = false;
        }

        // A displayed ad is spent; clearing currentNetwork lets the following preload pass its
        // early return.
        if (displayed)
            reset();

        // Runs on both paths, so every call to show queues the next ad.
        preload(context);
        return displayed;
    }


    private boolean hasCurrentNetwork() {
        return currentNetwork != AdNetwork.None;
    }

    private boolean isCacheExpired() {
        long timestamp = System.currentTimeMillis();
        // For None, time stays -1, which is never above the limit, so no expiry is reported.
        long time = -1;

        switch (currentNetwork) {
            case AdMob:
                time = timestamp - admobLoadTime;
                break;

            case Facebook:
                time = timestamp - facebookLoadTime;
                break;
        }

        // 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
        final long AD_EXPIRATION_TIME = 30 * 60 * 1000; //ms

        return time > AD_EXPIRATION_TIME;
    }


    /**
     * AdMob may load when an ad unit id exists and either no AdMob object exists yet or the last
     * request was over 5 * 1000 = 5000 ms ago; a request 3 s earlier blocks a new one.
     */
    private boolean canLoadAdMob() {
        String adId = DictionaryManager.getInstance(context).getInterstitialAdUnitId();

        long const5min = 5 * 1000; //ms
        long spentTime = System.currentTimeMillis() - admobLoadTime;
        boolean validId, notLoaded, waitedEnough;

        validId = adId != null;

        notLoaded = admobInterstitial == null;

        waitedEnough = (!notLoaded) && spentTime > const5min;

        return validId && (notLoaded || waitedEnough);
    }

    /**
     * Like canLoadAdMob, but an existing Facebook ad that already reports loaded blocks a reload
     * however old it is.
     */
    private boolean canLoadFacebook() {
        String bannerId = DictionaryManager.getInstance(context).getFacebookInterstitialId();

        long const5min = 5 * 1000;
        long spentTime = System.currentTimeMillis() - facebookLoadTime;
        boolean validId, notLoaded, waitedEnough;

        validId = bannerId != null;

        notLoaded = facebookInterstitial == null;

        waitedEnough = (!notLoaded) && (!facebookInterstitial.isAdLoaded())
                && spentTime > const5min;

        return validId && (notLoaded || waitedEnough);
    }

    private AdNetwork getLoadedNetwork() {
        AdNetwork result = AdNetwork.None;

        boolean applicable = AppUtils.shouldShowAds(context) && AdManager.isAdEnabled(context);
        if (!applicable || networkOrder == null) return result;

        // Lowercased enum names give "admob", "facebook" or "none", matching the order strings;
        // "none" falls through to the None result.
        String network = currentNetwork.name().toLowerCase();

        switch (network) {
            case "admob":
                if (admobInterstitial != null && admobInterstitial.isLoaded())
                    result = AdNetwork.AdMob;
                break;

            case "facebook":
                if (facebookInterstitial != null && facebookInterstitial.isAdLoaded())
                    result = AdNetwork.Facebook;
                break;
        }

        return result;
    }


    /**
     * Used by the failure callbacks to pick the next allowed network after the failed one; AdMob
     * still passes canLoadAdMob, Facebook loads without its check. With an order of only
     * "facebook", the next entry wraps round to "facebook" itself.
     */
    private void loadNetwork(String excludedNetwork) {
        String preferredNetwork;
        preferredNetwork = resolveNetwork(context, excludedNetwork);

        switch (preferredNetwork) {
            case "admob":
                if (canLoadAdMob())
                    loadAdMob();
                break;

            case "facebook":
                loadFacebook();
                break;

            default:
                break;
        }
    }

    private void loadAdMob() {
        String adId = DictionaryManager.getInstance(context).getInterstitialAdUnitId();

        admobInterstitial = new InterstitialAd(context);
        AdMobListener adMobListener = new AdMobListener(admobInterstitial);
        admobInterstitial.setAdListener(adMobListener);
        admobInterstitial.setAdUnitId(adId);
        admobInterstitial.setImmersiveMode(true);

        // Cleared before the request so show cannot use the previous ad while the new one loads;
        // AdMobListener.onAdLoaded sets it again.
        currentNetwork = AdNetwork.None;
        AdRequest request = new AdRequest.Builder().build();
        admobInterstitial.loadAd(request);

        // Stamped at request time, so expiry and the reload gap count from the request, not its
        // completion.
        admobLoadTime = System.currentTimeMillis();
    }

    private void loadFacebook() {
        String bannerId = DictionaryManager.getInstance(context).getFacebookInterstitialId();

        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }

        facebookInterstitial = new com.facebook.ads.InterstitialAd(context, bannerId);
        facebookInterstitial.setAdListener(this);

        // As with AdMob, readiness waits for onAdLoaded below.
        currentNetwork = AdNetwork.None;
        facebookInterstitial.loadAd();

        facebookLoadTime = System.currentTimeMillis();
    }

    private void loadNetworkOrder() {
        String ads_config = AppConfig.getInterstitialType();
        networkOrder = null;
        if (!TextUtils.isEmpty(ads_config)) {
            networkOrder = ads_config.split("-");
        }
    }

    /**
     * Returns the entry after the given name, wrapping to the first; a name not in the order gives
     * index -1 and so the first entry. In {"admob","facebook"}, "facebook" yields "admob".
     */
    private String nextInOrder(String currentNetwork) {
        if (networkOrder == null || currentNetwork == null)
            return currentNetwork;

        int index = -1;
        for (int i = 0; i < networkOrder.length; i++) {
            if (currentNetwork.equals(networkOrder[i])) {
                index = i;
                break;
            }
        }

        if (index < networkOrder.length - 1)
            return networkOrder[index + 1];
        else
            return networkOrder[0];
    }

    // Walks the configured order after the given network until an allowed one is found
    private String resolveNetwork(Context context, String network) {
        // Stops after networkOrder.length steps; "admob" is always allowed, "facebook" only with
        // AdManager.hasTertiaryAdConfig, other names are skipped. "facebook-admob" without that
        // config tries facebook, then admob, and returns "admob".
        int round = 0;
        boolean success = false;

        while (!success && networkOrder != null && round < networkOrder.length) {
            round++;

            network = nextInOrder(network);

            switch (network) {
                case "admob":
                    success = true;
                    break;

                case "facebook":
                    success = AdManager.hasTertiaryAdConfig(context);
                    break;

                default:
                    success = false;
                    break;
            }
        }

        return success ? network : "none";
    }

    /**
     * Returns None when ads are not applicable, no network resolves, or that network's canLoad
     * check refuses; preload then starts no load.
     */
    private AdNetwork pickNetwork(String startingNetwork) {
        AdNetwork result = AdNetwork.None;

        boolean applicable = AppUtils.shouldShowAds(context) && AdManager.isAdEnabled(context);
        if (!applicable) return result;

        String preferredNetwork;
        preferredNetwork = resolveNetwork(context, startingNetwork);

        switch (preferredNetwork) {
            case "admob":
                if (canLoadAdMob())
                    result = AdNetwork.AdMob;
                break;

            case "facebook":
                if (canLoadFacebook())
                    result = AdNetwork.Facebook;
                break;

            default:
                break;
        }
        return result;
    }


    /**
     * Marks Facebook as the ready network for getLoadedNetwork.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        currentNetwork = AdNetwork.Facebook;
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    /**
     * Tells TapToTranslate the interstitial closed.
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
        TapToTranslate.onInterstitialClosed(context);
    }

    /**
     * Moves to the network after "facebook" in the order.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        loadNetwork("facebook");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }


    /**
     * Updates the outer manager's state for one AdMob ad, keeping that ad so reload requests
     * target the same object.
     */
    @SuppressLint("MissingPermission")
    private class AdMobListener extends AdListener {

        InterstitialAd interstitial;

        private AdMobListener(InterstitialAd ad) {
            this.interstitial = ad;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            currentNetwork = AdNetwork.AdMob;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // Moves to the network after "admob" in the order.
            loadNetwork("admob");
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            // A new ad is requested into the same object on leaving, opening and closing;
            // currentNetwork is not cleared by these reloads.
            AdRequest request = new AdRequest.Builder().build();
            interstitial.loadAd(request);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AdRequest request = new AdRequest.Builder().build();
            interstitial.loadAd(request);
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AdRequest request = new AdRequest.Builder().build();
            interstitial.loadAd(request);
            TapToTranslate.onInterstitialClosed(context);
        }

    }

    /**
     * None means nothing loaded; lowercased names match the order strings.
     */
    enum AdNetwork {
        AdMob,
        Facebook,
        None,
    }
}
