/*
 * Connects to Play Billing for subscriptions and drives one purchase at a time. The no-argument
 * instance owns the client: startConnection builds it and reports setup through a kind 6
 * MultiListener, queryProductDetailsAsync returns details through a kind 7 MultiListener, and
 * endConnection releases it. An instance built with the three-argument constructor acts as the
 * ProductsCallback of a purchase: it launches the billing flow for the first product returned,
 * using the owner's client, and sends failures to its purchaseListener.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

import pl.beltavia.chatai.log.LogDatabase;

public final class ProductStore implements ProductsCallback {
    // Holds the billing client, or the launching Activity in a purchase-flow instance.
    public Object billingClient;
    /**
     * Null in the owning instance; in a purchase-flow instance it receives every failure of that
     * purchase.
     */
    public MultiListener purchaseListener;
    // Holds the purchases listener, or the owning manager in a purchase-flow instance.
    public final Object listener;
    /**
     * Static, shared by all instances; set from each product just before its billing flow
     * launches, whatever the launch returns.
     */
    public static double price;
    public static String priceCurrencyCode;

    public ProductStore() {
        purchaseListener = null;
        // The JsonParams gets a back-reference to this store and becomes the purchases listener of
        // each client built here.
        listener = new JsonParams(this);
    }

    /**
     * These three read the first offer's first pricing phase, so they fit only subscription
     * products with at least one offer and phase; an empty list throws IndexOutOfBoundsException.
     */
    public static String getPriceCurrencyCode(ProductDetails productInfo) {
        return productInfo.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
    }

    public static String getFormattedPrice(ProductDetails productInfo) {
        return productInfo.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
    }

    public static double getPrice(ProductDetails productInfo) {
        return productInfo.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1000000.0d;
    }

    /**
     * Logs the error and hands it to the purchase callback. purchaseListener is null in the
     * no-argument instance, so only a purchase-flow instance can take this call.
     */
    @Override
    public final void onPurchaseError(BillingResult error) {
        LogDatabase.log("ProductStore", Log.ERROR, "buySubscription::getSubscriptionSkuDetails::onError: error: " + error.getResponseCode());
        this.purchaseListener.onPurchaseError(error);
    }

    public final void startConnection(Context context, BillingConnectionListener listener) {
        JsonParams purchasesListener = (JsonParams) this.listener;
        // Purchase updates from the new client go to the JsonParams made in the constructor.
        this.billingClient = BillingClient.newBuilder(context).setListener(purchasesListener).enablePendingPurchases().build();
        LogDatabase.log("ProductStore", Log.DEBUG, "connect: billingClient: " + this.billingClient);
        // The handler reports the setup result (kind 6) to the listener on the main thread.
        MultiListener purchaseHandler = new MultiListener(this, 6, listener);
        ((BillingClient) this.billingClient).startConnection(purchaseHandler);
    }

    /**
     * Safe to call with no client. The field is cleared so a later connect builds a new client.
     */
    public final void endConnection() {
        LogDatabase.log("ProductStore", Log.DEBUG, "disconnect: billingClient: " + this.billingClient);
        BillingClient billingClientImpl = (BillingClient) this.billingClient;
        if (billingClientImpl == null) {
            return;
        }
        billingClientImpl.endConnection();
        this.billingClient = null;
    }

    @Override
    public final void onProductsLoaded(List productsDetailsMutableList) {
        // In a purchase-flow instance listener is the owning store, so this reads its live client;
        // after the owner's endConnection the purchase stops here.
        BillingClient billingClientImpl = (BillingClient) ((ProductStore) this.listener).billingClient;
        if (billingClientImpl == null) {
            LogDatabase.log("ProductStore", Log.ERROR, "buySubscription::getSubscriptionSkuDetails::onSuccess: billingClient is null");
            return;
        }
        if (productsDetailsMutableList.isEmpty()) {
            LogDatabase.log("ProductStore", Log.ERROR, "buySubscription::getSubscriptionSkuDetails::onSuccess: no product details! " + productsDetailsMutableList);
            MultiListener purchaseHandler = this.purchaseListener;
            // An empty list becomes a synthetic code 4 error, so the purchase listener handles it
            // like a store failure.
            purchaseHandler.onPurchaseError(BillingResult.newBuilder().setResponseCode(4).build());
            return;
        }
        // Only the first product is bought; further entries are ignored.
        ProductDetails productInfo = (ProductDetails) productsDetailsMutableList.get(0);
        LogDatabase.log("ProductStore", Log.DEBUG, "buySubscription::getSubscriptionSkuDetails::onSuccess: SKU: " + productInfo.getProductId());
        price = getPrice(productInfo);
        priceCurrencyCode = getPriceCurrencyCode(productInfo);
        // The first offer's token, matching the offer whose first phase set price above.
        String token = productInfo.getSubscriptionOfferDetails().get(0).getOfferToken();
        ArrayList<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
        paramsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productInfo).setOfferToken(token).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build();
        // Here billingClient holds the Activity. The returned code is only logged; the purchase
        // itself is reported to the owner client's purchases listener.
        BillingResult billingResult = billingClientImpl.launchBillingFlow((Activity) this.billingClient, billingFlowParams);
        LogDatabase.log("ProductStore", Log.DEBUG, "buySubscription::getSubscriptionSkuDetails::onSuccess: launchBillingFlow: " + billingResult.getResponseCode());
    }

    /**
     * Product types must all match and the list must be non-empty (the params builder checks it).
     */
    public final void queryProductDetailsAsync(ProductsCallback callback, ArrayList products) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        // Uses this instance's client, so startConnection must have run; with a null client this
        // call throws NullPointerException.
        BillingClient billingClientImpl = (BillingClient) this.billingClient;
        MultiListener handler = new MultiListener(this, 7, callback);
        billingClientImpl.queryProductDetailsAsync(params, handler);
    }

    public ProductStore(ProductStore owner, MultiListener purchaseListener, Activity activity) {
        listener = owner;
        this.purchaseListener = purchaseListener;
        billingClient = activity;
    }
}
