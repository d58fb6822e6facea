/*
 * Parses a product's JSON once and reads each field on demand. The constructor throws
 * JSONException on bad text, and a missing field gives an empty string, or 0 for the price in
 * micros. Example: price_amount_micros 990000 with price "$0.99" is 0.99 USD.
 */
package com.dordelix.purchasing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, from the store's JSON.
 */
public class SkuDetails {

    private final JSONObject _Json;

    public SkuDetails(String json) throws JSONException {
        this._Json = new JSONObject(json);
    }

    public String getSku() {
        return this._Json.optString("productId");
    }

    public String getTitle() {
        return this._Json.optString("title");
    }

    public String getDescription() {
        return this._Json.optString("description");
    }

    public String getPrice() {
        return this._Json.optString("price");
    }

    public long getPriceAmountMicros() {
        return this._Json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return this._Json.optString("price_currency_code");
    }
}
