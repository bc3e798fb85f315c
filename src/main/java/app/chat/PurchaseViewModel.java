package app.chat;

import pl.beltavia.chatai.log.LogDatabase;

/**
 * Holds billing state; LiveData fields are created lazily by their getters.
 */
public final class PurchaseViewModel extends androidx.lifecycle.r0_2
{
    public BillingManager billingClient;
    public androidx.lifecycle.c0_2 connectionState;
    public androidx.lifecycle.c0_2 productsData;
    public androidx.lifecycle.c0_2 purchaseStatus;
    public androidx.lifecycle.c0_2 errorMessage;
    public double selectedPrice;
    public String selectedProductId;
    public String productId;
    public int retryCount;

    public double weeklyPrice;
    public double monthlyPrice;

    public String currencyCode;
    public String priceLabel;

    public String receiptId;
    public String orderId;

    @Override
    public final void b()
    {
        LogDatabase.log("PurchaseViewModel", 3, "onCleared");
        BillingManager billingManager = this.billingClient;
        if (billingManager != null)
        {
            billingManager.endConnection();
            this.billingClient = null;
            getConnectionState().k(0);
            getPurchaseStatus().k(0);
        }
    }

    public final androidx.lifecycle.c0_2 getProductsData()
    {
        if (this.productsData == null)
            this.productsData = new androidx.lifecycle.c0_2();
        return this.productsData;
    }

    public final androidx.lifecycle.c0_2 getConnectionState()
    {
        androidx.lifecycle.y_2 liveData = this.connectionState;
        // Also recreated when the value is null, so callers always see a state starting at 0.
        if (liveData == null || liveData.d() == null)
        {
            this.connectionState = new androidx.lifecycle.c0_2();
            this.connectionState.k(0);
        }
        return this.connectionState;
    }

    public final androidx.lifecycle.c0_2 getPurchaseStatus()
    {
        if (this.purchaseStatus == null)
        {
            this.purchaseStatus = new androidx.lifecycle.c0_2();
            this.purchaseStatus.k(0);
        }
        return this.purchaseStatus;
    }

    public final androidx.lifecycle.c0_2 getErrorMessage()
    {
        if (this.errorMessage == null)
        {
            this.errorMessage = new androidx.lifecycle.c0_2();
            // A fresh error message starts as the integer 0, not as a string.
            this.errorMessage.k(0);
        }
        return this.errorMessage;
    }
}
