/*
 * Wraps the premium card layout found under a parent view and fills it for each card type. The
 * constructor looks up the card root, its inner container, icon, discount badge, title, subtitle
 * and go button. PremiumCardManager then calls show or hide and one of the show*Card methods. Each
 * show*Card method sets the container background, icon, title, subtitle and button background and
 * text colour, so switching cards keeps none of the previous card's look. The exception is the
 * discount badge text, which only showPremiumDiscountCard writes and whose visibility the manager
 * sets separately.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.support.PromoText;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.theme.ThemeUtils;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class PremiumCardView {
    /**
     * 50 dp converted to pixels once at class load and truncated to an int.
     */
    public static final int iconSize = (int)DisplayUtils.dpToPx(50.0f);
    /** Height of the card when it stands in an article page. */
    public static final int ARTICLE_CARD_HEIGHT = (int)DisplayUtils.dpToPx(120.0f);

    /**
     * Root of the card; hide, show and setOnClickListener do nothing when it is null.
     */
    private View cardView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView discountView;
    private RelativeLayout container;
    private ImageView iconView;
    private Button goButton;


    /**
     * Same as passing hasPadding false, so the card's margins are cleared.
     */
    public PremiumCardView(Context context, View parent) {
        this(context, parent, false);
    }

    public PremiumCardView(Context context, View parent, boolean hasPadding) {
        // Every child view is looked up inside the cardPremium view, not across the whole parent.
        cardView = parent.findViewById(R.id.cardPremium);
        container = cardView.findViewById(R.id.relativeInsideContainer);
        iconView = cardView.findViewById(R.id.imagePremiumIcon);
        discountView = cardView.findViewById(R.id.imageDiscount);
        titleView = cardView.findViewById(R.id.textPremiumTitle);
        subtitleView = cardView.findViewById(R.id.textPremiumSubtitle);
        goButton = cardView.findViewById(R.id.buttonGo);
        if (cardView != null) {
            // Without padding the margins are set to zero; the cast requires the card's layout
            // params to be LinearLayout.LayoutParams.
            if (!hasPadding) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)cardView.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                cardView.setLayoutParams(layoutParams);
            }
        }
    }

    public void hide() {
        if (cardView != null) {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces only the height in the existing layout params, keeping width and margins;
     * ARTICLE_CARD_HEIGHT is one value passed here.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        params.height = height;
        cardView.setLayoutParams(params);
    }

    public void showAudioCard(Activity activity) {
        container.setBackground(ThemeUtils.getBackgroundDrawable(activity, R.color.color_home_audio_background));

        iconView.setImageDrawable(ThemeUtils.getAudioCardIcon(activity));
        titleView.setText(activity.getString(R.string.card_audio_title));
        subtitleView.setText(activity.getString(R.string.card_audio_subtitle));
        goButton.setBackground(ThemeUtils.getAudioButtonBackground(activity));
        goButton.setTextColor(ThemeUtils.getAudioButtonTextColor(activity));
    }

    /**
     * One listener serves both the card and its button; isOwnView lets that listener tell clicks
     * on either apart from other views.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        if (cardView != null) {
            cardView.setOnClickListener(listener);
        }

        if (goButton != null) {
            goButton.setOnClickListener(listener);
        }
    }

    /**
     * Compares by reference, so only these exact two view objects match.
     */
    public boolean isOwnView(View v) {
        return (cardView == v || goButton == v);
    }

    public void show() {
        if (cardView != null) {
            cardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setDiscountVisibility(int visibility) {
        discountView.setVisibility(visibility);
    }

    public void showPremiumCard(Activity activity) {
        container.setBackground(ThemeUtils.getBackgroundDrawable(activity, R.color.color_home_premium_background));
        iconView.setImageDrawable(ThemeUtils.getPremiumCardIcon(activity));
        // Free-tier dictionaries get the go-premium title; others get the get-full-version label.
        if (DictionaryManager.getInstance(activity).isFreeTier()) {
            titleView.setText(activity.getString(R.string.card_go_premium_title));
        } else {
            titleView.setText(activity.getString(R.string.label_banner_get_full));
        }
        subtitleView.setText(activity.getString(R.string.card_go_premium_subtitle));
        goButton.setBackground(ThemeUtils.getPremiumButtonBackground(activity));
        goButton.setTextColor(ThemeUtils.getPremiumButtonTextColor(activity));
    }

    public void showOfflineCard(Activity activity) {
        container.setBackground(ThemeUtils.getBackgroundDrawable(activity, R.color.color_home_offline_background));
        iconView.setImageDrawable(ThemeUtils.getOfflineCardIcon(activity));
        titleView.setText(activity.getString(R.string.card_offline_dictionary_title));
        subtitleView.setText(activity.getString(R.string.card_offline_dictionary_subtitle));
        goButton.setBackground(ThemeUtils.getOfflineButtonBackground(activity));
        goButton.setTextColor(ThemeUtils.getOfflineButtonTextColor(activity));
    }

    public void showRemoveAdsCard(Activity activity) {
        container.setBackground(ThemeUtils.getBackgroundDrawable(activity, R.color.color_home_remove_ads_background));
        iconView.setImageDrawable(ThemeUtils.getRemoveAdsCardIcon(activity));
        titleView.setText(activity.getString(R.string.card_remove_ads_title));
        subtitleView.setText(activity.getString(R.string.card_remove_ads_subtitle));
        goButton.setBackground(ThemeUtils.getRemoveAdsButtonBackground(activity));
        goButton.setTextColor(ThemeUtils.getRemoveAdsButtonTextColor(activity));
    }

    public void showThesaurusCard(Activity activity) {
        // The thesaurus card reuses the offline card's background and button styling, with its own
        // icon and texts.
        container.setBackground(ThemeUtils.getBackgroundDrawable(activity, R.color.color_home_offline_background));
        iconView.setImageDrawable(ThemeUtils.getThesaurusCardIcon(activity));
        titleView.setText(activity.getString(R.string.card_get_thesaurus_title));
        subtitleView.setText(activity.getString(R.string.card_get_thesaurus_subtitle));
        goButton.setBackground(ThemeUtils.getOfflineButtonBackground(activity));
        goButton.setTextColor(ThemeUtils.getOfflineButtonTextColor(activity));
    }

    public void showTrialCard(Activity activity) {
        // The trial card borrows the audio card background.
        container.setBackground(ThemeUtils.getBackgroundDrawable(activity, R.color.color_home_audio_background));
        iconView.setImageDrawable(ThemeUtils.getTrialCardIcon(activity));
        titleView.setText(activity.getString(R.string.card_trial_title));
        // Trial days are read from RegistrationManager on each call, so the text follows the
        // current registration state.
        int days = RegistrationManager.getInstance(activity).getTrialDays();
        String subtitle;
        // A positive trial length is formatted into the subtitle, so 7 fills 7 into the trial
        // text; zero or a negative value shows the no-trial label instead.
        if (days > 0) {
            subtitle = String.format(activity.getString(R.string.card_trial_subtitle), days);
        } else {
            subtitle = activity.getString(R.string.label_about_no_trial);
        }
        subtitleView.setText(subtitle);
        goButton.setBackground(ThemeUtils.getTrialButtonBackground(activity));
        goButton.setTextColor(ThemeUtils.getTrialButtonTextColor(activity));
    }

    public void showPremiumDiscountCard(Activity activity) {
        container.setBackground(ThemeUtils.getBackgroundDrawable(activity, R.color.color_home_premium_background));
        iconView.setImageDrawable(ThemeUtils.getPremiumCardIcon(activity));
        if (DictionaryManager.getInstance(activity).isFreeTier()) {
            titleView.setText(activity.getString(R.string.card_go_premium_title));
        } else {
            titleView.setText(activity.getString(R.string.label_banner_get_full));
        }
        String promoCode = PromoText.getPromoCode(activity);
        // The promo code is placed before the discount subtitle text and, with a percent sign, in
        // the badge; a code of 30 gives the badge 30%.
        String subtitle = promoCode +  activity.getString(R.string.card_go_premium_discount_subtitle);
        subtitleView.setText(subtitle);

        discountView.setText(promoCode + "%");
        goButton.setBackground(ThemeUtils.getPremiumButtonBackground(activity));
        goButton.setTextColor(ThemeUtils.getPremiumButtonTextColor(activity));
    }
}
