/*
 * Chooses which premium upsell card to display and remembers the choice in default
 * SharedPreferences. The card order comes from AppConfig.getPremiumCards as a dash-separated list.
 * pickCard walks that order from a starting card, skipping cards the user's purchases make
 * pointless. showCard first checks eligibility, then shows either the promo discount card or the
 * stored card, rotating to the next valid card once a stored deadline passes and saving the card
 * and deadline back. MonetizationAnalytics reads the same NEXT_PREMIUM_CARD key to name click
 * events.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class PremiumCardManager {

    public static final String PROMO_CARD = "promo";
    public static final String PREMIUM_CARD = "premium";
    public static final String AUDIO_CARD = "audio";
    public static final String ADS_CARD = "ads";
    public static final String OFFLINE_CARD = "offline";
    public static final String TRIAL_CARD = "trial";
    public static final String THESAURUS_CARD = "theusaurus";
    public static final String NEXT_PREMIUM_CARD = "next-premium-card";
    private static final String NEXT_PREMIUM_CARD_TIME = "next-premium-card-time";
    /**
     * Parsed card order, or null when the config string is empty; in the null case rotation never
     * moves.
     */
    private String[] cardOrder;

    public PremiumCardManager() {
        loadCardOrder();
    }

    /**
     * Used only when no card has been stored. Without the full version it is offline; with it,
     * pickCard advances past offline to the first applicable card.
     */
    private String getDefaultCard(Context context) {
        if (MSDictApp.hasFullVersion(context)) {
            return pickCard(context, OFFLINE_CARD);
        }
        return OFFLINE_CARD;
    }

    private String pickCard(Context context, String startCard){
        if (MSDictApp.isThesaurus(context)) {
            return THESAURUS_CARD;
        }
        String nextCard = startCard;
        boolean cardValid = false;
        // Tries at most five successors. With order premium-ads-audio and start premium, it checks
        // ads, audio, premium, ads, audio and stops at the first valid one.
        for (int i = 0; i < 5; i++) {
            nextCard = nextInCardOrder(nextCard);

            // Cards without a case, such as promo or unknown names, leave cardValid false, since
            // the loop stops as soon as it turns true.
            switch (nextCard) {
                case PremiumCardManager.PREMIUM_CARD:
                    cardValid = !MSDictApp.hasFullVersion(context);
                    break;
                case PremiumCardManager.ADS_CARD:
                    cardValid = !MSDictApp.isAdFree(context);
                    break;
                case PremiumCardManager.OFFLINE_CARD:
                    cardValid = !MSDictApp.hasFullVersion(context);
                    break;
                case PremiumCardManager.TRIAL_CARD:
                    cardValid = (DictionaryManager.getInstance(context).isDictionaryAvailable());
                    break;
                case PremiumCardManager.AUDIO_CARD:
                    cardValid = MSDictApp.isAudioSupported(context) && !MSDictApp.hasAudio(context);
                    break;
            }

            if (cardValid) {
                break;
            }
        }

        if (!cardValid) {
            //We end up here when the user doesn't meet the conditions for any of the cards
            nextCard = PremiumCardManager.PREMIUM_CARD;
        }
        return nextCard;
    }

    private String nextInCardOrder(String currentCard) {
        // Without a configured order the same card comes back, so pickCard only retests its start
        // card.
        if (cardOrder == null || currentCard == null) {
            return currentCard;
        }
        int index = -1;
        for (int i = 0; i < cardOrder.length; i++) {
            if (currentCard.equals(cardOrder[i])) {
                index = i;
                break;
            }
        }
        // A card not in the order leaves index at -1 and so yields the first entry; the last entry
        // also wraps to the first.
        if (index < cardOrder.length - 1) {
            return cardOrder[index + 1];
        } else {
            return cardOrder[0];
        }
    }

    /**
     * This decides whether the card is shown at all. Thesaurus and full-version users see it only
     * if Billing.isPurchased is true. Everyone else sees it only with neither a monthly nor a
     * yearly subscription.
     */
    private boolean isPromoEligible(Context context) {
        boolean userMonthlySubscribed = MSDictApp.isMonthlySubscribed(context);
        boolean userYearlySubscribed = MSDictApp.isYearlySubscribed(context);
        boolean userBought = Billing.isPurchased(context);
        if (MSDictApp.isThesaurus(context) || MSDictApp.hasFullVersion(context))
            return userBought;
        return !userMonthlySubscribed && !userYearlySubscribed;
    }

    public void loadCardOrder() {
        String cardOrderStr = AppConfig.getPremiumCards();
        if (!TextUtils.isEmpty(cardOrderStr)) {
            // "premium-ads-audio" becomes the order premium, ads, audio.
            cardOrder = cardOrderStr.split("-");
        } else {
            cardOrder = null;
        }
    }

    public interface CardSelectionListener {
        void onCardSelected(String selectedCardType);
    }

    public void showCard(Activity activity, PremiumCardView cardView) {
        showCard(activity, cardView, null);
    }

    public void showCard(Activity activity, PremiumCardView cardView, CardSelectionListener cardSelectionListener) {
        if (!isPromoEligible(activity)) {
            cardView.hide();
            return;
        }

        cardView.show();

        boolean showPromo = Notificator.shouldShowPromo(activity);
        cardView.setDiscountVisibility(showPromo ? View.VISIBLE : View.GONE);
        // The promo branch writes nothing to preferences, so rotation resumes from the same stored
        // card once the promo ends.
        if (showPromo) {
            cardView.showPremiumDiscountCard(activity);
            if (cardSelectionListener != null) {
                cardSelectionListener.onCardSelected(PremiumCardManager.PROMO_CARD);
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            final String defaultCard = getDefaultCard(activity);
            String nextCard = prefs.getString(NEXT_PREMIUM_CARD, defaultCard);

            // Thesaurus builds always get the thesaurus card, and pickCard returns it for them
            // too, so rotation cannot change it.
            if (MSDictApp.isThesaurus(activity)) {
                nextCard = PremiumCardManager.THESAURUS_CARD;
            }
            // Rotate to the next card once the stored switch time has passed
            long now = System.currentTimeMillis();
            // The stored value is an epoch-millisecond deadline, with -1 meaning none yet. The
            // first call places it 10,000 ms ahead so the initial card is kept. Example: a
            // deadline of 1000 with now at 1500 sets a new deadline near 11500 and advances from
            // the current card.
            long nextHour = prefs.getLong(NEXT_PREMIUM_CARD_TIME, -1);
            if (nextHour == -1) {
                nextHour = now + 10000;
            }
            if (now > nextHour) {
                nextHour = System.currentTimeMillis() + 10000;
                nextCard = pickCard(activity, nextCard);
            }

            switch (nextCard) {
                case PremiumCardManager.ADS_CARD:
                    cardView.showRemoveAdsCard(activity);
                    break;
                case PremiumCardManager.AUDIO_CARD:
                    cardView.showAudioCard(activity);
                    break;
                case PremiumCardManager.PREMIUM_CARD:
                    cardView.showPremiumCard(activity);
                    break;
                case PremiumCardManager.OFFLINE_CARD:
                    cardView.showOfflineCard(activity);
                    break;
                case PremiumCardManager.TRIAL_CARD:
                    cardView.showTrialCard(activity);
                    break;
                case PremiumCardManager.THESAURUS_CARD:
                    cardView.showThesaurusCard(activity);
                    break;
            }

            if (cardSelectionListener != null) {
                cardSelectionListener.onCardSelected(nextCard);
            }
            // apply saves in the background; logCardClick reads this card to name the click event.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NEXT_PREMIUM_CARD, nextCard);
            editor.putLong(NEXT_PREMIUM_CARD_TIME, nextHour);
            editor.apply();
        }
    }
}
