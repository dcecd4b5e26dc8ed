/*
 * Static entry point for monetization analytics. Every method builds an event name from its
 * arguments and forwards it to one shared AnalyticsBackend, which is created lazily on first use
 * as a FirebaseAnalyticsTracker. Event names are joined by string concatenation, such as
 * Card_<card>_Shown or Notification_<action>_Not_Shown_<reason>. The card-click event is named
 * after the card that PremiumCardManager last stored under NEXT_PREMIUM_CARD, so it reflects the
 * card showCard displayed most recently. No call order is required, since each method obtains the
 * backend itself.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.notifications.Notificator;

public class MonetizationAnalytics {
    /**
     * Shared by all callers and built from the first Context passed in; later contexts do not
     * replace it.
     */
    private static AnalyticsBackend tracker;

    public static void initialize(Context context) {
        getTracker(context).initialize(context);
    }

    public static void logCardShown(Context context, String card) {
        // For card "audio" this logs Card_audio_Shown with no item id.
        logEventWithItemId(context, "Card_" + card + "_Shown", null);
    }

    public static void logEventWithItemId(Context context, String eventName, String itemId) {
        getTracker(context).logEventWithItemId(context, eventName, itemId);
    }

    public static void logCardClick(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the premium card when showCard has never stored a card.
        String type = prefs.getString(PremiumCardManager.NEXT_PREMIUM_CARD, PremiumCardManager.PREMIUM_CARD);
        // A pending promo overrides the stored card. This matches showCard, which shows the
        // discount card in that case without updating the stored value.
        if (Notificator.shouldShowPromo(context)) {
            type = PremiumCardManager.PROMO_CARD;
        }
        String eventName = null;
        switch (type) {
            case PremiumCardManager.ADS_CARD:
                eventName = "Card_Remove_Ads_Click";
                break;
            case PremiumCardManager.AUDIO_CARD:
                eventName = "Card_Audio_Click";
                break;
            case PremiumCardManager.PREMIUM_CARD:
                eventName = "Card_Premium_Click";
                break;
            case PremiumCardManager.OFFLINE_CARD:
                eventName = "Card_Offline_Click";
                break;
            case PremiumCardManager.PROMO_CARD:
                eventName = "Card_Promo_Click";
                break;
            case PremiumCardManager.TRIAL_CARD:
                eventName = "Card_Trial_Click";
                break;
        }
        logEvent(context, eventName);
    }

    public static void logEvent(Context context, String eventName) {
        getTracker(context).logEvent(context, eventName);
    }

    public static void logNotificationNotShown(Context context, String notificationAction, String reason) {
        getTracker(context).logEvent(context, "Notification_" + notificationAction + "_Not_Shown_"+reason);
    }

    /**
     * Double-checked creation: the unsynchronized test skips locking once the tracker exists, and
     * the second test inside the lock stops two threads that both saw null from each building one.
     */
    private static AnalyticsBackend getTracker(Context context){
        if (tracker == null) {
            synchronized (MonetizationAnalytics.class) {
                if (tracker == null) {
                    tracker = new FirebaseAnalyticsTracker(context);
                }
            }
        }
        return tracker;
    }


    public static void logOfferUninstalled(Context context, String offer) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is one key for all offers, so only the first uninstall ever reported is logged,
        // whatever offer name later calls pass.
        if (!prefs.getBoolean("accepted-app-uninstall-logged", false)) {
            logEvent(context, "Offer_Uninstalled_" + offer);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("accepted-app-uninstall-logged", true);
            editor.apply();
        }
    }

    private static void setUserProperty(Context context, String name, String value) {
        getTracker(context).setUserProperty(context, name, value);
    }

    public static void logSearch(Context context, String query) {
        getTracker(context).logSearch(context, query);
    }

    public static void logNotificationOpen(Context context, String notificationAction) {
        String event = "";
        // Unrecognized actions leave event empty, producing Notification__Open.
        switch (notificationAction) {
            case "com.fenlerel.msdict.intent.action.BUY":
                event = "Trial";
                break;
            case "com.fenlerel.msdict.intent.action.WOTD":
                event = "WOTD";
                break;
            case "com.fenlerel.msdict.intent.action.BULK_PROMO":
                event = "Bulk";
                break;
            case "com.fenlerel.msdict.intent.action.PERSONAL_PROMO":
                event = "Personal";
                break;
        }
        getTracker(context).logEvent(context,"Notification_" + event + "_Open");
    }

    public static void logNotificationShown(Context context, String shownNotification) {
        getTracker(context).logEvent(context, "Notification_" + shownNotification + "_Show");
    }

    public static void logPaymentCard(Context context, String eventLabel) {
        logEvent(context, "Payment_Card_" + eventLabel);
    }

    public static void setPublisher(Context context, String publisher) {
        // Goes through the private setUserProperty, so this is the only public way here to set a
        // user property.
        setUserProperty(context, "publisher", publisher);
    }
}
