/*
 * Receives loaded product details, or the BillingResult of a failed load.
 */
package app.chat;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface ProductsCallback {
  void onPurchaseError(BillingResult billingResult);
  
  void onProductsLoaded(List products);
}
