/*
 * Static helpers for screen size, dp and px conversion, and window and orientation setup. dpToPx
 * and pxToDp use Resources.getSystem metrics rather than a context's. getScreenSize prefers the
 * window manager's default display and falls back to the context's metrics.
 */
package com.fenlerel.msdict.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen sizes and unit conversions. Conversions use the system display metrics.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        // For example, a density of 2.0 turns 5 dp into 10 px.
        return dp * metrics().density;
    }

    public static float pxToDp(float px) {
        return px / metrics().density;
    }

    /** Large and extra-large screens count as tablets. */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size class. Size constants ascend from small to extra large, so
        // >= LARGE takes both large and extra large.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
        } else {
            // Without a window manager, the context's display metrics give the size.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            size.set(dm.widthPixels, dm.heightPixels);
        }
        return size;
    }

    public static Point getDisplaySize(Activity activity) {
        // Same result as getScreenSize, with the activity as the context.
        return getScreenSize(activity);
    }

    /** Full screen, screen kept on (camera screens). */
    public static void setupWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Phones are held in portrait; tablets keep what the user has. */
    public static void setupOrientation(Activity activity) {
        // Tablets are left with whatever orientation is already requested.
        if (!isTablet(activity))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static boolean shouldRestoreOrientation(Activity activity) {
        // True for any requested orientation, including the portrait lock set by setupOrientation.
        return activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public static void restoreOrientation(Activity activity) {
        // UNSPECIFIED hands the choice back to the system, after which shouldRestoreOrientation
        // returns false.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
