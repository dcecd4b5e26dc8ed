/*
 * Gives the rest of the app one static entry point for its settings, with every public method
 * except isSimulatedPurchaseEnabled forwarding to a single lazily created Config. Here that Config
 * is always a DefaultConfig, so most answers are read live from the remote configuration and a few
 * are constants fixed for the build. isSimulatedPurchaseEnabled skips the Config and asks
 * PurchaseSettings instead, and getStoreUrl combines two lookups. Until applyRemoteDefaults or
 * fetchRemoteConfig has registered the bundled defaults, the remote-backed getters return the
 * remote library's own fallbacks of false, 0 or an empty string.
 */
package com.fenlerel.config;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenlerel.msdict.store.Distributor;

public class AppConfig
{
    /**
     * Shared Config behind every accessor; it stays null until the first getInstance call and is
     * not replaced afterwards, because getInstance assigns it only while it is still null.
     */
    private static Config instance;

    public static String getCommercialScreenType()
    {
        return getInstance().getCommercialScreenType();
    }

    public static boolean isTranslatorCardEnabled()
    {
        return getInstance().isTranslatorCardEnabled();
    }

    public static boolean isFixedWotdEnabled()
    {
        return getInstance().isFixedWotdEnabled();
    }

    public static String getDictsWithRemoveAds()
    {
        return getInstance().getDictsWithRemoveAds();
    }

    public static Distributor getStoreType()
    {
        return getInstance().getStoreType();
    }

    public static String getStoreUrlPrefix()
    {
        return getInstance().getStoreUrlPrefix();
    }

    /**
     * Fixed per build, not remote: DefaultConfig answers false here. It also gives constants for
     * isStoreBuild, isDefaultEnabled, isDefaultVisible, isRemoteConfigEnabled, isPremiumAvailable,
     * the store type and the URL prefix.
     */
    public static boolean isFreeBuild()
    {
        return getInstance().isFreeBuild();
    }

    public static boolean isDefaultEnabled()
    {
        return getInstance().isDefaultEnabled();
    }

    public static boolean isDefaultVisible()
    {
        return getInstance().isDefaultVisible();
    }

    public static boolean isHindiCardEnabled()
    {
        return getInstance().isHindiCardEnabled();
    }

    public static boolean isHomeRateEnabled()
    {
        return getInstance().isHomeRateEnabled();
    }

    public static String getInappType()
    {
        return getInstance().getInappType();
    }

    public static String getInterstitialType()
    {
        return getInstance().getInterstitialType();
    }

    public static String getLookupHelpShowDisable()
    {
        return getInstance().getLookupHelpShowDisable();
    }

    public static String getOfferApps()
    {
        return getInstance().getOfferApps();
    }

    public static boolean isOnStartBuyScreenEnabled()
    {
        return getInstance().isOnStartBuyScreenEnabled();
    }

    public static boolean isOnStartOfferAppEnabled()
    {
        return getInstance().isOnStartOfferAppEnabled();
    }

    public static boolean isOnStartRemoveAdsEnabled()
    {
        return getInstance().isOnStartRemoveAdsEnabled();
    }

    public static String getPaymentMethod()
    {
        return getInstance().getPaymentMethod();
    }

    public static String getPersonaNotificationDiscount()
    {
        return getInstance().getPersonaNotificationDiscount();
    }

    public static String getPersonalPromoBody()
    {
        return getInstance().getPersonalPromoBody();
    }

    public static boolean isRemoteConfigEnabled()
    {
        return getInstance().isRemoteConfigEnabled();
    }

    public static int getPersonalPromoInterval()
    {
        return getInstance().getPersonalPromoInterval();
    }

    public static String getPersonalPromoTitle()
    {
        return getInstance().getPersonalPromoTitle();
    }

    public static String getPremiumCards()
    {
        return getInstance().getPremiumCards();
    }

    public static boolean isRateDialogEnabled()
    {
        return getInstance().isRateDialogEnabled();
    }

    /**
     * Remote integers such as this one reach callers after RemoteConfig.getInt narrows the stored
     * long to int.
     */
    public static int getAdFreeDaysFc()
    {
        return getInstance().getAdFreeDaysFc();
    }

    /**
     * Needs a Context because DefaultConfig takes the name from the application context, so any
     * context belonging to the app gives the same answer.
     */
    public static String getAppPackageName(Context context)
    {
        return getInstance().getAppPackageName(context);
    }

    /**
     * Returns at once while the fetch runs in the background; a non-null callback hears onSuccess
     * only after the fetched values are activated, or onFailure if the fetch fails.
     */
    public static void fetchRemoteConfig(ConfigCallback callback)
    {
        getInstance().fetchRemoteConfig(callback);
    }

    public static int getRateInterval()
    {
        return getInstance().getRateShowFirst();
    }

    public static int getRateShowFirst()
    {
        return getInstance().getRateInterval();
    }

    /**
     * Registers the bundled defaults without any network fetch, so later reads return those
     * defaults until a fetch has been activated.
     */
    public static void applyRemoteDefaults()
    {
        getInstance().applyRemoteDefaults();
    }

    public static boolean isStoreBuild()
    {
        return getInstance().isStoreBuild();
    }

    public static boolean isUserNotSpend()
    {
        return getInstance().isUserNotSpend();
    }

    public static int getWebCheckoutTimeout()
    {
        return getInstance().getWebCheckoutTimeout();
    }

    /**
     * Creates the single DefaultConfig on first use. The unlocked null test skips the lock once
     * the object exists, and the second test inside the lock stops two threads that both saw null
     * from each creating an object.
     */
    private static Config getInstance()
    {
        if (instance == null)
        {
            synchronized (AppConfig.class)
            {
                if (instance == null)
                    instance = new DefaultConfig();
            }
        }
        return instance;
    }

    public static int getAdFreeDaysMedia()
    {
        return getInstance().getAdFreeDaysMedia();
    }

    /**
     * Appends the package name directly to the prefix with no separator; for package
     * com.example.dict the result is the prefix followed immediately by com.example.dict, so the
     * prefix must already end with the query parameter.
     */
    public static String getStoreUrl(Context context)
    {
        return getInstance().getStoreUrlPrefix() + getAppPackageName(context);
    }

    public static int getAdFreeDaysOffice()
    {
        return getInstance().getAdFreeDaysOffice();
    }

    /**
     * The answer comes from a settings provider in another package and is read again on every
     * call. It is false whenever that provider is missing, signed differently or lacks the
     * setting.
     */
    public static boolean isSimulatedPurchaseEnabled(@NonNull Context context)
    {
        return PurchaseSettings.isSimulatedPurchase(context);
    }

    public static int getAdFreeDaysQpdf()
    {
        return getInstance().getAdFreeDaysQpdf();
    }

    public static int getAdFreeDaysTranslator()
    {
        return getInstance().getAdFreeDaysTranslator();
    }

    public static int getArticleDownloadFirst()
    {
        return getInstance().getArticleDownloadFirst();
    }

    public static int getArticleGoPremiumFirst()
    {
        return getInstance().getArticleGoPremiumFirst();
    }

    public static int getArticleInterstitialFirst()
    {
        return getInstance().getArticleInterstitialFirst();
    }

    public static int getArticleLicenseFirst()
    {
        return getInstance().getArticleLicenseFirst();
    }

    public static String getArticleNativeAd()
    {
        return getInstance().getArticleNativeAd();
    }

    public static int getArticleOfferAppFirst()
    {
        return getInstance().getArticleOfferAppFirst();
    }

    public static int getArticlePopupInterval()
    {
        return getInstance().getArticlePopupInterval();
    }

    public static int getArticleRateFirst()
    {
        return getInstance().getArticleRateFirst();
    }

    public static int getArticleRemoveAdsFirst()
    {
        return getInstance().getArticleRemoveAdsFirst();
    }

    public static String getArticlePopupTypes()
    {
        return getInstance().getArticlePopupTypes();
    }

    public static String getBannerType()
    {
        return getInstance().getBannerType();
    }

    public static String getBulkNotificationBigPicture()
    {
        return getInstance().getBulkNotificationBigPicture();
    }

    public static String getBulkNotificationDate()
    {
        return getInstance().getBulkNotificationDate();
    }

    public static String getBulkNotificationDiscount()
    {
        return getInstance().getBulkNotificationDiscount();
    }

    public static boolean isPremiumAvailable()
    {
        return getInstance().isPremiumAvailable();
    }

    public static String getBulkNotificationInapp()
    {
        return getInstance().getBulkNotificationInapp();
    }

    public static String getBulkNotificationTargetScreen()
    {
        return getInstance().getBulkNotificationTargetScreen();
    }

    public static String getBulkNotificationText()
    {
        return getInstance().getBulkNotificationText();
    }

    public static String getBulkNotificationTitle()
    {
        return getInstance().getBulkNotificationTitle();
    }

    public static String getBulkNotificationType()
    {
        return getInstance().getBulkNotificationType();
    }

    public static boolean isCardPremiumInArticle()
    {
        return getInstance().isCardPremiumInArticle();
    }

    public static boolean isBulkNotificationEnabled()
    {
        return getInstance().isBulkNotificationEnabled();
    }

    public static boolean isPersonalPromoEnabled()
    {
        return getInstance().isPersonalPromoEnabled();
    }
}
