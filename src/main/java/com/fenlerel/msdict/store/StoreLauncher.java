package com.fenlerel.msdict.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.config.AppConfig;

/**
 * Opens this application's page in the store.
 */
public final class StoreLauncher {

    private StoreLauncher() {
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getStoreUrl(activity)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store or browser on this device
        }
    }
}
