// STAND-IN for the Play Store's in-app billing service, reached on a device by binding
// "com.android.vending.billing.InAppBillingService.BIND". No store is reachable here: the
// stand-in answers every purchase as unpaid (the user cancelled, nothing is charged) and owns
// nothing, so the user stays unpaid. Only a test's own call to setPurchase records a purchase
// (as if bought earlier on the account), which getPurchases then reports.
// Its catalogue answers any product asked for, at the stand-in prices below.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingService implements IInAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final long INAPP_PRICE_MICROS = 4990000L;
    private static final long SUBS_PRICE_MICROS = 9990000L;
    private static final String CURRENCY = "USD";

    private static final InAppBillingService instance = new InAppBillingService();

    /** Owned purchases by product id; each value is the purchase's JSON data. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private final Map<String, String> ownedType = new LinkedHashMap<>();

    private InAppBillingService() {
    }

    /** Stands for bindService + IInAppBillingService.Stub.asInterface on a device. */
    public static IInAppBillingService bind(Context context) {
        return instance;
    }

    /** Test hook: records an owned purchase of productId ("inapp" or "subs"). */
    public static void setPurchase(String packageName, String productId, String type) {
        synchronized (instance) {
            JSONObject o = new JSONObject();
            try {
                o.put("orderId", "GPA.standin-" + Math.abs(productId.hashCode()));
                o.put("packageName", packageName);
                o.put("productId", productId);
                o.put("purchaseTime", System.currentTimeMillis());
                o.put("purchaseState", 0);
                o.put("purchaseToken", "token-" + productId);
                o.put("autoRenewing", "subs".equals(type));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            instance.owned.put(productId, o.toString());
            instance.ownedType.put(productId, type);
        }
    }

    /** Test hook: forgets every purchase. */
    public static void clearPurchases() {
        synchronized (instance) {
            instance.owned.clear();
            instance.ownedType.clear();
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> ids = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (ids == null) {
            result.putInt("RESPONSE_CODE", RESULT_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<>();
        long micros = "subs".equals(type) ? SUBS_PRICE_MICROS : INAPP_PRICE_MICROS;
        for (String id : ids) {
            if (id == null) {
                continue;
            }
            JSONObject o = new JSONObject();
            try {
                o.put("productId", id);
                o.put("type", type);
                o.put("price", String.format(java.util.Locale.US, "$%.2f", micros / 1e6));
                o.put("price_amount_micros", micros);
                o.put("price_currency_code", CURRENCY);
                o.put("title", id);
                o.put("description", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            details.add(o.toString());
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * Nothing can be paid here: every purchase ends as cancelled by the user, unpaid. A product
     * the account already owns (recorded by setPurchase) is answered as the store does: owned.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (type.equals(ownedType.get(e.getKey()))) {
                items.add(e.getKey());
                data.add(e.getValue());
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> e : owned.entrySet()) {
            try {
                if (new JSONObject(e.getValue()).optString("purchaseToken").equals(purchaseToken)
                        && "inapp".equals(ownedType.get(e.getKey()))) {
                    ownedType.remove(e.getKey());
                    owned.remove(e.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException ex) {
                return RESULT_ERROR;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
