/*
 * Implements several billing and install-referrer callbacks in one class, reading the untyped
 * target and store according to the callback and the kind. Setup results are logged to LogDatabase
 * and, like product results, passed on toward a listener target. Purchase errors update a
 * PurchaseViewModel and send an event, while kind 2 reports errors and ends the BillingManager
 * connection. Each callback casts target and store to the types it needs, so a handler must only
 * receive the callbacks that match how it was built.
 */
package app.chat;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.appcompat.widget.o3_2;

import com.google.android.gms.internal.play_billing.m2_2;
import com.google.android.gms.internal.play_billing.o2_2;

import io.sentry.p2_2;
import io.sentry.r2_2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.log.LogDatabase;

public final class PurchaseHandler implements BillingSetupListener, BillingConnectionListener, o3_2 {
  /**
   * 2 selects the purchase-check handling in onError; any other value takes the purchase-flow
   * branch.
   */
  public final int kind;

  public final Object target;

  /**
   * The String pair constructor leaves it null.
   */
  public Object store;

  public PurchaseHandler(Object paramStore, int paramInt, Object paramTarget) {
    this.kind = paramInt;
    this.store = paramStore;
    this.target = paramTarget;
  }

  /**
   * Only b equal to 0 is logged as a successful setup and wrapped in ListenerRunnable; every other
   * value is logged with c and wrapped in d.p0_2 together with the result. Both wrappers are
   * passed to e4.b_2.n0.
   */
  public final void d(m1.g_2 paramBillingResult) {
    if (paramBillingResult.b == 0) {
      LogDatabase.log("ProductStore", 3, "connect::onBillingSetupFinished: OK");
      BillingConnectionListener billingConnectionListener = (BillingConnectionListener)this.target;
      e4.b_2.n0(new ListenerRunnable(billingConnectionListener, 0));
      return;
    }
    LogDatabase.log("ProductStore", 6, "connect::onBillingSetupFinished: error: " + paramBillingResult.c);
    BillingConnectionListener error = (BillingConnectionListener)this.target;
    e4.b_2.n0(new d.p0_2(error, 24, paramBillingResult));
  }
  
  /**
   * The result, the list and the ProductsCallback target are bundled into one
   * androidx.emoji2.text.n_2 object and passed to e4.b_2.n0, with no checks here.
   */
  public final void f(m1.g_2 paramBillingResult, ArrayList paramArrayList) {
    ProductsCallback productsCallback = (ProductsCallback)this.target;
    e4.b_2.n0(new androidx.emoji2.text.n_2(paramBillingResult, paramArrayList, productsCallback, 3));
  }

  /**
   * Purchase-check form: onError and onDisconnected both end this BillingManager's connection.
   */
  public PurchaseHandler(BillingManager paramBillingManager, JsonParams paramProductStore) {
    this.kind = 2;
    this.target = paramBillingManager;
    this.store = paramProductStore;
  }
  
  public PurchaseHandler(String paramString1, String paramString2) {
    this.kind = 4;
    this.target = new ReferrerArgs(paramString1, paramString2);
  }
  
  /**
   * For kind 2 the error is reported and the connection ended; for every other kind, store must be
   * the PurchaseViewModel and target the purchased SKU String.
   */
  @Override
  public final void onError(m1.g_2 paramBillingResult) {
    switch (this.kind) {
      case 2:
        LogDatabase.log("ProductStore", 6, "checkPurchases: onError: result: " + paramBillingResult.b);
        ((JsonParams)this.store).getClass();
        JsonParams.reportBillingError(paramBillingResult);
        ((BillingManager)this.target).endConnection();
        return;
      default:
        break;
    } 
    // Status 3 is what PurchaseObserver treats as a failed purchase, and it reads the code back
    // from getErrorMessage().
    LogDatabase.log("PurchaseViewModel", 6, "buySubscription: onError: " + paramBillingResult.b);
    ((PurchaseViewModel)this.store).getErrorMessage().k(paramBillingResult.b);
    ((PurchaseViewModel)this.store).getPurchaseStatus().k(3);
    // Code 7 updates the view model but sends no event; code 1 sends PURCHASE_CANCELED, and every
    // other code sends PURCHASE_FAILED with the code under "error".
    int i = paramBillingResult.b;
    // 1 is a user cancel, 7 means the item is already owned
    if (i != 1) {
      if (i != 7) {
        j1.l_2 analytics = j1.a_2.a();
        JsonParams paramProductStore = new JsonParams();
        paramProductStore.putInt(1, "product_id");
        paramProductStore.putString("product_sku", (String)this.target);
        paramProductStore.putInt(paramBillingResult.b, "error");
        analytics.g("PURCHASE_FAILED", (JSONObject)paramProductStore.json);
      } 
      return;
    } 
    j1.l_2 analytics2 = j1.a_2.a();
    JsonParams paramProductStore1 = new JsonParams();
    paramProductStore1.putInt(1, "product_id");
    paramProductStore1.putString("product_sku", (String)this.target);
    analytics2.g("PURCHASE_CANCELED", (JSONObject)paramProductStore1.json);
  }
  
  @Override
  public final void onConnected() {
    // Nothing happens when the BillingManager has no client; a JsonParams wrapping this handler is
    // given to every remaining path, either directly to notifyResult or to the scheduled query.
    m1.b_2 billingClientImpl = (m1.b_2)((BillingManager)this.target).billingClient;
    if (billingClientImpl == null)
      return; 
    m1.b_2 billingClientImpl2 = billingClientImpl;
    JsonParams jsonParams = new JsonParams(this);
    billingClientImpl2.getClass();
    if (billingClientImpl2.a()) {
      if (TextUtils.isEmpty("subs")) {
        com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Please provide a valid product type.");
        r2_2 eventLogger = billingClientImpl2.f;
        m1.g_2 invalidTypeResult = m1.p_2.e;
        eventLogger.r(p2_2.b1(50, 9, invalidTypeResult));
        m2_2 empty = o2_2.p;
        jsonParams.notifyResult(invalidTypeResult, com.google.android.gms.internal.play_billing.b_2.s);
        return;
      } 
      // The subs query and timeoutRunnable are both built around the same jsonParams and are
      // handed to f together with the 30000 ms value.
      m1.r_2 productDetailsTask = new m1.r_2(billingClientImpl2, "subs", jsonParams, 3);
      androidx.appcompat.widget.j_2 timeoutRunnable = new androidx.appcompat.widget.j_2(billingClientImpl2, jsonParams, 6);
      // A null result means the query could not be scheduled
      if (billingClientImpl2.f(productDetailsTask, 30000L, timeoutRunnable, billingClientImpl2.b()) == null) {
        m1.g_2 failedResult = billingClientImpl2.d();
        billingClientImpl2.f.r(p2_2.b1(25, 9, failedResult));
        m2_2 empty = o2_2.p;
        jsonParams.notifyResult(failedResult, com.google.android.gms.internal.play_billing.b_2.s);
        return;
      } 
      return;
    } 
    // When billingClientImpl2.a() is false, the m1.p_2.j result goes straight to
    // jsonParams.notifyResult without anything being scheduled.
    r2_2 eventLogger = billingClientImpl2.f;
    m1.g_2 disconnectedResult = m1.p_2.j;
    eventLogger.r(p2_2.b1(2, 9, disconnectedResult));
    m2_2 empty = o2_2.p;
    jsonParams.notifyResult(disconnectedResult, com.google.android.gms.internal.play_billing.b_2.s);
  }
  
  @Override
  public final void onDisconnected() {
    LogDatabase.log("ProductStore", 6, "checkPurchases: onDisconnect");
    JsonParams jsonParams = (JsonParams)this.store;
    // A result built with b set to -1 sends a dropped connection down the same reportBillingError
    // and endConnection path that onError uses for kind 2.
    m1.g_2 builder = m1.g_2.b();
    builder.b = -1;
    m1.g_2 billingResult = builder.a();
    jsonParams.getClass();
    JsonParams.reportBillingError(billingResult);
    ((BillingManager)this.target).endConnection();
  }
  
  /**
   * 0 parses the referrer, 1 and 2 are only logged, and other values return silently; only the 0
   * path reaches the client cleanup at the end.
   */
  public final void e(int paramInt) {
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
      // Here target must be the f2.l_2 client and store the ChatApp.
      String str = ((f2.l_2)this.target).b().a.getString("install_referrer");
      // A fresh JSONObject replaces any earlier pendingReferrerJson before parsing starts.
      LogDatabase.log("ChatApp", 3, "InstallReferrer: " + str);
      ((ChatApp)this.store).pendingReferrerJson = new JSONObject();
      // The referrer is a query string of key=value pairs joined by '&'
      String[] arrayOfString = str.split("&");
      // Pairs that do not split into exactly two parts are skipped: "src=ad&n=1&flag" yields
      // {"src":"ad","n":"1"}, and "a=b=c" splits into three parts and is dropped.
      for (String param : arrayOfString) {
        String[] arrayOfString1 = param.split("=");
        if (arrayOfString1.length == 2) {
          LogDatabase.log("ChatApp", 3, "InstallReferrer param '" + arrayOfString1[0] + "' = '" + arrayOfString1[1] + "'");
          ((ChatApp)this.store).pendingReferrerJson.put(arrayOfString1[0], arrayOfString1[1]);
        } 
      } 
      // sendInstallReferrer is called only when logged in, but the JSON is passed to j1.a_2.a().m
      // in both cases and stays in pendingReferrerJson.
      if (ChatApp.instance.state.loggedIn)
        ((ChatApp)this.store).sendInstallReferrer(((ChatApp)this.store).pendingReferrerJson.toString()); 
      j1.a_2.a().m(((ChatApp)this.store).pendingReferrerJson);
    } catch (IllegalStateException illegalStateException) {
      LogDatabase.log("ChatApp", 6, "InstallReferrer param FAILED: " + illegalStateException.getMessage());
    } catch (RemoteException remoteException) {
      LogDatabase.log("ChatApp", 6, "InstallReferrer param FAILED: " + remoteException.getMessage());
    } catch (JSONException jSONException) {
      LogDatabase.log("ChatApp", 6, "InstallReferrer JSON FAILED: " + jSONException.getMessage());
      jSONException.printStackTrace();
    } 
    // This point is reached after success or after any of the three caught exceptions, so the
    // service binding is released either way; entries added before a JSONException stay in
    // pendingReferrerJson.
    f2.l_2 referrerClient = (f2.l_2)this.target;
    referrerClient.a = 3;
    if (referrerClient.d != null) {
      e4.b_2.U("Unbinding from service.");
      ((Context)referrerClient.b).unbindService((ServiceConnection)referrerClient.d);
      referrerClient.d = null;
    } 
    referrerClient.c = null;
  }
}
