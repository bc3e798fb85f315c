/*
 * Reacts to each billing connection state on the paywall, logging every value first. State 0 hides
 * the progress dialog and state 1 shows it. State 2 hides progress if products are already loaded,
 * and otherwise queries details of the three premium subscriptions. State 3 hides progress and
 * shows an alert with the view model's error message, closed through PurchaseLoadingListener. Any
 * other value is only logged.
 */
package app.chat;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.QueryProductDetailsParams;

import io.sentry.DialogHelper;

import java.util.ArrayList;

import pl.beltavia.chatai.PurchaseActivity;
import pl.beltavia.chatai.R;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Watches the paywall's billing connection state.
 */
public final class ConnectionStateObserver implements Observer {
    public final PurchaseActivity activity;

    public ConnectionStateObserver(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        PurchaseActivity activity = this.activity;
        // The value is unboxed at the next step, so a null state throws NullPointerException.
        Integer connectionState = (Integer)value;
        int i = PurchaseActivity.defaultFlag;
        activity.getClass();
        LogDatabase.log("PurchaseActivity", 3, "observe: connectionState: " + connectionState + " | " + activity);
        int delivery = connectionState;
        if (delivery != 0) {
            if (delivery != 1) {
                if (delivery != 2) {
                    if (delivery == 3) {
                        DialogHelper.hideProgress();
                        // The view model's current error message is formatted into the
                        // connecting_error text.
                        DialogHelper.showAlert(activity, activity.getString(R.string.connecting_error, activity.viewModel.getErrorMessage().getValue()),
                                new PurchaseLoadingListener(activity, 0), R.string.close);
                    }
                } else if (activity.viewModel.getProductsData().getValue() == null) {
                    // Reached in state 2 only while the products LiveData is still null, so a
                    // later state 2 after the products arrive just hides progress.
                    PurchaseViewModel purchaseViewModel = activity.viewModel;
                    // A connection state other than 2 here only logs an error; the query still
                    // goes ahead.
                    if (purchaseViewModel.getConnectionState().getValue().intValue() != 2) {
                        LogDatabase.log("PurchaseViewModel", 6, "queryAvailableProducts: not connected! " + purchaseViewModel.getConnectionState().getValue());
                    }
                    ProductStore billingManager = purchaseViewModel.billingClient;
                    // The product details result goes to PaywallProductsCallback, bound to this
                    // view model.
                    PaywallProductsCallback callbacks = new PaywallProductsCallback(purchaseViewModel);
                    billingManager.getClass();
                    // All three products are queried as type "subs", in the order 1w, 1m, 1y, in
                    // one queryProductDetailsAsync call.
                    ArrayList arrayList = new ArrayList<>();
                    QueryProductDetailsParams.Product.Builder productId = QueryProductDetailsParams.Product.newBuilder();
                    productId.setProductId("premium_1w");
                    productId.setProductType("subs");
                    arrayList.add(productId.build());
                    QueryProductDetailsParams.Product.Builder productId1 = QueryProductDetailsParams.Product.newBuilder();
                    productId1.setProductId("premium_1m");
                    productId1.setProductType("subs");
                    arrayList.add(productId1.build());
                    QueryProductDetailsParams.Product.Builder productId2 = QueryProductDetailsParams.Product.newBuilder();
                    productId2.setProductId("premium_1y");
                    productId2.setProductType("subs");
                    arrayList.add(productId2.build());
                    billingManager.queryProductDetailsAsync(callbacks, arrayList);
                } else {
                    DialogHelper.hideProgress();
                }
            } else {
                DialogHelper.showProgress(activity);
            }
        } else {
            DialogHelper.hideProgress();
        }
        return;
    }
}
