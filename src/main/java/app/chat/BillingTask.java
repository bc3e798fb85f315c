/*
 * Carries out one billing outcome, chosen by kind. Kind 24 forwards a BillingResult to a
 * BillingConnectionListener's onPurchaseError. Kind 25 sends at most one premium subscription from
 * the found purchases to the server's restoreOrders. Kind 26 passes a failed query's BillingResult
 * to JsonParams.reportBillingError. Any other kind does nothing.
 */
package app.chat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.api.ChatApi;
import app.api.PurchaseRequest;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Billing results posted to the main thread, picked by kind.
 * 24: a connection error for a BillingConnectionListener; 25: the purchases found at login, restored at
 * the server; 26: a failed purchases query, logged.
 */
public final class BillingTask implements Runnable {
    /**
     * Selects the branch in run(). A value other than 24, 25 or 26 makes run() return without
     * acting.
     */
    public final int kind;
    public final Object target;
    /**
     * Target and payload are cast by kind: a listener and a BillingResult for 24, JsonParams and a
     * purchase list for 25, JsonParams and a BillingResult for 26. A mismatched pair throws
     * ClassCastException.
     */
    public final Object payload;

    /**
     * The arguments come in a different order from the fields: target first, then kind.
     */
    public BillingTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int currentKind = this.kind;
        Object payload = this.payload;
        Object target = this.target;
        switch (currentKind) {
            case 24:
                ((BillingConnectionListener) target).onPurchaseError((BillingResult) payload);
                return;
            case 25: {
                JsonParams jsonParams = (JsonParams) target;
                List list = (List) payload;
                // getClass() throws NullPointerException on a null target before anything is
                // logged.
                jsonParams.getClass();
                LogDatabase.log("ChatApp", 3, "checkPurchases: onSuccess: " + list);
                for (Purchase purchase : (List<Purchase>) list) {
                    for (String sku : (ArrayList<String>) purchase.getProducts()) {
                        // Only the three premium subscription SKUs lead to a restore; every other
                        // product is skipped.
                        if (!sku.equals("premium_1w") && !sku.equals("premium_1m") && !sku.equals("premium_1y")) {
                            continue;
                        }
                        ChatApp chatApp = (ChatApp) jsonParams.target;
                        // The request goes to the server only when the app state is not already
                        // premium.
                        if (!chatApp.state.isPremium()) {
                            PurchaseRequest purchaseRequest = new PurchaseRequest();
                            purchaseRequest.setUserId(chatApp.state.userId);
                            purchaseRequest.setProductId(1);
                            // A single product sends its id; several send the list's toString,
                            // e.g. "[premium_1w, premium_1m]".
                            purchaseRequest.setProductSku(purchase.getProducts().size() == 1 ? (String) purchase.getProducts().get(0)
                                    : purchase.getProducts().toString());
                            purchaseRequest.setTransactionOrderId(purchase.getOrderId());
                            purchaseRequest.setPurchaseTime(purchase.getPurchaseTime());
                            purchaseRequest.setPurchaseToken(purchase.getPurchaseToken());
                            purchaseRequest.setPackageName(purchase.getPackageName());
                            purchaseRequest.setAppBuild(39);
                            ((ChatApi) ApiClient.getInstance().api).restoreOrders(purchaseRequest)
                                    .enqueue(new ChatAppRestoreCallback(chatApp));
                        }
                        // Returns after the first premium SKU whether or not a request went out,
                        // so each run makes at most one restore call.
                        return;
                    }
                }
                return;
            }
            case 26: {
                JsonParams jsonParams = (JsonParams) target;
                BillingResult billingError = (BillingResult) payload;
                jsonParams.getClass();
                JsonParams.reportBillingError(billingError);
                return;
            }
        }
    }
}
