/*
 * Runs one in-app purchase in a separate activity that PurchasingManager.purchaseProduct starts
 * with the product identifier as an extra. onCreate first registers a receiver for a private
 * finish action, then launches the purchase flow through the shared billing helper only if the
 * manager's PurchaseSending flag is set, clearing it at once. A re-created instance therefore
 * finds the flag false and starts no second flow. The helper receives the purchase result through
 * onActivityResult and calls the listener, which broadcasts the finish action to close this
 * activity and then reports the outcome to the native delegates.
 */
package com.dordelix.purchasing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dordelix.purchasing.util.IabHelper;
import com.dordelix.purchasing.util.IabResult;
import com.dordelix.purchasing.util.Purchase;
import com.unity3d.player.UnityPlayer;

public class PurchaseActivity extends Activity {

    /**
     * Kept in a field so onDestroy can unregister the same receiver object that onCreate
     * registered.
     */
    private BroadcastReceiver _BroadcastReceiver = null;

    /**
     * One action string is shared by the filter below and the broadcast sent from the purchase
     * listener, so the listener can close this activity.
     */
    private static final String ACTION_FINISH = "com.dordelix.purchasing.ACTION_FINISH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this._BroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The check keeps a broadcast that arrives after the activity is already finishing
                // from calling finish a second time.
                if (!isFinishing()) {
                    finish();
                }
            }
        };

        // Registered before the purchase flow starts, so the finish broadcast has a receiver,
        // including the one sent at once from the catch path.
        registerReceiver(this._BroadcastReceiver, new IntentFilter(ACTION_FINISH));

        // The flag is cleared before anything else, so each purchaseProduct call starts at most
        // one flow.
        if (PurchasingManager.getInstance().PurchaseSending) {
            PurchasingManager.getInstance().PurchaseSending = false;

            final String productIdentifier = getIntent().getStringExtra("productIdentifier");

            IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                    // Sent before the outcome is checked, so the activity closes on success and on
                    // every failure path.
                    UnityPlayer.currentActivity.sendBroadcast(new Intent(ACTION_FINISH));

                    if (result.isFailure()) {
                        // A failed result carries no order, so the fixed order id "NO_TRANSACTION"
                        // is sent with the helper's response code.
                        PurchasingManager.InvokeTransactionFailedDelegate(productIdentifier, "NO_TRANSACTION", result.getResponse());
                        return;
                    }

                    // A successful purchase whose SKU differs from the requested one is reported
                    // as a failure with its order id and error code 0.
                    if (!purchase.getSku().equals(productIdentifier)) {
                        PurchasingManager.InvokeTransactionFailedDelegate(productIdentifier, purchase.getOrderId(), 0);
                        return;
                    }

                    PurchasingManager.InvokeTransactionPurchasedDelegate(purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
                }
            };

            try {
                // The same request code has to reach handleActivityResult for the helper to match
                // the returned result to this flow.
                int purchaseRequestCode = 10001;
                // An IllegalStateException from launchPurchaseFlow becomes a failed result on the
                // same listener. Passing a null purchase is fine there because the failure branch
                // returns before purchase is read.
                PurchasingManager.getInstance().getBillingHelper().launchPurchaseFlow(this, productIdentifier, purchaseRequestCode, purchaseFinishedListener);
            } catch (IllegalStateException e) {
                // 3: billing unavailable
                purchaseFinishedListener.onIabPurchaseFinished(new IabResult(3, "Cannot start purchase process. Billing unavailable."), null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this._BroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that the billing helper does not claim fall through to the default Activity
        // handling.
        if (!PurchasingManager.getInstance().getBillingHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
