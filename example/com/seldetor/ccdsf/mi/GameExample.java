/*
 * Drives PurchasingManager end to end under Robolectric as the game would. A plain activity plays
 * the game, installStore binds the stub billing service to it, and start sets billing up with a
 * fresh RSA public key and requests products. The session then buys, consumes, restores and
 * closes. Billing answers come from worker threads or through the main looper, so each
 * asynchronous call is followed by settle before its outcome counts. The helpers are static so
 * PurchasingManagerTest can reuse them.
 */
package com.seldetor.ccdsf.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.dordelix.purchasing.PurchaseActivity;
import com.dordelix.purchasing.PurchasingManager;
import com.dordelix.purchasing.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;

/**
 * Plays the Unity game's part; the native stand-in prints each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        // Sends android.util.Log output to stdout, so the manager's log lines appear among the
        // printed callbacks.
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        installStore(game);
        // The private key is thrown away, so no purchase can verify in this session; flag 0 is
        // Base64.DEFAULT, which IabHelper also decodes with.
        PurchasingManager manager = start(game, Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), 0));
        manager.purchaseProduct("coins");
        // The unpaid store's purchase screen answers canceled.
        answerPurchase(game, Activity.RESULT_CANCELED, null);
        manager.consumeProduct("coins");
        manager.consumeProduct("no_ads");
        manager.restorePurchases();
        settle();
        manager.closeBilling();
        System.out.println("closeBilling: helper " + manager.getBillingHelper());
    }

    public static InAppBillingService installStore(Activity game) throws Exception {
        UnityPlayer.currentActivity = game;
        InAppBillingService store = new InAppBillingService(game);
        // Prices are in micros: 990000 micros is 0.99 USD.
        store.addProduct("coins", "Coins", "Gold coins", "$0.99", 990000, "USD");
        store.addProduct("gems", "Gems", "Green gems", "$1.99", 1990000, "USD");
        store.addProduct("no_ads", "No Ads", "Ad-free play", "$2.99", 2990000, "USD");
        // Robolectric then answers bindService with store as the binder and delivers
        // onServiceConnected through the main looper, which is why start settles right after
        // setupBilling.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
        return store;
    }

    public static PurchasingManager start(Activity game, String publicKey) throws Exception {
        PurchasingManager manager = PurchasingManager.getInstance();
        manager.setupBilling(game, publicKey, true);
        settle();
        // The first array holds consumables and the second non-consumables, as
        // PurchasingManagerTest's consume and restore checks show.
        manager.requestProducts(new String[] {"coins", "gems"}, new String[] {"no_ads"});
        settle();
        return manager;
    }

    /**
     * Starts the activity that purchaseProduct asked for and answers its purchase screen.
     */
    public static PurchaseActivity answerPurchase(Activity game, int resultCode, Intent data) throws Exception {
        // The activity is built from the intent that purchaseProduct started on game. If it then
        // launched the store screen, that request's code carries the answer back; otherwise
        // nothing is answered.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        if (shadowOf(activity).getLastIntentSenderRequest() != null) {
            shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
        }
        settle();
        return activity;
    }

    /**
     * Runs the main looper until the billing helper's workers, which post before they end, are done.
     */
    public static void settle() throws InterruptedException {
        boolean busy;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // IabHelper's Job threads are inner classes, so their class names start with
                // IabHelper's name. The loop ends only when none of them is alive and the main
                // looper has nothing left to run.
                busy |= thread.getClass().getName().startsWith(IabHelper.class.getName());
            }
        } while (busy || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
