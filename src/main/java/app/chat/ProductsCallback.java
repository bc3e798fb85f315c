package app.chat;

import java.util.List;

/**
 * Called either with an error or with the list of product details.
 */
public interface ProductsCallback {
  void onError(m1.g_2 paramBillingResult);
  
  void onProductDetails(List paramList);
}
