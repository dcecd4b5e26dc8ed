/*
 * One-time purchase bottom sheet. onCreate decides whether the user already counts as premium and
 * whether a redeem option applies, and onCreateView uses those flags while filling the layout.
 * Each onResume either dismisses the sheet for registered or subscribed premium users, or adjusts
 * the promo visuals and loads the price on a worker thread through Billing.startSetup. The
 * resolved SKU brings control back to the main thread, where updatePriceUi shows the price, a
 * struck-through promo price or a fallback title, and only then wires up the buy button. On
 * destroy the sheet may finish the hosting activity once the trial is used up, logs a close event
 * unless a purchase was started, and records that the buy screen was shown.
 */
package com.fenlerel.buy;

import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.billing.Billing;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.support.PromoText;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BillingActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class BuyFragment extends BaseBottomSheetFragment implements View.OnClickListener {

    /**
     * Set in onCreate from the online tier or the installed edition, and false unless one of those
     * cases applies. When true, the sheet skips the redeem click, the no-ads hiding and the trial
     * message, and the activity is not finished on destroy.
     */
    private boolean hasPremium;
    /**
     * True only when online and the trial is not allowed for the current dictionary version; it is
     * handed to the redeem dialog.
     */
    private boolean showRedeem;

    private ImageView offlineIcon;
    private ImageView supportIcon;
    private ImageView noAdsIcon;
    private ImageView audioIcon;
    private TextView titleView;
    private TextView discountView;
    private TextView supportLabel;

    private TextView topLabel;
    private TextView redeemCodeView;
    private View noAdsSection;
    private View audioSection;
    private TextView trialDaysView;
    private Button buyButton;
    private ProgressBar progressBar;

    private DictionaryManager prefs;
    private RegistrationManager trialManager;

    /**
     * Origin read from the "comes-from" argument and used to name the click and close analytics
     * events; it stays null when the argument is absent.
     */
    private String source;
    /**
     * Set by a buy click so that onDestroy logs a close event only when no purchase was begun.
     */
    private boolean purchaseStarted;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class inflates getBottomLayoutId and registers the resize listener. Most views
        // looked up below are null-checked where they are used; progressBar, buyButton and
        // topLabel are not.
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        titleView = ret.findViewById(R.id.title);
        discountView = ret.findViewById(R.id.textDiscount);
        progressBar = ret.findViewById(R.id.progressPrice);
        buyButton = ret.findViewById(R.id.buy_button);

        offlineIcon = ret.findViewById(R.id.icon_offline);
        supportIcon = ret.findViewById(R.id.icon_support);
        noAdsIcon = ret.findViewById(R.id.icon_noads);
        audioIcon = ret.findViewById(R.id.icon_audio);
        supportLabel = ret.findViewById(R.id.label_support);
        trialDaysView = ret.findViewById(R.id.trial_days);
        redeemCodeView = ret.findViewById(R.id.redeem_code);
        noAdsSection = ret.findViewById(R.id.section_noads);
        audioSection = ret.findViewById(R.id.section_audio);

        topLabel = ret.findViewById(R.id.top);

        // Reset for each new view, so a buy click in an earlier view does not suppress this one's
        // close event.
        purchaseStarted = false;

        // hasPremium was already computed in onCreate, which the fragment lifecycle always runs
        // before onCreateView.
        if (!hasPremium) {
            setRedeemListener();
            hideNoAdsSection();
        }
        // The audio section stays only when ads are restricted and the app is not the special
        // edition; every other combination hides it.
        if (!MSDictApp.isAdsRestricted(getActivity()) || MSDictApp.isSpecialEdition(getActivity())) {
            hideAudioSection();
        }

        if(MSDictApp.isAmericanHeritageFree(getActivity()) && supportLabel != null)
        {
            supportLabel.setText(getString(R.string.label_thesaurus));
        }

        return ret;
    }

    @Override
    protected int getBottomLayoutId() {
        // The American Heritage Plus edition gets its own layout; all other editions share the
        // standard one.
        if (MSDictApp.isAmericanHeritagePlus(getActivity())) {
            return R.layout.buy_screen_bottom_hmh_plus;
        }
        return R.layout.buy_screen_bottom;
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            // Set first, so the dismiss at the end of this method does not lead onDestroy to log a
            // close event.
            purchaseStarted = true;
            MonetizationAnalytics.logEvent(getActivity(), com.fenlerel.msdict.viewer.ads.BuyFragment.clickEventName(source));
            // The purchase goes through the hosting activity's purchaseOneTime; a host that is not
            // a Billing.PurchaseCallback makes this throw IllegalStateException.
            if (getActivity() instanceof Billing.PurchaseCallback) {
                ((BillingActivity) getActivity()).purchaseOneTime();
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
            }
        } else if (v == redeemCodeView) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showRedeemDialog(showRedeem);
            }
        }

        // Every click closes the sheet, whether it started a purchase, opened the redeem dialog,
        // or did neither.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            source = getArguments().getString("comes-from");
        }

        // prefs and trialManager are fetched once per instance; this method and later lifecycle
        // methods all rely on them.
        if (prefs == null) {
            prefs = DictionaryManager.getInstance(getContext());
        }

        if (trialManager == null) {
            trialManager = RegistrationManager.getInstance(getContext());
        }

        if (prefs.isOnline()) {
            showRedeem = false;
            // Online, premium means the free tier or the American Heritage Plus edition. The
            // redeem option appears when trialManager refuses the current major and minor
            // dictionary version.
            hasPremium = DictionaryManager.getInstance(getContext()).isFreeTier() || MSDictApp.isAmericanHeritagePlus(getContext());
            if (!trialManager.isAllowed(prefs.getMajorVersion(), prefs.getMinorVersion())) {
                showRedeem = true;
            }
        } else {
            // Offline, only these four editions count as premium; otherwise hasPremium keeps its
            // default false and showRedeem stays false.
            if (MSDictApp.isOxfordDictOfEnglish(getActivity())
                    || MSDictApp.isCollinsFreemium(getActivity())
                    || MSDictApp.isOxfordMiniBulgarian(getActivity())
                    || MSDictApp.isAmericanHeritageFree(getActivity())) {
                hasPremium = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The trial text is refreshed on each resume, so the remaining day count stays current.
        if (!hasPremium && trialDaysView != null) {
            trialDaysView.setText(getTrialMessage());
        }

        // The sheet closes at once only when all three conditions hold: the user is registered or
        // subscribed, the edition is not WordNet, and Billing reports a premium user.
        if ((MSDictApp.isRegistered(getActivity()) || MSDictApp.isSubscribedUser(getActivity()))
                && !MSDictApp.isWordNet(getActivity())
                && Billing.isPremiumUser(getActivity())) {
            dismiss();
        } else {
            // With an active promo, the free American Heritage edition gets orange ticks and the
            // promo code, the Collins freemium edition gets a today-only title, and other editions
            // change nothing here. Without a promo, only the free American Heritage edition
            // switches to the themed premium ticks.
            if (Notificator.shouldShowPromo(getActivity())) {
                if (MSDictApp.isAmericanHeritageFree(getActivity())) {
                    setTickIcons();
                } else if (MSDictApp.isCollinsFreemium(getActivity())) {
                    setTodayOnlyText();
                } else {
                    updateLegacyState();
                }
            } else {
                if (MSDictApp.isAmericanHeritageFree(getActivity())) {
                    setPremiumIcons();
                }
            }

            // The price is reloaded on every resume, with the buy button hidden until it arrives.
            loadPrice();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This uses the same hasPremium flag computed in onCreate, and runs before the close event
        // is logged.
        if (shouldFinishActivity()) {
            getActivity().finish();
        }

        if (!purchaseStarted) {
            MonetizationAnalytics.logEvent(getActivity(), com.fenlerel.msdict.viewer.ads.BuyFragment.closeEventName(source));
        }

        // The buy screen is marked as shown the first time any instance is destroyed; after that
        // the flag is left alone.
        if (!PurchaseHelper.isBuyScreenShown(getActivity())) {
            PurchaseHelper.markBuyScreenShown(getActivity());
        }
    }

    private void loadPrice() {
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);

        // Billing setup runs off the main thread, and a new thread is started on every call.
        // Looper.prepare gives that thread a Looper before Billing.startSetup runs on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (getActivity() != null) {
                    Billing.startSetup(getActivity(), new Billing.PurchaseCallback() {
                        @Override
                        public void onSkuResolved(final String billingSku) {
                            // The callback may come after the fragment is detached, so the
                            // activity and attachment are checked before posting, and isAdded is
                            // checked again when the post runs.
                            if(getActivity() != null && isAdded())
                            {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            updatePriceUi();
                                        }

                                        // The SKU is passed on to the host whenever it implements
                                        // Billing.PurchaseCallback, even if the fragment detached
                                        // before this post ran.
                                        if (getActivity() instanceof Billing.PurchaseCallback) {
                                            ((Billing.PurchaseCallback) getActivity()).onSkuResolved(billingSku);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onPurchaseCompleted(String localSku) {

                        }
                    });
                }
            }
        }).start();
    }

    // the hosting activity is closed when the trial is used up and no premium is available
    private boolean shouldFinishActivity() {
        // This applies only to users without premium who have a dictionary selected. Example: with
        // 0 trial days and isAllowed false for the current version, it returns true. With 3 days
        // left, both conditions fail, because isTrialOver also needs days at most 0, so it returns
        // false.
        if (!hasPremium) {
            RegistrationManager reg = RegistrationManager.getInstance(getActivity());
            DictionaryManager dm = DictionaryManager.getInstance(getActivity());
            if (dm.getCurrentDictionaryName() != null) {
                int days = reg.getTrialDays();
                if ((!reg.isAllowed(dm.getMajorVersion(), dm.getMinorVersion()) && days <= 0)
                        || isTrialOver(days)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updatePriceUi() {
        // Swaps back the spinner and the hidden button that loadPrice set up.
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        if (Notificator.shouldShowPromo(getActivity())) {

            if (discountView != null) {
                discountView.setVisibility(View.VISIBLE);
            }

            // Only the two American Heritage editions get the promo drawable; other editions keep
            // their current button background during a promo.
            if (MSDictApp.isAmericanHeritageFree(getActivity())
                    || MSDictApp.isAmericanHeritagePlus(getActivity())) {
                buyButton.setBackground(ThemeDrawables.getPromoBuyButtonDrawable(getActivity()));
            }
        } else {
            // hide discount flag
            if (discountView != null) {
                discountView.setVisibility(View.GONE);
            }

            // set the regular button background
            buyButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
        }

        String priceNotAvailable = getString(R.string.label_go_premium);
        // A null purchase title means no price was resolved, and the button then reads the
        // go-premium label instead.
        String priceAvailable = Billing.getPurchaseTitle();

        if (priceAvailable != null) {
            if (Notificator.shouldShowPromo(getActivity())) {
                // For example, a promo code of "50" gives "TODAY ONLY 50% OFF" above the button.
                final String title = "TODAY ONLY " + PromoText.getPromoCode(getActivity()) + "% OFF";
                topLabel.setText(title);
                topLabel.setVisibility(View.VISIBLE);
                showDiscountPrice(priceAvailable);
            } else {
                String msg = String.format(getString(R.string.only), priceAvailable);
                buyButton.setText(msg, TextView.BufferType.SPANNABLE);
                topLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            buyButton.setText(priceNotAvailable);
        }
        // The buy button gets its click listener only here, so tapping it does nothing until a
        // price callback has run.
        buyButton.setOnClickListener(this);
    }

    private boolean isTrialOver(int remainingTrialDays) {
        // All three must hold: premium is active in DictionaryManager, the edition is WordNet, and
        // no trial days remain.
        return DictionaryManager.getInstance(getActivity()).isPremiumActive()
                && MSDictApp.isWordNet(getActivity())
                && remainingTrialDays <= 0;
    }

    private String getTrialMessage() {
        String message;
        int remainingTrialDays = trialManager.getTrialDays();
        // Zero or negative days show the no-trial label; for example, 5 days formats
        // label_about_trial_period with 5.
        if (remainingTrialDays <= 0) {
            message = getString(R.string.label_about_no_trial);
        } else {
            message = String.format(getString(R.string.label_about_trial_period), remainingTrialDays);
        }
        return message;
    }

    private void hideAudioSection() {
        if (audioSection != null) {
            audioSection.setVisibility(View.GONE);
        }
    }

    private void hideNoAdsSection() {
        // The section is hidden only when no dictionary is selected.
        if (prefs.getCurrentDictionaryName() == null && noAdsSection != null) {
            noAdsSection.setVisibility(View.GONE);
        }
    }

    private void showDiscountPrice(String discountPrice) {
        // The regular price comes from the license product's SKU title; when that is null the
        // button keeps its previous text.
        String price = Billing.getSkuTitle(DictionaryManager.getInstance(getActivity()).getLicenseProductId());
        if (price != null) {
            // Two non-breaking spaces separate the regular price from the bold, colored discounted
            // price.
            String msg = price + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + discountPrice + "</font></b>";
            Spanned text = Html.fromHtml(msg);
            buyButton.setText(text, TextView.BufferType.SPANNABLE);
            // setText with BufferType.SPANNABLE makes getText return a Spannable, so this cast
            // holds. The strike-through covers the first price.length() characters; for example, a
            // regular price "$9.99" strikes characters 0 to 5.
            Spannable spannable = (Spannable) buyButton.getText();
            spannable.setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void setRedeemListener() {
        if (redeemCodeView != null) {
            redeemCodeView.setOnClickListener(this);
        }
    }

    private void updateLegacyState() {
    }

    private void setTickIcons() {
        if (discountView != null) {
            // In this promo variant the discount view shows the promo code itself.
            final String discount = PromoText.getPromoCode(getActivity());
            discountView.setText(discount);
        }

        if (offlineIcon != null) {
            offlineIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
        if (supportIcon != null) {
            supportIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
        if (noAdsIcon != null) {
            noAdsIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
        if (audioIcon != null) {
            audioIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
    }

    private void setTodayOnlyText() {
        if (titleView != null) {
            // A single trailing exclamation mark is dropped, so for example "Save 50%!" becomes
            // "Save 50%".
            final String message = PromoText.getDiscountMessage(getActivity(), false);
            String todayOnly = message;
            if (todayOnly.endsWith("!")) {
                todayOnly = todayOnly.substring(0, todayOnly.length() - 1);
            }
            titleView.setText(todayOnly);
        }

        if (discountView != null) {
            // The discount view becomes a red "today only" badge for the Collins freemium promo.
            discountView.setText(getString(R.string.today_only));
            discountView.setTextColor(getResources().getColor(R.color.color_red_1));
        }
    }

    private void setPremiumIcons() {
        // Outside a promo, the free American Heritage edition uses the go-premium title and themed
        // tick drawables instead of the orange ticks.
        if (titleView != null) {
            titleView.setText(getString(R.string.label_go_premium));
        }
        if (offlineIcon != null) {
            offlineIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));
        }
        if (supportIcon != null) {
            supportIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));
        }
        if (noAdsIcon != null) {
            noAdsIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));
        }
        if (audioIcon != null) {
            audioIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));
        }
    }
}
