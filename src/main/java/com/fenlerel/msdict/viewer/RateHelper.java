/*
 * Decides whether the rating prompt is due from counters and dates kept in SharedPreferences, and
 * records what happened with the prompt. shouldShowRatePrompt must run first, because it stores
 * the preferences in a static field that every other method reads. Only the first preferences
 * object passed is kept.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.fenlerel.config.AppConfig;

public class RateHelper {
    private static SharedPreferences prefs;

    public static boolean shouldShowRatePrompt(SharedPreferences prefs, int versionCode) {
        if (RateHelper.prefs == null)
            RateHelper.prefs = prefs;

        boolean RUN_PROMPT = false;

        // Once dontshowagain is set, the launch counter and dates are no longer updated until the versionCode changes.
        if (prefs.getBoolean("dontshowagain", false) && prefs.getInt("savedVersionCode", 0) == versionCode)
            return RUN_PROMPT;

        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Reset first-launch date and prompt flag for a new version
        int savedVersionCode = prefs.getInt("savedVersionCode", 0);
        // A new version code restarts the wait from now and clears dontshowagain, so a suppressed
        // prompt can appear again after an update.
        if (savedVersionCode != versionCode) {
            editor.putInt("savedVersionCode", versionCode);
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
            editor.putBoolean("dontshowagain", false);
        }

        editor.commit();

        long time = System.currentTimeMillis();
        // The prompt is due once the configured number of days has passed since the first launch:
        // with 3 days and a first launch at time T, this returns true from T + 3 * 86,400,000 ms
        // onward.
        if (time >= (date_firstLaunch + getDaysUntilPrompt() * DateUtils.DAY_IN_MILLIS)) {
            if (date_firstLaunch > 0)
                RUN_PROMPT = true;
        }

        return RUN_PROMPT;
    }

    public static boolean isRateShownOnce() {
        return prefs.getBoolean("rate_show_once", false);
    }

    public static void resetFirstLaunchTime() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Uses AppConfig.getRateInterval until the dialog has been shown once, then
     * AppConfig.getRateShowFirst.
     */
    public static int getDaysUntilPrompt() {
        return !isRateShownOnce() ? AppConfig.getRateInterval() : AppConfig.getRateShowFirst();
    }

    /**
     * Called after the user chooses to rate; the flag stops prompting until the version code
     * changes.
     */
    public static void suppressRatePrompt() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }

    public static void markRateShownOnce() {
        if (!isRateShownOnce()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("rate_show_once", true);
            editor.commit();
        }
    }
}
