/*
 * Turns the paywall's list of subscription products into display fields on the activity's
 * PurchaseViewModel and then asks the activity to show them. Each product's ID is compared with
 * premium_1w, premium_1m and premium_1y; a match copies the formatted price and currency code,
 * plus the numeric price for the weekly and monthly plans, and the monthly and yearly plans also
 * get a per-week or per-month figure formatted in the product's currency for the default locale.
 * After each product the monthly-versus-weekly saving is recomputed once both prices are positive.
 * A null or empty list instead logs a PURCHASE_SHOW_FAILED event and shows the store error text
 * with the last error code.
 */
package app.chat;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.ProductDetails;

import io.sentry.DialogHelper;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import analytics.Analytics;
import analytics.AnalyticsClient;

import pl.beltavia.chatai.PurchaseActivity;
import pl.beltavia.chatai.R;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Watches the paywall's product list.
 */
public final class ProductsObserver implements Observer {
    public final PurchaseActivity activity;

    public ProductsObserver(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        PurchaseActivity activity = this.activity;
        List list = (List)value;
        int i = PurchaseActivity.defaultFlag;
        activity.getClass();
        LogDatabase.log("PurchaseActivity", 3, "observe: availableProducts: " + list);
        DialogHelper.hideProgress();
        if (list != null && !list.isEmpty()) {
            for (ProductDetails productDetails : (List<ProductDetails>)list) {
                // Each product is checked against all three IDs; one matching none only takes part
                // in the saving recompute at the end of the loop.
                boolean isWeekly = productDetails.getProductId().equals("premium_1w");
                String sku = productDetails.getProductId();
                if (isWeekly) {
                    // productId receives the weekly formatted price; currencyCode is overwritten
                    // by every matching product, so the last match wins.
                    activity.viewModel.productId = ProductStore.getFormattedPrice(productDetails);
                    activity.viewModel.weeklyPrice = ProductStore.getPrice(productDetails);
                    activity.viewModel.currencyCode = ProductStore.getPriceCurrencyCode(productDetails);
                    LogDatabase.log("PurchaseActivity", 3,
                            new StringBuilder("getSubscriptionDetails: ").append(sku).append(" - ").append(activity.viewModel.productId).append(" / week")
                            .toString());
                }
                boolean isMonthly = sku.equals("premium_1m");
                List offers = productDetails.getSubscriptionOfferDetails();
                if (isMonthly) {
                    activity.viewModel.orderId = ProductStore.getFormattedPrice(productDetails);
                    activity.viewModel.monthlyPrice = ProductStore.getPrice(productDetails);
                    activity.viewModel.currencyCode = ProductStore.getPriceCurrencyCode(productDetails);
                    LogDatabase.log("PurchaseActivity", 3,
                            new StringBuilder("getSubscriptionDetails: ").append(sku).append(" - ").append(activity.viewModel.orderId).append(" / month")
                            .toString());
                    // Example: 9,990,000 micros gives 9.99 × 12 / 365.25 × 7 ≈ 2.2975, formatted
                    // as about 2.30 in the product's currency.
                    long priceMicros = ((ProductDetails.SubscriptionOfferDetails)offers.get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                    try {
                        NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.getDefault());
                        currencyInstance.setCurrency(Currency.getInstance(ProductStore.getPriceCurrencyCode(productDetails)));
                        // Monthly price spread over one week
                        activity.viewModel.monthlyPricePerWeek = currencyInstance.format(priceMicros / 1E06 * 12.0 / 365.25 * 7.0);
                    } catch (Exception e) {
                        // An unknown currency code makes Currency.getInstance throw; the error is
                        // logged and the weekly label keeps its previous value.
                        LogDatabase.log("PurchaseActivity", 6, e.toString());
                    }
                }
                if (sku.equals("premium_1y")) {
                    activity.viewModel.receiptId = ProductStore.getFormattedPrice(productDetails);
                    PurchaseViewModel yearlyModel = activity.viewModel;
                    ProductStore.getPrice(productDetails);
                    yearlyModel.getClass();
                    activity.viewModel.currencyCode = ProductStore.getPriceCurrencyCode(productDetails);
                    LogDatabase.log("PurchaseActivity", 3,
                            new StringBuilder("getSubscriptionDetails: ").append(sku).append(" - ").append(activity.viewModel.receiptId).append(" / year")
                            .toString());
                    long priceMicros = ((ProductDetails.SubscriptionOfferDetails)offers.get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                    try {
                        NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.getDefault());
                        currencyInstance.setCurrency(Currency.getInstance(ProductStore.getPriceCurrencyCode(productDetails)));
                        // Example: 59,990,000 micros gives 59.99 / 12 ≈ 4.999, shown as about 5.00
                        // per month.
                        activity.viewModel.priceLabel = currencyInstance.format(priceMicros / 1E06 / 12.0);
                    } catch (Exception e) {
                        LogDatabase.log("PurchaseActivity", 6, e.toString());
                    }
                }
                PurchaseViewModel purchaseViewModel = activity.viewModel;
                double weeklyAmount = purchaseViewModel.weeklyPrice;
                // Recomputed after every product from view model fields that persist between
                // updates. Example: weekly 2.99 and monthly 7.99 give 1 − 95.88 / 156.01 ≈ 0.385,
                // stored as 38; the int cast truncates, and a dearer monthly plan gives a negative
                // value.
                if (weeklyAmount > 0.0) {
                    double monthlyAmount = purchaseViewModel.monthlyPrice;
                    if (monthlyAmount > 0.0) {
                        // Percentage saved by the monthly plan compared with paying weekly
                        purchaseViewModel.retryCount = (int) ((1.0 - monthlyAmount * 12.0 / (weeklyAmount / 7.0 * 365.25)) * 100.0);
                    }
                }
            }
            // Called once after the loop, even when no ID matched.
            activity.showSubscriptionPrices();
        } else {
            AnalyticsClient analytics = Analytics.getInstance();
            JsonParams params = new JsonParams();
            // The error code is whatever was last stored in errorMessage, for example by
            // PaywallProductsCallback.
            params.putInt(activity.viewModel.getErrorMessage().getValue(), "error");
            analytics.logEvent("PURCHASE_SHOW_FAILED", (JSONObject)params.json);
            activity.storeErrorTextView.setText(activity.getString(R.string.store_error, activity.viewModel.getErrorMessage().getValue()));
            // 0 is View.VISIBLE.
            activity.storeErrorTextView.setVisibility(0);
        }
        return;
    }
}
