package app.chat;

import com.android.billingclient.api.BillingResult;

import java.util.List;

import org.json.JSONObject;

import analytics.Analytics;
import analytics.AnalyticsClient;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Kind 0 is used for connection errors, any other kind for product query errors.
 */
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
    public final void onPurchaseError(BillingResult error)
    {
        int currentKind = kind;
        PurchaseViewModel viewModel = this.viewModel;
        switch (currentKind)
        {
            case 0:
                LogDatabase.log("PurchaseViewModel", 3, "onError: " + error.getResponseCode());
                viewModel.getErrorMessage().setValue(error.getResponseCode());
                // Connection state 3 marks a failed connection; 2 is connected and 0 disconnected.
                viewModel.getConnectionState().setValue(3);
                return;
            default:
            {
                viewModel.getErrorMessage().setValue(error.getResponseCode());
                // Null products signals that loading failed, as distinct from an empty list.
                viewModel.getProductsData().setValue(null);
                LogDatabase.log("PurchaseViewModel", 6, "queryAvailableProducts::onError: " + error.getResponseCode());
                AnalyticsClient client = Analytics.getInstance();
                JsonParams params = new JsonParams();
                // The error message is sent with the PURCHASE_SHOW_FAILED event.
                params.putInt(error.getResponseCode(), "error");
                client.logEvent("PURCHASE_SHOW_FAILED", (JSONObject) params.json);
                return;
            }
        }
    }

    @Override
    public final void onConnected()
    {
        LogDatabase.log("PurchaseViewModel", 3, "onSuccess: connected");
        this.viewModel.getConnectionState().setValue(2);
    }

    @Override
    public final void onDisconnected()
    {
        LogDatabase.log("PurchaseViewModel", 3, "onDisconnected");
        this.viewModel.getConnectionState().setValue(0);
    }

    @Override
    public final void onProductsLoaded(List list)
    {
        LogDatabase.log("PurchaseViewModel", 3, "queryAvailableProducts::onSuccess: " + list);
        this.viewModel.getProductsData().setValue(list);
    }
}
