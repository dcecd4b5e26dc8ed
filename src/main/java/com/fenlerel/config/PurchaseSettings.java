/*
 * Reads a simulated-purchase switch from a companion settings content provider. It does so only
 * when that provider's package is signed to match this app; in any other case the switch reads as
 * off.
 */
package com.fenlerel.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

public class PurchaseSettings
{
    private static final Uri settingsUri = Uri.parse("content://com.fenlerel.msdictconfig.SettingsProvider");
    private static final String QUERY_ALL_SETTINGS = "com.fenlerel.msdictconfig.QUERY_ALL_SETTINGS";

    public static boolean isSimulatedPurchase(@NonNull Context context)
    {
        // Stays false unless the first row has a SIMULATED_PURCHASE column whose text parses as
        // true. parseBoolean accepts only "true" in any letter case and treats null as false.
        boolean result = false;

        Cursor cursor = querySettings(context);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                final int key = cursor.getColumnIndex("SIMULATED_PURCHASE");
                if (key != -1)
                {
                    result = Boolean.parseBoolean(cursor.getString(key));
                }
            }
        }

        return result;
    }

    private static Cursor querySettings(@NonNull Context context)
    {
        if (!isProviderSignatureMatching(context))
            return null;
        return context.getContentResolver().query(settingsUri, null, QUERY_ALL_SETTINGS, null, null);
    }

    /**
     * Resolves the provider by its authority and compares signatures; a provider that cannot be
     * resolved gives false.
     */
    private static boolean isProviderSignatureMatching(@NonNull Context context)
    {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(settingsUri.getAuthority(), 0);
        return info != null
                && pm.checkSignatures(context.getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH;
    }
}
