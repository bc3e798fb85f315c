/*
 * Acts as both the billing connection listener and the products callback for PurchaseViewModel,
 * pushing each event into its LiveData through k. Connection events set the connection state (2
 * connected, 0 disconnected), and loaded products replace the products data. kind matters only on
 * errors: 0 sets the connection state to 3, and any other value handles a failed product query.
 */
package app.chat;

import java.util.List;

import org.json.JSONObject;

import analytics.Analytics;
import analytics.AnalyticsClient;
import billing.BillingError;
import pl.beltavia.chatai.log.LogDatabase;

public final class PurchaseCallbacks implements BillingConnectionListener, ProductsCallback
{
    public final int kind;
    public final PurchaseViewModel viewModel;

    public PurchaseCallbacks(PurchaseViewModel viewModel, int kind)
    {
        this.kind = kind;
        this.viewModel = viewModel;
    }

    @Override
    public final void onPurchaseError(BillingError error)
    {
        int currentKind = kind;
        PurchaseViewModel viewModel = this.viewModel;
        switch (currentKind)
        {
            case 0:
                LogDatabase.log("PurchaseViewModel", 3, "onError: " + error.message);
                // Stores the message first, then sets connection state 3.
                viewModel.getErrorMessage().k(error.message);
                viewModel.getConnectionState().k(3);
                return;
            default:
            {
                viewModel.getErrorMessage().k(error.message);
                // Clears the products data to null and reports the message to analytics as
                // PURCHASE_SHOW_FAILED.
                viewModel.getProductsData().k(null);
                LogDatabase.log("PurchaseViewModel", 6, "queryAvailableProducts::onError: " + error.message);
                AnalyticsClient client = Analytics.getInstance();
                JsonParams params = new JsonParams();
                params.putValue(error.message, "error");
                client.logEvent("PURCHASE_SHOW_FAILED", (JSONObject) params.data);
                return;
            }
        }
    }

    @Override
    public final void startConnection()
    {
        LogDatabase.log("PurchaseViewModel", 3, "onSuccess: connected");
        this.viewModel.getConnectionState().k(2);
    }

    @Override
    public final void onDisconnected()
    {
        LogDatabase.log("PurchaseViewModel", 3, "onDisconnected");
        this.viewModel.getConnectionState().k(0);
    }

    @Override
    public final void onProductsLoaded(List list)
    {
        LogDatabase.log("PurchaseViewModel", 3, "queryAvailableProducts::onSuccess: " + list);
        this.viewModel.getProductsData().k(list);
    }
}
