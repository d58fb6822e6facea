// Stand-in for the game's Purchasing native library: each Invoke method prints and keeps one line.
package com.dordelix.purchasing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PurchasingManager.class)
public class ShadowPurchasingManager {

    public static final List<String> lines = new ArrayList<String>();

    private static void print(String method, Object... arguments) {
        String line = method;
        for (Object argument : arguments) {
            line += " " + argument;
        }
        System.out.println(line);
        lines.add(line);
    }

    @Implementation
    protected static void InvokeTransactionRestoredDelegate(String sku, String order, String receipt, String signature) {
        print("InvokeTransactionRestoredDelegate", sku, order, receipt, signature);
    }

    @Implementation
    protected static void InvokeTransactionPurchasedDelegate(String sku, String order, String receipt, String signature) {
        print("InvokeTransactionPurchasedDelegate", sku, order, receipt, signature);
    }

    @Implementation
    protected static void InvokeTransactionFailedDelegate(String sku, String order, int errorCode) {
        print("InvokeTransactionFailedDelegate", sku, order, errorCode);
    }

    @Implementation
    protected static void InvokeInitializationFailed(String message) {
        print("InvokeInitializationFailed", message);
    }

    @Implementation
    protected static void InvokeInitializationSucceeded() {
        print("InvokeInitializationSucceeded");
    }

    @Implementation
    protected static void InvokeProductFailed() {
        print("InvokeProductFailed");
    }

    @Implementation
    protected static void InvokeProductReceived(PurchasingManager.MarketProduct[] products) {
        Object[] fields = new Object[products.length];
        for (int i = 0; i < products.length; i++) {
            PurchasingManager.MarketProduct p = products[i];
            fields[i] = p.ProductIdentifier + "|" + p.LocalizedTitle + "|" + p.LocalizedDescription + "|" + p.LocalizedPrice + "|" + p.Price + "|" + p.PriceLocale;
        }
        print("InvokeProductReceived", fields);
    }
}
