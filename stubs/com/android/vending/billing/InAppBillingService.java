// Stand-in for the store app's in-app billing service. It answers unpaid: it never records a
// purchase itself; only test code adds one to owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {

    private final Context _Context;

    private final Map<String, String> _Catalogue = new LinkedHashMap<String, String>();

    /** Purchase JSON and signature by token. */
    public final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public InAppBillingService(Context context) {
        this._Context = context;
    }

    public void addProduct(String sku, String title, String description, String price, long priceAmountMicros, String currencyCode) throws JSONException {
        this._Catalogue.put(sku, new JSONObject().put("productId", sku).put("title", title).put("description", description).put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode).toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only version 3 with inapp gives 0; Google Play also supports later versions and subs,
        // where this stub answers 3.
        return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Map<String, String> listed = new LinkedHashMap<String, String>(this._Catalogue);
        listed.keySet().retainAll(skusBundle.getStringArrayList("ITEM_ID_LIST"));
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>(listed.values()));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Unlike Google Play, which answers 7 for an item already owned, ownership is not checked.
        if (!this._Catalogue.containsKey(sku)) {
            return response(4);
        }
        Bundle bundle = response(0);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(this._Context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored; all owned purchases come back in one page.
        Bundle bundle = response(0);
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : this.owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return this.owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
