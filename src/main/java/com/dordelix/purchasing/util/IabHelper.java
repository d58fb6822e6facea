/*
 * Wraps the store's billing service for in-app items. startSetup binds the service, and the
 * connection callback keeps its proxy and marks setup done when billing is supported. Inventory
 * queries and consumes run as Job threads, which post their listener call back to the thread that
 * started them. A purchase starts the store screen with launchPurchaseFlow and completes when the
 * activity passes its result to handleActivityResult under the same request code. Every purchase,
 * queried or bought, passes signature checking in verified before a listener sees it.
 */
package com.dordelix.purchasing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's billing service, API 3, for "inapp" items. Store response codes: 0 OK, 1
 * canceled, 3 billing unavailable, 4 item unavailable, 6 error, 8 not owned.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Keeps the application context, which outlives the activity the helper may have been created
     * from.
     */
    private final Context _Context;

    private final String _PublicKey;

    /**
     * Set only in onServiceConnected, so it is null until the bind completes.
     */
    private IInAppBillingService _Service = null;

    private ServiceConnection _ServiceConnection = null;

    /**
     * True only after the service answered 0 to isBillingSupported. Jobs and launchPurchaseFlow
     * check it, and dispose clears it.
     */
    private boolean _SetupDone = false;

    private int _RequestCode;

    /**
     * Non-null while one purchase awaits its result. A second launch overwrites it and
     * _RequestCode, so only the latest purchase gets an answer.
     */
    private OnIabPurchaseFinishedListener _PurchaseListener = null;

    public IabHelper(Context context, String base64EncodedPublicKey) {
        this._Context = context.getApplicationContext();
        this._PublicKey = base64EncodedPublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        this._ServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IabHelper.this._Service = IInAppBillingService.Stub.asInterface(binder);
                // Kept as 6 if the remote call throws.
                int response = 6;
                try {
                    response = IabHelper.this._Service.isBillingSupported(3, IabHelper.this._Context.getPackageName(), "inapp");
                } catch (RemoteException e) {
                }
                IabHelper.this._SetupDone = response == 0;
                listener.onIabSetupFinished(new IabResult(response, "Billing support [" + response + "]."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When binding fails, the listener is called synchronously with 3, and _Service stays
        // null. Example: with the bind action declared unbindable, the game gets
        // "InvokeInitializationFailed Billing service unavailable on device."
        if (!this._Context.bindService(bind, this._ServiceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service, which Android asks for even when binding failed.
     */
    public void dispose() {
        this._Context.unbindService(this._ServiceConnection);
        // Jobs started after this report 3 without touching _Service, which is left as it was.
        this._SetupDone = false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Created on the calling thread and handed to the listener on that thread after the worker
        // fills it. On failure the listener still gets it, possibly holding purchases but no
        // details.
        final Inventory inventory = new Inventory();
        new Job() {
            @Override
            IabResult work() throws RemoteException, JSONException {
                return queryInventory(querySkuDetails, moreSkus, inventory);
            }

            @Override
            void finish(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        }.start();
    }

    private IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inventory) throws RemoteException, JSONException {
        // Passes no continuation token and reads none back, so only the first list the service
        // returns is used.
        Bundle owned = this._Service.getPurchases(3, this._Context.getPackageName(), "inapp", null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != 0) {
            return new IabResult(response, "Owned items query failed [" + response + "].");
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are paired by index. A purchase failing verification is dropped silently;
        // for example, a forged gems signature leaves no gems purchase in the inventory.
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = verified(data.get(i), signatures.get(i));
            if (purchase != null) {
                inventory.addPurchase(purchase);
            }
        }

        // Details are fetched only when the flag and the list are both given; the two-argument
        // overload passes null, so it never fetches them.
        if (querySkuDetails && moreSkus != null) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
            Bundle details = this._Service.getSkuDetails(3, this._Context.getPackageName(), "inapp", query);
            response = details.getInt("RESPONSE_CODE");
            if (response != 0) {
                return new IabResult(response, "Item details query failed [" + response + "].");
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                // A malformed details string throws JSONException, which the Job turns into
                // response 6.
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(0, "Inventory refresh successful.");
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Job() {
            @Override
            IabResult work() throws RemoteException {
                // A null purchase gives 8 without contacting the service, and a service answer of
                // 8 gets the same "Item not owned." message.
                int response = purchase == null ? 8 : IabHelper.this._Service.consumePurchase(3, IabHelper.this._Context.getPackageName(), purchase.getToken());
                return new IabResult(response, response == 8 ? "Item not owned." : "Consume response [" + response + "].");
            }

            @Override
            void finish(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        }.start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!this._SetupDone) {
            // Callers must know setup succeeded before buying, because this throws instead of
            // reporting a result.
            throw new IllegalStateException("Billing is not set up.");
        }

        int response = 6;
        try {
            Bundle buy = this._Service.getBuyIntent(3, this._Context.getPackageName(), sku, "inapp", "");
            response = buy.getInt("RESPONSE_CODE");
            // The request code and listener are stored only when the screen launches. Any other
            // answer reaches the listener synchronously with a null purchase; for example, an
            // unknown SKU gives 4 from the stub store.
            if (response == 0) {
                this._RequestCode = requestCode;
                this._PurchaseListener = listener;
                PendingIntent screen = buy.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            response = 6;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy [" + sku + "] [" + response + "]."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = this._PurchaseListener;
        // Returns false for other request codes or when no purchase is pending, so an activity can
        // offer every result here. Clearing the listener before calling it makes a repeated result
        // for the same code return false.
        if (requestCode != this._RequestCode || listener == null) {
            return false;
        }
        this._PurchaseListener = null;

        // A screen closed by the back button has no answer.
        int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        Purchase purchase = null;
        if (response == 0) {
            // A reported success with a signature that fails to verify becomes 6. A valid purchase
            // of a different SKU still comes back as 0; only the caller can compare SKUs.
            purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            response = purchase == null ? 6 : 0;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase [" + response + "]."), purchase);
        return true;
    }

    /**
     * Null unless signature is the public key's SHA1withRSA signature of json.
     */
    private Purchase verified(String json, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded on every call, so a malformed key makes every purchase come back
            // null.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this._PublicKey, Base64.DEFAULT))));
            // Android's default charset is UTF-8, which matches the test's signing of the same
            // JSON text.
            verifier.update(json.getBytes());
            // A null or undecodable signature, or JSON that Purchase cannot parse, throws and
            // lands in the catch below.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(json, signature) : null;
        } catch (Exception e) {
            // A malformed key, purchase or signature.
            return null;
        }
    }

    /**
     * Works on a worker thread and finishes on the thread that started it.
     */
    private abstract class Job extends Thread {

        /**
         * Created in the Job's constructor, so it belongs to the starting thread's Looper;
         * starting a Job from a thread without a Looper throws there.
         */
        private final Handler _Handler = new Handler();

        abstract IabResult work() throws RemoteException, JSONException;

        abstract void finish(IabResult result);

        @Override
        public void run() {
            // Stays 3 when setup is not done. Example: a query issued before the service connects
            // reports "Billing is not set up."
            IabResult result = new IabResult(3, "Billing is not set up.");
            try {
                if (IabHelper.this._SetupDone) {
                    result = work();
                }
            } catch (RemoteException | JSONException e) {
                result = new IabResult(6, "Billing service error: " + e);
            }
            final IabResult outcome = result;
            // Always posted, so finish runs on the starting thread on success and on failure
            // alike.
            this._Handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(outcome);
                }
            });
        }
    }
}
