package app.chat;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import app.api.OrderInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.api.ApiResponse;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Handles the back-end response to the order that is created after a purchase.
 */
public final class PurchaseCallback implements Callback {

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
    public final void onResponse(Call call, Response apiResult) {

        // Whichever branch runs, the handler on the billing manager is cleared once this method
        // ends, so it gets at most one outcome per order response.
        if(apiResult.isSuccessful()) {

            ApiResponse orderResponse = (ApiResponse) apiResult.body();
            OrderInfo orderInfo = (OrderInfo) orderResponse.getData();
            // The expiry is stored before the handler check, so it is saved even when no purchase
            // flow is waiting for the result.
            ChatApp.instance.state.setPremiumExpire(orderInfo.getExpiryTimeMs());
            if(((ProductStore) owner.get()).purchaseListener != null) {

                // An expiry that is not in the future counts as failed: the handler gets code 8
                // instead of status 2 being posted.
                if (orderInfo.getExpiryTimeMs() > System.currentTimeMillis()) {

                    MultiListener resultCallback = ((ProductStore) owner.get()).purchaseListener;
                    LogDatabase.log("PurchaseViewModel", Log.DEBUG, "buySubscription: onSuccess: " + purchase.getProducts().get(0));
                    ((PurchaseViewModel) resultCallback.store).getPurchaseStatus().setValue(2);
                } else {

                    MultiListener resultCallback = ((ProductStore) owner.get()).purchaseListener;
                    BillingResult.Builder builder = BillingResult.newBuilder();
                    builder.setResponseCode(8);
                    resultCallback.onPurchaseError(builder.build());
                }
            }
        } else {

            // Error replies from the back end reach the waiting handler as code 5.
            LogDatabase.log("ProductStore", Log.ERROR, "onPurchasesUpdated: order response error code; " + apiResult.code());
            MultiListener resultCallback = ((ProductStore) owner.get()).purchaseListener;
            if(resultCallback != null) {

                BillingResult.Builder builder = BillingResult.newBuilder();
                builder.setResponseCode(5);
                resultCallback.onPurchaseError(builder.build());
            }
        }
        ((ProductStore) owner.get()).purchaseListener = null;
    }

    /**
     * Called when the API call fails
     *
     * @param call The call that failed
     * @param t The throwable that caused the failure
     */
    @Override
    public final void onFailure(Call call, Throwable t) {

        // A failed call reports code 2. Unlike the response path, this method leaves the handler
        // set.
        LogDatabase.log("ProductStore", Log.ERROR, "onPurchasesUpdated: order onFailure: " + this.toString());
        if(((ProductStore) owner.get()).purchaseListener != null) {

            MultiListener resultCallback = ((ProductStore) owner.get()).purchaseListener;
            BillingResult.Builder builder = BillingResult.newBuilder();
            builder.setResponseCode(2);
            resultCallback.onPurchaseError(builder.build());
        }
    }
}
