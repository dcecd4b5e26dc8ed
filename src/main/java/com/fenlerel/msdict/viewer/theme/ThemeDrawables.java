/*
 * Turns attributes of the current Activity theme into colors and drawables, so views can be styled
 * for each theme. Most getters map one theme attribute to a value through resolveThemeColor or
 * resolveThemeDrawable. Those helpers resolve the attribute through the theme and then load the
 * resource it points to. Other methods combine such values into StateListDrawables for tab, drawer
 * and button states, or wrap a rounded GradientDrawable in a light grey RippleDrawable. The class
 * keeps no state, and its resolve helpers return 0, null or an unstyled drawable for a null
 * Activity instead of throwing.
 */
package com.fenlerel.msdict.viewer.theme;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;

import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.R;

import java.util.Arrays;

public class ThemeDrawables {
    public static Drawable getArticleStarActive(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.article_star_active);
    }

    public static Drawable getArticleStarInactive(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.article_star_inactive);
    }

    public static Drawable getArticleStarInactiveWotd(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.article_star_inactive_wotd);
    }

    public static int getArticleFontSeekColor(Activity activity) {
        return resolveThemeColor(activity, R.attr.color_article_font_seek);
    }

    /**
     * Shows left_active while the view is enabled and left_inactive otherwise. The enabled entry
     * must be added first: a StateListDrawable uses the first entry whose states match, and the
     * empty state set matches every view, so swapping the two calls would always show the inactive
     * image.
     */
    public static StateListDrawable getLeftTabDrawable(Activity activity) {
        StateListDrawable buttonDrawable = new StateListDrawable();
        buttonDrawable.addState(new int[] {android.R.attr.state_enabled}, resolveThemeDrawable(activity, R.attr.left_active));
        buttonDrawable.addState(new int[]{}, resolveThemeDrawable(activity, R.attr.left_inactive));
        return buttonDrawable;
    }

	/**
	 * Uses a 5 dp radius. createStateButtonDrawable shows its third argument's color while
	 * pressed, so color_buy_button_pressed appears on touch and color_buy_button appears at rest.
	 */
	public static StateListDrawable getBuyButtonDrawable(Activity activity) {
		return createRoundedStateButton(activity, R.attr.color_buy_button, R.attr.color_buy_button_pressed);
	}

	public static StateListDrawable getPromoBuyButtonDrawable(Activity activity) {
		return createRoundedStateButton(activity, R.attr.color_buy_button_promo, R.attr.color_buy_button_promo_pressed);
	}

    /**
     * Built the same way as getLeftTabDrawable, with the right-hand tab attributes.
     */
    public static StateListDrawable getRightTabDrawable(Activity activity) {
        StateListDrawable buttonDrawable = new StateListDrawable();
        buttonDrawable.addState(new int[] {android.R.attr.state_enabled}, resolveThemeDrawable(activity, R.attr.right_active));
        buttonDrawable.addState(new int[]{}, resolveThemeDrawable(activity, R.attr.right_inactive));
        return buttonDrawable;
    }

    public static Drawable getSearchDrawable(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.search);
    }

    public static Drawable getArticleTextActive(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.article_text_active);
    }

    public static Drawable getArticleTextInactive(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.article_text_inactive);
    }

    public static int getDrawerTextColor(Activity activity) {
        return resolveThemeColor(activity, R.attr.color_drawer_text);
    }

    public static int getDrawerTextSelectedColor(Activity activity) {
        return resolveThemeColor(activity, R.attr.color_drawer_text_selected);
    }

    /**
     * Fills a rounded rectangle with a 2 dp radius using the theme color behind buttonColorId. It
     * then wraps that rectangle so a touch draws a light grey ripple over it.
     */
    public static Drawable createRippleButton(Activity activity, int buttonColorId) {
        Drawable drawable = createRoundedButtonDrawable(activity, buttonColorId, 2);
        return RippleFactory.createRippleDrawable(buttonColorId, drawable);
    }

    public static Drawable getHomePremiumIcon(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.home_premium_icon);
    }

    public static Drawable getHomePremiumButtonDrawable(Activity activity) {
        return createRippleButton(activity, R.attr.color_home_premium_button);
    }

    public static Drawable getHomeRemoveAdsIcon(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.home_remove_ads_icon);
    }

    public static Drawable getBuyTickDrawable(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.buy_tick);
    }

    public static int getHomeWordsTextColor(Activity activity) {
        return ThemeDrawables.resolveThemeColor(activity, R.attr.color_home_words_text);
    }

    /**
     * Unlike resolveThemeColor, this takes the resolved typedValue.data as the color and does not
     * load a resource by id. A null Activity yields 0, which is fully transparent.
     */
    public static int getRecentTextColor(Activity context) {
        int intValue;
        if (context != null) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            int miniStarColor = R.attr.color_text_recent;
            theme.resolveAttribute(miniStarColor, typedValue, true);
            intValue = typedValue.data;
        } else {
            intValue = 0;
        }
        return intValue;
    }

    public static Drawable getHomeThesaurusIcon(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.home_thesaurus_icon);
    }

    // Uses the audio button color
    public static Drawable getHomeThesaurusButtonDrawable(Activity activity) {
        return createRippleButton(activity, R.attr.color_home_audio_button);
    }

    // Uses the audio button text color
    public static int getHomeThesaurusButtonTextColor(Activity activity) {
        return resolveThemeColor(activity, R.attr.color_home_audio_button_text);
    }

    /**
     * Loads a fixed drawable resource instead of a theme attribute, so every theme gets the same
     * card. The Activity must not be null here, because it is used directly.
     */
    public static Drawable getHomeTrialCard(Activity activity) {
        return activity.getResources().getDrawable(R.drawable.home_trial_card);
    }

    public static Drawable getHomeAudioIcon(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.home_audio_icon);
    }

    public static Drawable getHomeOfflineIcon(Activity activity) {
        return resolveThemeDrawable(activity, R.attr.home_offline_icon);
    }

    public static Drawable getHomeOfflineButtonDrawable(Activity activity) {
        return createRippleButton(activity, R.attr.color_home_offline_button);
    }

    public static int getHomeRemoveAdsButtonTextColor(Activity activity) {
        return resolveThemeColor(activity, R.attr.color_home_remove_ads_button_text);
    }

    public static Drawable getHomeRemoveAdsButtonDrawable(Activity activity) {
        return createRippleButton(activity, R.attr.color_home_remove_ads_button);
    }

    public static int getHomeAudioButtonTextColor(Activity activity) {
        return resolveThemeColor(activity, R.attr.color_home_audio_button_text);
    }

    public static Drawable getHomeAudioButtonSelector(Activity activity) {
        return createRippleButton(activity, R.attr.color_home_audio_button);
    }

    public static int getHomeOfflineButtonTextColor(Activity activity) {
        return resolveThemeColor(activity, R.attr.color_home_offline_button_text);
    }

    public static int getHomePremiumButtonTextColor(Activity activity) {
        return resolveThemeColor(activity, R.attr.color_home_premium_button_text);
    }

    /**
     * Uses square corners (radius 0). The attribute passed second colors the pressed state and the
     * first colors the resting state.
     */
    public static StateListDrawable getOxfordMoreDictionariesDrawable(Activity activity) {
        return createSquareStateButton(activity,
                R.attr.color_oxford_more_dictionaries, R.attr.color_oxford_more_dictionaries_pressed);
    }

    public static StateListDrawable getOxfordDictionaryDrawable(Activity activity) {
        return createSquareStateButton(activity,
                R.attr.color_oxford_dictionary, R.attr.color_oxford_dictionary_pressed);
    }

    /**
     * Maps a numeric drawer item id to a selector that shows the _active icon while the item is
     * selected and the plain icon otherwise. An id not listed in the switch, such as 103, leaves
     * the StateListDrawable with no states, so it draws nothing.
     */
    public static StateListDrawable getDrawerIconSelector(Activity activity, int drawerItemId) {
        StateListDrawable buttonDrawable = new StateListDrawable();
        switch (drawerItemId) {
            case 100:
                // In every case the selected entry is added before the catch-all empty state set;
                // in the other order the empty set would match first and the active icon would
                // never show.
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_home_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_home));
                break;
            case 101:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_dictionary_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_dictionary));
                break;
            case 102:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_special_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_special));
                break;
            case 301:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_wotd_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_wotd));
                break;
            case 104:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_go_premium_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_go_premium));
                break;
            case 201:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_recent_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_recent));
                break;
            case 202:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_favorites_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_favorites));
                break;
            case 402:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_invite_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_invite));
                break;
            case 501:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_settings_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_settings));
                break;
            case 502:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_help_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_help));
                break;
            case 503:
                buttonDrawable.addState(new int[] {android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.drawer_about_active));
                buttonDrawable.addState(new int[] {}, resolveThemeDrawable(activity, R.attr.drawer_about));
                break;
        }
        return buttonDrawable;
    }

    /**
     * Builds the touch feedback used by createRippleButton: a light grey ripple drawn over the
     * button's own drawable and bounded by a rounded mask.
     */
    public static class RippleFactory {

        // Mask that limits the ripple to a rounded rectangle
        private static Drawable createRoundRectShape(int color) {
            // RoundRectShape takes eight values, an x and a y radius for each of the four corners.
            // Filling all eight with 3 gives every corner the same 3 px radius. The inner
            // rectangle and inner radii are null, so the shape is solid.
            float[] outerRadii = new float[8];
            Arrays.fill(outerRadii, 3f);
            RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
            // For a ripple mask only the opaque area counts, so a white fill marks the whole
            // rounded rectangle.
            shapeDrawable.getPaint().setColor(color);
            return shapeDrawable;
        }

        public static Drawable createRippleDrawable(int buttonColorId, Drawable drawable) {
            // The arguments are, in order, the ripple color, the content drawn under the ripple,
            // and the mask that limits where the ripple spreads.
            return new RippleDrawable(ColorStateList.valueOf(Color.LTGRAY), drawable, createRoundRectShape(Color.WHITE));
        }
    }

    /**
     * A rounding of 0 gives sharp corners. The second argument colors the resting state and the
     * third colors the pressed state, as createStateButtonDrawable arranges.
     */
    public static StateListDrawable createSquareStateButton(Activity activity,
                                                             int colorIdPressed, int colorIdUnpressed) {
        return createStateButtonDrawable(activity, colorIdPressed, colorIdUnpressed, 0);
    }

    public static StateListDrawable createRoundedStateButton(Activity activity,
                                                             int colorIdPressed, int colorIdUnpressed) {
        return createStateButtonDrawable(activity, colorIdPressed, colorIdUnpressed, 5);
    }

    /**
     * Returns one rounded rectangle of a single color. With a null Activity the GradientDrawable
     * comes back with no radius and no color set, so it has no fill, and nothing throws.
     */
    public static Drawable createRoundedButtonDrawable(Activity activity, int buttonColorId, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        if (activity != null) {
            drawable.setCornerRadius(DisplayUtils.dpToPx(radiusDp));
            drawable.setColor(resolveThemeColor(activity, buttonColorId));
        }
        return drawable;
    }

    /**
     * Returns null when the Activity is null, unlike createRoundedButtonDrawable, so callers must
     * handle a missing background. Both layers get the same corner radius, converted from dp by
     * DisplayUtils.dpToPx. For example, rounding 5 from createRoundedStateButton rounds both the
     * pressed shape and the resting shape by 5 dp.
     */
    public static StateListDrawable createStateButtonDrawable(Activity activity,
                                                               int colorIdPressed, int colorIdUnpressed, int rounding) {
        StateListDrawable buttonDrawable = null;
        if (activity != null) {
            GradientDrawable buttonPressedDrawable = new GradientDrawable();
            GradientDrawable buttonUnpressedDrawable = new GradientDrawable();
            float radius = rounding;
            buttonPressedDrawable.setCornerRadius(DisplayUtils.dpToPx(radius));
            buttonUnpressedDrawable.setCornerRadius(DisplayUtils.dpToPx(radius));
            buttonPressedDrawable.setColor(resolveThemeColor(activity, colorIdPressed));
            buttonUnpressedDrawable.setColor(resolveThemeColor(activity, colorIdUnpressed));

            buttonDrawable = new StateListDrawable();
            // The drawable colored from colorIdUnpressed is the one shown under state_pressed, and
            // the drawable colored from colorIdPressed covers every other state. The empty set
            // goes last because it matches any state.
            buttonDrawable.addState(new int[] {android.R.attr.state_pressed}, buttonUnpressedDrawable);
            buttonDrawable.addState(new int[] {}, buttonPressedDrawable);
        }
        return buttonDrawable;
    }

    /**
     * Resolves the attribute through the theme, following references, and then loads the color by
     * the resulting resource id. The attribute must therefore point at a color resource, not hold
     * a raw color value. Returns 0 for a null Activity.
     */
    private static int resolveThemeColor(Activity activity, int colorId) {
        int finalColor = 0;
        if (activity != null) {
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(colorId, typedValue, true);
            finalColor = activity.getResources().getColor(typedValue.resourceId);
        }
        return finalColor;
    }

    /**
     * Uses the same two-step lookup as resolveThemeColor but ends in Resources.getDrawable. A null
     * Activity gives null, which the StateListDrawable builders pass straight to addState.
     */
    private static Drawable resolveThemeDrawable(Activity activity, int drawableId) {
        Drawable finalDrawable = null;
        if (activity != null) {
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(drawableId, typedValue, true);
            finalDrawable = activity.getResources().getDrawable(typedValue.resourceId);
        }
        return finalDrawable;
    }

}
