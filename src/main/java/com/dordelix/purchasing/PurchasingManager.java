/*
 * Connects a native store layer to in-app billing through IabHelper, using one lazily created
 * instance. setupBilling has to be called first: it stores the activity and logging flag, creates
 * the helper and reports setup success or failure natively. requestProducts stores the consumable
 * and non-consumable identifier lists, which consumeProduct and restorePurchases later read. Each
 * helper call is posted to the stored activity's UI thread. Results go back through static native
 * methods from the "Purchasing" library, which the static initializer loads. Purchases are handed
 * to PurchaseActivity by way of the public PurchaseSending flag.
 */
package com.dordelix.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dordelix.purchasing.util.IabHelper;
import com.dordelix.purchasing.util.IabResult;
import com.dordelix.purchasing.util.Inventory;
import com.dordelix.purchasing.util.Purchase;
import com.dordelix.purchasing.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

public class PurchasingManager {

    /**
     * Filled by requestProducts, one per identifier, and passed as an array to
     * InvokeProductReceived.
     */
    public class MarketProduct {
        public String ProductIdentifier;
        public String LocalizedTitle;
        public String LocalizedDescription;
        public String LocalizedPrice;
        /**
         * Receives getPriceAmountMicros unchanged, widened to float with no unit conversion.
         */
        public float Price;
        public String PriceLocale;
    }

    private static PurchasingManager instance;

    protected PurchasingManager() {
    }

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static PurchasingManager getInstance() {
        if (instance == null) {
            instance = new PurchasingManager();
        }
        return instance;
    }

    /**
     * Implemented in the native library loaded by the static block at the end of the class.
     */
    public static native void InvokeTransactionRestoredDelegate(String productIdentifier, String orderIdentifier, String transactionReceipt, String signature);

    public static native void InvokeTransactionPurchasedDelegate(String productIdentifier, String orderIdentifier, String transactionReceipt, String signature);

    public static native void InvokeTransactionFailedDelegate(String productIdentifier, String orderIdentifier, int errorCode);

    public static native void InvokeInitializationFailed(String message);

    public static native void InvokeInitializationSucceeded();

    public static native void InvokeProductFailed();

    public static native void InvokeProductReceived(MarketProduct[] products);

    /**
     * Null until setupBilling and again after closeBilling; getBillingHelper returns whatever is
     * stored here.
     */
    private IabHelper _BillingHelper = null;

    private Activity _Activity = null;

    private boolean _Logging = true;

    private String[] _ConsumableProductIdentifiers = null;

    /**
     * Both lists are set only by requestProducts. consumeProduct and restorePurchases read the
     * non-consumable array's length, so requestProducts must run before them.
     */
    private String[] _NonconsumableProductIdentifiers = null;

    public void setupBilling(Activity activity, String base64EncodedPublicKey, boolean logging) {

        this._Activity = activity;

        this._Logging = logging;

        this._BillingHelper = new IabHelper(activity, base64EncodedPublicKey);

        this._BillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    PurchasingManager.InvokeInitializationSucceeded();
                } else {
                    PurchasingManager.InvokeInitializationFailed(result.getMessage());
                }
            }
        });
    }

    public void closeBilling() {

        if (this._BillingHelper != null) {
            // The null check lets closeBilling run before setup or run twice without failing.
            this._BillingHelper.dispose();
        }

        this._BillingHelper = null;
    }

    public void requestProducts(String[] consumableProductIdentifiers, String[] nonconsumableProductIdentifiers) {

        this._ConsumableProductIdentifiers = consumableProductIdentifiers;

        this._NonconsumableProductIdentifiers = nonconsumableProductIdentifiers;

        // Neither array may be null, since both lengths are read. Example: consumables {"a","b"}
        // and non-consumables {"c"}: copyOf gives {"a","b",null}, and arraycopy fills index 2,
        // giving {"a","b","c"}.
        final String[] allProductIdentifiers = Arrays.copyOf(consumableProductIdentifiers, consumableProductIdentifiers.length + nonconsumableProductIdentifiers.length);
        System.arraycopy(nonconsumableProductIdentifiers, 0, allProductIdentifiers, consumableProductIdentifiers.length, nonconsumableProductIdentifiers.length);

        this._Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The true argument asks for SKU details for the combined identifier list as well
                // as owned purchases.
                PurchasingManager.this._BillingHelper.queryInventoryAsync(true, new ArrayList<String>(Arrays.asList(allProductIdentifiers)), new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                        if (result.isFailure()) {

                            PurchasingManager.InvokeProductFailed();

                            logMessage("Query inventory failed with error [" + result.getMessage() + "].");
                        } else {
                            // Each product shares its index with allProductIdentifiers, so the
                            // native side receives products in request order.
                            MarketProduct[] products = new MarketProduct[allProductIdentifiers.length];

                            for (int i = 0; i < allProductIdentifiers.length; i++) {

                                SkuDetails details = inventory.getSkuDetails(allProductIdentifiers[i]);

                                // One missing identifier fails the whole request.
                                // InvokeProductFailed is called, no products are delivered, and
                                // the consumable replay below is skipped.
                                if (details == null) {

                                    PurchasingManager.InvokeProductFailed();

                                    logMessage("Query inventory failed for identifier [" + allProductIdentifiers[i] + "].");

                                    return;
                                }

                                products[i] = new MarketProduct();
                                products[i].ProductIdentifier = allProductIdentifiers[i];
                                products[i].LocalizedTitle = details.getTitle();
                                products[i].LocalizedDescription = details.getDescription();
                                products[i].LocalizedPrice = details.getPrice();
                                products[i].Price = details.getPriceAmountMicros();
                                products[i].PriceLocale = details.getPriceCurrencyCode();

                            }
                            // After the products are delivered, each consumable still owned in the
                            // inventory is reported as purchased again. Non-consumables are
                            // reported only through restorePurchases.
                            PurchasingManager.InvokeProductReceived(products);

                            for (int i = 0; i < consumableProductIdentifiers.length; i++) {
                                Purchase purchase = inventory.getPurchase(consumableProductIdentifiers[i]);
                                if (purchase != null) {
                                    PurchasingManager.InvokeTransactionPurchasedDelegate(purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Set by purchaseProduct and cleared by PurchaseActivity.onCreate, which launches the flow
     * only while it is true.
     */
    public boolean PurchaseSending = false;

    public void purchaseProduct(String productIdentifier) {

        PurchaseSending = true;

        // Started from UnityPlayer.currentActivity rather than the stored activity. The extra name
        // must match the one PurchaseActivity reads.
        Intent intent = new Intent(UnityPlayer.currentActivity, PurchaseActivity.class);
        intent.putExtra("productIdentifier", productIdentifier);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void consumeProduct(final String productIdentifier) {

        this._Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //Check for non-consumable identifier.
                boolean consumable = true;

                // A linear scan. An identifier found in the non-consumable list is only logged;
                // nothing is consumed.
                for (int i = 0; i < PurchasingManager.this._NonconsumableProductIdentifiers.length; i++) {
                    if (PurchasingManager.this._NonconsumableProductIdentifiers[i].equals(productIdentifier)) {
                        consumable = false;
                        break;
                    }
                }

                if (consumable) {

                    // Owned purchases are queried without details, and the purchase for the
                    // identifier is then consumed.
                    PurchasingManager.this._BillingHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isFailure()) {

                                logMessage("Consume product failed with error [" + result.getMessage() + "].");
                            } else {
                                //Consume the product.
                                PurchasingManager.this._BillingHelper.consumeAsync(inventory.getPurchase(productIdentifier), new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                        // The consume outcome is only logged; no native delegate
                                        // is called.
                                        if (result.isFailure()) {
                                            logMessage("Consume product failed with error [" + result.getMessage() + "].");
                                        } else {
                                            logMessage("Consume product succeeded for identifier [" + productIdentifier + "].");
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    logMessage("Consume product not required for non-consumable identifier [" + productIdentifier + "].");
                }
            }
        });
    }

    public void restorePurchases() {
        this._Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                PurchasingManager.this._BillingHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isFailure()) {

                            logMessage("Restore products failed with error [" + result.getMessage() + "].");
                        } else {

                            // Only identifiers in the non-consumable list are checked, and each
                            // owned one goes to the Restored delegate.
                            for (int i = 0; i < PurchasingManager.this._NonconsumableProductIdentifiers.length; i++) {
                                Purchase purchase = inventory.getPurchase(PurchasingManager.this._NonconsumableProductIdentifiers[i]);
                                if (purchase != null) {
                                    PurchasingManager.InvokeTransactionRestoredDelegate(purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    public IabHelper getBillingHelper() {
        return _BillingHelper;
    }

    /**
     * Output is written under the tag "PurchasingManager" only when logging was enabled in
     * setupBilling.
     */
    private void logMessage(String message) {
        if (this._Logging) {
            Log.d("PurchasingManager", message);
        }
    }

    static {
        try {
            // This runs at class initialization, before any native method can be called. If the
            // library fails to load, the error is printed and the process exits with status 1.
            System.loadLibrary("Purchasing");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library [Purchasing] failed to load." + e);
            System.exit(1);
        }
    }
}
