/*
 * Checks the callbacks PurchasingManager makes to the game against the stub store. Each test gets
 * a fresh activity, store and RSA key pair. pay plants a purchase, signed with the private key or
 * forged, in the store's owned map. The shadow collects every callback in lines, so assertions
 * read lines, or the PurchasingManager log tag, only after settle has let the asynchronous work
 * finish.
 */
package com.dordelix.purchasing;

import static com.seldetor.ccdsf.mi.GameExample.answerPurchase;
import static com.seldetor.ccdsf.mi.GameExample.installStore;
import static com.seldetor.ccdsf.mi.GameExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.seldetor.ccdsf.mi.GameExample;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasingManagerTest {

    /**
     * The shadow's list is static and outlives each test, which is why setUp clears it.
     */
    private final List<String> lines = ShadowPurchasingManager.lines;

    private Activity game;

    private InAppBillingService store;

    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        lines.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        store = installStore(game);
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Test
    public void setupBilling_succeedsOrFails() throws Exception {
        start();
        unbindable();
        start();
        // Index 1 holds the first start's product answer, since start also requests products; the
        // second start's failure therefore lands at index 2.
        assertEquals("InvokeInitializationSucceeded", lines.get(0));
        assertEquals("InvokeInitializationFailed Billing service unavailable on device.", lines.get(2));
    }

    @Test
    public void requestProducts_reportsProductsAndOwnedConsumables() throws Exception {
        // coins is signed and consumable, so requesting products reports it as purchased. gems is
        // forged and dropped, and no_ads is a non-consumable, so neither is reported.
        String[] coins = pay("coins", true);
        pay("gems", false);
        pay("no_ads", true);
        // The second request names a SKU the catalogue lacks and yields only InvokeProductFailed;
        // prices print in micros as doubles, 990000.0.
        start().requestProducts(new String[] {"coins", "unknown"}, new String[0]);
        settle();
        assertEquals("[InvokeInitializationSucceeded, "
                + "InvokeProductReceived coins|Coins|Gold coins|$0.99|990000.0|USD gems|Gems|Green gems|$1.99|1990000.0|USD no_ads|No Ads|Ad-free play|$2.99|2990000.0|USD, "
                + "InvokeTransactionPurchasedDelegate coins order-coins " + coins[0] + " " + coins[1] + ", InvokeProductFailed]", lines.toString());
    }

    @Test
    public void purchaseProduct_reportsPaid() throws Exception {
        start();
        String[] coins = pay("coins", true);
        assertEquals("InvokeTransactionPurchasedDelegate coins order-coins " + coins[0] + " " + coins[1], buy("coins", coins));
    }

    @Test
    public void purchaseProduct_failsWithCodes() throws Exception {
        start();
        // A canceled screen gives code 1 with no order.
        assertEquals("InvokeTransactionFailedDelegate coins NO_TRANSACTION 1", buy("coins", null));
        // A validly signed gems purchase answering a coins request fails with code 0. The helper
        // accepted it, and the manager rejected it for the SKU mismatch.
        assertEquals("InvokeTransactionFailedDelegate coins order-gems 0", buy("coins", pay("gems", true)));
        // A forged signature turns the store's 0 into 6.
        assertEquals("InvokeTransactionFailedDelegate coins NO_TRANSACTION 6", buy("coins", pay("coins", false)));
        unbindable();
        start();
        // After a failed setup no store screen opens, so answerPurchase answers nothing, and the
        // manager reports 3.
        assertEquals("InvokeTransactionFailedDelegate coins NO_TRANSACTION 3", buy("coins", null));
    }

    @Test
    public void consumeProduct_consumesOwnedConsumables() throws Exception {
        pay("coins", true);
        PurchasingManager manager = start();
        // The first consume removes token-coins from the store, which is why owned ends empty.
        // no_ads is skipped as non-consumable, and the second coins consume finds nothing owned.
        manager.consumeProduct("coins");
        settle();
        manager.consumeProduct("no_ads");
        manager.consumeProduct("coins");
        settle();
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("PurchasingManager");
        assertTrue(store.owned.isEmpty());
        assertEquals("Consume product succeeded for identifier [coins].", log.get(0).msg);
        assertEquals("Consume product not required for non-consumable identifier [no_ads].", log.get(1).msg);
        assertEquals("Consume product failed with error [Item not owned.].", log.get(2).msg);
    }

    @Test
    public void restorePurchases_reportsOwnedNonConsumables() throws Exception {
        pay("coins", true);
        String[] noAds = pay("no_ads", true);
        PurchasingManager manager = start();
        // Drops the setup and product callbacks, so only restore output remains; coins is
        // consumable and not restored.
        lines.clear();
        manager.restorePurchases();
        settle();
        assertEquals("[InvokeTransactionRestoredDelegate no_ads order-no_ads " + noAds[0] + " " + noAds[1] + "]", lines.toString());
    }

    @Test
    public void closeBilling_unbindsTheService() throws Exception {
        PurchasingManager manager = start();
        manager.closeBilling();
        assertNull(manager.getBillingHelper());
        // closeBilling disposes the helper, which unbinds its single connection.
        assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
    }

    private PurchasingManager start() throws Exception {
        return GameExample.start(game, Base64.encodeToString(keys.getPublic().getEncoded(), 0));
    }

    private void unbindable() {
        // Makes bindService with this action return false, so IabHelper reports 3 synchronously.
        shadowOf(game.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
    }

    private String buy(String sku, String[] paid) throws Exception {
        PurchasingManager.getInstance().purchaseProduct(sku);
        // The result extras use the keys handleActivityResult reads; the absent RESPONSE_CODE
        // extra is read as 0. The purchase activity must finish whether it was answered or not.
        assertTrue(answerPurchase(game, paid == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                paid == null ? null : new Intent().putExtra("INAPP_PURCHASE_DATA", paid[0]).putExtra("INAPP_DATA_SIGNATURE", paid[1])).isFinishing());
        // The purchase's callback is the last line recorded.
        return lines.get(lines.size() - 1);
    }

    /**
     * Only tests pay: the store owns sku's purchase, returned with its signature, real or forged.
     */
    private String[] pay(String sku, boolean signed) throws Exception {
        // The keys match Purchase's getters, and the token key lets consumePurchase, called with
        // getToken, remove the entry.
        String json = new JSONObject().put("orderId", "order-" + sku).put("productId", sku).put("purchaseToken", "token-" + sku).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        // A forged signature is a real RSA signature of other bytes, so it decodes but fails
        // verification.
        signature.update((signed ? json : "forged").getBytes("UTF-8"));
        String[] purchase = {json, Base64.encodeToString(signature.sign(), 0)};
        store.owned.put("token-" + sku, purchase);
        return purchase;
    }
}
