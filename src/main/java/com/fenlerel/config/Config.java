/*
 * Declares the settings the rest of the app reads: on/off switches as booleans, counts, days and
 * intervals as ints, the other settings as strings, and the store as a Distributor. Two members
 * read nothing: fetchRemoteConfig loads remote values and applyRemoteDefaults resets them.
 */
package com.fenlerel.config;

import android.content.Context;

import com.fenlerel.msdict.store.Distributor;

/**
 * The values the app reads through AppConfig. DefaultConfig is the one implementation.
 */
public interface Config
{
    String getCommercialScreenType();

    boolean isTranslatorCardEnabled();

    boolean isFixedWotdEnabled();

    String getDictsWithRemoveAds();

    /**
     * Unlike the other store and payment settings, which come back as strings, the store comes
     * back as a Distributor value from the store package.
     */
    Distributor getStoreType();

    String getStoreUrlPrefix();

    boolean isFreeBuild();

    boolean isDefaultEnabled();

    boolean isDefaultVisible();

    boolean isHindiCardEnabled();

    boolean isHomeRateEnabled();

    String getInappType();

    String getInterstitialType();

    String getLookupHelpShowDisable();

    String getOfferApps();

    boolean isOnStartBuyScreenEnabled();

    boolean isOnStartOfferAppEnabled();

    boolean isOnStartRemoveAdsEnabled();

    String getPaymentMethod();

    String getPersonaNotificationDiscount();

    String getPersonalPromoBody();

    boolean isRemoteConfigEnabled();

    int getPersonalPromoInterval();

    String getPersonalPromoTitle();

    String getPremiumCards();

    boolean isRateDialogEnabled();

    int getAdFreeDaysFc();

    /**
     * Only this getter takes a Context, so it can be called only where one is at hand.
     */
    String getAppPackageName(Context context);

    /**
     * The fetch ends by calling either onSuccess or onFailure on callback. Per ConfigCallback,
     * values read after either call are usable, so a caller can read settings in both branches.
     */
    void fetchRemoteConfig(ConfigCallback callback);

    int getRateInterval();

    int getRateShowFirst();

    void applyRemoteDefaults();

    boolean isStoreBuild();

    boolean isUserNotSpend();

    int getWebCheckoutTimeout();

    int getAdFreeDaysMedia();

    int getAdFreeDaysOffice();

    int getAdFreeDaysQpdf();

    int getAdFreeDaysTranslator();

    int getArticleDownloadFirst();

    int getArticleGoPremiumFirst();

    int getArticleInterstitialFirst();

    int getArticleLicenseFirst();

    String getArticleNativeAd();

    int getArticleOfferAppFirst();

    int getArticlePopupInterval();

    int getArticleRateFirst();

    int getArticleRemoveAdsFirst();

    String getArticlePopupTypes();

    String getBannerType();

    /**
     * The bulk notification's picture, date, discount, in-app product, target screen, text, title
     * and type each have their own getter.
     */
    String getBulkNotificationBigPicture();

    String getBulkNotificationDate();

    String getBulkNotificationDiscount();

    boolean isPremiumAvailable();

    String getBulkNotificationInapp();

    String getBulkNotificationTargetScreen();

    String getBulkNotificationText();

    String getBulkNotificationTitle();

    String getBulkNotificationType();

    boolean isCardPremiumInArticle();

    boolean isBulkNotificationEnabled();

    boolean isPersonalPromoEnabled();
}
