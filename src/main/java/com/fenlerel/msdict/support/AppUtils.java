package com.fenlerel.msdict.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Network, store and licence answers shared by the screens.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** True while a network connection is up. */
    public static boolean isOnline(Context context) {
        return DeviceUtils.isNetworkConnected(context);
    }

    /** True when some app can open a store page of this package. */
    public static boolean isMarketAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Bought, subscribed or registered. */
    public static boolean isPremium(Context context) {
        return MSDictApp.isPremiumUser(context) || MSDictApp.isSubscribedUser(context)
                || MSDictApp.isRegistered(context);
    }

    /** A paid edition, or a user who paid. */
    public static boolean isFullVersion(Context context) {
        return MSDictApp.isFullVersion(context) || isPremium(context);
    }

    /** A code can be redeemed now: the licence server is reached over the network. */
    public static boolean isRedeemed(Context context) {
        return isOnline(context);
    }

    public static boolean shouldShowAds(Context context) {
        return !isFullVersion(context);
    }
}
