/*
 * Bridges Play Billing, install-referrer and search-box callbacks to the app, with target and
 * store cast to whatever each role needs. ProductStore builds kind 6 instances to report client
 * setup and kind 7 instances to deliver product details; both forward to the app callback through
 * DateUtils.execute. A kind 2 instance checks purchases: on connect it queries subscriptions, and
 * on error or disconnect it reports through JsonParams and ends the ProductStore's connection.
 * Only onPurchaseError branches on kind; every other method relies on its casts matching how the
 * instance was built.
 */
package app.chat;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.appcompat.widget.SearchView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import analytics.Analytics;
import analytics.AnalyticsClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.HistoryActivity;
import pl.beltavia.chatai.log.LogDatabase;

import referrer.ReferrerClient;
import util.DateUtils;

/**
 * One class serves several roles picked by the constructor: kind 2 checks purchases through a
 * ProductStore, kind 4 holds the chat stream target, and other kinds cast target and store to
 * whatever the caller passed. Each method assumes the matching kind.
 */
public final class MultiListener implements BillingClientStateListener, ProductDetailsResponseListener, BillingConnectionListener, SearchView.OnQueryTextListener {
  /**
   * Read only by onPurchaseError, where 2 picks the purchase-check branch.
   */
  public final int kind;

  /**
   * Depending on kind: a BillingConnectionListener, ProductsCallback, ProductStore,
   * ReferrerClient, SKU string or ApiTarget.
   */
  public final Object target;

  /**
   * Left null by the two-string constructor; otherwise a JsonParams, PurchaseViewModel, ChatApp,
   * HistoryActivity or ProductStore.
   */
  public Object store;

  public MultiListener(Object paramStore, int paramInt, Object paramTarget) {
    this.kind = paramInt;
    this.store = paramStore;
    this.target = paramTarget;
  }

  /**
   * Result code 0 is success. Both outcomes are posted through DateUtils.execute rather than calling the
   * listener directly.
   */
  @Override
  public final void onBillingSetupFinished(BillingResult paramBillingResult) {
    // The target is the listener given to ProductStore.startConnection; on failure the task
    // carries the BillingResult so its code reaches that listener.
    if (paramBillingResult.getResponseCode() == 0) {
      LogDatabase.log("ProductStore", 3, "connect::onBillingSetupFinished: OK");
      BillingConnectionListener billingConnectionListener = (BillingConnectionListener)this.target;
      DateUtils.execute(new DeferredAction(billingConnectionListener, 0));
      return;
    }
    LogDatabase.log("ProductStore", 6, "connect::onBillingSetupFinished: error: " + paramBillingResult.getDebugMessage());
    BillingConnectionListener error = (BillingConnectionListener)this.target;
    DateUtils.execute(new BillingTask(error, 24, paramBillingResult));
  }

  /**
   * Kind 6: the billing service went away; target hears onDisconnected on the main thread.
   */
  @Override
  public final void onBillingServiceDisconnected() {
    LogDatabase.log("ProductStore", 6, "connect::onBillingServiceDisconnected");
    DateUtils.execute(new DeferredAction((BillingConnectionListener)this.target, 1));
  }
  
  @Override
  public final void onProductDetailsResponse(BillingResult paramBillingResult, List<ProductDetails> paramArrayList) {
    // The target is the callback given to ProductStore.queryProductDetailsAsync; the response code
    // is tested inside the posted task.
    ProductsCallback productsCallback = (ProductsCallback)this.target;
    DateUtils.execute(() -> {
      if (paramBillingResult.getResponseCode() == 0) {
        productsCallback.onProductsLoaded(paramArrayList);
      } else {
        productsCallback.onPurchaseError(paramBillingResult);
      }
    });
  }

  /**
   * Purchase-check role: target is the ProductStore to query and end, store the JsonParams that
   * reports failures.
   */
  public MultiListener(ProductStore paramBillingManager, JsonParams paramProductStore) {
    this.kind = 2;
    this.target = paramBillingManager;
    this.store = paramProductStore;
  }
  
  /**
   * Store stays null, so the methods that cast store do not serve this instance.
   */
  public MultiListener(String paramString1, String paramString2) {
    this.kind = 4;
    this.target = new ApiTarget(paramString1, paramString2);
  }
  
  @Override
  public final void onPurchaseError(BillingResult paramBillingResult) {
    // Other kinds take store as a PurchaseViewModel and target as the product SKU string.
    switch (this.kind) {
      case 2:
        LogDatabase.log("ProductStore", 6, "checkPurchases: onError: result: " + paramBillingResult.getResponseCode());
        ((JsonParams)this.store).getClass();
        JsonParams.reportBillingError(paramBillingResult);
        ((ProductStore)this.target).endConnection();
        return;
      default:
        break;
    } 
    // errorMessage is set before purchaseStatus becomes 3, so an observer of the status reads the
    // new code.
    LogDatabase.log("PurchaseViewModel", 6, "buySubscription: onError: " + paramBillingResult.getResponseCode());
    ((PurchaseViewModel)this.store).getErrorMessage().setValue(paramBillingResult.getResponseCode());
    ((PurchaseViewModel)this.store).getPurchaseStatus().setValue(3);
    // Code 7 logs no event, code 1 logs PURCHASE_CANCELED, and any other code, e.g. 6, logs
    // PURCHASE_FAILED with error 6; both events send product_id 1 and the SKU.
    int i = paramBillingResult.getResponseCode();
    // 1 is a user cancel, 7 means the item is already owned
    if (i != 1) {
      if (i != 7) {
        AnalyticsClient analytics = Analytics.getInstance();
        JsonParams paramProductStore = new JsonParams();
        paramProductStore.putInt(1, "product_id");
        paramProductStore.putString("product_sku", (String)this.target);
        paramProductStore.putInt(paramBillingResult.getResponseCode(), "error");
        analytics.logEvent("PURCHASE_FAILED", (JSONObject)paramProductStore.json);
      } 
      return;
    } 
    AnalyticsClient analytics2 = Analytics.getInstance();
    JsonParams paramProductStore1 = new JsonParams();
    paramProductStore1.putInt(1, "product_id");
    paramProductStore1.putString("product_sku", (String)this.target);
    analytics2.logEvent("PURCHASE_CANCELED", (JSONObject)paramProductStore1.json);
  }
  
  @Override
  public final void onConnected() {
    // The client is null once endConnection has run, and then nothing is queried.
    BillingClient billingClientImpl = (BillingClient)((ProductStore)this.target).billingClient;
    if (billingClientImpl == null)
      return; 
    BillingClient billingClientImpl2 = billingClientImpl;
    JsonParams jsonParams = new JsonParams(this);
    billingClientImpl2.getClass();
    billingClientImpl2.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), jsonParams);
  }
  
  @Override
  public final void onDisconnected() {
    LogDatabase.log("ProductStore", 6, "checkPurchases: onDisconnect");
    JsonParams jsonParams = (JsonParams)this.store;
    // A synthetic code -1 result sends a lost connection down the same reportBillingError path as
    // a real failure.
    BillingResult.Builder builder = BillingResult.newBuilder();
    builder.setResponseCode(-1);
    BillingResult billingResult = builder.build();
    jsonParams.getClass();
    JsonParams.reportBillingError(billingResult);
    ((ProductStore)this.target).endConnection();
  }
  
  public final void onSetupFinished(int paramInt) {
    // Non-zero codes only log (or, past 2, do nothing) and return before the parsing and the
    // teardown below.
    if (paramInt != 0) {
      if (paramInt != 1) {
        if (paramInt == 2) {
          LogDatabase.log("ChatApp", 3, "InstallReferrer FAILED: FEATURE_NOT_SUPPORTED");
          return;
        } 
        return;
      } 
      LogDatabase.log("ChatApp", 3, "InstallReferrer FAILED: SERVICE_UNAVAILABLE");
      return;
    } 
    LogDatabase.log("ChatApp", 3, "InstallReferrer CONNECTED");
    try {
      String str = ((ReferrerClient)this.target).getInstallReferrer().getInstallReferrer();
      LogDatabase.log("ChatApp", 3, "InstallReferrer: " + str);
      ((ChatApp)this.store).pendingReferrerJson = new JSONObject();
      // The referrer is a query string of key=value pairs joined by '&'
      String[] arrayOfString = str.split("&");
      // Only pieces splitting into exactly two parts are kept: "a=1&b&c=2=3" yields just a→1; a
      // repeated key keeps its last value, and an empty referrer gives an empty object.
      for (String param : arrayOfString) {
        String[] arrayOfString1 = param.split("=");
        if (arrayOfString1.length == 2) {
          LogDatabase.log("ChatApp", 3, "InstallReferrer param '" + arrayOfString1[0] + "' = '" + arrayOfString1[1] + "'");
          ((ChatApp)this.store).pendingReferrerJson.put(arrayOfString1[0], arrayOfString1[1]);
        } 
      } 
      // Sent now only when logged in; otherwise it waits in pendingReferrerJson. A JSONException
      // skips this and the analytics call but not the teardown.
      if (ChatApp.instance.state.loggedIn)
        ((ChatApp)this.store).sendInstallReferrer(((ChatApp)this.store).pendingReferrerJson.toString()); 
      Analytics.getInstance().setDeviceInfo(((ChatApp)this.store).pendingReferrerJson);
    } catch (IllegalStateException illegalStateException) {
      LogDatabase.log("ChatApp", 6, "InstallReferrer param FAILED: " + illegalStateException.getMessage());
    } catch (RemoteException remoteException) {
      LogDatabase.log("ChatApp", 6, "InstallReferrer param FAILED: " + remoteException.getMessage());
    } catch (JSONException jSONException) {
      LogDatabase.log("ChatApp", 6, "InstallReferrer JSON FAILED: " + jSONException.getMessage());
      jSONException.printStackTrace();
    } 
    // Tears the client down by hand; clearing connection means a repeated pass skips the unbind.
    ReferrerClient referrerClient = (ReferrerClient)this.target;
    referrerClient.state = 3;
    if (referrerClient.connection != null) {
      DateUtils.logVerbose("Unbinding from service.");
      ((Context)referrerClient.context).unbindService((ServiceConnection)referrerClient.connection);
      referrerClient.connection = null;
    } 
    referrerClient.service = null;
  }

  /**
   * Kind 5: the history search box; every change and every submit filters the chats by the text.
   */
  @Override
  public final boolean onQueryTextSubmit(String text) {
    ((HistoryActivity)this.store).search(text);
    // True tells SearchView the query is handled, so it runs no default action.
    return true;
  }

  @Override
  public final boolean onQueryTextChange(String text) {
    ((HistoryActivity)this.store).search(text);
    return true;
  }
}
