/*
 * Shows a three-option subscription offer (yearly, quarterly, monthly) and starts the purchase for
 * the chosen plan. On each resume it hides the buttons behind a progress bar and calls
 * Billing.startSetup on a new thread. When Billing calls back through onSkuResolved, the dialog
 * switches to the UI thread and fills in the prices. Any click dismisses the dialog. onDismiss
 * logs a close event only when no purchase was started, and it records that the buy screen has
 * been shown. The origin argument set in onCreate labels both the click and the close analytics
 * events.
 */
package com.fenlerel.buy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenlerel.billing.Billing;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BillingActivity;
import com.fenlerel.msdict.viewer.ads.BuyFragment;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class SubscriptionTripleDialog extends BaseDialogFragment implements View.OnClickListener, Billing.PurchaseCallback {
    public static final String canonicalName = SubscriptionTripleDialog.class.getCanonicalName();

    private String origin;
    /**
     * Set before the purchase starts and reset when the view is created; onDismiss reads it to
     * tell a close from a purchase.
     */
    private boolean purchaseStarted;

    private ProgressBar progressBar;
    private ImageView closeImage;
    private ImageView offBadge;
    private TextView titleView;
    private TextView discountView, buttonDiscountView;

    private Button yearlyBuyButton, quarterlyBuyButton, monthlyBuyButton;

    private void onYearlyClick(View view) {
        purchaseStarted = true;
        trackPurchaseStart();
        startPurchase(Billing.PurchaseType.SubscriptionYearly);
    }

    private void onQuarterlyClick(View view) {
        purchaseStarted = true;
        trackPurchaseStart();
        startPurchase(Billing.PurchaseType.SubscriptionQuarterly);
    }

    private void onMonthlyClick(View view) {
        purchaseStarted = true;
        trackPurchaseStart();
        startPurchase(Billing.PurchaseType.SubscriptionMonthly);
    }

    private void startPurchase(Billing.PurchaseType purchaseType) {
        // Throws IllegalStateException when the host activity is not a PurchaseCallback, so the
        // dialog cannot start billing from an unsupported host.
        if (!(getActivity() instanceof Billing.PurchaseCallback)) {
            throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
        }

        ((BillingActivity) getActivity()).startPaymentFlow(purchaseType);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.subscription_triple;
    }

    @Override
    public void onClick(View view) {
        if (view == closeImage) {
            dismiss();
        } else if (view == yearlyBuyButton) {
            onYearlyClick(yearlyBuyButton);
        } else if (view == quarterlyBuyButton) {
            onQuarterlyClick(quarterlyBuyButton);
        } else if (view == monthlyBuyButton) {
            onMonthlyClick(monthlyBuyButton);
        }
        // Runs after every branch, so choosing a plan also closes the dialog; purchaseStarted is
        // already true by then, so no close event is logged.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a SCREEN_TAG argument, origin stays null and is passed as null to the event name
        // builders.
        if (getArguments() != null && getArguments().containsKey(PurchaseHelper.SCREEN_TAG)) {
            origin = getArguments().getString(PurchaseHelper.SCREEN_TAG);
        }
    }

    private String yearlyPriceText() {
        String sku;
        // When a promo is due, the promo SKU is priced instead of the regular yearly one; the
        // quarterly and monthly texts below choose the same way.
        if (Notificator.shouldShowPromo(getActivity())) {
            sku = DictionaryManager.getInstance(getActivity()).getInAppIdYearlyPromo();
        } else {
            sku = DictionaryManager.getInstance(getActivity()).getInAppIdYearly();
        }
        return priceText(sku, "then %s per year");
    }

    private String quarterlyPriceText() {
        String sku;
        if (Notificator.shouldShowPromo(getActivity())) {
            sku = DictionaryManager.getInstance(getActivity()).getInAppIdQuarterlyPromo();
        } else {
            sku = DictionaryManager.getInstance(getActivity()).getInAppIdQuarterly();
        }
        return priceText(sku, "3 months %s");
    }

    private String monthlyPriceText() {
        String sku;
        if (Notificator.shouldShowPromo(getActivity())) {
            sku = DictionaryManager.getInstance(getActivity()).getInAppIdMonthlyPromo();
        } else {
            sku = DictionaryManager.getInstance(getActivity()).getInAppIdMonthly();
        }
        return priceText(sku, "1 month %s");
    }

    private String priceText(String sku, String template) {
        String priceLabel = Billing.getSkuTitle(sku);
        // A null label means the price for this SKU is not known yet; showPrices then keeps the
        // loading state.
        if (priceLabel == null) {
            return null;
        }
        // For example, the template "3 months %s" with the label "L" gives "3 months L".
        return String.format(template, priceLabel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        closeImage = view.findViewById(R.id.imageClose);
        offBadge = view.findViewById(R.id.off_50);
        titleView = view.findViewById(R.id.title);
        discountView = view.findViewById(R.id.textDiscount);
        yearlyBuyButton = view.findViewById(R.id.buy_button);
        buttonDiscountView = view.findViewById(R.id.textButtonDiscount);
        quarterlyBuyButton = view.findViewById(R.id.buy_button_three_months);
        monthlyBuyButton = view.findViewById(R.id.buy_button_month);
        progressBar = view.findViewById(R.id.progressPrice);

        closeImage.setOnClickListener(this);
        yearlyBuyButton.setOnClickListener(this);
        quarterlyBuyButton.setOnClickListener(this);
        monthlyBuyButton.setOnClickListener(this);

        // Reset on every view creation, so a recreated dialog starts without a pending purchase.
        purchaseStarted = false;
        return view;
    }

    private void showLoading() {
        // Hides the prices, buttons and promo badge until showContent brings them back.
        progressBar.setVisibility(View.VISIBLE);

        discountView.setVisibility(View.GONE);
        buttonDiscountView.setVisibility(View.GONE);
        yearlyBuyButton.setVisibility(View.GONE);
        quarterlyBuyButton.setVisibility(View.GONE);
        monthlyBuyButton.setVisibility(View.GONE);

        offBadge.setVisibility(View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The close event is logged only when the user left without choosing a plan.
        if (!purchaseStarted) {
            MonetizationAnalytics.logEvent(getActivity(), BuyFragment.closeEventName(origin));
        }
        if (!PurchaseHelper.isBuyScreenShown(getActivity())) {
            PurchaseHelper.markBuyScreenShown(getActivity());
        }
    }

    private void trackPurchaseStart() {
        MonetizationAnalytics.logEvent(getActivity(), BuyFragment.clickEventName(origin));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume queries billing again and returns the view to the loading state.
        startBillingQuery();
    }

    private void startBillingQuery() {
        showLoading();

        // The billing setup runs on a new thread, so onSkuResolved may arrive off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare gives this thread a Looper before Billing.startSetup runs on it.
                Looper.prepare();
                // If the fragment was detached before the thread ran, setup is skipped.
                if (getActivity() == null) {
                    return;
                }
                Billing.startSetup(getActivity(), SubscriptionTripleDialog.this);
            }
        }).start();
    }

    private void showPrices() {
        String yearlyPrice = yearlyPriceText();
        String quarterlyPrice = quarterlyPriceText();
        String monthlyPrice = monthlyPriceText();

        // Content is shown only when all three prices are known; if any is missing, the progress
        // bar stays up.
        if (yearlyPrice != null && quarterlyPrice != null && monthlyPrice != null) {
            showContent();

            discountView.setText(yearlyPrice, TextView.BufferType.SPANNABLE);
            buttonDiscountView.setText(yearlyPrice, TextView.BufferType.SPANNABLE);
            quarterlyBuyButton.setText(quarterlyPrice, TextView.BufferType.SPANNABLE);
            monthlyBuyButton.setText(monthlyPrice, TextView.BufferType.SPANNABLE);

            yearlyBuyButton.setOnClickListener(this);
            quarterlyBuyButton.setOnClickListener(this);
            monthlyBuyButton.setOnClickListener(this);
        }
    }

    private void showContent() {
        if (Notificator.shouldShowPromo(getActivity())) {
            // The badge was hidden in showLoading and returns only while a promo is active.
            offBadge.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);

        discountView.setVisibility(View.VISIBLE);
        buttonDiscountView.setVisibility(View.VISIBLE);
        yearlyBuyButton.setVisibility(View.VISIBLE);
        quarterlyBuyButton.setVisibility(View.VISIBLE);
        monthlyBuyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSkuResolved(String sku) {
        // Returns early when the fragment has already been detached.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isAdded is checked again because the fragment can be detached between posting
                // this runnable and running it.
                if (isAdded()) {
                    showPrices();
                }
                // The resolved SKU is passed on to the host activity when it also listens for
                // billing callbacks.
                if (getActivity() instanceof Billing.PurchaseCallback) {
                    ((Billing.PurchaseCallback) getActivity()).onSkuResolved(sku);
                }
            }
        });
    }

    @Override
    public void onPurchaseCompleted(String sku) {
    }
}
