/*
 * Observes the purchase screen's LiveData values and drives PurchaseActivity from them, with kind
 * fixing which value h receives. Once the connection reaches state 2 with no products loaded, it
 * queries the three subscription ids. The product list then observed by kind 1 fills the view
 * model's price strings, amounts and monthly savings before showProducts runs. Purchase state 2
 * finishes the activity with success, and state 3 either finishes with failure or builds an error
 * text from the stored code.
 */
package app.chat;

import com.google.android.gms.internal.measurement.k3_2;

import io.sentry.p2_2;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import pl.beltavia.chatai.PurchaseActivity;
import pl.beltavia.chatai.R;
import pl.beltavia.chatai.log.LogDatabase;

public final class PurchaseObserver implements androidx.lifecycle.d0_2 {
  /**
   * 0 observes connection state, 1 the product list, and every other value purchase state.
   */
  public final int kind;

  public final PurchaseActivity activity;

  public PurchaseObserver(PurchaseActivity paramPurchaseActivity, int paramInt) {
    this.kind = paramInt;
    this.activity = paramPurchaseActivity;
  }
  
  @Override
  public final void h(Object paramObject) {
    PurchaseActivity activity = this.activity;
    switch (this.kind) {
      case 0:
        {
          Integer connectionState = (Integer)paramObject;
          int i = PurchaseActivity.defaultFlag;
          activity.getClass();
          LogDatabase.log("PurchaseActivity", 3, "observe: connectionState: " + connectionState + " | " + activity);
          // State 0, and state 2 with products already loaded, only call p2_2.e0; state 1 calls
          // p2_2.P0; state 3 also passes connecting_error, filled with the stored code, to
          // p2_2.O0; other values are only logged.
          int delivery = connectionState;
          if (delivery != 0) {
            if (delivery != 1) {
              if (delivery != 2) {
                if (delivery == 3) {
                  p2_2.e0();
                  p2_2.O0(activity, activity.getString(R.string.connecting_error, activity.viewModel.getErrorMessage().d()),
                      new PurchaseLoadingListener(activity, 0), R.string.close);
                }
              } else if (activity.viewModel.getProductsData().d() == null) {
                // The query is sent only while getProductsData().d() is null, so a repeated state
                // 2 after products have loaded does not query again.
                PurchaseViewModel purchaseViewModel = activity.viewModel;
                if (((Integer)purchaseViewModel.getConnectionState().d()).intValue() != 2) {
                  LogDatabase.log("PurchaseViewModel", 6, "queryAvailableProducts: not connected! " + purchaseViewModel.getConnectionState().d());
                }
                BillingManager billingManager = purchaseViewModel.billingClient;
                PurchaseCallbacks callbacks = new PurchaseCallbacks(purchaseViewModel, 1);
                billingManager.getClass();
                // The three subscription ids built here must match the sku checks in case 1, or
                // their prices are never filled in.
                ArrayList arrayList = new ArrayList<>();
                k3_2 productId = new k3_2();
                productId.o = "premium_1w";
                productId.p = "subs";
                arrayList.add(productId.a());
                k3_2 productId1 = new k3_2();
                productId1.o = "premium_1m";
                productId1.p = "subs";
                arrayList.add(productId1.a());
                k3_2 productId2 = new k3_2();
                productId2.o = "premium_1y";
                productId2.p = "subs";
                arrayList.add(productId2.a());
                billingManager.queryProductDetailsAsync(callbacks, arrayList);
              } else {
                p2_2.e0();
              }
            } else {
              p2_2.P0(activity);
            }
          } else {
            p2_2.e0();
          }
          return;
        }
      case 1:
        {
          List list = (List)paramObject;
          int i = PurchaseActivity.defaultFlag;
          activity.getClass();
          LogDatabase.log("PurchaseActivity", 3, "observe: availableProducts: " + list);
          p2_2.e0();
          // A null or empty list is treated as a store failure and never reaches showProducts.
          if (list != null && !list.isEmpty()) {
            // currencyCode is overwritten by each matching product, so the last of the three in
            // the list decides it.
            for (m1.k_2 productDetails : (List<m1.k_2>)list) {
              boolean isWeekly = productDetails.c.equals("premium_1w");
              String sku = productDetails.c;
              if (isWeekly) {
                activity.viewModel.weeklyPrice = BillingManager.getFormattedPrice(productDetails);
                activity.viewModel.weeklyPriceAmount = BillingManager.getPrice(productDetails);
                activity.viewModel.currencyCode = BillingManager.getPriceCurrencyCode(productDetails);
                LogDatabase.log("PurchaseActivity", 3,
                    a1.c_2.o("getSubscriptionDetails: ", sku, " - ").append(activity.viewModel.weeklyPrice).append(" / week")
                    .toString());
              }
              boolean isMonthly = sku.equals("premium_1m");
              List offers = productDetails.h;
              if (isMonthly) {
                activity.viewModel.monthlyPrice = BillingManager.getFormattedPrice(productDetails);
                activity.viewModel.monthlyPriceAmount = BillingManager.getPrice(productDetails);
                activity.viewModel.currencyCode = BillingManager.getPriceCurrencyCode(productDetails);
                LogDatabase.log("PurchaseActivity", 3,
                    a1.c_2.o("getSubscriptionDetails: ", sku, " - ").append(activity.viewModel.monthlyPrice).append(" / month")
                    .toString());
                // The micro-unit amount divided by one million gives the price, which is scaled to
                // a year and back down to one week: 9990000 gives 9.99 × 12 / 365.25 × 7 ≈ 2.30.
                // If Currency.getInstance rejects the code, the exception is caught and logged and
                // monthlyPricePerWeek stays unchanged.
                long priceMicros = ((m1.i_2)((m1.j_2)offers.get(0)).b.a.get(0)).b;
                try {
                  NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.getDefault());
                  currencyInstance.setCurrency(Currency.getInstance(BillingManager.getPriceCurrencyCode(productDetails)));
                  // Monthly price spread over one week
                  activity.viewModel.monthlyPricePerWeek = currencyInstance.format(priceMicros / 1E06 * 12.0 / 365.25 * 7.0);
                } catch (Exception e) {
                  LogDatabase.log("PurchaseActivity", 6, e.toString());
                }
              }
              if (sku.equals("premium_1y")) {
                activity.viewModel.yearlyPrice = BillingManager.getFormattedPrice(productDetails);
                PurchaseViewModel yearlyModel = activity.viewModel;
                BillingManager.getPrice(productDetails);
                yearlyModel.getClass();
                activity.viewModel.currencyCode = BillingManager.getPriceCurrencyCode(productDetails);
                LogDatabase.log("PurchaseActivity", 3,
                    a1.c_2.o("getSubscriptionDetails: ", sku, " - ").append(activity.viewModel.yearlyPrice).append(" / year")
                    .toString());
                // 59990000 micro-units give 59.99 / 12 ≈ 5.00 per month; a formatting failure
                // leaves yearlyPricePerMonth unchanged.
                long priceMicros = ((m1.i_2)((m1.j_2)offers.get(0)).b.a.get(0)).b;
                try {
                  NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.getDefault());
                  currencyInstance.setCurrency(Currency.getInstance(BillingManager.getPriceCurrencyCode(productDetails)));
                  activity.viewModel.yearlyPricePerMonth = currencyInstance.format(priceMicros / 1E06 / 12.0);
                } catch (Exception e) {
                  LogDatabase.log("PurchaseActivity", 6, e.toString());
                }
              }
              PurchaseViewModel purchaseViewModel = activity.viewModel;
              // Runs after every product, using the amounts stored so far. With weekly 2.99 and
              // monthly 9.99, 9.99 × 12 = 119.88 is compared against 2.99 / 7 × 365.25 ≈ 156.01,
              // giving 1 − 0.768 ≈ 23%, and the int cast truncates toward zero.
              double weeklyAmount = purchaseViewModel.weeklyPriceAmount;
              if (weeklyAmount > 0.0) {
                double monthlyAmount = purchaseViewModel.monthlyPriceAmount;
                if (monthlyAmount > 0.0) {
                  // Percentage saved by the monthly plan compared with paying weekly
                  purchaseViewModel.monthlySavingsPercent = (int) ((1.0 - monthlyAmount * 12.0 / (weeklyAmount / 7.0 * 365.25)) * 100.0);
                }
              }
            }
            activity.showProducts();
          } else {
            // The error code is read from getErrorMessage() for both the PURCHASE_SHOW_FAILED
            // event and the store_error text.
            j1.l_2 analytics = j1.a_2.a();
            JsonParams params = new JsonParams();
            params.putInt((Integer)activity.viewModel.getErrorMessage().d(), "error");
            analytics.g("PURCHASE_SHOW_FAILED", (JSONObject)params.json);
            activity.errorTextView.setText(activity.getString(R.string.store_error, activity.viewModel.getErrorMessage().d()));
            activity.errorTextView.setVisibility(0);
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
          // Purchase state 1 calls p2_2.P0, 2 finishes with success, 3 handles the stored error
          // code, and other values are only logged.
          if (delivery != 1) {
            if (delivery != 2) {
              if (delivery == 3) {
                p2_2.e0();
                int errorCode = (Integer)activity.viewModel.getErrorMessage().d();
                // A user cancel (1) or an already owned item (7) shows no error dialog
                if (errorCode != 1 && errorCode != 7) {
                  // Code 2 uses service_connection_error; every other code is formatted into
                  // purchase_error, and the text goes to p2_2.O0 with a kind-1
                  // PurchaseLoadingListener.
                  String message = errorCode == 2 ? activity.getString(R.string.service_connection_error) : null;
                  p2_2.O0(activity, message == null ? activity.getString(R.string.purchase_error, activity.viewModel.getErrorMessage().d()) : message,
                      new PurchaseLoadingListener(activity, 1), R.string.close);
                  return;
                }
                // Codes 1 and 7 finish with a false result.
                activity.finishWithResult(false);
              }
            } else {
              p2_2.e0();
              activity.finishWithResult(true);
            }
          } else {
            p2_2.P0(activity);
          }
          return;
        }
    }
  }
}
