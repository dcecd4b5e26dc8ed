/*
 * Static helpers that answer device questions: cameras, clipboard text, overlay and storage
 * permissions, installed packages, network state, the app's version code, screen orientation and
 * Google accounts. Each method reads system services through the given Context and keeps no state
 * of its own. The one exception is hasAccountChanged, which stores the last seen account list in
 * the default shared preferences under "last-accounts". isLoggedIn and hasAccountChanged both
 * build their account list through getAccountNames.
 */
package com.fenlerel.msdict.activation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class DeviceUtils {
    /**
     * Returns the index of the first camera whose facing equals the argument, scanning indexes 0
     * to count-1; one CameraInfo is reused and refilled by each getCameraInfo call.
     */
    public static int findCameraByFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();

        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, info);
            if (info.facing == facing) {
                return camIdx;
            }
        }

        // Reached when no camera matches, including when the device reports zero cameras.
        return -1;
    }

    /**
     * Returns the first clip item as trimmed plain text, or null when there is no primary clip or
     * no usable text.
     */
    public static String getClipboardText(Context context) {
        String pastedStr = null;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData data = clipboard.getPrimaryClip();
            ClipDescription description = data.getDescription();
            int count = data.getItemCount();
            // The HTML branch is taken only when the first MIME type is HTML. Any other clip falls
            // through to the plain-text branch, which needs text/plain somewhere among its types.
            if (count > 0
                    && description.getMimeTypeCount() > 0
                    && description.getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_HTML)) {
                // Prefer the HTML representation when the clip's first type is HTML
                CharSequence seq = Html.fromHtml(data.getItemAt(0).getHtmlText());
                pastedStr = seq.toString();
                // The empty check runs before trimming, so whitespace-only text comes back as ""
                // rather than null.
                if (TextUtils.isEmpty(pastedStr))
                    pastedStr = null;
                else
                    pastedStr = pastedStr.trim();
            } else if (data.getItemCount() > 0) {
                if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    CharSequence seq = data.getItemAt(0).getText();
                    // getText can be null for an item without text; the result then stays null.
                    if (seq != null) {
                        pastedStr = seq.toString();
                        if (TextUtils.isEmpty(pastedStr))
                            pastedStr = null;
                        else
                            pastedStr = pastedStr.trim();
                    }
                }


            }
        }

        return pastedStr;
    }

    public static void requestOverlayPermission(Activity activity) {
        // Only opens the settings screen when the permission is missing. The answer comes back to
        // the activity's onActivityResult with request code 2084.
        if (!Settings.canDrawOverlays(activity)) {
            Intent overlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(overlayPermissionIntent, 2084);
        }
    }


    public static boolean isSamsungS8() {
        String model = android.os.Build.MODEL;
        // A null MODEL gives false; otherwise true when the model starts with either of the two
        // prefixes.
        return model != null ? model.startsWith("SM-G950") || model.startsWith("SM-G955") : false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Used only as a probe: the returned info is discarded, and NameNotFoundException
            // means the package is absent.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null from myLooper, so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // verifies if the app may write to external storage
    public static boolean hasStoragePermission(Context context) {
        // Only checks the grant; nothing here asks the user for the permission.
        int res = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks whether there is an active network connection.
     *
     * @return true if we have an open connection or the state can't be determined, false otherwise.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A null NetworkInfo means no active network, which gives false.
            if (networkInfo != null && networkInfo.isConnected())
                return true;

            return false;
        } catch (Throwable thr) {
            // Any failure, such as a missing service or permission, is reported as connected, as
            // the javadoc states.
            return true;
        }
    }

    public static boolean isGooglePlayInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    public static int getVersionCode(Context context) {
        // Stays 0 when the app's own package lookup fails.
        int versionCode = 0;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {

        }

        return versionCode;
    }

    public static boolean canOpenWebsite(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.vendor.example"));

        // Verify it resolves
        PackageManager packageManager = context.getPackageManager();
        // Only checks that some activity can handle a VIEW intent for an http URL; nothing is
        // launched.
        return intent.resolveActivity(packageManager) != null;
    }


    public static boolean isPortraitOrientation(@NonNull Context context) {
        // Each call to getDeviceOrientation queries the window manager again.
        return getDeviceOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || getDeviceOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    /**
     * Returns only SCREEN_ORIENTATION_PORTRAIT or SCREEN_ORIENTATION_LANDSCAPE, never a reverse
     * variant. It combines the display rotation with the current pixel size to infer the natural
     * orientation. Example: a naturally portrait phone at ROTATION_90 reports 1920x1080, so width
     * > height picks the first branch and gives LANDSCAPE.
     */
    public static int getDeviceOrientation(@NonNull Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // A square display (width equal to height) lands here, so at ROTATION_0 it counts as
            // LANDSCAPE.
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * True when a Google account is on the device; a SecurityException (no permission to see
     * accounts) counts as none.
     */
    public static boolean isLoggedIn(Context context) {
        // Every name is followed by '\n', so the length is positive exactly when at least one
        // account was read.
        return getAccountNames(context).length() > 0;
    }

    /**
     * True when the device's Google accounts differ from those seen at the previous call. The
     * first call only records them.
     */
    public static boolean hasAccountChanged(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String current = getAccountNames(context);
        String previous = prefs.getString("last-accounts", null);
        // The current list is stored before returning, so the next call compares against this one.
        // apply updates the in-memory preferences at once. Example: a first call sees null and
        // returns false; a later change from "a\n" to "a\nb\n" returns true.
        prefs.edit().putString("last-accounts", current).apply();
        return previous != null && !previous.equals(current);
    }

    /**
     * Joins the names of all accounts of type com.google in the order AccountManager returns them,
     * so a change of order alone also counts as a change in hasAccountChanged. The result is empty
     * when there is no account or access is denied.
     */
    private static String getAccountNames(Context context) {
        StringBuilder names = new StringBuilder();
        try {
            for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                names.append(account.name).append('\n');
            }
        } catch (SecurityException e) {
            // no access to the accounts
        }
        return names.toString();
    }
}
