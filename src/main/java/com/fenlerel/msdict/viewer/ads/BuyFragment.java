/*
 * Shows a purchase dialog whose layout, texts and buy button depend on the running edition, an
 * active promotion and the user's registration state. onCreate works out premiumUser and
 * upgradeAvailable and prepares the layout and dismiss listeners. onCreateView inflates the chosen
 * layout. onResume either dismisses the dialog or starts a background billing setup, whose SKU
 * callback fills in the buy button on the UI thread. Clicks buy through the host activity, close
 * the dialog or open a redeem dialog. Dismissal logs a close event unless buying started, may
 * finish the host activity when the current dictionary is no longer usable, and every layout
 * change resizes the window.
 */
package com.fenlerel.msdict.viewer.ads;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.Billing;
import com.fenlerel.buy.PurchaseHelper;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.support.PromoText;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BillingActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

/**
 * Purchase screen dialog.
 * <p>
 * In single pane layouts the dialog is resized to the screen size and aligned to the bottom.
 * In multi pane layouts its width and height are capped.
 */
public class BuyFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = BuyFragment.class.getCanonicalName();


    /**
     * Analytics event name logged on dismissal without a purchase. For source "Menu" it is
     * "Buy_Screen_Menu_Close", and a null source gives "Buy_Screen_null_Close" because string
     * concatenation prints null as "null".
     */
    public static String closeEventName(String source) {
        return "Buy_Screen_" + source + "_Close";
    }

    /**
     * Logged when the buy button is pressed and built the same way as the close name, e.g.
     * "Buy_Screen_Menu_Click".
     */
    public static String clickEventName(String source) {
        return "Buy_Screen_" + source + "_Click";
    }

    /**
     * Shared manager singletons, fetched in onCreate only while still null. The dialog reads the
     * current dictionary, its version and the trial state from them.
     */
    private DictionaryManager preferences;
    private RegistrationManager trialManager;

    /**
     * View references filled in onCreateView. progressBar and buyButton are used without checks,
     * so every chosen layout must contain them; any of the others may be absent and is
     * null-checked before use.
     */
    private RelativeLayout topLayout;
    private TextView topView;
    private TextView titleView;
    private TextView discountView;
    private ProgressBar progressBar;
    private Button buyButton;
    private ImageView closeButton;
    private TextView redeemView;
    private TextView trialDaysView;

    private ImageView offlineIcon;
    private TextView supportLabel;
    private ImageView supportIcon;
    private ImageView noAdsIcon;
    private ImageView audioIcon;
    private View noAdsSection;
    private View audioSection;

    /**
     * Taken from the "comes-from" argument and left null when that argument is missing.
     */
    private String sourceScreen;
    /**
     * Decided in onCreate before any view exists. It selects between the generic layouts, and when
     * false it enables the redeem link, the trial-days text, the no-ads check and the
     * finish-on-dismiss check.
     */
    private boolean premiumUser;
    /**
     * Set true only online, when the registration does not allow the current dictionary version;
     * it is passed on to the redeem dialog.
     */
    private boolean upgradeAvailable;
    private boolean notificationsOn;
    /**
     * Reset in onCreateView and set by the buy click, so onDismiss skips the close event once a
     * purchase was started.
     */
    private boolean purchaseStarted;

    private View.OnLayoutChangeListener layoutListener;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Edition checks are tried in a fixed order and the first match wins regardless of
     * premiumUser. Only when none matches does premiumUser choose between the two generic layouts.
     */
    private int getTitleResId() {
        if (MSDictApp.isCollins(getContext())) {
            return R.layout.go_premium_collins;
        } else if (MSDictApp.isWordNet(getContext())) {
            return R.layout.go_premium_wordnet_trial;
        } else if (MSDictApp.isAmericanHeritageFree(getContext())) {
            return R.layout.go_premium_ah_free;
        } else if (MSDictApp.isAmericanHeritagePlus(getContext())) {
            return R.layout.go_premium_ah_plus;
        }
        if (premiumUser) {
            return R.layout.buy_fragment;
        } else
            return R.layout.get_full;
    }

    /**
     * True only when premium is active, the edition check passes and no trial days remain, e.g.
     * trialDaysLeft 0 or -2. Any positive count returns false.
     */
    private boolean shouldAutoDismiss(int trialDaysLeft) {
        if (DictionaryManager.getInstance(getActivity()).isPremiumActive()
                && MSDictApp.isWordNet(getActivity())
                && trialDaysLeft <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Shows the license product's title struck through, then two non-breaking spaces, then
     * startPrice in bold colour on the buy button. When the license title is unknown, the button
     * text is left as it was.
     */
    private void showStrikethroughPrice(String startPrice) {

        String promoPrice = Billing.getSkuTitle(DictionaryManager.getInstance(getActivity()).getLicenseProductId());

        if (promoPrice != null) {
            Spanned text = Html.fromHtml(promoPrice + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + startPrice + "</font></b>");
            buyButton.setText(text, TextView.BufferType.SPANNABLE);
            ((SpannableString) buyButton.getText()).setSpan(new StrikethroughSpan(), 0, promoPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    public BuyFragment() {
    }

    /**
     * Zero or fewer days gives the no-trial string; otherwise the count, e.g. 7, is formatted into
     * the trial-period string.
     */
    private String getTrialText() {
        int days = trialManager.getTrialDays();
        return (days <= 0 ? getString(R.string.label_about_no_trial) : String.format(
                getString(R.string.label_about_trial_period), days));
    }

    /**
     * The no-ads section is hidden only when no dictionary is current; with a current dictionary
     * it stays visible.
     */
    private void hideNoAdsSection() {
        if (preferences.getCurrentDictionaryName() == null) {
            if (noAdsSection != null)
                noAdsSection.setVisibility(View.GONE);
        }
    }

    private void hideAudioSection() {
        if (audioSection != null)
            audioSection.setVisibility(View.GONE);
    }

    /**
     * Read from a boolean resource, so the answer follows the current configuration's resource
     * qualifiers and can change after rotation or resizing.
     */
    private boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Swaps the buy button for the spinner and runs billing setup on a fresh thread, and every
     * call, including each onResume, starts a new thread. INVISIBLE keeps the button's space, so
     * the layout does not jump when the button comes back.
     */
    private void startPriceLoading() {
        progressBar.setVisibility(View.VISIBLE);

        buyButton.setVisibility(View.INVISIBLE);

        Thread billingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Gives the worker thread a Looper before billing setup runs on it, as Android
                // requires for any Handler created on that thread.
                Looper.prepare();

                if (getActivity() != null) {
                    Billing.startSetup(getActivity(), new Billing.PurchaseCallback() {
                        @Override
                        public void onSkuResolved(final String sku) {
                            // The SKU may resolve after the dialog was closed; without this check
                            // getActivity() could be null below.
                            if (getActivity() == null || !isAdded())
                                return;


                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because the fragment can be
                                    // detached between posting and running. The host activity is
                                    // still told about the SKU either way.
                                    if (isAdded()) {
                                        updateBuyButton();
                                    }

                                    if (getActivity() instanceof Billing.PurchaseCallback)
                                        ((Billing.PurchaseCallback) getActivity()).onSkuResolved(sku);
                                }
                            });
                        }

                        @Override
                        public void onPurchaseCompleted(String sku) {

                        }
                    });
                }

            }
        });
        billingThread.start();
    }

    /**
     * The redeem link is bound only when the layout has one; the caller limits this to non-premium
     * users.
     */
    private void bindRedeemClick() {
        if (redeemView != null)
            redeemView.setOnClickListener(this);
    }

    /**
     * Non-promo counterpart of setTickIcons: it resets the title to the go-premium text and gives
     * each present feature icon the theme's tick drawable.
     */
    private void setPremiumIcons() {
        if (titleView != null)
            titleView.setText(getString(R.string.label_go_premium));

        if (offlineIcon != null)
            offlineIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));

        if (supportIcon != null)
            supportIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));

        if (noAdsIcon != null)
            noAdsIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));

        if (audioIcon != null)
            audioIcon.setImageDrawable(ThemeDrawables.getBuyTickDrawable(getActivity()));
    }

    /**
     * Called on the UI thread after the SKU resolves; it picks the background, banner and label
     * from the promo state and the purchase title. The click listener is bound only at the end, so
     * the button does nothing until a price has loaded.
     */
    private void updateBuyButton() {
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        if (Notificator.shouldShowPromo(getActivity())) {

            if (discountView != null)
                discountView.setVisibility(View.VISIBLE);

            // Only these two editions switch to the promo background; other editions keep whatever
            // background their layout set.
            if (MSDictApp.isAmericanHeritageFree(getActivity()) || MSDictApp.isAmericanHeritagePlus(getActivity())) {
                buyButton.setBackground(ThemeDrawables.getPromoBuyButtonDrawable(getActivity()));

            }
        } else {

            // Without a promotion, every edition gets the standard background and no discount
            // badge.
            if (discountView != null) {
                discountView.setVisibility(View.GONE);
            }

            buyButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
        }

        String purchaseText = getString(R.string.label_go_premium);
        // Null while billing has no title; the button then falls back to the plain go-premium
        // label.
        String skuTitle = Billing.getPurchaseTitle();

        if (skuTitle != null) {
            if (Notificator.shouldShowPromo(getActivity()))
            {
                // With a promo code of 30 this reads "TODAY ONLY 30% OFF". The two editions that
                // got the promo background keep their own top text.
                String didYouKhowString = "TODAY ONLY " + PromoText.getPromoCode(getActivity()) + "% OFF";

                if (topView != null && !MSDictApp.isAmericanHeritageFree(getActivity()) && !MSDictApp.isAmericanHeritagePlus(getActivity())) {
                    topView.setText(didYouKhowString);
                    topView.setVisibility(View.VISIBLE);
                }

                // The resolved purchase title becomes the highlighted current price, shown after
                // the struck-through license title.
                showStrikethroughPrice(skuTitle);
            }
            else
            {
                purchaseText = String.format(getString(R.string.only), skuTitle);
                buyButton.setText(purchaseText, TextView.BufferType.SPANNABLE);
                // INVISIBLE rather than GONE keeps the banner's space, so the layout does not
                // shift between promo and normal states.
                if (topView != null) {
                    if(!MSDictApp.isAmericanHeritageFree(getActivity()) && !MSDictApp.isAmericanHeritagePlus(getActivity())) {
                        topView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            buyButton.setText(purchaseText);
        }

        buyButton.setOnClickListener(this);
    }

    private void noop() {

    }

    /**
     * Promo variant for one edition. The title shows the discount message with one trailing "!"
     * removed, e.g. "Save 30%!" becomes "Save 30%". The badge shows the promo code followed by
     * "%", and each present icon gets the orange tick.
     */
    private void setTickIcons() {
        if (titleView != null) {
            String discountText = PromoText.getDiscountMessage(getActivity(), false);
            if (discountText.endsWith("!"))
                discountText = discountText.substring(0, discountText.length() - 1);

            titleView.setText(discountText);
        }

        if (discountView != null)
            discountView.setText(PromoText.getPromoCode(getActivity()) + "%");

        if (offlineIcon != null)
            offlineIcon.setImageResource(R.drawable.orange1_buy_tick);

        if (supportIcon != null)
            supportIcon.setImageResource(R.drawable.orange1_buy_tick);

        if (noAdsIcon != null)
            noAdsIcon.setImageResource(R.drawable.orange1_buy_tick);

        if (audioIcon != null)
            audioIcon.setImageResource(R.drawable.orange1_buy_tick);
    }

    /**
     * Promo variant for another edition: the title is trimmed the same way, but the badge shows
     * the today-only text in red instead of a percentage.
     */
    private void setTodayOnlyTexts() {
        if (titleView != null) {
            String discountText = PromoText.getDiscountMessage(getActivity(), false);
            if (discountText.endsWith("!"))
                discountText = discountText.substring(0, discountText.length() - 1);

            titleView.setText(discountText);
        }

        if (discountView != null) {

            discountView.setText(getString(R.string.today_only));
            discountView.setTextColor(getResources().getColor(R.color.color_red_1));
        }
    }

    /**
     * Decides whether dismissal must also finish the host activity, and only non-premium users
     * with a current dictionary qualify. Unregistered with 0 days left returns true. Registered or
     * still in trial returns true only when shouldAutoDismiss holds, e.g. registered, premium
     * active, edition matching and 0 days left.
     */
    private boolean shouldFinishActivity() {
        if (!premiumUser) {
            RegistrationManager manager = RegistrationManager.getInstance(getActivity());
            DictionaryManager dbMan = DictionaryManager.getInstance(getActivity());

            if (dbMan.getCurrentDictionaryName() != null) {

                int daysLeft = manager.getTrialDays();

                boolean isRegisteredForThisDict = manager.isAllowed(dbMan.getMajorVersion(), dbMan.getMinorVersion());

                if (isRegisteredForThisDict || daysLeft > 0) {
                    if (shouldAutoDismiss(daysLeft)) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Multi-pane sizing caps the width at 400dp and the height at 650dp (600dp for one edition),
     * each converted to pixels, while smaller screens keep MATCH_PARENT. With density 2 and an
     * 800x500dp screen, the window becomes 800px wide and full height.
     */
    public void resizeDialog() {
        int minScreenHeight = 650;

        // Any NullPointerException inside, e.g. getDialog() returning null once the dialog is
        // gone, is swallowed and leaves the size unchanged.
        try {
            if(MSDictApp.isAmericanHeritagePlus(getActivity()))
            {
                minScreenHeight = 600;
            }

            Configuration config = getResources().getConfiguration();
            int layoutHeight = WindowManager.LayoutParams.MATCH_PARENT;
            int layoutWidth = WindowManager.LayoutParams.MATCH_PARENT;

            float density = getResources().getDisplayMetrics().density;

            if (config.screenWidthDp > 400)
                layoutWidth = Math.round(400 * density);

            if (config.screenHeightDp > minScreenHeight)
                layoutHeight = Math.round(minScreenHeight * density);

            getDialog().getWindow().setLayout(layoutWidth, layoutHeight);
        } catch (NullPointerException e) {
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Single-pane sizing, anchored to the bottom. On the one device model DeviceUtils flags, the
     * window fills its parent and the close button gets a 24dp top margin, and the cast requires
     * its layout params to be RelativeLayout params. Elsewhere the window takes the screen size in
     * pixels, e.g. 360x740dp at density 3 gives 1080x2220px, and a NullPointerException is
     * swallowed as in resizeDialog.
     */
    public void resizeDialogForDevice()
    {
        try {

            if (DeviceUtils.isSamsungS8()) {
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                params.setMargins(0, (int) DisplayUtils.dpToPx(24f), 0, 0);
                closeButton.setLayoutParams(params);
            } else {
                Configuration config = getResources().getConfiguration();
                int layoutHeight, layoutWidth;

                float density = getResources().getDisplayMetrics().density;

                layoutWidth = Math.round(config.screenWidthDp * density);
                layoutHeight = Math.round(config.screenHeightDp * density);

                getDialog().getWindow().setLayout(layoutWidth, layoutHeight);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * A buy click sets purchaseStarted first, so the later dismissal skips the close event; it
     * then logs the click and asks the host to purchase. The host must implement
     * Billing.PurchaseCallback, or IllegalStateException is thrown, and must also be a
     * BillingActivity for the cast. Redeem works only under MainActivity, and other clicks are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            purchaseStarted = true;
            MonetizationAnalytics.logEvent(getActivity(), clickEventName(sourceScreen));

            if (getActivity() instanceof Billing.PurchaseCallback) {
                ((BillingActivity) getActivity()).purchaseOneTime();
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements " +
                        "BillingUtils.BillingListener.");
            }
        } else if (v == closeButton) {
            dismiss();
        } else if (v == redeemView && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showRedeemDialog(upgradeAvailable);
        }
    }

    /**
     * Reads the source argument and decides the user state before any view exists, since the
     * layout choice in onCreateView depends on premiumUser.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            sourceScreen = getArguments().getString("comes-from");
        }

        if (preferences == null) {
            preferences = DictionaryManager.getInstance(getContext());
        }

        if (trialManager == null) {
            trialManager = RegistrationManager.getInstance(getContext());
        }

        // Online, premium means free tier or one particular edition, and an upgrade is offered
        // when the registration does not allow the current dictionary's major and minor version.
        // Offline, a fixed set of editions counts as premium and upgradeAvailable keeps its
        // default of false.
        if (preferences.isOnline()) {
            upgradeAvailable = false;

            premiumUser = DictionaryManager.getInstance(getContext()).isFreeTier() ||
                    MSDictApp.isAmericanHeritagePlus(getContext());

            if (!trialManager.isAllowed(preferences.getMajorVersion(), preferences.getMinorVersion())) {
                upgradeAvailable = true;
            }
        } else {
            if (MSDictApp.isOxfordDictOfEnglish(getActivity()) ||
                    MSDictApp.isCollins(getActivity()) ||
                    MSDictApp.isOxfordMiniBulgarian(getActivity()) ||
                    MSDictApp.isAmericanHeritageFree(getActivity()) ||
                    MSDictApp.isHindi(getActivity())) {
                premiumUser = true;
            }
        }

        // Each layout pass of the content view resizes the window according to pane mode, so
        // rotation and resizing reapply the size rules.
        layoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                if (isMultiPane())
                    resizeDialog();
                else
                    resizeDialogForDevice();
            }
        };

        // Stored as dismissListener and run from onDismiss; the isAdded check keeps getActivity()
        // non-null before finish is called.
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (shouldFinishActivity()) {
                    if (!isAdded())
                        return;

                    getActivity().finish();
                }
            }
        });


        notificationsOn = Notificator.shouldShowPromo(getActivity());
    }

    /**
     * Builds a bare dialog with no title and an empty RelativeLayout; DialogFragment then installs
     * the view from onCreateView as its content. The transparent background lets the layout draw
     * its own shape.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // non inflated layout that will actually be the view of the dialog
        RelativeLayout noinflateLayout = new RelativeLayout(getActivity());
        noinflateLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(noinflateLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are looked up by id, and ids missing from the chosen layout stay null.
        View view = inflater.inflate(getTitleResId(), container, false);
        topLayout = view.findViewById(R.id.relativeTop);
        titleView = view.findViewById(R.id.title);
        discountView = view.findViewById(R.id.textDiscount);
        progressBar = view.findViewById(R.id.progressPrice);
        buyButton = view.findViewById(R.id.buy_button);
        closeButton = view.findViewById(R.id.imageClose);
        offlineIcon = view.findViewById(R.id.icon_offline);
        supportIcon = view.findViewById(R.id.icon_support);
        noAdsIcon = view.findViewById(R.id.icon_noads);
        audioIcon = view.findViewById(R.id.icon_audio);
        supportLabel = view.findViewById(R.id.label_support);
        trialDaysView = view.findViewById(R.id.trial_days);
        redeemView = view.findViewById(R.id.redeem_code);
        noAdsSection = view.findViewById(R.id.section_noads);
        audioSection = view.findViewById(R.id.section_audio);
        topView = view.findViewById(R.id.top);
        purchaseStarted = false;

        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        if (!premiumUser) {
            bindRedeemClick();
            hideNoAdsSection();
        }

        // The audio section is kept only when ads are restricted and the app is not a special
        // edition; in every other case it is hidden.
        if (!MSDictApp.isAdsRestricted(getActivity()) || MSDictApp.isSpecialEdition(getActivity())) {
            hideAudioSection();
        }

        if (MSDictApp.isAmericanHeritageFree(getActivity()) && supportLabel != null) {
            supportLabel.setText(getString(R.string.label_thesaurus));
        }

        // Hooking the listener here lets the first layout pass size the window; onStart and onStop
        // manage it after that.
        view.addOnLayoutChangeListener(layoutListener);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener from onCreate runs first and may finish the host. The close event is then
        // logged unless buying started, and the buy-screen-shown flag is set only the first time.
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);

        if (!purchaseStarted)
            MonetizationAnalytics.logEvent(getActivity(), closeEventName(sourceScreen));

        if (!PurchaseHelper.isBuyScreenShown(getActivity())) {
            PurchaseHelper.markBuyScreenShown(getActivity());
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so trial text, promo texts and price loading are refreshed each
        // time the dialog returns.
        super.onResume();

        if (!premiumUser && trialDaysView != null) {
            trialDaysView.setText(getTrialText());
        }

        // Reads as (not registered and not subscribed), or the edition check, or not premium
        // according to Billing. Failing it dismisses the dialog, which can finish the host through
        // the dismiss listener.
        if (!MSDictApp.isRegistered(getActivity()) && !MSDictApp.isSubscribedUser(getActivity()) || MSDictApp.isWordNet(getActivity()) || !Billing.isPremiumUser(getActivity())) {
            // With a promotion, two editions get their own promo texts and the others keep their
            // layout's. Without a promotion, only one edition resets to the premium icons.
            if (Notificator.shouldShowPromo(getActivity())) {

                if (MSDictApp.isAmericanHeritageFree(getActivity())) {
                    setTickIcons();
                } else if (MSDictApp.isCollins(getActivity())) {
                    setTodayOnlyTexts();
                } else {
                    noop();
                }


            } else if (MSDictApp.isAmericanHeritageFree(getActivity())) {
                setPremiumIcons();
            }

            startPriceLoading();
        }
        else
        {
            dismiss();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the listener that onStop removed, so resizing resumes when the dialog is
        // visible again.
        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops resizing once the fragment is no longer visible; onStart adds the listener back.
        if (getView() != null && layoutListener != null)
            getView().removeOnLayoutChangeListener(layoutListener);
    }
}
