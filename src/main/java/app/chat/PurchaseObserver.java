package app.chat;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import io.sentry.DialogHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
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
 * Kind 0 watches the connection state, kind 1 the product list, and any other kind the purchase
 * state.
 */
public final class PurchaseObserver implements Observer {
  public final int kind;

  public final PurchaseActivity activity;

  public PurchaseObserver(PurchaseActivity paramPurchaseActivity, int paramInt) {
    this.kind = paramInt;
    this.activity = paramPurchaseActivity;
  }
  
  @Override
  public final void onChanged(Object paramObject) {
    PurchaseActivity activity = this.activity;
    switch (this.kind) {
      case 0:
        {
          Integer connectionState = (Integer)paramObject;
          int i = PurchaseActivity.defaultFlag;
          activity.getClass();
          LogDatabase.log("PurchaseActivity", 3, "observe: connectionState: " + connectionState + " | " + activity);
          int delivery = connectionState;
          // States: 0 hides progress, 1 shows it, 2 is connected and 3 is an error.
          if (delivery != 0) {
            if (delivery != 1) {
              if (delivery != 2) {
                if (delivery == 3) {
                  DialogHelper.hideProgress();
                  DialogHelper.showAlert(activity, activity.getString(R.string.connecting_error, activity.viewModel.getErrorMessage().getValue()),
                      new PurchaseLoadingListener(activity, 0), R.string.close);
                }
              } else if (activity.viewModel.getProductsData().getValue() == null) {
                PurchaseViewModel purchaseViewModel = activity.viewModel;
                // An unexpected state is only logged and the query is still sent.
                if (((Integer)purchaseViewModel.getConnectionState().getValue()).intValue() != 2) {
                  LogDatabase.log("PurchaseViewModel", 6, "queryAvailableProducts: not connected! " + purchaseViewModel.getConnectionState().getValue());
                }
                ProductStore billingManager = purchaseViewModel.billingClient;
                PurchaseCallbacks callbacks = new PurchaseCallbacks(purchaseViewModel, 1);
                billingManager.getClass();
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
      case 1:
        {
          List list = (List)paramObject;
          int i = PurchaseActivity.defaultFlag;
          activity.getClass();
          LogDatabase.log("PurchaseActivity", 3, "observe: availableProducts: " + list);
          DialogHelper.hideProgress();
          if (list != null && !list.isEmpty()) {
            for (ProductDetails productDetails : (List<ProductDetails>)list) {
              // Weekly, monthly and yearly are each matched by SKU, and each match overwrites
              // currencyCode.
              boolean isWeekly = productDetails.getProductId().equals("premium_1w");
              String sku = productDetails.getProductId();
              if (isWeekly) {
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
                // Takes the first pricing phase of the first offer, in micros. This assumes both
                // lists are non-empty.
                long priceMicros = ((ProductDetails.SubscriptionOfferDetails)offers.get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                try {
                  NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.getDefault());
                  currencyInstance.setCurrency(Currency.getInstance(ProductStore.getPriceCurrencyCode(productDetails)));
                  // Monthly price spread over one week
                  activity.viewModel.monthlyPricePerWeek = currencyInstance.format(priceMicros / 1E06 * 12.0 / 365.25 * 7.0);
                } catch (Exception e) {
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
                  // For example, 59,990,000 micros is 59.99 a year, which is about 5.00 a month.
                  activity.viewModel.priceLabel = currencyInstance.format(priceMicros / 1E06 / 12.0);
                } catch (Exception e) {
                  LogDatabase.log("PurchaseActivity", 6, e.toString());
                }
              }
              PurchaseViewModel purchaseViewModel = activity.viewModel;
              double weeklyAmount = purchaseViewModel.weeklyPrice;
              // Recomputed on every loop pass, but only once both amounts are known and positive.
              if (weeklyAmount > 0.0) {
                double monthlyAmount = purchaseViewModel.monthlyPrice;
                if (monthlyAmount > 0.0) {
                  // Percentage saved by the monthly plan compared with paying weekly
                  purchaseViewModel.retryCount = (int) ((1.0 - monthlyAmount * 12.0 / (weeklyAmount / 7.0 * 365.25)) * 100.0);
                }
              }
            }
            activity.showSubscriptionPrices();
          } else {
            AnalyticsClient analytics = Analytics.getInstance();
            JsonParams params = new JsonParams();
            params.putInt((Integer)activity.viewModel.getErrorMessage().getValue(), "error");
            analytics.logEvent("PURCHASE_SHOW_FAILED", (JSONObject)params.json);
            activity.storeErrorTextView.setText(activity.getString(R.string.store_error, activity.viewModel.getErrorMessage().getValue()));
            activity.storeErrorTextView.setVisibility(0);
          }
          return;
        }
      default:
        {
          Integer purchaseState = (Integer)paramObject;
          int i = PurchaseActivity.defaultFlag;
          activity.getClass();
          LogDatabase.log("PurchaseActivity", 3, "observe: purchaseState: " + purchaseState);
          int delivery = purchaseState;
          // State 1 shows progress, 2 finishes with success and 3 is a failure.
          if (delivery != 1) {
            if (delivery != 2) {
              if (delivery == 3) {
                DialogHelper.hideProgress();
                int errorCode = (Integer)activity.viewModel.getErrorMessage().getValue();
                // A user cancel (1) or an already owned item (7) shows no error dialog
                if (errorCode != 1 && errorCode != 7) {
                  // Code 2 gets the connection message. Other codes show the generic text with the
                  // code.
                  String message = errorCode == 2 ? activity.getString(R.string.service_connection_error) : null;
                  DialogHelper.showAlert(activity, message == null ? activity.getString(R.string.purchase_error, activity.viewModel.getErrorMessage().getValue()) : message,
                      new PurchaseLoadingListener(activity, 1), R.string.close);
                  return;
                }
                activity.finishPurchase(false);
              }
            } else {
              DialogHelper.hideProgress();
              activity.finishPurchase(true);
            }
          } else {
            DialogHelper.showProgress(activity);
          }
          return;
        }
    }
  }
}
