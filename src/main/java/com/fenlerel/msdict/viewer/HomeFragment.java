/*
 * Builds the home screen of the dictionary viewer as a set of cards: word of the day, recent
 * searches, tap-to-translate lookup, promotions for other apps, a premium card, rate, invite and
 * no-ads offers. onCreateView inflates every card and wires its clicks to onClick, onResume
 * refreshes recent words, banners and the premium card, and updateHomeCards re-packs the optional
 * cards into free frame slots when the layout is multi-pane. The word of the day flows from
 * showDate through ArticleLoader to lookupWord, which queues a WotdLookupCallback on
 * DictionaryManager; its showResult fills the card and records soundUrl. The sound button later
 * resolves soundUrl against wotdUrl and queues an AudioPlaybackCallback.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.fenlerel.PopupManager;
import com.fenlerel.config.AppConfig;
import com.fenlerel.layout.Element;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.monetization.PremiumCardManager;
import com.fenlerel.monetization.PremiumCardView;
import com.fenlerel.msdict.LoadingIndicator;
import com.fenlerel.msdict.OpusAudioPlayer;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.OfferState;
import com.fenlerel.msdict.location.MsdictUri;
import com.fenlerel.msdict.support.AccessChecker;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.ads.ShareAppDialog;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.lookup.ArticleData;
import com.fenlerel.msdict.viewer.lookup.ArticleLoadCallback;
import com.fenlerel.msdict.viewer.lookup.ArticleLoader;
import com.fenlerel.msdict.viewer.lookup.WordLookup;
import com.fenlerel.msdict.viewer.lookup.WordOfTheDayStore;
import com.fenlerel.msdict.viewer.html.HtmlUtils;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Home screen fragment; it is the click listener for all its cards, receives banner callbacks from
 * the banner controller and, when the word of the day cannot load yet, registers with MainActivity
 * as the dictionary listener so onDataRefresh can retry.
 */
public class HomeFragment extends BannerFragment implements
        View.OnClickListener,
        OxfordBannerController.BannerListener,
        DictionaryManager.Listener {

    /**
     * Callback for the remove-ads offer; onCreate picks it up only when the host activity
     * implements it, so the no-ads card and menu item do nothing otherwise.
     */
    public interface NoAdsListener {
        void onNoAdsRequested();
    }

    /**
     * Bundle keys under which onSaveInstanceState stores the shown day, ad unit id and the two
     * word-of-the-day URLs; onCreate restores each only if its key is present.
     */
    private static final String KEY_DATE_MILLIS = "date-millis";
    private static final String KEY_AD_UNIT_ID = "ad-unit-id";
    private static final String KEY_SOUND_URL = "sound-url";
    private static final String KEY_WOTD_URL = "wotd-url";

    /**
     * Created in onCreate; loadAds asks it to fill monetizationCards and onDataRefresh asks it to
     * reload the card order.
     */
    private PremiumCardManager adManager;

    // Wotd card views
    private CardView wotdCard;
    private ImageView wotdIcon;
    private ImageView wotdInfoButton;
    private ImageView wotdSoundButton;
    private ProgressBar wotdSoundProgress;
    private TextView wotdLabel;
    private TextView wotdTitle;
    private TextView wotdSubtitle;
    private TextView wotdDate;
    private ImageView wotdLeftButton;
    private ImageView wotdRightButton;

    // Recent words card views
    private CardView recentCard;
    private ProgressBar recentProgress;
    private ImageView recentIcon;
    private TextView recentLabel;
    private TextView recentSeeAllLabel;
    private LinearLayout recentWordsLayout;

    // Lookup card views
    private CardView lookupCard;

    // PromoteTopWordNet card views
    private CardView translatorCard;

    // PromoteHindi card views
    private CardView hindiCard;

    // Dictionary promotion views
    private PremiumCardView monetizationCards;

    // Invite friends views
    private CardView inviteCard;

    // Rate app views
    private CardView rateCard;

    // No ads views
    private CardView noAdsCard;
    private TextView noAdsSubtitle;

    /**
     * Day shown on the word-of-the-day card, in epoch milliseconds; starts at the current time,
     * moves one day per arrow tap and survives recreation through the saved state.
     */
    private long dateMillis;
    /**
     * Media reference found in the current word's article by findDataUrl; empty or null hides the
     * sound button, and playArticleAudio returns at once for it.
     */
    private String soundUrl;
    /**
     * URI of the looked-up word of the day, cleared by showDate and set by lookupWord;
     * playArticleAudio resolves soundUrl against it.
     */
    private String wotdUrl;
    /**
     * The audio task last queued on DictionaryManager, kept so the next play request can remove it
     * before queueing a new one.
     */
    private OperationErrorHandler audioListener;
    private NoAdsListener noAdsListener;

    /**
     * Banner controller built in onCreateView over the home view; onResume refreshes its banners
     * and the more-dictionaries menu item calls its listener.
     */
    private OxfordBannerController dictionaryMenuHelper;;

    /**
     * Set once the first premium card is logged as shown; onResume clears it so each resume logs
     * at most one card-shown event however often loadAds runs.
     */
    private boolean monetizationShown;
    /**
     * Ad unit id taken from DictionaryManager on a fresh create, or from the saved state on
     * recreation; this fragment only stores and saves it.
     */
    private String adUnitId;

    /**
     * When the layout has the frameCard1 slot, a new word-of-the-day card is inflated into it and
     * returned instead of the card found in the root view; otherwise the card from the root layout
     * is used as is. The other inflate helpers follow the same rule with their own slot.
     */
    private CardView inflateWotdCard(View rootView, LayoutInflater inflater) {
        CardView cardView = rootView.findViewById(
            R.id.cardWotd);

        FrameLayout frame = rootView.findViewById(
            R.id.frameCard1);
        // The frame only exists in some layouts; inflating with attachToRoot false and then adding
        // gives the card the frame's layout params without returning the frame itself.
        if (frame != null) {
            cardView = (CardView) inflater.inflate(
                R.layout.card_wotd, frame, false);

            frame.addView(cardView);
        }

        return cardView;
    }

    private CardView inflateRecentCard(View rootView, LayoutInflater inflater) {
        CardView cardView = rootView.findViewById(
            R.id.cardRecent);

        FrameLayout frame = rootView.findViewById(
            R.id.frameCard2);
        if (frame != null) {
            cardView = (CardView) inflater.inflate(
                R.layout.card_recent, frame, false);

            frame.addView(cardView);
        }

        return cardView;
    }

    /**
     * Inflates the tap-to-translate lookup card into slot frameCard5 when present, then gives its
     * main row a ripple background.
     */
    private CardView inflateLookupCard(View rootView, LayoutInflater inflater) {
        CardView cardView = rootView.findViewById(
            R.id.cardLookup);

        FrameLayout frame = rootView.findViewById(
            R.id.frameCard5);
        if (frame != null) {
            cardView = (CardView) inflater.inflate(
                R.layout.card_lookup, frame, false);

            frame.addView(cardView);
        }

        // Looked up from the root view, which works in both layouts because the card from a slot
        // was already added to the frame just above.
        LinearLayout linearLayoutMain = rootView.findViewById(
                R.id.linearLookupMain);
        linearLayoutMain.setBackground(ThemeDrawables.createRippleButton(getActivity(),
                R.attr.color_background_wotd));

        return cardView;
    }

    /**
     * Inflates the invite-friends card into slot frameCard8 when present and gives its main row a
     * ripple background.
     */
    private CardView inflateInviteCard(View rootView, LayoutInflater inflater) {
        CardView cardView = rootView.findViewById(
            R.id.cardInviteFriends);

        FrameLayout frame = rootView.findViewById(
            R.id.frameCard8);
        if (frame != null) {
            cardView = (CardView) inflater.inflate(
                R.layout.card_invite_friends, frame, false);

            frame.addView(cardView);
        }

        LinearLayout linearLayoutMain = rootView.findViewById(
                R.id.linearInviteFriendsMain);
        linearLayoutMain.setBackground(ThemeDrawables.createRippleButton(getActivity(),
                R.attr.color_background_wotd));

        return cardView;
    }

    /**
     * Inflates the rate-app card into slot frameCard7 when present and gives its main row a ripple
     * background.
     */
    private CardView inflateRateCard(View rootView, LayoutInflater inflater) {
        CardView cardView = rootView.findViewById(
            R.id.cardRate);

        FrameLayout frame = rootView.findViewById(
            R.id.frameCard7);
        if (frame != null) {
            cardView = (CardView) inflater.inflate(
                R.layout.card_rate, frame, false);

            frame.addView(cardView);
        }

        LinearLayout linearLayoutMain = rootView.findViewById(
                R.id.linearRateMain);
        linearLayoutMain.setBackground(ThemeDrawables.createRippleButton(getActivity(),
                R.attr.color_background_wotd));

        return cardView;
    }

    /**
     * True only when the configuration enables the translator card and the current app is one of
     * the two dictionary builds checked on MSDictApp; both updateHomeCards and
     * inflateTranslatorCard depend on it.
     */
    private boolean isTranslatorEnabled() {
        return   AppConfig.isTranslatorCardEnabled() &&
                (    MSDictApp.isWordNet(getActivity()) ||
                     MSDictApp.isOxford(getActivity()));
    }

    /**
     * Inflates the translator promotion into slot frameCard4 when present; it is only made visible
     * here when isTranslatorEnabled holds, otherwise it keeps the visibility the layout gives it
     * until updateHomeCards runs.
     */
    private CardView inflateTranslatorCard(View rootView, LayoutInflater inflater) {
        CardView cardView = rootView.findViewById(
            R.id.cardTranslator);

        FrameLayout frame = rootView.findViewById(
            R.id.frameCard4);
        if (frame != null) {
            cardView = (CardView) inflater.inflate(
                R.layout.card_translator, frame, false);

            frame.addView(cardView);
        }

        if (isTranslatorEnabled()) {
            cardView.setVisibility(View.VISIBLE);
        }

        return cardView;
    }

    /**
     * The Hindi card shows only for the English dictionary build, when the user has not closed it,
     * the configuration enables it and the Hindi app is not installed; the closed flag is the one
     * the card's close button writes.
     */
    private boolean shouldShowHindi() {
        boolean closed = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("hindi_closed", false);

        return  MSDictApp.isOxfordDictOfEnglish(getActivity()) &&
                !closed &&
                AppConfig.isHindiCardEnabled() &&
                !MSDictApp.isHindiInstalled(getActivity());
    }

    /**
     * Inflates the Hindi promotion, sharing slot frameCard4 with the translator card;
     * updateHomeCards later empties the slots and places whichever of the two are enabled in
     * order.
     */
    private CardView inflateHindiCard(final View rootView, LayoutInflater inflater) {
        CardView cardView = rootView.findViewById(
            R.id.cardHindi);

        FrameLayout frame = rootView.findViewById(
            R.id.frameCard4);
        if (frame != null) {
            cardView = (CardView) inflater.inflate(
                R.layout.card_hindi, frame, false);

            frame.addView(cardView);
        }

        if (shouldShowHindi()) {
            cardView.setVisibility(View.VISIBLE);
        }

        // The close button is optional in the layout; tapping it stores the closed flag so
        // shouldShowHindi stays false on later launches.
        ImageView imageViewClose = rootView.findViewById(R.id.imageClose);

        if (imageViewClose != null) {
            imageViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = defPrefs.edit();
                    editor.putBoolean("hindi_closed", true);
                    editor.apply();

                    // Looked up again from the root view instead of using the outer local, then
                    // updateHomeCards re-packs the slots so the following cards move up into the
                    // space freed.
                    CardView cardView = rootView.findViewById(R.id.cardHindi);
                    cardView.setVisibility(View.GONE);
                    updateHomeCards();
                }
            });
        }

        RelativeLayout relativeHindi = rootView.findViewById(R.id.relativeHindi);
        relativeHindi.setBackground(ThemeDrawables.createRippleButton(getActivity(),
                R.attr.color_background_wotd));

        return cardView;
    }

    /**
     * Inflates the no-ads offer card into slot frameCard6 when present and gives its main row a
     * ripple background.
     */
    private CardView inflateNoAdsCard(View rootView, LayoutInflater inflater) {
        CardView cardView = rootView.findViewById(
            R.id.cardNoAds);

        FrameLayout frame = rootView.findViewById(
            R.id.frameCard6);
        if (frame != null) {
            cardView = (CardView) inflater.inflate(
                R.layout.card_no_ads, frame, false);

            frame.addView(cardView);
        }

        LinearLayout linearLayoutMain = rootView.findViewById(
                R.id.linearNoAdsMain);
        linearLayoutMain.setBackground(ThemeDrawables.createRippleButton(getActivity(),
                R.attr.color_background_wotd));

        return cardView;
    }

    /**
     * Returns the slot after prevSlot in the order 4, 5, 6, 7, 8; for example slot6 gives slot7.
     * slot8, or any frame outside these five, is returned unchanged, so cards placed after slot8
     * is filled all go into slot8.
     */
    private FrameLayout nextFrameSlot(FrameLayout prevSlot,
                                      FrameLayout slot4,
                                      FrameLayout slot5,
                                      FrameLayout slot6,
                                      FrameLayout slot7,
                                      FrameLayout slot8) {
        FrameLayout slot = prevSlot;

        if (prevSlot == slot4) {
            slot = slot5;
        }
        else if (prevSlot == slot5) {
            slot = slot6;
        }
        else if (prevSlot == slot6) {
            slot = slot7;
        }
        else if (prevSlot == slot7) {
            slot = slot8;
        }

        return slot;
    }

    // In multi-pane layout, places the optional cards one after another into the free frame slots
    private void updateHomeCards() {
        // Only multi-pane layouts have the frame slots; single-pane layouts skip straight to the
        // visibility updates below.
        if (isMultiPane()) {
            View rootView = getView();

            if (rootView != null) {
                FrameLayout slot4;
                FrameLayout slot5;
                FrameLayout slot6;
                FrameLayout slot7;
                FrameLayout slot8;

                slot4 = rootView.findViewById(R.id.frameCard4);
                slot5 = rootView.findViewById(R.id.frameCard5);
                slot6 = rootView.findViewById(R.id.frameCard6);
                slot7 = rootView.findViewById(R.id.frameCard7);
                slot8 = rootView.findViewById(R.id.frameCard8);

                // Every slot is emptied first so the cards placed by the inflate helpers, or by an
                // earlier call, can be re-added without already having a parent.
                if (slot4 != null) slot4.removeAllViews();
                if (slot5 != null) slot5.removeAllViews();
                if (slot6 != null) slot6.removeAllViews();
                if (slot7 != null) slot7.removeAllViews();
                if (slot8 != null) slot8.removeAllViews();

                // Cards take slots in a fixed order: translator, Hindi, lookup, no-ads, rate,
                // invite. For example, with the translator off and the other five on, Hindi goes
                // to slot4, lookup to slot5, no-ads to slot6, rate to slot7 and invite to slot8.
                FrameLayout slot = slot4;

                if (isTranslatorEnabled()) {
                    slot.addView(translatorCard);

                    slot = nextFrameSlot(slot, slot4, slot5, slot6, slot7, slot8);
                }

                if (shouldShowHindi()) {
                    slot.addView(hindiCard);

                    slot = nextFrameSlot(slot, slot4, slot5, slot6, slot7, slot8);
                }

                if (AccessChecker.isTapToTranslateAvailable(getActivity())) {
                    slot.addView(lookupCard);

                    slot = nextFrameSlot(slot, slot4, slot5, slot6, slot7, slot8);
                }

                if (OfferState.isOfferPending(getActivity())) {
                    slot.addView(noAdsCard);

                    slot = nextFrameSlot(slot, slot4, slot5, slot6, slot7, slot8);
                }

                if (AppConfig.isHomeRateEnabled()) {
                    slot.addView(rateCard);

                    slot = nextFrameSlot(slot, slot4, slot5, slot6, slot7, slot8);
                }

                // The invite card needs a store URL prefix to share, so it is placed only when the
                // configuration has one; as the last card it needs no next slot.
                if (AppConfig.getStoreUrlPrefix() != null) {
                    slot.addView(inviteCard);
                }
            }
        }

        // Runs in both layouts; lookup and no-ads visibility are not set here but in onResume and
        // setBannerVisible.
        this.translatorCard.setVisibility(this.isTranslatorEnabled() ? View.VISIBLE : View.GONE);
        this.hindiCard.setVisibility(this.shouldShowHindi() ? View.VISIBLE : View.GONE);
        this.rateCard.setVisibility(AppConfig.isHomeRateEnabled() ? View.VISIBLE : View.GONE);
        this.inviteCard.setVisibility(AppConfig.getStoreUrlPrefix() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the home view: each card is inflated through its helper, its child views are cached
     * in fields and given ripple backgrounds, then the options menu and click listeners are set
     * up. The cached fields must all be set before setClickListeners runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.home, container, false);

        // ------------------------------------------
        // WOTD CARD
        // ------------------------------------------
        wotdCard = inflateWotdCard(view, inflater);

        // Views are looked up inside the card rather than the root, so they are found whether the
        // card came from the root layout or from a slot.
        wotdIcon = wotdCard.findViewById(R.id.imageWotdIcon);
        wotdInfoButton = wotdCard.findViewById(R.id.imageWotdInfo);
        wotdSoundButton = wotdCard.findViewById(R.id.imageWotdSound);
        wotdSoundProgress = wotdCard.findViewById(R.id.imageWotdSoundProgress);
        wotdLabel = wotdCard.findViewById(R.id.textWotdLabel);
        wotdTitle = wotdCard.findViewById(R.id.textWotdTitle);
        wotdSubtitle = wotdCard.findViewById(R.id.textWotdSubtitle);
        wotdDate = wotdCard.findViewById(R.id.textWotdDate);
        wotdLeftButton = wotdCard.findViewById(R.id.imageWotdLeft);
        wotdRightButton = wotdCard.findViewById(R.id.imageWotdRight);

        wotdLeftButton.setImageDrawable(ThemeDrawables.getLeftTabDrawable(getActivity()));
        wotdRightButton.setImageDrawable(ThemeDrawables.getRightTabDrawable(getActivity()));

        wotdIcon.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        wotdInfoButton.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        wotdSoundButton.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        wotdLabel.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        wotdTitle.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        wotdSubtitle.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        wotdDate.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        wotdLeftButton.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        wotdRightButton.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));

        // ------------------------------------------
        // RECENT WORDS CARD
        // ------------------------------------------
        recentCard = inflateRecentCard(view, inflater);

        recentProgress = recentCard.findViewById(R.id.progressRecent);
        recentIcon = recentCard.findViewById(R.id.imageRecentIcon);
        recentLabel = recentCard.findViewById(R.id.textRecentLabel);
        recentSeeAllLabel = recentCard.findViewById(R.id.textRecentSeeAll);
        recentWordsLayout = recentCard.findViewById(R.id.linearRecentWords);

        recentIcon.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        recentLabel.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        recentSeeAllLabel.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));
        recentWordsLayout.setBackground(ThemeDrawables.createRippleButton(getActivity(), R.attr.color_background_wotd));

        // ------------------------------------------
        // LOOKUP CARD
        // ------------------------------------------
        lookupCard = inflateLookupCard(view, inflater);

        // ------------------------------------------
        // TRANSLATOR CARD
        // ------------------------------------------
        translatorCard = inflateTranslatorCard(view, inflater);

        // ------------------------------------------
        // HINDI CARD
        // ------------------------------------------
        hindiCard = inflateHindiCard(view, inflater);

        // ------------------------------------------
        // PROMOTE DICTS CARD
        // ------------------------------------------
        monetizationCards = new PremiumCardView(getActivity(), view, true);

        // ------------------------------------------
        // INVITE FRIENDS CARD
        // ------------------------------------------
        inviteCard = inflateInviteCard(view, inflater);

        // ------------------------------------------
        // RATE APP CARD
        // ------------------------------------------
        rateCard = inflateRateCard(view, inflater);

        // ------------------------------------------
        // NO ADS CARD
        // ------------------------------------------
        noAdsCard = inflateNoAdsCard(view, inflater);

        // The subtitle string is a format whose placeholder String.format fills with the ad-free
        // day count from AppConfig.
        noAdsSubtitle = noAdsCard.findViewById(R.id.textNoAdsSubtitle);

        int days = AppConfig.getAdFreeDaysOffice();

        String text = getString(R.string.card_no_ads_subtitle);

        text = String.format(text, days);

        noAdsSubtitle.setText(text);

        noAdsCard.setOnClickListener(this);

        // Hidden here as well as in updateHomeCards, because updateHomeCards does not run until
        // startup finishes or the banner changes.
        if (!AppConfig.isHomeRateEnabled()) {
            rateCard.setVisibility(View.GONE);
        }

        // Created after all cards exist; setHasOptionsMenu makes the fragment's
        // onCreateOptionsMenu and onPrepareOptionsMenu run, and the activity toolbar menu is
        // cleared first so only this fragment's items remain.
        dictionaryMenuHelper = new OxfordBannerController(this, view);
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).clearToolbarMenu();

        setClickListeners();

        return view;
    }

    /**
     * Routes every tappable card view to onClick, which tells them apart by identity; the null
     * checks allow layouts without some views, while the premium card view is always created.
     */
    private void setClickListeners() {
        if (wotdIcon != null)
            wotdIcon.setOnClickListener(this);
        if (wotdInfoButton != null)
            wotdInfoButton.setOnClickListener(this);
        if (wotdSoundButton != null)
            wotdSoundButton.setOnClickListener(this);
        if (wotdLabel != null)
            wotdLabel.setOnClickListener(this);
        if (wotdTitle != null)
            wotdTitle.setOnClickListener(this);
        if (wotdSubtitle != null)
            wotdSubtitle.setOnClickListener(this);
        if (wotdLeftButton != null)
            wotdLeftButton.setOnClickListener(this);
        if (wotdRightButton != null)
            wotdRightButton.setOnClickListener(this);

        if (recentIcon != null)
            recentIcon.setOnClickListener(this);
        if (recentLabel != null)
            recentLabel.setOnClickListener(this);
        if (recentSeeAllLabel != null)
            recentSeeAllLabel.setOnClickListener(this);

        if (lookupCard != null)
            lookupCard.setOnClickListener(this);
        if (translatorCard != null)
            translatorCard.setOnClickListener(this);
        if (hindiCard != null)
            hindiCard.setOnClickListener(this);
        monetizationCards.setOnClickListener(this);
        if (inviteCard != null)
            inviteCard.setOnClickListener(this);
        if (rateCard != null)
            rateCard.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // When the word of the day cannot load yet, onDataRefresh or onFinished calls showDate
        // later.
        super.onViewCreated(view, savedInstanceState);

        // Otherwise the fragment waits, as the activity's dictionary listener, for the next data
        // refresh.
        if (canShowWordOfDay()) {
            showDate(dateMillis);
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).setDictionaryListener(this);
            }
        }
    }

    // called from onResume
    private void loadRecentWords() {
        // Rebuilds the recent-words row from the stored searches: up to NUM_RECENTS_SHOWN words
        // are added as bold one-line text views, each tapping through to its entry, until the
        // joined text would pass MAX_WORD_NUM_CHARS.
        recentProgress.setVisibility(View.VISIBLE);

        final int NUM_RECENTS_SHOWN = 10;
        final int MAX_WORD_NUM_CHARS = 35;
        final String ELLIPSIS = "...";

        RecentSearches recentSearches = RecentSearches.restore(getActivity());
        int numRecent = recentSearches.size();
        // Shows at most 10 words even when more searches are stored.
        int numWords = Math.min(numRecent, NUM_RECENTS_SHOWN);

        recentWordsLayout.removeAllViews();

        if (numRecent > 0) {
            String expr = "";

            for (int i = 0; i < numWords; i++) {
                // Every word except the last gets a trailing comma so the row reads as a list;
                // expr accumulates the joined text to measure its length.
                String word = recentSearches.get(i).getDisplayText();

                TextView textView = new TextView(getActivity());
                textView.setBackground(ThemeDrawables.createRippleButton(getActivity(),
                    R.attr.color_background_wotd));
                textView.setTextSize(22);
                textView.setTextColor(ThemeDrawables.getHomeWordsTextColor(getActivity()));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setMaxLines(1);

                if (i < numWords - 1) {
                    word += ", ";

                    expr += word;
                } else {
                    expr += word;
                }

                HtmlUtils.setHtmlText(textView, word, HtmlUtils.TextSize.Smaller);

                // The tag holds the word's position so the click handler can open that entry in
                // the recent-words screen.
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = (Integer) v.getTag();

                        MainActivity mainActivity = (MainActivity) getActivity();

                        mainActivity.showRecentFragment(null, i);
                    }
                });

                recentWordsLayout.addView(textView);

                // The word that pushes the total past 35 characters is cut so the total plus the
                // ellipsis fits. For example, after "apple, ", "banana, ", "cherry, " (23 chars)
                // comes "serendipity, " giving 36; diff is 36 - 35 + 3 = 4, so 13 - 4 = 9 chars
                // remain and the view shows "serendipi...".
                if (expr.length() > MAX_WORD_NUM_CHARS) {
                    int diff = expr.length() - MAX_WORD_NUM_CHARS + ELLIPSIS.length();
                    int newLength = word.length() - diff;

                    // A negative length means even an empty word would not fit, so the word is
                    // left whole; the loop stops in both cases, so no later words are added.
                    if (newLength >= 0) {
                        word = word.substring(0, newLength);

                        HtmlUtils.setHtmlText(textView, word + ELLIPSIS, HtmlUtils.TextSize.Smaller);
                    }

                    break;
                }
            }
        } else {
            // An empty history gets a single placeholder line instead of leaving the row blank.
            TextView textView = new TextView(getActivity());
            textView.setText("No recent words.");
            textView.setBackground(ThemeDrawables.createRippleButton(getActivity(),
                    R.attr.color_background_wotd));

            recentWordsLayout.addView(textView);
        }

        recentProgress.setVisibility(View.GONE);
    }

    /**
     * Clears the previous day's URL, title and subtitle, shows the date and sets the forward
     * arrow, then asks ArticleLoader for that day's article. The callback fills title and subtitle
     * directly or, once a word URI is found, starts the dictionary lookup that ends in
     * WotdLookupCallback.showResult.
     */
    private void showDate(long dateMillis) {
        wotdUrl = null;

        showDateText(dateMillis);
        updateNavButtons(dateMillis);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);

        ArticleLoadCallback callback = new ArticleLoadCallback() {

            @Override
            public void onArticleLoaded(ArticleData articleData) {
                wotdTitle.setText(articleData.title);
                wotdSubtitle.setText(articleData.subtitle);
            }

            @Override
            public void onWordFound(String uriString) {
                DictionaryManager.getInstance(getActivity());

                // A dictionary index of -1 means the URI names no known dictionary, so the
                // language-name title is skipped.
                int dictIndex = DictionaryManager.parseIndex(uriString);

                if (dictIndex != -1) {
                    int index = dictIndex;

                    final String languageName = DictionaryManager
                            .getInstance(getActivity())
                            .getLanguageName(index);

                    // The title is set through a main-looper handler, so it is updated on the main
                    // thread; a null language name leaves the title as it is.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (languageName != null) {
                                wotdTitle.setText(languageName);
                            }
                        }
                    });
                }

                lookupWord(uriString);
            }
        };

        ArticleLoader.load(callback, getActivity(), calendar);
    }

    /**
     * Stores the URI first so later audio requests can resolve relative media against it, then
     * queues the lookup on DictionaryManager.
     */
    private void lookupWord(String uriString) {
        wotdUrl = uriString;

        DictionaryManager.getInstance(getActivity())
                .queueTask(new WotdLookupCallback(uriString));
    }

    /**
     * Formats the day in the default locale's date style and clears title and subtitle; onFinished
     * uses an empty date text to tell whether the card still waits for its first load.
     */
    private void showDateText(long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);

        DateFormat dateFormat = SimpleDateFormat.getDateInstance();

        String text = dateFormat.format(calendar.getTime());

        wotdDate.setText(text);
        wotdTitle.setText("");
        wotdSubtitle.setText("");
    }

    @Override
    protected void resetMainActivity() {
        ((MainActivity) getActivity()).showOfflineBar();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).dismissSnackbar();
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);

        // Restores the toolbar for the home screen each time resetMainActivity runs from onResume,
        // since other fragments change the title, search view and shadow.
        getActivity().setTitle(MSDictApp.getDictTitle(getActivity()));

        SearchView searchView = ((MainActivity)getActivity()).showSettingsDialog();

        ((MainActivity) getActivity()).setupSearchView(searchView);

        ((MainActivity) getActivity()).requestStoragePermission().setVisibility(View.VISIBLE);

        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);

        // On phones the toolbar end margin is 16dp in the free build and 64dp otherwise; tablets
        // keep their margin.
        if (!DisplayUtils.isTablet(getActivity())) {
            if (AppConfig.isFreeBuild()) {
                ((MainActivity) getActivity()).setToolbarEndMargin((int) DisplayUtils.dpToPx(16));
            } else {
                ((MainActivity) getActivity()).setToolbarEndMargin((int) DisplayUtils.dpToPx(64));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen so recent words, banners and the premium card reflect
        // changes made elsewhere.
        resetMainActivity();
        loadRecentWords();
        dictionaryMenuHelper.updateBanners();
        monetizationShown = false;
        loadAds();

        // The lookup card is only hidden here, never shown again in this method; in multi-pane
        // layouts updateHomeCards also leaves it out of the slots.
        if (!AccessChecker.isTapToTranslateAvailable(getActivity())) {
            lookupCard.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the activity after the dictionary data changes; the isAdded check avoids touching
     * views and getActivity once the fragment is detached.
     */
    @Override
    public void onDataRefresh() {
        if (isAdded()) {
            adManager.loadCardOrder();

            showDate(dateMillis);

            loadAds();
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();

        if (!isAdded()) {
            return;
        }

        // Re-packs the cards now that startup has settled the installed apps, offers and
        // configuration they depend on.
        updateHomeCards();
        // Startup has opened the dictionary: the toolbar takes its title.
        getActivity().setTitle(MSDictApp.getDictTitle(getActivity()));

        // A card that waited in onViewCreated shows the day's word once startup has opened the
        // dictionary.
        if (isAdded() && TextUtils.isEmpty(wotdDate.getText()) && canShowWordOfDay()) {
            showDate(dateMillis);
        }
    }

    /** The word of the day loads only when online with storage permission. */
    private boolean canShowWordOfDay() {
        // Both the dictionary being online and storage permission are required; onViewCreated and
        // onFinished check this before calling showDate.
        return DictionaryManager.getInstance(getActivity()).isOnline()
                && DeviceUtils.hasStoragePermission(getActivity());
    }

    /**
     * Besides the banner itself, refreshes the menu so onPrepareOptionsMenu re-checks the offer,
     * and shows the no-ads card only while an offer is pending.
     */
    @Override
    public void setBannerVisible(boolean visible) {
        if (isAdded()) {
            super.setBannerVisible(visible);

            getActivity().invalidateOptionsMenu();
            boolean showNoAds = OfferState.isOfferPending(getActivity());

            if (noAdsCard != null) {
                if (showNoAds) {
                    noAdsCard.setVisibility(View.VISIBLE);
                } else {
                    noAdsCard.setVisibility(View.GONE);
                }
            }

            updateHomeCards();
        }
    }

    @Override
    public void onMoreDictionariesRequested() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openHelpUrl();
        }
    }

    /**
     * A change of registration can change which premium card applies and whether menu items show,
     * so both are refreshed.
     */
    @Override
    public void onRegistrationChanged() {
        super.onRegistrationChanged();

        if (isAdded()) {
            loadAds();

            // invalidate options menu
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Dispatches a tap by comparing the view with each cached card view; every branch that acts
     * also logs a named analytics event, except the no-ads branch when no listener exists.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view == wotdTitle || view == wotdSubtitle || view == wotdIcon || view == wotdLabel) {
                openWotdArticle();
                MonetizationAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Open");
            }
            else if (view == wotdInfoButton) {
                showWordDayNoteDialog();
            }
            else if (view == wotdSoundButton) {
                // Non-full versions with an active dictionary get the download-or-premium popup
                // instead of audio; otherwise a loading indicator starts on the sound button and
                // playArticleAudio ends it.
                if (!AppUtils.isFullVersion(getActivity()) &&
                    !MainActivity.hasNoActiveDictionary(getActivity()) &&
                    getActivity() instanceof MainActivity) {

                    PopupManager.PopupType popupType = PopupManager.getDownloadOrGoPremium(getActivity());
                    ((MainActivity)getActivity()).handleDownloadAction(popupType,"Article_Audio");
                }
                else {
                    LoadingIndicator.LoadingListener listener = LoadingIndicator.beginLoading(getActivity(), view, wotdSoundProgress);
                    playArticleAudio(soundUrl, listener);
                    MonetizationAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Audio");
                }
            }
            else if (view == wotdLeftButton) {
                // The arrows move the shown day by one day back or forward; shiftDate reloads the
                // card for the new day.
                shiftDate(-1);
                MonetizationAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Go_Back");
            }
            else if (view == wotdRightButton) {
                shiftDate(1);
                MonetizationAnalytics.logEvent(getActivity(), "Home_Card_WOTD_Go_Forward");
            }
            else if (view == recentIcon || view == recentLabel || view == recentSeeAllLabel) {
                MainActivity mainActivity = (MainActivity) getActivity();

                mainActivity.showDetailFragment(this);

                MonetizationAnalytics.logEvent(getActivity(), "Home_Card_Recent_Word");
            }
            else if (monetizationCards.isOwnView(view)) {
                MonetizationAnalytics.logCardClick(getActivity());

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).showPromoDialogFor("Home_Card");
                }
            }
            else if (view == lookupCard) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showLookupDialog();
                }

                MonetizationAnalytics.logEvent(getActivity(), "Home_Card_Lookup");
            }
            else if (view == translatorCard) {
                // Opens the promoted app when it is installed and has a launch intent; otherwise
                // sends the user to its store page through openMarket.
                String packageName = "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";

                if (DeviceUtils.isPackageInstalled(getActivity(), packageName)) {
                    PackageManager packageManager = getActivity().getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                else {
                    openMarket(packageName);
                }

                MonetizationAnalytics.logEvent(getActivity(), "Home_Card_Translator");
            }
            else if (view == hindiCard) {
                String packageName = "com.fenlerel.msdict.embedded.wireless.oxford.hindi";

                if (DeviceUtils.isPackageInstalled(getActivity(), packageName)) {
                    PackageManager packageManager = getActivity().getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                else {
                    openMarket(packageName);
                }

                MonetizationAnalytics.logEvent(getActivity(), "Home_Card_Hindi");
            }
            else if (view == noAdsCard) {
                // Without a listener the tap does nothing and is not logged.
                if (noAdsListener != null) {
                    noAdsListener.onNoAdsRequested();

                    MonetizationAnalytics.logEvent(getActivity(), "Home_Card_No_Ads");
                }
            }
            else if (view == rateCard) {
                ((MainActivity) getActivity()).handleRateRequest();

                MonetizationAnalytics.logEvent(getActivity(), "Home_Card_Rate");
            }
            else if (view == inviteCard) {
                ShareAppDialog.shareApp(getActivity());

                MonetizationAnalytics.logEvent(getActivity(), "Home_Card_Invite_Friends");
            }
        }
    }

    /**
     * Opens the full word-of-the-day article for the day shown, through MainActivity only.
     */
    private void openWotdArticle() {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showWordOfDay(dateMillis);
    }

    private void showWordDayNoteDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.word_day_note_dialog_title)
                .setMessage(R.string.word_day_note_dialog_text)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Builds a market URI for the package with a referrer whose parameters are percent-encoded
     * (%3D for '=', %26 for '&') so the store sees them as one referrer value.
     */
    private void openMarket(String packageName) {
        String referrer = MSDictApp.getUtmSource(getActivity());

        try {
            // When encoding succeeds, the URL-encoded app name replaces the UTM source read above;
            // an encoding failure keeps that source.
            referrer = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        } catch (Exception ex) {
        }

        String url = "market://details?id=" + packageName + "&referrer=utm_source%3D" + referrer + "%26utm_medium%3DDictInstallApps%26utm_campaign%3DHomeScreenCard";
        Uri uri = Uri.parse(url);

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setData(uri);

        // The market scheme may have no handler on the device; the exception is caught so the tap
        // does not crash the app.
        try {
            startActivity(installIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh create starts at the current day and takes the ad unit id from
        // DictionaryManager; a recreated fragment restores whatever keys were saved.
        if (savedInstanceState == null) {
            // Initialize date to the current date
            Calendar calendar = Calendar.getInstance();
            dateMillis = calendar.getTimeInMillis();
            adUnitId = DictionaryManager.getInstance(getActivity()).getAdUnitId();
        } else {
            // Restore date
            if (savedInstanceState.containsKey(KEY_DATE_MILLIS)) {
                dateMillis = savedInstanceState.getLong(KEY_DATE_MILLIS);
            }
            if (savedInstanceState.containsKey(KEY_AD_UNIT_ID)) {
                adUnitId = savedInstanceState.getString(KEY_AD_UNIT_ID);
            }
            if (savedInstanceState.containsKey(KEY_SOUND_URL)) {
                soundUrl = savedInstanceState.getString(KEY_SOUND_URL);
            }
            if (savedInstanceState.containsKey(KEY_WOTD_URL)) {
                wotdUrl = savedInstanceState.getString(KEY_WOTD_URL);
            }
        }

        // Created on every onCreate, including recreation, so its card order is rebuilt rather
        // than restored.
        adManager = new PremiumCardManager();

        if (getActivity() instanceof NoAdsListener) {
            noAdsListener = (NoAdsListener) getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null URLs are stored too; on restore the key exists and getString returns null, matching
        // the unsaved state.
        outState.putLong(KEY_DATE_MILLIS, dateMillis);
        outState.putString(KEY_AD_UNIT_ID, adUnitId);
        outState.putString(KEY_SOUND_URL, soundUrl);
        outState.putString(KEY_WOTD_URL, wotdUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The home toolbar menu, with its more-dictionaries and no-ads items, exists only in the
        // free build.
        if (AppConfig.isFreeBuild()) {
            inflater.inflate(R.menu.toolbar_home, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two home items even when the helper or listener is missing, so they
        // never fall through to the superclass.
        boolean rv = true;

        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (dictionaryMenuHelper != null && dictionaryMenuHelper.getListener() != null) {
                dictionaryMenuHelper.getListener().onMoreDictionariesRequested();

                MonetizationAnalytics.logEvent(getActivity(), "Home_Icon_More_Dicts");
            }
        } else if (item.getItemId() == R.id.menuNoAds && noAdsListener != null) {
            noAdsListener.onNoAdsRequested();

            MonetizationAnalytics.logEvent(getActivity(), "Home_Icon_No_Ads");
        } else {
            rv = super.onOptionsItemSelected(item);
        }

        return rv;
    }

    /**
     * Asks the premium card manager to fill the card view; the selection callback logs the shown
     * card only once per resume, as monetizationShown gates it.
     */
    private void loadAds() {
        adManager.showCard(getActivity(), monetizationCards, new PremiumCardManager.CardSelectionListener() {
            @Override
            public void onCardSelected(String cardType) {
                if (!monetizationShown) {
                    MonetizationAnalytics.logCardShown(getActivity(), cardType);
                    monetizationShown = true;
                }
            }
        });
    }

    /**
     * Sets the forward arrow for the day before the shift, then moves dateMillis by numDays times
     * 86,400,000 ms; showDate runs updateNavButtons for the new day, so the arrow ends up matching
     * the day shown.
     */
    private void shiftDate(int numDays) {
        Calendar now = Calendar.getInstance();
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTimeInMillis(dateMillis);
        lastDay.add(Calendar.DATE, 1);

        if (lastDay.after(now)) {
            wotdRightButton.setEnabled(false);
        } else {
            wotdRightButton.setEnabled(true);
        }

        // Resets the shared miss counter on WordLookup before the new day's lookup starts.
        WordLookup.missCount = 0;

        dateMillis += numDays * 24 * 60 * 60 * 1000;

        showDate(dateMillis);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The no-ads item is removed whenever no offer is pending; setBannerVisible invalidates
        // the menu so this check runs again.
        if (!OfferState.isOfferPending(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    /**
     * The forward arrow is disabled when one day after the shown date is later than now. For
     * example, showing today gives tomorrow, after now, so it is disabled; showing two days ago
     * gives yesterday, so it is enabled.
     */
    private void updateNavButtons(long dateMillis) {
        Calendar now = Calendar.getInstance();
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTimeInMillis(dateMillis);
        lastDay.add(Calendar.DATE, 1);

        if (lastDay.after(now)) {
            wotdRightButton.setEnabled(false);
        } else {
            wotdRightButton.setEnabled(true);
        }
    }

    /**
     * Dictionary callback for the word-of-the-day lookup queued by lookupWord; showResult fills
     * the card's title, subtitle and sound button from the found article.
     */
    private class WotdLookupCallback extends OperationErrorHandler {
        String wordText;

        @Override
        public void handleError(Throwable e) {
            super.handleError(e);
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        public WotdLookupCallback(String uriString) {
            super(uriString);
        }

        @Override
        public void setText(String word) {
            // Keeps the word text given by the lookup; the card is filled from showResult instead.
            wordText = word;
        }

        @Override
        public void showNotFound(String word) {
            // unused
        }

        // Returns the src of the first matching element whose query string has a bare "data" parameter
        private String findDataUrl(Element el) {
            // Walks the elements in tree order. A matching element without a '?' is skipped, and
            // the search goes on to later elements.
            while (el != null) {
                // Only elements of type 7 whose attribute 1 is set and whose dictionary matches
                // the current one are checked. A source "x?id=2&data" matches, because tokenizing
                // "id=2&data" by '&' yields a bare "data"; "x?data=1" does not.
                if (el.getType() == 7) {
                    boolean isCurrentDictionary = matchesCurrentDictionary(el);

                    String src = el.getAttribute(1);

                    if (src != null && isCurrentDictionary) {
                        int questionMarkIndex = src.indexOf("?");

                        if (questionMarkIndex < 0) {
                            // There is no question mark
                            el = el.getNextInTree();
                            continue;
                        }

                        String queryString = src.substring(questionMarkIndex + 1);

                        StringTokenizer queryTokenizer = new StringTokenizer(queryString, "&");

                        while (queryTokenizer.hasMoreTokens()) {
                            String query = queryTokenizer.nextToken();

                            if ("data".equalsIgnoreCase(query)) {
                                return src;
                            }
                        }
                    }
                }

                el = el.getNextInTree();
            }

            return null;
        }

        /**
         * True when the element names no dictionary; otherwise true only when its name equals,
         * ignoring case, the title of the dictionary whose key is current. If no dictionary has
         * the current key, the title stays empty and a named element does not match.
         */
        private boolean matchesCurrentDictionary(Element el) {
            boolean retval = true;

            String dictName = el.findAttribute(3);

            String CurrentDictKey = DictionaryManager.getInstance(
                    getContext()).getCurrentDictionaryName();

            DictionaryInfo allDicts[] = DictionaryManager.getInstance(
                    getContext()).getDictionaries();

            String dictTitle = "";

            for(DictionaryInfo dictionaryInfo: allDicts) {
                if (dictionaryInfo.getKey().equals(CurrentDictKey)) {
                    dictTitle = dictionaryInfo.title;

                    break;
                }
            }

            if (!TextUtils.isEmpty(dictName)) {
                retval = dictName.equalsIgnoreCase(dictTitle);
            }

            return retval;
        }

        @Override
        public void showResult(String word, Element topEl, String docTitle) {
            // The title may already hold the article title or language name set by showDate's
            // callback; only an empty title takes the word. Words over 20 characters become their
            // first 18 plus "...", so a 25-character word shows as 21 characters.
            if (TextUtils.isEmpty(wotdTitle.getText())) {
                if (word.length() > 20) {
                    word = word.substring(0, 18) + "...";
                }

                wotdTitle.setText(word);
            }

            // The subtitle comes from the second child of the article, and only when the
            // word-of-the-day store is unavailable; empty image tags are removed before HTML
            // parsing.
            Element child = topEl.getFirstChild();
            if (child != null) {
                if (!WordOfTheDayStore.getInstance(getActivity()).isAvailable()) {
                    // Get the the brief
                    Element subtitleEl = child.getNextSibling();
                    String subtitle = "";

                    if (subtitleEl != null) {
                        subtitle = subtitleEl.toString();
                        subtitle = subtitle.replace("<img></img>", "");
                    }

                    Spanned subtitleSpan = Html.fromHtml(subtitle);
                    String subtitleString = subtitleSpan.toString();

                    // A second child that is a table of contents is not used as the subtitle,
                    // leaving the subtitle as it was.
                    if (!subtitleString.startsWith("Table of contents:")) {
                        wotdSubtitle.setText(Html.fromHtml(subtitle));
                    }
                }
            }

            // Without a media reference the sound button is hidden and the info button moves to
            // the parent's right edge with no margin; with one, the button shows and the info
            // button is set 4dp beside it.
            soundUrl = findDataUrl(topEl);

            if (TextUtils.isEmpty(soundUrl)) {
                wotdSoundButton.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(0);
            } else {
                wotdSoundButton.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(4);
            }
        }
    }

    /**
     * Resolves the media reference against the word's URI, or against nothing when no lookup has
     * run, then either shows the premium prompt for free-tier, unregistered, unsubscribed users or
     * queues a playback task. An empty URL returns before any work and leaves the caller's loading
     * indicator running.
     */
    public void playArticleAudio(String url, LoadingIndicator.LoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        MsdictUri base;

        if (wotdUrl != null)
            base = MsdictUri.parse(wotdUrl);
        else
            base = null;

        MsdictUri media = MsdictUri.resolve(base, url);

        FragmentActivity activity = getActivity();

        DictionaryManager manager = DictionaryManager.getInstance(activity);

        boolean reg = MSDictApp.isRegistered(getActivity());
        boolean sub = MSDictApp.isSubscribedUser(getActivity());

        if (manager.isFreeTier() && !reg && !sub) {
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).showPromoDialogFor("Article_Audio");
            // Ends the loading that the tap began, as playback would.
            if (listener != null)
                listener.onFinish();
        }
        else {
            // Removing the previous task first keeps at most one queued playback from this
            // fragment, so rapid taps do not stack audio.
            manager.removeTask(audioListener);

            audioListener =
                    new AudioPlaybackCallback(media.toString(), listener);

            manager.queueTask(audioListener);
        }
    }

    /**
     * Playback task for one resolved media URI; the loading listener is handed to the audio player
     * so it can end the indicator the tap started.
     */
    private class AudioPlaybackCallback extends OperationErrorHandler {
        private LoadingIndicator.LoadingListener audioView;

        AudioPlaybackCallback(String uriString, LoadingIndicator.LoadingListener audioView) {
            super(uriString);
            this.audioView = audioView;
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        public void showStream(String word, int streamType,
                                  InputStream inputStream)  {
            // When the player cannot handle the stream type or data it returns false, and the user
            // sees an unsupported-format message instead.
            if (!OpusAudioPlayer.playSpeech(getContext(), streamType,
                    inputStream, audioView)) {
                String errorMessage = getContext().getString(
                        R.string.msg_unsupported_file_format);
                ErrorDialogs.showMessage(getActivity(), errorMessage,
                        null);
            }
        }

    }
}
