package com.fenlerel.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.support.PromoText;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's wrapper over the store's in-app billing service (API 3). Setup reads the product list
 * and what the account owns, then tells the callback which of the app's products is owned (one
 * of the INAPP_* names, INAPP_NONE when nothing). Purchases go through the store's buy intent;
 * their result comes back through handleActivityResult. Callbacks arrive on the main thread.
 */
public final class Billing {
    private static final String TAG = "Billing";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    /** Request code of the store's buy screen. */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    public interface PurchaseCallback {
        /** Which of the app's products the account owns, as an INAPP_* name. */
        void onSkuResolved(String sku);

        /** A purchase went through; the argument is the in-app type ("one-time", ...). */
        void onPurchaseCompleted(String purchaseType);
    }

    /** What a buy button sells, with the in-app type of the configuration it belongs to. */
    public enum PurchaseType {
        OneTime("one-time"),
        SubscriptionYearly20("subscription"),
        SubscriptionYearly("subscription-triple"),
        SubscriptionQuarterly("subscription-triple"),
        SubscriptionMonthly("subscription-triple");

        private final String inappType;

        PurchaseType(String inappType) {
            this.inappType = inappType;
        }

        public String getInappType() {
            return inappType;
        }

        /** The purchase a configured in-app type starts with; unknown types buy one-time. */
        public static PurchaseType forInappType(String inappType) {
            if ("subscription".equals(inappType)) {
                return SubscriptionYearly20;
            } else if ("subscription-triple".equals(inappType)) {
                return SubscriptionYearly;
            }
            return OneTime;
        }
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private static Context appContext;
    private static IInAppBillingService service;
    private static volatile boolean setupReady;
    private static volatile boolean premium;
    private static volatile boolean subscribed;
    private static PurchaseCallback pendingCallback;
    private static PurchaseType pendingType;

    private Billing() {
    }

    /**
     * Connects to the store, loads the product details and the owned purchases, and then reports
     * the owned product to callback (which may be null). When the store offers no billing, the
     * setup stays not ready and nothing is reported.
     */
    public static void startSetup(Context context, final PurchaseCallback callback) {
        final String resolved;
        synchronized (Billing.class) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            String pkg = appContext.getPackageName();
            try {
                service = InAppBillingService.bind(appContext);
                if (service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_INAPP) != RESPONSE_OK) {
                    setupReady = false;
                    return;
                }
                DictionaryManager dm = DictionaryManager.getInstance(appContext);
                List<String> subs = subscriptionIds(dm);
                ArrayList<String> inapps = new ArrayList<>();
                for (String id : dm.buildLanguageList(appContext)) {
                    if (id != null && !subs.contains(id) && !inapps.contains(id)) {
                        inapps.add(id);
                    }
                }
                loadDetails(pkg, ITEM_TYPE_INAPP, inapps);
                boolean subsSupported = service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_SUBS) == RESPONSE_OK;
                if (subsSupported) {
                    loadDetails(pkg, ITEM_TYPE_SUBS, new ArrayList<>(subs));
                }
                List<String> ownedInapp = ownedProducts(pkg, ITEM_TYPE_INAPP);
                List<String> ownedSubs = subsSupported ? ownedProducts(pkg, ITEM_TYPE_SUBS) : new ArrayList<String>();
                premium = premium || !ownedInapp.isEmpty();
                subscribed = !ownedSubs.isEmpty();
                setupReady = true;
                resolved = resolveOwned(appContext, ownedInapp, ownedSubs);
            } catch (Exception e) {
                Log.e(TAG, "Billing setup failed", e);
                setupReady = false;
                return;
            }
        }
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSkuResolved(resolved);
                }
            });
        }
    }

    public static boolean isSetupReady() {
        return setupReady;
    }

    /** Marks the one-time purchase as owned, for users whose purchase is already recorded. */
    public static void setPremium(boolean value) {
        premium = value;
    }

    /** Owns the one-time purchase or a subscription, as the store last reported. */
    public static boolean isPremiumUser(Context context) {
        return premium || subscribed;
    }

    public static boolean isSubscribed() {
        return subscribed;
    }

    /** Bought through the store, now or in an earlier run (as recorded in MSDictApp). */
    public static boolean isPurchased(Context context) {
        return isPremiumUser(context) || MSDictApp.isPremiumUser(context) || MSDictApp.isSubscribedUser(context);
    }

    /** Bought, or registered with a key. */
    public static boolean isLicensed(Context context) {
        return isPurchased(context) || MSDictApp.isRegistered(context);
    }

    /** An unlicensed user is asked to buy (and sees ads). */
    public static boolean needsPurchaseDialog(Context context) {
        return !isLicensed(context);
    }

    public static boolean isBillingSupported(Context context) {
        try {
            return InAppBillingService.bind(context).isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP) == RESPONSE_OK;
        } catch (Exception e) {
            return false;
        }
    }

    /** The price text of a product, or null until the store has listed it. */
    public static String getSkuTitle(String sku) {
        synchronized (Billing.class) {
            SkuDetails details = sku != null ? skuDetails.get(sku) : null;
            return details != null ? details.getPrice() : null;
        }
    }

    /** The price text of the one-time product currently on sale. */
    public static String getPurchaseTitle() {
        SkuDetails details = getSkuDetails();
        return details != null ? details.getPrice() : null;
    }

    /** The details of the one-time product currently on sale, or null before setup. */
    public static SkuDetails getSkuDetails() {
        synchronized (Billing.class) {
            if (appContext == null) {
                return null;
            }
            String sku = DictionaryManager.getInstance(appContext).getPreferredLanguage(appContext);
            return sku != null ? skuDetails.get(sku) : null;
        }
    }

    public static void startPurchase(Activity activity, boolean trialOver, PurchaseCallback callback) {
        startPurchaseOfType(activity, trialOver, callback, PurchaseType.OneTime);
    }

    /**
     * Opens the store's buy screen for the product of type; trialOver goes along as the
     * purchase's developer payload. Throws IllegalStateException before setup.
     */
    public static void startPurchaseOfType(Activity activity, boolean trialOver, PurchaseCallback callback, PurchaseType type) {
        if (!setupReady || service == null) {
            throw new IllegalStateException("Billing is not set up.");
        }
        String sku = productFor(activity, type);
        String itemType = type == PurchaseType.OneTime ? ITEM_TYPE_INAPP : ITEM_TYPE_SUBS;
        if (TextUtils.isEmpty(sku)) {
            throw new IllegalStateException("No product for " + type);
        }
        Bundle buy;
        try {
            buy = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku, itemType, trialOver ? "trial_over" : "trial");
        } catch (Exception e) {
            throw new IllegalStateException("Billing is not available: " + e.getMessage());
        }
        int response = buy.getInt("RESPONSE_CODE", RESPONSE_USER_CANCELED);
        if (response == RESPONSE_OK) {
            PendingIntent pi = buy.getParcelable("BUY_INTENT");
            try {
                pendingCallback = callback;
                pendingType = type;
                activity.startIntentSenderForResult(pi.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
            } catch (Exception e) {
                pendingCallback = null;
                Log.e(TAG, "Cannot open the store's buy screen", e);
                showNotPaid(activity);
            }
        } else if (response == RESPONSE_ITEM_ALREADY_OWNED) {
            onPurchased(activity, callback, type, sku);
        } else {
            Log.i(TAG, "Purchase of " + sku + " not completed, response " + response);
            showNotPaid(activity);
        }
    }

    /**
     * Handles the result of the store's buy screen; other request codes give false. A paid result
     * records the purchase and tells the callback of the purchase started.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PURCHASE) {
            return false;
        }
        PurchaseCallback callback = pendingCallback;
        PurchaseType type = pendingType;
        pendingCallback = null;
        pendingType = null;
        int response = data != null ? data.getIntExtra("RESPONSE_CODE", RESPONSE_OK) : -1;
        String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK && purchaseData != null && type != null) {
            try {
                String sku = new JSONObject(purchaseData).getString("productId");
                onPurchased(activity, callback, type, sku);
            } catch (JSONException e) {
                Log.e(TAG, "Malformed purchase data", e);
                showNotPaid(activity);
            }
        } else {
            showNotPaid(activity);
        }
        return true;
    }

    /**
     * Consumes the one-time purchases the account owns, so they can be bought again, and reads
     * the state from the store again.
     */
    public static void refreshState(Context context) {
        try {
            IInAppBillingService store = InAppBillingService.bind(context);
            Bundle owned = store.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (data != null) {
                for (String json : data) {
                    store.consumePurchase(API_VERSION, context.getPackageName(), new JSONObject(json).getString("purchaseToken"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot consume purchases", e);
        }
        premium = false;
        startSetup(context, null);
    }

    private static void onPurchased(Context context, final PurchaseCallback callback, final PurchaseType type, String sku) {
        if (type == PurchaseType.OneTime) {
            premium = true;
        } else {
            subscribed = true;
        }
        List<String> inapp = new ArrayList<>();
        List<String> subs = new ArrayList<>();
        (type == PurchaseType.OneTime ? inapp : subs).add(sku);
        final String resolved = resolveOwned(context, inapp, subs);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPurchaseCompleted(type.getInappType());
                    callback.onSkuResolved(resolved);
                }
            });
        }
    }

    private static void showNotPaid(final Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(R.string.purchase_not_completed), Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String productFor(Context context, PurchaseType type) {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        boolean promo = Notificator.shouldShowPromo(context);
        switch (type) {
            case SubscriptionYearly20:
                return promo ? dm.getInAppIdYearly20Promo() : dm.getInAppIdYearly20();
            case SubscriptionYearly:
                return promo ? dm.getInAppIdYearlyPromo() : dm.getInAppIdYearly();
            case SubscriptionQuarterly:
                return promo ? dm.getInAppIdQuarterlyPromo() : dm.getInAppIdQuarterly();
            case SubscriptionMonthly:
                return promo ? dm.getInAppIdMonthlyPromo() : dm.getInAppIdMonthly();
            default:
                return dm.getPreferredLanguage(context);
        }
    }

    /** The configured subscription ids with the names the owned product is reported under, in that order of precedence. */
    private static String[][] subscriptionNames(DictionaryManager dm) {
        return new String[][] {
                {dm.getInAppIdMonthly(), "INAPP_ID_MONTHLY"},
                {dm.getInAppIdQuarterly(), "INAPP_ID_QUARTERLY"},
                {dm.getInAppIdYearly(), "INAPP_ID_YEARLY"},
                {dm.getInAppIdMonthChargedYearly(), "INAPP_ID_MONTHLY_YEARLY"},
                {dm.getInAppIdYearly20(), "INAPP_ID_MONTHLY_YEARLY_20"},
                {dm.getInAppIdMonthlyPromo(), "INAPP_ID_MONTHLY_PROMO"},
                {dm.getInAppIdQuarterlyPromo(), "INAPP_ID_QUARTERLY_PROMO"},
                {dm.getInAppIdYearlyPromo(), "INAPP_ID_YEARLY_PROMO"},
                {dm.getInAppIdMonthChargedYearlyPromo(), "INAPP_ID_MONTHLY_YEARLY_PROMO"},
                {dm.getInAppIdYearly20Promo(), "INAPP_ID_MONTHLY_YEARLY_20_PROMO"}};
    }

    private static List<String> subscriptionIds(DictionaryManager dm) {
        List<String> ids = new ArrayList<>();
        for (String[] name : subscriptionNames(dm)) {
            if (name[0] != null && !ids.contains(name[0])) {
                ids.add(name[0]);
            }
        }
        return ids;
    }

    private static void loadDetails(String pkg, String type, ArrayList<String> ids) throws Exception {
        if (ids.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", ids);
        Bundle answer = service.getSkuDetails(API_VERSION, pkg, type, query);
        if (answer.getInt("RESPONSE_CODE", -1) != RESPONSE_OK) {
            return;
        }
        ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
        if (list != null) {
            for (String json : list) {
                SkuDetails details = new SkuDetails(json);
                skuDetails.put(details.getSku(), details);
            }
        }
    }

    private static List<String> ownedProducts(String pkg, String type) throws Exception {
        List<String> owned = new ArrayList<>();
        Bundle answer = service.getPurchases(API_VERSION, pkg, type, null);
        if (answer.getInt("RESPONSE_CODE", -1) == RESPONSE_OK) {
            ArrayList<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (data != null) {
                for (String json : data) {
                    JSONObject o = new JSONObject(json);
                    if (o.optInt("purchaseState", 0) == 0) {
                        owned.add(o.getString("productId"));
                    }
                }
            }
        }
        return owned;
    }

    /** Names the owned product: the one-time products first, then the subscriptions. */
    private static String resolveOwned(Context context, List<String> inapp, List<String> subs) {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        if (!inapp.isEmpty()) {
            if (inapp.contains(dm.getLicenseProductId())) {
                return "INAPP_ID_NORMAL";
            } else if (inapp.contains(PromoText.getFirstPromo(context))) {
                return "INAPP_ID_BULK_PROMO";
            } else if (inapp.contains(PromoText.getSecondPromo(context))) {
                return "INAPP_ID_PERSONAL_PROMO";
            }
            return "INAPP_OTHER";
        }
        for (String[] name : subscriptionNames(dm)) {
            if (name[0] != null && subs.contains(name[0])) {
                return name[1];
            }
        }
        return subs.isEmpty() ? "INAPP_NONE" : "INAPP_OTHER";
    }
}
