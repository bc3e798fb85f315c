/*
 * Maps billing connection events onto the PurchaseViewModel's connection state: 2 when connected,
 * 0 when disconnected, and 3 on error, with the response code stored in the error message.
 */
package app.chat;

import com.android.billingclient.api.BillingResult;

import pl.beltavia.chatai.log.LogDatabase;

/**
 * The paywall's billing connection listener.
 */
public final class PaywallConnectionListener implements BillingConnectionListener
{
    public final PurchaseViewModel viewModel;

    public PaywallConnectionListener(PurchaseViewModel viewModel)
    {
        this.viewModel = viewModel;
    }

    @Override
    public final void onPurchaseError(BillingResult error)
    {
        PurchaseViewModel viewModel = this.viewModel;
        LogDatabase.log("PurchaseViewModel", 3, "onError: " + error.getResponseCode());
        // The code is stored before the state turns 3, so an observer of that state reads the
        // fresh code.
        viewModel.getErrorMessage().setValue(error.getResponseCode());
        viewModel.getConnectionState().setValue(3);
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
}
