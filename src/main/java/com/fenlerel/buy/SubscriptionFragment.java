/*
 * Yearly subscription dialog that acts as its own Billing.PurchaseCallback. Each onResume shows a
 * spinner and runs Billing.startSetup on a new thread. onSkuResolved then returns to the main
 * thread, looks up the promo or regular yearly price, and reveals the price text and buy button. A
 * buy click marks the dialog as purchased, logs a click event and asks the hosting BillingActivity
 * to start the yearly payment flow; every click then dismisses. On dismiss it logs a close event
 * unless a purchase was started, and records that the buy screen was shown.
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
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class SubscriptionFragment extends BaseDialogFragment implements View.OnClickListener, Billing.PurchaseCallback {

    public static final String TAG = SubscriptionFragment.class.getCanonicalName();

    /**
     * Reset in onCreateView and set by a buy click, so onDismiss logs a close event only for
     * dialogs closed without buying.
     */
    private boolean purchased;

    private ImageView closeIcon;
    private ImageView discountIcon;
    private TextView discountView;
    private TextView buttonDiscountView;
    private Button buyButton;
    private DictionaryManager prefs;
    private ProgressBar progressBar;

    /**
     * Taken from the "comes-from" argument for the analytics event names; null when the argument
     * is absent.
     */
    private String source;

    @Override
    protected int getLayoutResId() {
        return R.layout.subscription_single;
    }

    @Override
    public void onClick(View v) {
        if (v == closeIcon) {
            dismiss();
        } else if (v == buyButton) {
            onYearlyClick(buyButton);
        }
        // Every click ends with dismiss, whichever view was tapped.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            source = getArguments().getString("comes-from");
        }

        prefs = DictionaryManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates subscription_single and attaches its resize listener. The
        // lookups below are used without null checks, so the layout must contain every one of
        // these ids.
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        closeIcon = ret.findViewById(R.id.imageClose);
        discountIcon = ret.findViewById(R.id.off_50);
        discountView = ret.findViewById(R.id.textDiscount);
        buyButton = ret.findViewById(R.id.buy_button);
        buttonDiscountView = ret.findViewById(R.id.textButtonDiscount);
        progressBar = ret.findViewById(R.id.progressPrice);

        closeIcon.setOnClickListener(this);
        buyButton.setOnClickListener(this);

        // Reset for each new view, so only a buy click in this view suppresses the close event.
        purchased = false;

        return ret;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!purchased) {
            MonetizationAnalytics.logEvent(getActivity(), com.fenlerel.msdict.viewer.ads.BuyFragment.closeEventName(source));
        }

        if (!PurchaseHelper.isBuyScreenShown(getActivity())) {
            PurchaseHelper.markBuyScreenShown(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Billing setup reruns on every resume, and each run first returns the dialog to its
        // loading state.
        startBillingFlow();
    }

    @Override
    public void onSkuResolved(final String localSku) {
        // The callback may arrive after the fragment is detached, so isAdded is checked again on
        // the main thread before any view is touched.
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        String price = getBillingPrice();
                        // A null price title leaves the spinner showing and the buttons hidden.
                        if (price != null) {
                            showPrice(price);
                        }
                    }

                    // The SKU is passed on to the hosting activity whenever it implements the
                    // callback, even if the fragment detached first.
                    if (getActivity() instanceof Billing.PurchaseCallback) {
                        ((Billing.PurchaseCallback) getActivity()).onSkuResolved(localSku);
                    }
                }
            });
        }
    }

    @Override
    public void onPurchaseCompleted(String localSku) {

    }

    private void onYearlyClick(View view) {
        // Set before the purchase starts, so the dismiss that follows the click does not log a
        // close event.
        purchased = true;
        logSubscriptionOpen();
        startPurchase(Billing.PurchaseType.SubscriptionYearly20);
    }

    private void startPurchase(Billing.PurchaseType type) {

        // A host that is not a Billing.PurchaseCallback makes this throw IllegalStateException
        // instead of starting payment.
        if (getActivity() instanceof Billing.PurchaseCallback) {
            ((BillingActivity) getActivity()).startPaymentFlow(type);
        } else {
            throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
        }
    }

    private void showPrice(String price) {
        // The same formatted yearly price text is placed both above the button and on it.
        String msg = String.format(getString(R.string.price_then_per_year), price);

        showButtons();

        discountView.setText(msg, TextView.BufferType.SPANNABLE);
        buttonDiscountView.setText(msg, TextView.BufferType.SPANNABLE);

        buyButton.setOnClickListener(this);
    }

    private String getBillingPrice() {
        String billingSku;
        if (Notificator.shouldShowPromo(getActivity())) {
            // With an active promo the promo yearly SKU is priced; otherwise the regular yearly
            // SKU is.
            billingSku = prefs.getInAppIdYearlyPromo();
        } else {
            billingSku = prefs.getInAppIdYearly();
        }
        return Billing.getSkuTitle(billingSku);
    }

    private void showLoading() {
        // Only the spinner stays visible until showButtons reverses these changes.
        progressBar.setVisibility(View.VISIBLE);
        discountView.setVisibility(View.GONE);
        buttonDiscountView.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        discountIcon.setVisibility(View.GONE);
    }

    private void logSubscriptionOpen() {
        MonetizationAnalytics.logEvent(getActivity(), com.fenlerel.msdict.viewer.ads.BuyFragment.clickEventName(source));
    }

    private void startBillingFlow() {
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread gets a Looper before setup, and the fragment itself receives the
                // resulting callbacks.
                Looper.prepare();
                if (getActivity() != null) {
                    Billing.startSetup(getActivity(), SubscriptionFragment.this);
                }
            }
        }).start();
    }

    private void showButtons() {
        // The discount badge appears only during a promo; the spinner is hidden and the rest is
        // shown in every case.
        if (Notificator.shouldShowPromo(getActivity())) {
            discountIcon.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        discountView.setVisibility(View.VISIBLE);
        buttonDiscountView.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
    }
}
