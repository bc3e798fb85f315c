// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing), which is not served here.
// Public API names only; only the members the app calls, plus one test hook (testPurchase).
// Behaviour: it connects, offers the three subscriptions the app sells (premium_1w, premium_1m, premium_1y) with fixed
// prices, and answers unpaid: a purchase flow ends as USER_CANCELED and there are no purchases - unless a test hands it a
// Purchase through testPurchase. Like the library, it answers listeners on the main thread (posted, never inline).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BillingClient {

    /**
     * Test hook, not part of the library: a Purchase handed in by a test's own call. Null (the default) means unpaid.
     * When set, the purchase flow answers OK with this purchase, and queryPurchasesAsync("subs") lists it.
     */
    public static volatile Purchase testPurchase;

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new StandIn(listener);
        }
    }

    /** The stand-in client. */
    private static final class StandIn extends BillingClient {
        // response codes of the library's BillingResponseCode that the stand-in answers
        private static final int SERVICE_DISCONNECTED = -1;
        private static final int OK = 0;
        private static final int USER_CANCELED = 1;
        private static final int DEVELOPER_ERROR = 5;
        private static final String SUBS = "subs";

        private final PurchasesUpdatedListener purchasesListener;
        private final Handler main = new Handler(Looper.getMainLooper());
        // 0 disconnected, 1 connected, 2 closed (a closed client cannot reconnect, as in the library)
        private int state;

        StandIn(PurchasesUpdatedListener purchasesListener) {
            this.purchasesListener = purchasesListener;
        }

        private static BillingResult result(int code) {
            return BillingResult.newBuilder().setResponseCode(code).build();
        }

        /** The catalogue: the three subscriptions with one offer of one pricing phase each. */
        private static ProductDetails product(String productId) {
            // Prices are fixed and always in US dollars. The library reports the price and
            // currency the store sets for the user's country.
            String formatted;
            long micros;
            switch (productId) {
                case "premium_1w":
                    formatted = "$2.99";
                    micros = 2990000L;
                    break;
                case "premium_1m":
                    formatted = "$7.99";
                    micros = 7990000L;
                    break;
                case "premium_1y":
                    formatted = "$39.99";
                    micros = 39990000L;
                    break;
                default:
                    return null;
            }
            ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(
                    Collections.singletonList(new ProductDetails.PricingPhase(formatted, micros, "USD")));
            return new ProductDetails(productId, SUBS,
                    Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("offer-" + productId, phases)));
        }

        private boolean isReady() {
            return state == 1;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            if (state == 2) {
                main.post(() -> listener.onBillingSetupFinished(result(SERVICE_DISCONNECTED)));
                return;
            }
            state = 1;
            main.post(() -> listener.onBillingSetupFinished(result(OK)));
        }

        @Override
        public void endConnection() {
            state = 2;
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            if (!isReady()) {
                main.post(() -> listener.onProductDetailsResponse(result(SERVICE_DISCONNECTED), new ArrayList<>()));
                return;
            }
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.productList) {
                ProductDetails d = SUBS.equals(p.productType) ? product(p.productId) : null;
                if (d != null) {
                    details.add(d);
                }
            }
            main.post(() -> listener.onProductDetailsResponse(result(OK), details));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!isReady()) {
                BillingResult r = result(SERVICE_DISCONNECTED);
                main.post(() -> purchasesListener.onPurchasesUpdated(r, null));
                return r;
            }
            // The activity and params are ignored here. Every product gets the same answer, a
            // cancel or testPurchase, and no purchase screen is shown, unlike the library.
            Purchase purchase = testPurchase;
            if (purchase == null) {
                // unpaid: the user leaves the payment sheet
                main.post(() -> purchasesListener.onPurchasesUpdated(result(USER_CANCELED), null));
            } else {
                main.post(() -> purchasesListener.onPurchasesUpdated(result(OK),
                        new ArrayList<>(Collections.singletonList(purchase))));
            }
            return result(OK);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // Acknowledging changes nothing here. A later queryPurchasesAsync still returns
            // testPurchase with the acknowledged value from its JSON, while the library then
            // reports the purchase as acknowledged.
            int code = !isReady() ? SERVICE_DISCONNECTED
                    : params.purchaseToken.isEmpty() ? DEVELOPER_ERROR : OK;
            main.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            if (!isReady()) {
                main.post(() -> listener.onQueryPurchasesResponse(result(SERVICE_DISCONNECTED), new ArrayList<>()));
                return;
            }
            List<Purchase> purchases = new ArrayList<>();
            Purchase purchase = testPurchase;
            if (purchase != null && SUBS.equals(params.productType)) {
                purchases.add(purchase);
            }
            main.post(() -> listener.onQueryPurchasesResponse(result(OK), purchases));
        }
    }
}
