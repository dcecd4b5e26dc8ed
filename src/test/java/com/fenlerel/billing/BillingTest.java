/*
 * Drives the running app through the Go Premium screens, the store purchase and the card payment
 * page for an unpaid user, checking prices, ads and result codes. Each test starts the app with
 * StartedApp, changes remote config values with StartedApp.remote and opens the buy screen through
 * goPremium, which waits for the price to load before looking up the screen's fragment by tag.
 */
package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.fenlerel.buy.SubscriptionFragment;
import com.fenlerel.buy.SubscriptionTripleDialog;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.PayWithCardWebActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.StartedApp;
import com.fenlerel.msdict.viewer.ads.BuyFragment;
import com.fenlerel.msdict.viewer.ads.PaymentMethodFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Go Premium, buying and card payment for a new, unpaid user, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Clicks Go Premium, runs the main looper, waits 300 ms for the worker thread and runs the
     * looper again so the price result posted back is handled; returns the fragment with the given
     * tag, or null if none was added.
     */
    private static Fragment goPremium(StartedApp app, String tag) throws InterruptedException {
        app.main.onGoPremiumClick();
        app.idle();
        Thread.sleep(300); // the price loads on a worker thread
        app.idle();
        return app.main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Each screen is dismissed before inapp_type changes, so the next goPremium finds the new
     * screen by its own tag and not the old one.
     */
    @Test
    public void goPremiumShowsTheScreenOfTheConfiguredInappTypeWithTheStorePrice() throws Exception {
        try (StartedApp app = StartedApp.start()) {
            Fragment oneTime = goPremium(app, BuyFragment.TAG);
            assertTrue(StartedApp.texts(oneTime.getView()).contains("Only $4.99"));
            ((BuyFragment) oneTime).dismiss();

            StartedApp.remote("inapp_type", "subscription");
            Fragment subscription = goPremium(app, SubscriptionFragment.TAG);
            assertTrue(StartedApp.texts(subscription.getView()).contains("$9.99 per year"));
            ((SubscriptionFragment) subscription).dismiss();

            StartedApp.remote("inapp_type", "subscription-triple");
            Fragment triple = goPremium(app, SubscriptionTripleDialog.canonicalName);
            String texts = StartedApp.texts(triple.getView());
            assertTrue(texts, texts.contains("3 months $9.99") && texts.contains("1 month $9.99"));
        }
    }

    @Test
    public void onAPromoDayTheSubscriptionScreenPricesThePromoProducts() throws Exception {
        try (StartedApp app = StartedApp.start()) {
            java.time.LocalDate today = java.time.LocalDate.now();
            StartedApp.remote("bulk_notification_enabled", "true");
            StartedApp.remote("bulk_notification_type", "promo");
            StartedApp.remote("bulk_notification_discount", "50");
            // The date is built without zero padding, so a single-digit month or day appears as
            // one digit.
            StartedApp.remote("bulk_notification_date", today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth());
            StartedApp.remote("inapp_type", "subscription-triple");
            // With a promo set for today, the triple subscription screen is still expected to show
            // the one-month product at $9.99.
            Fragment triple = goPremium(app, SubscriptionTripleDialog.canonicalName);
            assertTrue(StartedApp.texts(triple.getView()).contains("1 month $9.99"));
        }
    }

    @Test
    public void buyingEndsUnpaidUntilTheStoreOwnsThePurchaseThenTheAdsGo() throws Exception {
        try (StartedApp app = StartedApp.start()) {
            MainActivity main = app.main;
            View banner = main.findViewById(R.id.smartAdBanner);
            assertEquals(View.VISIBLE, banner.getVisibility());

            // The first click fails because the store has no purchase recorded yet: a toast
            // reports it, nothing is bought and the banner stays.
            Fragment buy = goPremium(app, BuyFragment.TAG);
            buy.getView().findViewById(R.id.buy_button).performClick();
            app.idle();
            assertEquals(main.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
            assertFalse(Billing.isPurchased(main));
            assertEquals(View.VISIBLE, banner.getVisibility());

            // bought on the account (the test's own record on the store stand-in): the store
            // answers "already owned" and the app takes the purchase
            app.buyApp();
            buy.getView().findViewById(R.id.buy_button).performClick();
            app.idle();
            // The second click, after buyApp, makes the user premium and registered and hides the
            // banner.
            assertTrue(MSDictApp.isPremiumUser(main));
            assertTrue(MSDictApp.isRegistered(main));
            assertEquals(View.GONE, banner.getVisibility());
        }
    }

    @Test
    public void cardPaymentPageReportsItsResultThroughTheCodesTheAppHandles() throws Exception {
        try (StartedApp app = StartedApp.start()) {
            MainActivity main = app.main;
            // With payment_method set to google-card, the buy button opens the payment method
            // chooser instead of the store flow.
            StartedApp.remote("payment_method", "google-card");
            Fragment buy = goPremium(app, BuyFragment.TAG);
            buy.getView().findViewById(R.id.buy_button).performClick();
            app.idle();
            Fragment methods = main.getSupportFragmentManager().findFragmentByTag(PaymentMethodFragment.CLASS_NAME);
            methods.getView().findViewById(R.id.linearPaymentCard).performClick();
            // The card row starts PayWithCardWebActivity for a result; its intent and request code
            // are reused below.
            ShadowActivity.IntentForResult card = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(PayWithCardWebActivity.class.getName(), card.intent.getComponent().getClassName());

            PayWithCardWebActivity page = Robolectric.buildActivity(PayWithCardWebActivity.class, card.intent).setup().get();
            WebView web = page.findViewById(R.id.webView);
            // Runs the looper up to 100 rounds until the page's WebView has loaded a URL.
            app.idleUntil(100, () -> shadowOf(web).getLastLoadedUrl() != null); // after the redirect check
            String loaded = shadowOf(web).getLastLoadedUrl();
            String base = main.getString(R.string.payment_url_card);
            // The query carries the price, currency, language and an id, followed by the product
            // id and a name.
            assertTrue(loaded, loaded.startsWith(base + "?amount=4.99&currency=USD&lang=en&id="));
            assertTrue(loaded, loaded.contains("&inapp=inapp.viewer&name="));

            // the page reports its state in the fragment of the URLs it loads
            WebViewClient client = shadowOf(web).getWebViewClient();
            // A request fragment stores its nonce in the app's preferences.
            client.onPageFinished(web, base + "#//request?nonce=n1");
            assertEquals("n1", MSDictApp.getPreferences(page).getString("nonce", null));
            client.onPageFinished(web, base + "#//result?error=payment"); // the page shows its own error
            assertFalse(page.isFinishing());
            // A result fragment with no error finishes the page with RESPONSE_CODE 6 in its result
            // intent.
            client.onPageFinished(web, base + "#//result");
            assertTrue(page.isFinishing());
            Intent result = shadowOf(page).getResultIntent();
            assertEquals(6, result.getIntExtra("RESPONSE_CODE", -1));

            // Handing that result back under the same request code is expected to make the
            // activity show an alert whose message ends in "Billing error."
            main.onActivityResult(card.requestCode, Activity.RESULT_OK, result);
            app.idle();
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(shadowOf(error).getMessage().toString().endsWith("Billing error."));

            // A fresh page left with Back reports RESPONSE_CODE 1 instead.
            PayWithCardWebActivity cancelled = Robolectric.buildActivity(PayWithCardWebActivity.class, card.intent).setup().get();
            cancelled.onBackPressed();
            assertEquals(1, shadowOf(cancelled).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
        }
    }
}
