package app.chat;

/**
 * Receives billing connection events in three separate calls.
 */
public interface BillingConnectionListener {

  void onError(m1.g_2 billingResult);
  
  void onConnected();
  
  void onDisconnected();
}
