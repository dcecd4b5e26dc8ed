/*
 * Checks the ads and popups an unpaid user meets: the banner, list and article ads, the
 * per-article popup order, start popups from remote config, the offer and share actions and the
 * bulk promo page. Tests start the app through StartedApp, set remote config values before the
 * main activity is created when a start popup depends on them, and read analytics events from the
 * log through analyticsLogged.
 */
package com.fenlerel.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.BulkNotificationActivity;
import com.fenlerel.msdict.viewer.HomeFragment;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RateDialogFragment;
import com.fenlerel.msdict.viewer.StartedApp;
import com.fenlerel.buy.BuyFragment;
import com.fenlerel.msdict.viewer.ads.OfferAppFragment;
import com.fenlerel.msdict.viewer.ads.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Ads and popups an unpaid user meets, from the app's start, under the default remote config. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPopupsTest {

    /**
     * Scans the FirebaseAnalytics log tag for a message starting with "event " and the name; as a
     * prefix match, a longer event name that begins with this one also counts.
     */
    private static boolean analyticsLogged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("event " + event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unpaidUserSeesBannerListAndArticleAdsAndThePopupRotationPerArticle() throws Exception {
        try (StartedApp app = StartedApp.start()) {
            MainActivity main = app.main;
            View banner = main.findViewById(R.id.smartAdBanner);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertTrue(StartedApp.texts(banner).contains("Ad unit banner-ad-unit"));

            // the search list has an ad at its fifth row
            ((SearchView) main.findViewById(R.id.search_view)).setQuery("*", false);
            // Six rounds of idling plus 500 ms of looper time each let the typing delay pass and
            // the list fill.
            for (int i = 0; i < 6; i++) {
                app.idle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the typing delay
            }
            ListView list = main.findViewById(android.R.id.list);
            // Position 4 is the fifth row; its view type 4 and its text mark it as the list ad.
            assertEquals(4, list.getAdapter().getItemViewType(4));
            assertTrue(StartedApp.texts(list.getAdapter().getView(4, null, list)).contains("Ad unit list-ad-unit"));

            String key = app.key();
            // Opening the first word list shows an article along with the native ad view.
            main.openWordList(0, key);
            app.idle();
            assertTrue(StartedApp.texts(main.findViewById(R.id.smartNativeAd)).contains("Ad unit native-ad-unit"));

            // each article shown reports its word to the activity, which picks the article popup:
            // the first one is the download prompt
            Dialog last = ShadowDialog.getLatestDialog();
            assertTrue(last instanceof AlertDialog);
            last.dismiss();
            List<String> popups = new ArrayList<>();
            // Articles 2 to 23 are reported one by one; a popup is recorded as a
            // RateDialogFragment or BuyFragment found among the fragments, or else as a newly
            // shown dialog, an AlertDialog being the download prompt and any other named by its
            // text.
            for (int article = 2; article <= 23; article++) {
                main.onResult("word" + article, key + "?article&open&idx=" + article, false);
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                String shown = null;
                for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                    if (f instanceof RateDialogFragment || f instanceof BuyFragment) {
                        shown = f.getClass().getSimpleName();
                        ((DialogFragment) f).dismiss();
                    }
                }
                if (shown == null && dialog != last && dialog != null) {
                    shown = dialog instanceof AlertDialog ? "download" : StartedApp.texts(dialog.getWindow().getDecorView()).trim();
                    dialog.dismiss();
                }
                if (shown != null) {
                    popups.add(article + " " + shown);
                }
                // Remembered so that a dialog still returned as latest in the next round isn't
                // counted twice.
                last = dialog;
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The interstitial after article 5, the rate dialog at 13 and the buy screen at 23,
            // with no other popup between them.
            assertEquals("[5 Ad unit interstitial-ad-unit, 13 RateDialogFragment, 23 BuyFragment]", popups.toString());
            // Dismissing the buy screen in the loop logs its close event.
            assertTrue(analyticsLogged("Buy_Screen_Article_Popup_Close"));
        }
    }

    @Test
    public void theArticleAdShownAgainHoldsOneAdView() throws Exception {
        try (StartedApp app = StartedApp.start()) {
            app.main.openWordList(0, app.key());
            app.idle();
            SmartNativeAd ad = app.main.findViewById(R.id.smartNativeAd);
            // Hides the ad and, once past the request interval, shows it again; the ad view is
            // then expected to be present once, not stacked beside the earlier one.
            ad.hideAd();
            Thread.sleep(1600); // past the 1.5 s between requests
            ad.showAds(app.main);
            app.idle();
            int adViews = 0;
            for (int i = 0; i < ad.getChildCount(); i++) {
                if (ad.getChildAt(i) instanceof UnifiedNativeAdView) {
                    adViews++;
                }
            }
            assertEquals(1, adViews);
        }
    }

    @Test
    public void startPopupsFollowTheRemoteConfigTheDrawerSharesAndTheBulkPromoSells() throws Exception {
        try (StartedApp app = StartedApp.prepare()) {
            // These values are set before main() creates the activity, so its start popups read
            // them.
            StartedApp.remote("on_start_remove_ads_enabled", "true");
            StartedApp.remote("dicts_with_remove_ads", "all");
            StartedApp.remote("offer_apps", "office");
            StartedApp.remote("ad_free_days_office", "3");
            MainActivity main = app.main();

            Fragment removeAds = main.getSupportFragmentManager().findFragmentByTag(RemoveAdsDialog.CANONICAL_NAME);
            // Choosing to continue with ads saves that choice.
            removeAds.getView().findViewById(R.id.buttonContinueWithAds).performClick();
            app.idle();
            assertTrue(RemoveAdsDialog.isChoiceSaved(main));

            main.onNoAdsRequested(); // the home screen's no-ads card
            app.idle();
            Fragment offer = main.getSupportFragmentManager().findFragmentByTag(OfferAppFragment.CLASS_NAME);
            // The offer's download button opens the offered app's store page.
            offer.getView().findViewById(R.id.buttonDownload).performClick();
            Intent market = shadowOf(main).getNextStartedActivity();
            assertTrue(market.getDataString().startsWith("market://details?id=com.fenlerel.office&"));

            // Analytics is turned off before the drawer share: its event is then expected to be
            // absent, while the remove-ads event logged earlier stays.
            MSDictApp.getPreferences(main).edit().putBoolean("analytics", false).commit();
            // The drawer item with id 402 is expected to open a chooser.
            app.clickDrawerItem(402);
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
            assertTrue(analyticsLogged("RemoveAds_Continue_With_Ads"));
            assertTrue(!analyticsLogged("Navigation_Drawer_SHARE"));

            // the bulk promo notification opens its page with a buy button
            String page = "http://127.0.0.1:" + app.server.getPort() + "/promo";
            StartedApp.remote("bulk_notification_target_screen", page);
            // A BULK_PROMO intent delivered to the running activity starts
            // BulkNotificationActivity with the page address.
            app.controller.newIntent(new Intent("com.fenlerel.msdict.intent.action.BULK_PROMO")
                    .putExtra("bulk_notification_target_screen", page));
            Intent bulk = shadowOf(main).getNextStartedActivity();
            BulkNotificationActivity promo = Robolectric.buildActivity(BulkNotificationActivity.class, bulk).setup().get();
            WebView web = promo.findViewById(R.id.webView);
            // Up to 20 rounds until the promo page's WebView loads its URL.
            app.idleUntil(20, () -> shadowOf(web).getLastLoadedUrl() != null); // after the redirect check
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            Button buy = promo.findViewById(R.id.buttonBuy);
            assertEquals(View.VISIBLE, buy.getVisibility());
            // The page's buy button starts a purchase that fails with no store purchase, shown as
            // the not-completed toast.
            buy.performClick();
            app.idle();
            assertEquals(main.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        }
    }

    /** An empty interstitial network order in the remote config turns the interstitials off. */
    @Test
    public void anEmptyInterstitialOrderStartsTheAppWithoutInterstitials() throws Exception {
        try (StartedApp app = StartedApp.prepare()) {
            // An empty interstitial_type_new set before the activity starts: the home screen is
            // expected in the details pane with no dialog shown.
            StartedApp.remote("interstitial_type_new", "");
            MainActivity main = app.main();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof HomeFragment);
            assertEquals(null, ShadowDialog.getLatestDialog());
        }
    }

    /** A bulk promo notification tapped while the app is paused opens its page once the app resumes. */
    @Test
    public void aBulkPromoArrivingWhilePausedOpensItsPageOnResume() throws Exception {
        try (StartedApp app = StartedApp.start()) {
            String page = "http://127.0.0.1:" + app.server.getPort() + "/promo";
            // The intent arrives while the activity is paused; the promo page is expected to start
            // once it resumes, carrying the page address.
            app.controller.pause();
            app.controller.newIntent(new Intent("com.fenlerel.msdict.intent.action.BULK_PROMO")
                    .putExtra("bulk_notification_target_screen", page));
            app.controller.resume();
            Intent bulk = shadowOf(app.main).getNextStartedActivity();
            assertEquals(BulkNotificationActivity.class.getName(), bulk.getComponent().getClassName());
            assertEquals(page, bulk.getStringExtra("bulk_notification_target_screen"));
        }
    }
}
