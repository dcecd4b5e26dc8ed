/*
 * Builds a support URL: the user-guide path from `DictionaryManager`, followed by a query
 * describing the app label, a fixed app version, the API level, the device maker and model, the
 * license tier and the store flavor. Free-text values are URL-encoded in UTF-8; the license word
 * and flavor enum name are appended as they are.
 */
package com.fenlerel.msdict.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedbackUrl {

    /**
     * Falls back to "(unknown)" when the package lookup throws.
     */
    public static String getAppName(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try
        {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e)
        {
        }
        return (String)((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    private static String urlEncode(String s)
    {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    private static String urlEncodeInt(int i)
    {
        return urlEncode(String.valueOf(i));
    }

    /**
     * Any one of the three checks is enough to report "Premium".
     */
    private static boolean isPremium(Context context) {
        return
            MSDictApp.isFullVersion(context) ||
            MSDictApp.isUnlocked(context) ||
            Billing.isPurchased(context);
    }

    private static String buildQuery(Context context)
    {
        StringBuilder buf = new StringBuilder();
        // `URLEncoder` turns spaces into '+', so the os value for API 30 becomes "Android+API+30".
        buf.append("productName=").append(urlEncode(getAppName(context)))
            .append("&appVersion=").append(urlEncodeInt(1))
            .append("&os=").append(urlEncode("Android API " + Build.VERSION.SDK_INT))
            .append("&deviceManufacturer=").append(urlEncode(Build.MANUFACTURER))
            .append("&deviceModel=").append(urlEncode(Build.MODEL))
            .append("&license=").append(isPremium(context) ? "Premium" : "Free")
            .append("&flavor=").append(AppConfig.getStoreType().name());

        return buf.toString();
    }

    public static String buildUrl(Context context)
    {
        String path = DictionaryManager.getInstance(context).getUserguideUrl();
        // The query is joined with '?', so the user-guide path is expected to carry no query of
        // its own.
        return path + "?" + buildQuery(context);
    }
}
