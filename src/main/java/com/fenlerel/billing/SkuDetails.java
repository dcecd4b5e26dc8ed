package com.fenlerel.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store lists it: id, the price text shown to the user and the price in
 * micros of its currency.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceMicros;
    private final String currency;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.optString("price");
        priceMicros = o.optLong("price_amount_micros");
        currency = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }
}
