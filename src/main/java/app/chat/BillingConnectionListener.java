/*
 * Callbacks for a billing connection: connected, disconnected, or a purchase error.
 */
package app.chat;

import com.android.billingclient.api.BillingResult;

public interface BillingConnectionListener {

  void onPurchaseError(BillingResult billingResult);
  
  void onConnected();
  
  void onDisconnected();
}
