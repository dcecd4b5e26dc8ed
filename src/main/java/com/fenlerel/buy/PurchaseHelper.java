/*
 * Picks which purchase dialog to show and keeps a per-user "buy screen shown" flag in the default
 * shared preferences. getDialogClassName asks getPurchaseType for the in-app type and turns it
 * into a fragment tag or dialog class name. getPurchaseType returns the configured type only when
 * the dictionary manager reports a link, and "one-time" otherwise. isBuyScreenShown and
 * markBuyScreenShown read and write the same preference key. canOfferApp initialises OfferState
 * before asking it for an active offer.
 */
package com.fenlerel.buy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.activation.OfferState;
import com.fenlerel.msdict.viewer.ads.BuyFragment;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class PurchaseHelper {
    public static final String SCREEN_TAG = "comes-from";

    public static final String BUY_SCREEN_SHOWN = "buy-screen-shown";

    public static String getPurchaseType(Context context) {
        return isPurchased(context) ? AppConfig.getInappType() : "one-time";
    }

    public static String getDialogClassName(Context context) {
        String inAppType = PurchaseHelper.getPurchaseType(context);

        // An unknown type is logged and falls back to the one-time buy screen, so callers always
        // get a usable name.
        switch (inAppType) {
            case "one-time":
                return BuyFragment.TAG;
            case "subscription-triple":
                return SubscriptionTripleDialog.canonicalName;
            case "subscription":
                return SubscriptionFragment.TAG;
            default:
                Log.e("MSDict:", "Unknown inapp type: " + inAppType);
                return BuyFragment.TAG;
        }
    }

    public static boolean isBuyScreenShown(Context context) {
        // With a null context the flag reads as false rather than throwing.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean(BUY_SCREEN_SHOWN, false);
        }

        return false;
    }

    public static void markBuyScreenShown(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(BUY_SCREEN_SHOWN, true);
            // apply() writes to disk in the background, but later reads of the same preferences
            // see the new value at once.
            editor.apply();
        }
    }

    /**
     * True when one of the configured offer apps is due and can be offered now.
     */
    public static boolean canOfferApp(Context context) {
        // init runs on every call, before getActiveOffer, so the lookup never works on state that
        // has not been set up.
        OfferState.init(context);
        return OfferState.getActiveOffer(context) != null;
    }

    private static boolean isPurchased(Context context) {
        return DictionaryManager.getInstance(context).hasAnyLink();
    }

}
