package app.chat;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import app.api.OrderInfo;

import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.api.ApiResponse;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Handles the back-end response to the order that is created after a purchase.
 */
public final class PurchaseCallback implements e8.i_2 {

    public final JsonParams owner;
    public final Purchase purchase;

    /**
     * Constructs a PurchaseCallback.
     *
     * @param connectionListener object that holds the billing manager
     * @param purchase The purchase that was made.
     */
    public PurchaseCallback(JsonParams connectionListener, Purchase purchase) {

        this.owner = connectionListener;
        this.purchase = purchase;
    }

    /**
     * Called when the API has responded to the request
     *
     * @param call The call that was made
     * @param apiResult The result of the call
     */
    @SuppressWarnings("rawtypes")
    @Override
    public final void a(e8.f_2 call, e8.t0_2 apiResult) {

        // Whichever branch runs, the handler on the billing manager is cleared once this method
        // ends, so it gets at most one outcome per order response.
        if(apiResult.a()) {

            ApiResponse orderResponse = (ApiResponse) apiResult.b;
            OrderInfo orderInfo = (OrderInfo) orderResponse.getData();
            // The expiry is stored before the handler check, so it is saved even when no purchase
            // flow is waiting for the result.
            ChatApp.instance.appState.setPremiumExpiry(orderInfo.getExpiryTimeMs());
            if(((BillingManager) owner.get()).resultCallback != null) {

                // An expiry that is not in the future counts as failed: the handler gets code 8
                // instead of status 2 being posted.
                if (orderInfo.getExpiryTimeMs() > System.currentTimeMillis()) {

                    PurchaseHandler resultCallback = ((BillingManager) owner.get()).resultCallback;
                    LogDatabase.log("PurchaseViewModel", Log.DEBUG, "buySubscription: onSuccess: " + purchase.getProducts().get(0));
                    ((PurchaseViewModel) resultCallback.store).getPurchaseStatus().k(2);
                } else {

                    PurchaseHandler resultCallback = ((BillingManager) owner.get()).resultCallback;
                    m1.g_2 builder = m1.g_2.b();
                    builder.b = 8;
                    resultCallback.onPurchaseError(builder.a());
                }
            }
        } else {

            // Error replies from the back end reach the waiting handler as code 5.
            LogDatabase.log("ProductStore", Log.ERROR, "onPurchasesUpdated: order response error code; " + apiResult.a.r);
            PurchaseHandler resultCallback = ((BillingManager) owner.get()).resultCallback;
            if(resultCallback != null) {

                m1.g_2 builder = m1.g_2.b();
                builder.b = 5;
                resultCallback.onPurchaseError(builder.a());
            }
        }
        ((BillingManager) owner.get()).resultCallback = null;
    }

    /**
     * Called when the API call fails
     *
     * @param call The call that failed
     * @param t The throwable that caused the failure
     */
    @Override
    public final void b(e8.f_2 call, Throwable t) {

        // A failed call reports code 2. Unlike the response path, this method leaves the handler
        // set.
        LogDatabase.log("ProductStore", Log.ERROR, "onPurchasesUpdated: order onFailure: " + this.toString());
        if(((BillingManager) owner.get()).resultCallback != null) {

            PurchaseHandler resultCallback = ((BillingManager) owner.get()).resultCallback;
            m1.g_2 builder = m1.g_2.b();
            builder.b = 2;
            resultCallback.onPurchaseError(builder.a());
        }
    }
}
