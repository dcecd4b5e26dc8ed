/*
 * Gives each home screen card its look: one card background built here from a colour resource, and
 * for the premium, remove-ads, offline, audio, thesaurus and trial cards an icon and, for all but
 * thesaurus, a button background and text colour. Every getter except the background passes the
 * activity to ThemeDrawables and returns its result unchanged, so the look is decided there.
 * Nothing is stored, so the methods can be called in any order.
 */
package com.fenlerel.msdict.viewer.theme;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.fenlerel.msdict.support.DisplayUtils;

/**
 * Look of the home screen cards, over the theme attributes that ThemeDrawables resolves.
 */
public final class ThemeUtils {

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private ThemeUtils() {
    }

    /** A card background in the given colour resource, corners rounded to 2dp. */
    public static Drawable getBackgroundDrawable(Activity activity, int colorRes) {
        // A new drawable on each call, so changing one card's background does not change another
        // card's.
        GradientDrawable drawable = new GradientDrawable();
        // setCornerRadius takes pixels, so the 2dp radius is converted through the display density
        // first.
        drawable.setCornerRadius(DisplayUtils.dpToPx(2));
        // colorRes must be a colour resource id; an unknown id makes getColor throw
        // Resources.NotFoundException.
        drawable.setColor(activity.getResources().getColor(colorRes));
        return drawable;
    }

    public static Drawable getPremiumCardIcon(Activity activity) {
        return ThemeDrawables.getHomePremiumIcon(activity);
    }

    public static Drawable getPremiumButtonBackground(Activity activity) {
        return ThemeDrawables.getHomePremiumButtonDrawable(activity);
    }

    public static int getPremiumButtonTextColor(Activity activity) {
        return ThemeDrawables.getHomePremiumButtonTextColor(activity);
    }

    public static Drawable getRemoveAdsCardIcon(Activity activity) {
        return ThemeDrawables.getHomeRemoveAdsIcon(activity);
    }

    public static Drawable getRemoveAdsButtonBackground(Activity activity) {
        return ThemeDrawables.getHomeRemoveAdsButtonDrawable(activity);
    }

    public static int getRemoveAdsButtonTextColor(Activity activity) {
        return ThemeDrawables.getHomeRemoveAdsButtonTextColor(activity);
    }

    public static Drawable getOfflineCardIcon(Activity activity) {
        return ThemeDrawables.getHomeOfflineIcon(activity);
    }

    public static Drawable getOfflineButtonBackground(Activity activity) {
        return ThemeDrawables.getHomeOfflineButtonDrawable(activity);
    }

    public static int getOfflineButtonTextColor(Activity activity) {
        return ThemeDrawables.getHomeOfflineButtonTextColor(activity);
    }

    public static Drawable getAudioCardIcon(Activity activity) {
        return ThemeDrawables.getHomeAudioIcon(activity);
    }

    public static Drawable getAudioButtonBackground(Activity activity) {
        // Unlike the other buttons, the audio button's background comes from the getter named
        // getHomeAudioButtonSelector.
        return ThemeDrawables.getHomeAudioButtonSelector(activity);
    }

    public static int getAudioButtonTextColor(Activity activity) {
        return ThemeDrawables.getHomeAudioButtonTextColor(activity);
    }

    public static Drawable getThesaurusCardIcon(Activity activity) {
        return ThemeDrawables.getHomeThesaurusIcon(activity);
    }

    public static Drawable getTrialCardIcon(Activity activity) {
        return ThemeDrawables.getHomeTrialCard(activity);
    }

    /** The theme has no trial button colours: the trial card's button looks like the premium one. */
    public static Drawable getTrialButtonBackground(Activity activity) {
        return ThemeDrawables.getHomePremiumButtonDrawable(activity);
    }

    /**
     * Taken from the premium getter, like the trial button background above, so text and
     * background stay matched.
     */
    public static int getTrialButtonTextColor(Activity activity) {
        return ThemeDrawables.getHomePremiumButtonTextColor(activity);
    }
}
