/*
 * Handles two package broadcasts. After this app is updated, it fetches remote config and then,
 * whether the fetch succeeds or fails, refreshes the notification schedule and tap-to-translate.
 * When a package is removed, it calls notifyDictionaryChanged with this app's own package name.
 * That method initializes the tap-to-translate settings and, only when no package is selected
 * there yet, selects the given package, logs an analytics event, announces the choice to other
 * apps and refreshes tap-to-translate.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenlerel.config.AppConfig;
import com.fenlerel.config.ConfigCallback;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

public class UpdateReceiver extends BroadcastReceiver {
    public static void notifyDictionaryChanged(Context context, String packageName) {
        TapToTranslateSettings.initialize(context);
        if (TapToTranslateSettings.getInstance() != null) {
            if (!isTttEnabled()) {
                TapToTranslateSettings.getInstance().setPackageName(packageName, true, context);
                MonetizationAnalytics.logEvent(context, "TTT_Settings_Dict_Changed");

                // Before API 26 the choice is announced by broadcast; from API 26 on, TTTProvider
                // notifies other apps instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    TTTReceiver.broadcastSelectedPackage(context, packageName);
                } else {
                    TTTProvider.notifyOtherApps(context, packageName);
                }

                MSDictApp.refreshTapToTranslate(context);
            }
        }
    }

    public static boolean isTttEnabled() {
        // True when any package is selected; the settings have to be initialized first, as
        // notifyDictionaryChanged does.
        return TapToTranslateSettings.getInstance().getPackageName() != null;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Both callbacks run the same refresh, so the schedule is rebuilt whatever the fetch
            // outcome.
            AppConfig.fetchRemoteConfig(new ConfigCallback() {
                @Override
                public void onSuccess() {
                    Notificator.refreshSchedule(context);
                    MSDictApp.refreshTapToTranslate(context);
                }

                @Override
                public void onFailure() {
                    Notificator.refreshSchedule(context);
                    MSDictApp.refreshTapToTranslate(context);
                }
            });
        } else if (intent != null && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            notifyDictionaryChanged(context, context.getPackageName());
        }
    }
}
