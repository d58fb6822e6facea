/*
 * Keeps a purchase's JSON exactly as received, next to its signature, because the signature covers
 * that text; it also parses the JSON once for the getters. The constructor throws JSONException on
 * text that is not a JSON object. A missing field gives an empty string from optString, not null.
 */
package com.dordelix.purchasing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase's JSON, as the store reports it, and its signature.
 */
public class Purchase {

    private final String _OriginalJson;

    private final String _Signature;

    private final JSONObject _Json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this._OriginalJson = originalJson;
        this._Signature = signature;
        this._Json = new JSONObject(originalJson);
    }

    public String getSku() {
        return this._Json.optString("productId");
    }

    public String getOrderId() {
        return this._Json.optString("orderId");
    }

    public String getToken() {
        return this._Json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return this._OriginalJson;
    }

    public String getSignature() {
        return this._Signature;
    }
}
