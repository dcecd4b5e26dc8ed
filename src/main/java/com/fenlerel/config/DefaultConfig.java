/*
 * Supplies AppConfig's Config by answering build-fixed settings with constants and passing every
 * other question straight to RemoteConfig's static readers. It has no fields, so each call reads
 * the current remote value again rather than a cached copy. The constants describe a Google Play
 * build: distributor gplay, not a free build and not a store build, with premium available and
 * remote configuration turned on. Values that come from remote configuration change only when
 * RemoteConfig activates a fetch.
 */
package com.fenlerel.config;

import android.content.Context;

import com.fenlerel.msdict.store.Distributor;

/**
 * Final and stateless; AppConfig creates it the first time any setting is requested.
 */
public final class DefaultConfig implements Config
{

    /**
     * Remote strings come back as the library returns them: the activated value, else the bundled
     * default, else an empty string.
     */
    @Override
    public String getCommercialScreenType()
    {
        return RemoteConfig.getCommercialScreenType();
    }

    @Override
    public boolean isTranslatorCardEnabled()
    {
        return RemoteConfig.isTranslatorCardEnabled();
    }

    @Override
    public boolean isFixedWotdEnabled()
    {
        return RemoteConfig.isFixedWotdEnabled();
    }

    @Override
    public String getDictsWithRemoveAds()
    {
        return RemoteConfig.getDictsWithRemoveAds();
    }

    /**
     * Constant rather than remote, so a remote fetch cannot change which distributor this build
     * reports.
     */
    @Override
    public Distributor getStoreType()
    {
        return Distributor.gplay;
    }

    /**
     * Ends with the id query parameter so that AppConfig.getStoreUrl can append a package name and
     * get a complete store page address.
     */
    @Override
    public String getStoreUrlPrefix()
    {
        return "https://play.google.com/store/apps/details?id=";
    }

    /**
     * This flag and the two after it are build constants and do not change after a remote fetch.
     */
    @Override
    public boolean isFreeBuild()
    {
        return false;
    }

    @Override
    public boolean isDefaultEnabled()
    {
        return true;
    }

    @Override
    public boolean isDefaultVisible()
    {
        return true;
    }

    /**
     * Remote booleans read false when the key has neither an activated value nor a bundled
     * default.
     */
    @Override
    public boolean isHindiCardEnabled()
    {
        return RemoteConfig.isHindiCardEnabled();
    }

    @Override
    public boolean isHomeRateEnabled()
    {
        return RemoteConfig.isHomeRateEnabled();
    }

    @Override
    public String getInappType()
    {
        return RemoteConfig.getInappType();
    }

    @Override
    public String getInterstitialType()
    {
        return RemoteConfig.getInterstitialType();
    }

    @Override
    public String getLookupHelpShowDisable()
    {
        return RemoteConfig.getLookupHelpShowDisable();
    }

    @Override
    public String getOfferApps()
    {
        return RemoteConfig.getOfferApps();
    }

    @Override
    public boolean isOnStartBuyScreenEnabled()
    {
        return RemoteConfig.isOnStartBuyScreenEnabled();
    }

    @Override
    public boolean isOnStartOfferAppEnabled()
    {
        return RemoteConfig.isOnStartOfferAppEnabled();
    }

    @Override
    public boolean isOnStartRemoveAdsEnabled()
    {
        return RemoteConfig.isOnStartRemoveAdsEnabled();
    }

    @Override
    public String getPaymentMethod()
    {
        return RemoteConfig.getPaymentMethod();
    }

    @Override
    public String getPersonaNotificationDiscount()
    {
        return RemoteConfig.getPersonaNotificationDiscount();
    }

    @Override
    public String getPersonalPromoBody()
    {
        return RemoteConfig.getPersonalPromoBody();
    }

    /**
     * Constant true; none of the remote readers in this class consult it before reading.
     */
    @Override
    public boolean isRemoteConfigEnabled()
    {
        return true;
    }

    /**
     * Remote integers pass through RemoteConfig.getInt, which narrows the stored long to int, so a
     * value outside the int range wraps instead of failing.
     */
    @Override
    public int getPersonalPromoInterval()
    {
        return RemoteConfig.getPersonalPromoInterval();
    }

    @Override
    public String getPersonalPromoTitle()
    {
        return RemoteConfig.getPersonalPromoTitle();
    }

    @Override
    public String getPremiumCards()
    {
        return RemoteConfig.getPremiumCards();
    }

    @Override
    public boolean isRateDialogEnabled()
    {
        return RemoteConfig.isRateDialogEnabled();
    }

    @Override
    public int getAdFreeDaysFc()
    {
        return RemoteConfig.getAdFreeDaysFc();
    }

    /**
     * Goes through the application context, so an Activity or Service context gives the app's own
     * package name.
     */
    @Override
    public String getAppPackageName(Context context)
    {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Adds nothing of its own: RemoteConfig.fetchRemoteConfig registers the bundled defaults
     * before it fetches.
     */
    @Override
    public void fetchRemoteConfig(ConfigCallback callback)
    {
        RemoteConfig.fetchRemoteConfig(callback);
    }

    @Override
    public int getRateInterval()
    {
        return RemoteConfig.getRateInterval();
    }

    @Override
    public int getRateShowFirst()
    {
        return RemoteConfig.getRateShowFirst();
    }

    /**
     * Registers the defaults only; no network request is made.
     */
    @Override
    public void applyRemoteDefaults()
    {
        RemoteConfig.applyRemoteDefaults();
    }

    /**
     * Constant false for this build, whatever any remote key says.
     */
    @Override
    public boolean isStoreBuild()
    {
        return false;
    }

    @Override
    public boolean isUserNotSpend()
    {
        return RemoteConfig.isUserNotSpend();
    }

    @Override
    public int getWebCheckoutTimeout()
    {
        return RemoteConfig.getWebCheckoutTimeout();
    }

    @Override
    public int getAdFreeDaysMedia()
    {
        return RemoteConfig.getAdFreeDaysMedia();
    }

    @Override
    public int getAdFreeDaysOffice()
    {
        return RemoteConfig.getAdFreeDaysOffice();
    }

    @Override
    public int getAdFreeDaysQpdf()
    {
        return RemoteConfig.getAdFreeDaysQpdf();
    }

    @Override
    public int getAdFreeDaysTranslator()
    {
        return RemoteConfig.getAdFreeDaysTranslator();
    }

    @Override
    public int getArticleDownloadFirst()
    {
        return RemoteConfig.getArticleDownloadFirst();
    }

    @Override
    public int getArticleGoPremiumFirst()
    {
        return RemoteConfig.getArticleGoPremiumFirst();
    }

    @Override
    public int getArticleInterstitialFirst()
    {
        return RemoteConfig.getArticleInterstitialFirst();
    }

    @Override
    public int getArticleLicenseFirst()
    {
        return RemoteConfig.getArticleLicenseFirst();
    }

    /**
     * Unlike the neighbouring article settings, which are integers, this one is read as a remote
     * string.
     */
    @Override
    public String getArticleNativeAd()
    {
        return RemoteConfig.getArticleNativeAd();
    }

    @Override
    public int getArticleOfferAppFirst()
    {
        return RemoteConfig.getArticleOfferAppFirst();
    }

    @Override
    public int getArticlePopupInterval()
    {
        return RemoteConfig.getArticlePopupInterval();
    }

    @Override
    public int getArticleRateFirst()
    {
        return RemoteConfig.getArticleRateFirst();
    }

    @Override
    public int getArticleRemoveAdsFirst()
    {
        return RemoteConfig.getArticleRemoveAdsFirst();
    }

    @Override
    public String getArticlePopupTypes()
    {
        return RemoteConfig.getArticlePopupTypes();
    }

    @Override
    public String getBannerType()
    {
        return RemoteConfig.getBannerType();
    }

    @Override
    public String getBulkNotificationBigPicture()
    {
        return RemoteConfig.getBulkNotificationBigPicture();
    }

    @Override
    public String getBulkNotificationDate()
    {
        return RemoteConfig.getBulkNotificationDate();
    }

    @Override
    public String getBulkNotificationDiscount()
    {
        return RemoteConfig.getBulkNotificationDiscount();
    }

    /**
     * Constant true, not read from remote configuration.
     */
    @Override
    public boolean isPremiumAvailable()
    {
        return true;
    }

    @Override
    public String getBulkNotificationInapp()
    {
        return RemoteConfig.getBulkNotificationInapp();
    }

    @Override
    public String getBulkNotificationTargetScreen()
    {
        return RemoteConfig.getBulkNotificationTargetScreen();
    }

    @Override
    public String getBulkNotificationText()
    {
        return RemoteConfig.getBulkNotificationText();
    }

    @Override
    public String getBulkNotificationTitle()
    {
        return RemoteConfig.getBulkNotificationTitle();
    }

    @Override
    public String getBulkNotificationType()
    {
        return RemoteConfig.getBulkNotificationType();
    }

    @Override
    public boolean isCardPremiumInArticle()
    {
        return RemoteConfig.isCardPremiumInArticle();
    }

    @Override
    public boolean isBulkNotificationEnabled()
    {
        return RemoteConfig.isBulkNotificationEnabled();
    }

    @Override
    public boolean isPersonalPromoEnabled()
    {
        return RemoteConfig.isPersonalPromoEnabled();
    }
}
