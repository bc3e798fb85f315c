/*
 * Holds state for the purchase screen: a billing client, LiveData for connection state, products,
 * purchase status and error, and plain fields for plan prices and the selection. Each LiveData is
 * created lazily by its getter; every one except products starts at 0, and products starts with no
 * value. onCleared ends the billing connection and resets connection state and purchase status.
 */
package app.chat;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import pl.beltavia.chatai.log.LogDatabase;

public final class PurchaseViewModel extends ViewModel
{
    /**
     * Assigned from outside; onCleared ends its connection and drops it, and does nothing else
     * when it is null.
     */
    public ProductStore billingClient;
    public MutableLiveData<Integer> connectionState;
    public MutableLiveData<List> productsData;
    public MutableLiveData<Integer> purchaseStatus;
    public MutableLiveData<Integer> errorMessage;
    /**
     * PurchaseClickListener copies weeklyPrice or monthlyPrice here just before buying a
     * subscription.
     */
    public double selectedPrice;
    public String selectedProductId;
    // the weekly plan's formatted price
    public String productId;
    // the monthly plan's saving against weekly, in percent
    public int retryCount;

    // amounts (not formatted) of the weekly and monthly plans
    public double weeklyPrice;
    public double monthlyPrice;
    // the monthly plan's formatted price per week
    public String monthlyPricePerWeek;

    public String currencyCode;
    // the yearly plan's formatted price per month
    public String priceLabel;

    // the yearly and the monthly plan's formatted prices
    public String receiptId;
    public String orderId;

    @Override
    public final void onCleared()
    {
        LogDatabase.log("PurchaseViewModel", 3, "onCleared");
        ProductStore billingManager = this.billingClient;
        if (billingManager != null)
        {
            billingManager.endConnection();
            this.billingClient = null;
            // Reset only when a client existed; setValue requires the main thread, which is where
            // onCleared runs.
            getConnectionState().setValue(0);
            getPurchaseStatus().setValue(0);
        }
    }

    public final MutableLiveData<List> getProductsData()
    {
        // Unlike the other getters, this leaves the new LiveData without a value until a product
        // list or null is set.
        if (this.productsData == null)
            this.productsData = new MutableLiveData<>();
        return this.productsData;
    }

    public final MutableLiveData<Integer> getConnectionState()
    {
        MutableLiveData<Integer> liveData = this.connectionState;
        // A null value also counts as missing: a new LiveData set to 0 replaces the old one, so
        // the returned object can differ from one returned earlier.
        if (liveData == null || liveData.getValue() == null)
        {
            this.connectionState = new MutableLiveData<>();
            this.connectionState.setValue(0);
        }
        return this.connectionState;
    }

    public final MutableLiveData<Integer> getPurchaseStatus()
    {
        if (this.purchaseStatus == null)
        {
            this.purchaseStatus = new MutableLiveData<>();
            this.purchaseStatus.setValue(0);
        }
        return this.purchaseStatus;
    }

    public final MutableLiveData<Integer> getErrorMessage()
    {
        if (this.errorMessage == null)
        {
            this.errorMessage = new MutableLiveData<>();
            this.errorMessage.setValue(0);
        }
        return this.errorMessage;
    }
}
