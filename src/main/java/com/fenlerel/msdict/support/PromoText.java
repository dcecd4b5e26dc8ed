/*
 * Produces promotion text for the app: the discount percentage to offer today, a short discount
 * message, and two promo ids built from the package name with either the bulk or the personal
 * discount appended. Which discount applies depends on `Notificator`'s decision about the current
 * day.
 */
package com.fenlerel.msdict.support;

import android.content.Context;
import android.util.Log;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;

public class PromoText {
    public final static String TAG = "com.fenlerel.msdict.e.g";

    /**
     * Uses the bulk discount on days `Notificator` chooses to notify, and the personal discount on
     * all other days.
     */
    public static String getPromoCode(Context context) {
        return Notificator.shouldNotifyToday(context, TrialManager.currentDay()) ?
                AppConfig.getBulkNotificationDiscount() :
                AppConfig.getPersonaNotificationDiscount();
    }

    /**
     * Removes the package-prefix resource from the package name. One fixed long segment is
     * shortened, and the in-app prefix and suffix resources are wrapped around the rest, except
     * that names starting with one fixed segment get no suffix. The discount goes last; for
     * example, a remainder "x" with discount "20" gives prefix + "x" + suffix + "20".
     */
    private static String buildPromo(Context context, String codeDiscount) {
        String ext = context.getPackageName().replace(context.getString(R.string.app_package_prefix), "");
        String apkExtraPrefix = context.getString(R.string.in_app_prefix);
        String apkExtraSuffix = context.getString(R.string.in_app_suffix_promo);
        if (ext.startsWith("houghtonmifflinharcourt"))
            ext = ext.replace("houghtonmifflinharcourt", "hmh");

        if (!ext.startsWith("mcgrawhill"))
            ext = apkExtraPrefix + ext + apkExtraSuffix;
        else
            ext = apkExtraPrefix + ext;
        ext = ext + codeDiscount;
        return ext;
    }

    /**
     * Returns "" when no promo should be shown. Otherwise, code "20" gives "GET 20% off now!" when
     * `ended` is true and "GET 20% off!" when it is false. If reading the code throws, the message
     * stays "".
     */
    public static String getDiscountMessage(Context context, boolean ended) {
        String discountMessage = "";

        if (Notificator.shouldShowPromo(context)) {
            try {
                String code = getPromoCode(context);
                discountMessage = "GET " + code + "% off";
                discountMessage += ended ? " now!" : "!";
            } catch (Exception e) {
                Log.e(TAG, "Cannot parse discount.");
            }
        }

        return discountMessage;
    }

    public static String getFirstPromo(Context context) {
        return buildPromo(context, AppConfig.getBulkNotificationDiscount());
    }

    public static String getSecondPromo(Context context) {
        return buildPromo(context, AppConfig.getPersonaNotificationDiscount());
    }
}
