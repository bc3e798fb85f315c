/*
 * Feeds a product-details result into the PurchaseViewModel: a loaded list becomes the products
 * data, while a failure stores the response code, resets the products data to null and logs a
 * PURCHASE_SHOW_FAILED event carrying that code.
 */
package app.chat;

import com.android.billingclient.api.BillingResult;

import java.util.List;

import org.json.JSONObject;

import analytics.Analytics;
import analytics.AnalyticsClient;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * The paywall's product-details callback.
 */
public final class PaywallProductsCallback implements ProductsCallback
{
    public final PurchaseViewModel viewModel;

    public PaywallProductsCallback(PurchaseViewModel viewModel)
    {
        this.viewModel = viewModel;
    }

    @Override
    public final void onPurchaseError(BillingResult error)
    {
        PurchaseViewModel viewModel = this.viewModel;
        // The error code is stored before the list is cleared, so an observer reacting to the null
        // list can read the new code.
        viewModel.getErrorMessage().setValue(error.getResponseCode());
        viewModel.getProductsData().setValue(null);
        LogDatabase.log("PurchaseViewModel", 6, "queryAvailableProducts::onError: " + error.getResponseCode());
        AnalyticsClient client = Analytics.getInstance();
        JsonParams params = new JsonParams();
        params.putInt(error.getResponseCode(), "error");
        client.logEvent("PURCHASE_SHOW_FAILED", (JSONObject) params.json);
    }

    @Override
    public final void onProductsLoaded(List list)
    {
        LogDatabase.log("PurchaseViewModel", 3, "queryAvailableProducts::onSuccess: " + list);
        this.viewModel.getProductsData().setValue(list);
    }
}
