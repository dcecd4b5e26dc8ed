/*
 * Wraps the FirebaseRemoteConfig singleton in named static readers, each mapping one fixed key to
 * getString, getBoolean or getInt. A read returns the last activated value, falling back to the
 * bundled defaults from R.xml.default_config once they are registered. fetchRemoteConfig registers
 * those defaults, fetches and activates on success before notifying its callback, and
 * applyRemoteDefaults registers the defaults alone. Nothing is cached here, so every getter
 * queries the singleton again.
 */
package com.fenlerel.config;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.viewer.R;

/**
 * Holds only static methods and no state of its own.
 */
public final class RemoteConfig
{
    public static String getDictsWithRemoveAds()
    {
        return getString("dicts_with_remove_ads");
    }

    public static boolean isTranslatorCardEnabled()
    {
        return getBoolean("enabled_translator_card");
    }

    public static boolean isHomeRateEnabled()
    {
        return getBoolean("home_rate_enabled");
    }

    public static String getInappType()
    {
        return getString("inapp_type");
    }

    /**
     * The key, not the method name, must match the entry in the bundled defaults and on the remote
     * side for a value to be found.
     */
    public static String getInterstitialType()
    {
        return getString("interstitial_type_new");
    }

    public static boolean isFixedWotdEnabled()
    {
        return getBoolean("fixed_wotd_enabled");
    }

    public static boolean isHindiCardEnabled()
    {
        return getBoolean("hindi_card_enabled");
    }

    public static String getLookupHelpShowDisable()
    {
        return getString("lookup_help_show_disable");
    }

    public static String getOfferApps()
    {
        return getString("offer_apps");
    }

    public static boolean isOnStartBuyScreenEnabled()
    {
        return getBoolean("on_start_buy_screen_enabled");
    }

    public static boolean isOnStartRemoveAdsEnabled()
    {
        return getBoolean("on_start_remove_ads_enabled");
    }

    public static boolean isOnStartOfferAppEnabled()
    {
        return getBoolean("on_start_offer_app");
    }

    public static String getPaymentMethod()
    {
        return getString("payment_method");
    }

    public static String getPersonalPromoBody()
    {
        return getString("personal_promo_body");
    }

    public static String getPersonaNotificationDiscount()
    {
        return getString("persona_notification_discount");
    }

    public static int getPersonalPromoInterval()
    {
        return getInt("personal_promo_interval");
    }

    public static String getPersonalPromoTitle()
    {
        return getString("personal_promo_title");
    }

    public static String getPremiumCards()
    {
        return getString("premium_cards");
    }

    public static boolean isRateDialogEnabled()
    {
        return getBoolean("rate_dialog_enabled");
    }

    public static int getRateInterval()
    {
        return getInt("rate_interval");
    }

    public static int getRateShowFirst()
    {
        return getInt("rate_show_first");
    }

    /**
     * Sets defaults only; without this or a fetch, the getters return the library's own fallbacks
     * of false, 0 and an empty string.
     */
    public static void applyRemoteDefaults()
    {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.default_config);
    }

    public static boolean isUserNotSpend()
    {
        return getBoolean("user_not_spend");
    }

    public static int getWebCheckoutTimeout()
    {
        return getInt("web_checkout_timeout");
    }

    public static int getAdFreeDaysFc()
    {
        return getInt("ad_free_days_fc");
    }

    /**
     * Registers the defaults first, so reads made while the fetch is still in flight see the
     * bundled values.
     */
    public static void fetchRemoteConfig(final ConfigCallback callback)
    {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.default_config);
        // fetch() returns at once; both listeners run later, when the task settles.
        Task<Void> fetchTask = remoteConfig.fetch();
        fetchTask.addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                // A failed task is left to the failure listener below, so this branch acts only on
                // success and a failure reaches the callback just once.
                if (task.isSuccessful())
                {
                    // Activation has to come before onSuccess so that reads made from the callback
                    // see the new values, because fetched values stay inactive until this call.
                    remoteConfig.activateFetched();
                    // The callback is optional; with null, a successful fetch is still activated,
                    // just without notice.
                    if (callback != null)
                        callback.onSuccess();
                }
            }
        });
        fetchTask.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                // Nothing has been activated on this path, so the getters keep returning the
                // previously active or default values.
                if (callback != null)
                    callback.onFailure();
            }
        });
    }

    /**
     * Reads the singleton on every call, so values activated by a fetch are visible straight away.
     */
    private static boolean getBoolean(String key)
    {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }

    public static int getAdFreeDaysMedia()
    {
        return getInt("ad_free_days_media");
    }

    /**
     * The cast keeps only the low 32 bits of the stored long; for example 4294967297 becomes 1.
     */
    private static int getInt(String key)
    {
        return (int) FirebaseRemoteConfig.getInstance().getLong(key);
    }

    public static int getAdFreeDaysOffice()
    {
        return getInt("ad_free_days_office");
    }

    /**
     * An unknown key yields an empty string rather than null.
     */
    private static String getString(String key)
    {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public static int getAdFreeDaysQpdf()
    {
        return getInt("ad_free_days_qpdf");
    }

    public static int getAdFreeDaysTranslator()
    {
        return getInt("ad_free_days_translator");
    }

    /**
     * This and the following article thresholds, apart from the native-ad and popup-type strings,
     * are integers read through getInt.
     */
    public static int getArticleDownloadFirst()
    {
        return getInt("article_download_first");
    }

    public static int getArticleGoPremiumFirst()
    {
        return getInt("article_go_premium_first");
    }

    public static int getArticleInterstitialFirst()
    {
        return getInt("article_interstitial_first");
    }

    public static int getArticleLicenseFirst()
    {
        return getInt("article_license_first");
    }

    public static String getArticleNativeAd()
    {
        return getString("article_native_ad");
    }

    public static int getArticleOfferAppFirst()
    {
        return getInt("article_offer_app_first");
    }

    public static int getArticlePopupInterval()
    {
        return getInt("article_popup_interval");
    }

    public static int getArticleRateFirst()
    {
        return getInt("article_rate_first");
    }

    public static int getArticleRemoveAdsFirst()
    {
        return getInt("article_remove_ads_first");
    }

    public static String getArticlePopupTypes()
    {
        return getString("article_popup_types");
    }

    public static String getBannerType()
    {
        return getString("banner_type_new");
    }

    public static String getBulkNotificationBigPicture()
    {
        return getString("bulk_notification_big_picture");
    }

    public static String getBulkNotificationDate()
    {
        return getString("bulk_notification_date");
    }

    public static String getBulkNotificationDiscount()
    {
        return getString("bulk_notification_discount");
    }

    public static String getBulkNotificationInapp()
    {
        return getString("bulk_notification_inapp");
    }

    public static String getBulkNotificationTargetScreen()
    {
        return getString("bulk_notification_target_screen");
    }

    public static String getBulkNotificationText()
    {
        return getString("bulk_notification_text");
    }

    public static String getBulkNotificationTitle()
    {
        return getString("bulk_notification_title");
    }

    public static String getBulkNotificationType()
    {
        return getString("bulk_notification_type");
    }

    public static boolean isCardPremiumInArticle()
    {
        return getBoolean("card_premium_in_article");
    }

    public static String getCommercialScreenType()
    {
        return getString("commercial_screen_type");
    }

    public static boolean isBulkNotificationEnabled()
    {
        return getBoolean("bulk_notification_enabled");
    }

    public static boolean isPersonalPromoEnabled()
    {
        return getBoolean("personal_promo_enabled");
    }
}
