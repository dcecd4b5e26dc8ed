/*
 * Base for activities that sell and verify the premium licence and subscriptions. A purchase
 * starts in startPaymentFlow, which either runs the only available payment method or shows a
 * picker fragment; card payments open a web activity, while store payments go through Billing.
 * Billing reports back through onPurchaseCompleted and onSkuResolved. These set the premium or
 * subscribed flags in MSDictApp, the TrialManager licence key and the "registered" preference,
 * then notify subclasses through the abstract hooks. Billing setup runs on a fresh onCreate when
 * the subclass asks for it, and again on resume after a stop for subscribed users.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenlerel.billing.Billing;
import com.fenlerel.buy.PurchaseHelper;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.RedeemDialog;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.viewer.ads.PaymentMethodFragment;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BillingActivity extends BaseActivity implements Billing.PurchaseCallback, RedeemDialog.CodeCheckListener {
    /**
     * Set in onStop and cleared at the end of onResume, so onResume can tell a return from the
     * background apart from a first start.
     */
    private boolean wasStopped = false;

    /**
     * A null or unrecognised method name does nothing. "google" and "huawei" both take the store
     * billing path with the given purchase type, while "card" ignores the type.
     */
    public void startPaymentMethod(String name, Billing.PurchaseType type) {
        if (name != null) {
            switch (name) {
                case "card": {
                    startCardPayment();
                    break;
                }

                case "google": // fall through
                case "huawei": {
                    startBillingSetup(type);
                    break;
                }

                default: {
                    // ignore
                    break;
                }
            }
        }
    }

    public void showDictionaryPicker(final ArrayList<String> available) {
        // Posting defers the fragment transaction to a later pass of the calling thread's message
        // loop, so this must be called on a thread that has a Looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment fragment = PaymentMethodFragment.newInstance(available);
                fragmentTransaction.add(fragment, PaymentMethodFragment.CLASS_NAME);
                // Allowing state loss means the commit does not throw if the activity state was
                // already saved; the fragment is added by tag only, with no container view.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }


    public void startPaymentFlow(Billing.PurchaseType type) {
        ArrayList<String> available = PaymentMethodFragment.getAvailableMethods();
        // Exactly one method skips the picker; an empty list and a list of two or more both open
        // the picker fragment.
        if (available.size() == 1) {
            startPaymentMethod(available.get(0), type);
        } else {
            showDictionaryPicker(available);
        }
    }

    public void startCardPayment() {
        Intent intent = new Intent(this, PayWithCardWebActivity.class);
        intent.putExtra("show_progress_bar", true);
        intent.putExtra("show_error_on_warning", false);
        // The result comes back through onActivityResult with this request code.
        startActivityForResult(intent, 4101);
    }

    public void purchaseOneTime() {
        startPaymentFlow(Billing.PurchaseType.OneTime);
    }

    @Override
    public void onPurchaseCompleted(String purchaseType) {
        // purchaseType must not be null, since a switch on a null String throws
        // NullPointerException, and types other than the three listed change nothing. A one-time
        // purchase sets premium and the "inapp" licence key; a subscription sets the subscribed
        // flag and also fires onLicenseReady and onLicenseChanged.
        switch (purchaseType) {
            case "one-time": {
                MSDictApp.setPremium(true, this);
                TrialManager.getInstance().setLicenseKey("inapp");
                onPurchaseStateChanged();
                break;
            }

            case "subscription":
            case "subscription-triple": {
                MSDictApp.setSubscribed(true, this);
                onPurchaseStateChanged();
                onLicenseReady();
                onLicenseChanged();
                break;
            }
        }
    }

    @Override
    public void onSkuResolved(String sku) {
        // Brings the local flags in line with the SKU that Billing resolved; sku must be non-null
        // for the switch.
        switch (sku) {
            case "INAPP_NONE": {
                // Only a user currently marked subscribed is downgraded, so repeated INAPP_NONE
                // results do not stop the engine again.
                if(MSDictApp.isSubscribedUser(this)) {
                    MSDictApp.setSubscribed(false, this);
                    refreshLicense();
                    DictionaryManager.getInstance(this).stopEngine();
                    // After the engine stops, the default dictionary is restored only when the
                    // dictionary manager is not online.
                    if (!DictionaryManager.getInstance(this).isOnline()) {
                        DictionaryManager.getInstance(this).restoreDefaultDictionary();
                    }
                }
                break;
            }

            case "INAPP_ID_NORMAL": // fall through
            case "INAPP_ID_BULK_PROMO": // fall through
            case "INAPP_ID_PERSONAL_PROMO": // fall through
            case "INAPP_OTHER": {
                // The premium state is read from Billing, not from MSDictApp. When it is premium,
                // checkPurchaseStatus brings TrialManager in line and the licence key is set, with
                // any exception from that call ignored.
                boolean premiumState = Billing.isPremiumUser(this);
                if(premiumState) {
                    checkPurchaseStatus();
                    try {
                        TrialManager.getInstance().setLicenseKey("inapp");
                    } catch (Exception e) { }
                }

                // Written for both outcomes, so a non-premium result clears an earlier true value.
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
                ed.putBoolean("registered", premiumState);
                ed.apply();
                break;
            }

            case "INAPP_ID_MONTHLY":// fall through
            case "INAPP_ID_QUARTERLY": // fall through
            case "INAPP_ID_YEARLY": // fall through
            case "INAPP_ID_MONTHLY_YEARLY": // fall through
            case "INAPP_ID_MONTHLY_YEARLY_20": // fall through
            case "INAPP_ID_MONTHLY_PROMO": // fall through
            case "INAPP_ID_QUARTERLY_PROMO": // fall through
            case "INAPP_ID_YEARLY_PROMO": // fall through
            case "INAPP_ID_MONTHLY_YEARLY_PROMO": // fall through
            case "INAPP_ID_MONTHLY_YEARLY_20_PROMO": {
                // Subscription SKUs only ever set the subscribed flag here; clearing it happens in
                // the INAPP_NONE case.
                if(!MSDictApp.isSubscribedUser(this)) {
                    MSDictApp.setSubscribed(true, this);
                }
                break;
            }
            default:
        }

        // Runs for every SKU, including unknown ones that fall to default.
        onPurchaseStateChanged();
    }

    protected void handlePurchaseResult(int resultCode, Intent data) {
        // Handles the card web activity result. Anything but RESULT_OK is ignored, a missing
        // RESPONSE_CODE reads as -1, and only codes 0 and 6 act, so other codes pass silently.
        // Code 0 needs PurchaseData with a non-empty transaction id, which is stored as the
        // TrialManager custom id before the payment flow starts for the type PurchaseHelper
        // reports.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                switch (responseCode) {
                    case 0: {
                        if (data.hasExtra("INAPP_PURCHASE_DATA")) {

                            Serializable s = data.getSerializableExtra("INAPP_PURCHASE_DATA");

                            if (s != null && s instanceof PayWithCardWebActivity.PurchaseData) {
                                PayWithCardWebActivity.PurchaseData paymentData = (PayWithCardWebActivity.PurchaseData) s;
                                if (!TextUtils.isEmpty(paymentData.transactionId)) {
                                    TrialManager.getInstance().setCustomId(paymentData.transactionId);
                                    startPaymentFlow(Billing.PurchaseType.forInappType(PurchaseHelper.getPurchaseType(this)));
                                    onLicenseReady();
                                    onLicenseChanged();
                                } else {
                                    resolveTheme("No transaction id");
                                }
                            } else {
                                resolveTheme("Cannot cast serializable");
                            }

                        } else {
                            resolveTheme("No purchase data.");
                        }
                        break;
                    }

                    case 6: {
                        resolveTheme("Billing error.");
                        break;
                    }
                }
            } else {
                resolveTheme("No response data");
            }
        }
    }

    protected void resolveTheme(String error) {
        // The shown message is the localized error prefix, a colon and the reason. The analytics
        // event name swaps spaces and colons for underscores, so the part ": No transaction id"
        // becomes "__No_transaction_id".
        final String text = getString(R.string.alipay_payment_error_msg) + ": " + error;
        MonetizationAnalytics.logEvent(this, text.replace(" ", "_").replace(":", "_"));
        // The dialog is posted to the UI thread so this can be called from any thread; it cannot
        // be cancelled, so only the OK button closes it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BillingActivity.this)
                        .setMessage(text)
                        .setPositiveButton(R.string.btn_ok, null)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    protected abstract void refreshLicense();

    protected abstract void onLicenseReady();

    protected abstract void onLicenseChanged();

    protected abstract void onPurchaseStateChanged();

    /**
     * No-argument hook, separate from the Billing callback onPurchaseCompleted(String);
     * checkPurchaseStatus calls it.
     */
    protected abstract void onPurchaseCompleted();

    /**
     * Consulted only in onCreate, to decide whether to start Billing setup.
     */
    protected abstract boolean shouldCheckPurchase();

    protected void startBillingSetup(Billing.PurchaseType purchaseType) {
        try {
            if (Billing.isSetupReady()) {
                // The second argument is true once the trial has no days left, that is zero or
                // negative.
                Billing.startPurchaseOfType(this, RegistrationManager.getInstance(this).getTrialDays() <= 0, this, purchaseType);
            } else if (!DeviceUtils.isNetworkConnected(this)) {
                Toast toast = Toast.makeText(this, getString(R.string.msg_network_unavailable), Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast.makeText(this, getString(R.string.billing_setup_failed), Toast.LENGTH_LONG).show();
            }
        } catch (IllegalStateException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void checkPurchaseStatus() {
        // Without storage permission nothing is checked and no callback fires.
        if (DeviceUtils.hasStoragePermission(this)) {
            TrialManager.initializeWithCallback(this, new TrialManager.Listener() {
                @Override
                public void onReady() {
                    if (TrialManager.getInstance().isUpgraded()) {
                        if (!MSDictApp.isPremiumUser(BillingActivity.this)) {
                            MSDictApp.setPremium(true, BillingActivity.this);
                            onPurchaseCompleted();
                            // onPurchaseCompleted fires only when premium was newly granted here.
                            return;
                        }
                    }
                    // The reverse direction: a premium user whose TrialManager is not upgraded
                    // gets upgraded, so both records agree after either branch.
                    if(!TrialManager.getInstance().isUpgraded() && MSDictApp.isPremiumUser(BillingActivity.this)) {
                        TrialManager.getInstance().upgrade();
                    }
                }
            });
        }
    }

    public void showRedeemDialog(boolean closeOnExit) {
        TrialManager manager = TrialManager.getInstance();
        // Shown only while TrialManager exists and is not activated.
        if (manager != null && !manager.isActivated()) {
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("RedeemDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Any earlier dialog with the same tag is removed in its own transaction before the
            // new one is shown, so it is replaced rather than stacked.
            ft.addToBackStack(null);
            ft.commit();
            RedeemDialog dialog = new RedeemDialog();
            Bundle args = new Bundle();
            args.putBoolean("closeOnExit", closeOnExit);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "RedeemDialog");
        }
    }

    @Override
    public void onRedeemDismissed(RedeemDialog dialog) {
        // The activity closes only when the trial has expired and the dialog ended without
        // registration.
        if (TrialManager.getInstance().isTrialExpired() && !dialog.isRegistered()) {
            finish();
        }
    }

    protected void initBilling() {
        Billing.startSetup(this, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing sees every result first, whatever the request code, before the base class does.
        Billing.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance (non-null saved state) skips setup, as does a subclass whose
        // shouldCheckPurchase returns false.
        if(savedInstanceState == null && shouldCheckPurchase()) {
            initBilling();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a stop, only subscribed users re-run Billing setup; the first resume never does,
        // because wasStopped starts false.
        if(wasStopped && MSDictApp.isSubscribedUser(this)) {
            initBilling();
        }
        wasStopped = false;
    }

    @Override
    protected void onStop() {
        wasStopped = true;
        super.onStop();
    }

}
