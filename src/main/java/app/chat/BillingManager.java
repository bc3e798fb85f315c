/*
 * Connects to the Play Billing service, queries product details and launches a purchase for the
 * first product returned. A manager instance, built with the no-argument constructor, owns the
 * billing client: startConnection must succeed before queryProductDetailsAsync or a purchase, and
 * endConnection closes that client for good. A second instance, built with the three-argument
 * constructor, is passed as the ProductsCallback. It reaches the client through its owner,
 * launches the flow from its Activity and forwards errors to its PurchaseHandler. Successful
 * lookups also write the price and currency into static fields that all instances share.
 */
package app.chat;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.internal.measurement.k3_2;
import com.google.android.gms.internal.play_billing.o2_2;

import io.sentry.p2_2;
import io.sentry.r2_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import pl.beltavia.chatai.log.LogDatabase;

/**
 * The two constructors give an instance one of two roles, so the Object-typed fields are cast
 * differently depending on which role the running method expects.
 */
public final class BillingManager implements ProductsCallback {
    // Holds the billing client, or the launching Activity in a purchase-flow instance.
    public Object billingClient;
    /**
     * Set only by the three-argument constructor; onPurchaseError and the empty-list path of
     * onProductsLoaded call it without a null check, so those methods need a purchase-flow
     * instance.
     */
    public PurchaseHandler resultCallback;
    // Holds the purchases listener, or the owning manager in a purchase-flow instance.
    public final Object listener;
    /**
     * Static, so it is shared by every instance and keeps the value from the most recent
     * successful onProductsLoaded; it stays 0.0 until one happens.
     */
    public static double price;
    /**
     * Static like price and written alongside it; null until the first successful
     * onProductsLoaded.
     */
    public static String priceCurrencyCode;

    /**
     * Manager role: billingClient stays null until startConnection, and the purchases listener is
     * built here around this instance.
     */
    public BillingManager() {
        resultCallback = null;
        listener = new JsonParams(this);
    }

    /**
     * Reads element 0 of productInfo.h, then element 0 of that entry's b.a list; an empty list at
     * either level throws IndexOutOfBoundsException. getFormattedPrice and getPrice read the same
     * entry.
     */
    public static String getPriceCurrencyCode(m1.k_2 productInfo) {
        return ((m1.i_2) ((m1.j_2) productInfo.h.get(0)).b.a.get(0)).c;
    }

    public static String getFormattedPrice(m1.k_2 productInfo) {
        return ((m1.i_2) ((m1.j_2) productInfo.h.get(0)).b.a.get(0)).a;
    }

    /**
     * Divides the stored integer amount by one million, so a stored 4990000 yields 4.99.
     */
    public static double getPrice(m1.k_2 productInfo) {
        return ((m1.i_2) ((m1.j_2) productInfo.h.get(0)).b.a.get(0)).b / 1000000.0d;
    }

    /**
     * Logs the error's b field, then hands the whole error to resultCallback unchanged.
     */
    @Override
    public final void onPurchaseError(m1.g_2 error) {
        LogDatabase.r("ProductStore", Log.ERROR, "buySubscription::getSubscriptionSkuDetails::onError: error: " + error.b);
        this.resultCallback.onPurchaseError(error);
    }

    /**
     * Each outcome except a successful bind is reported at once through purchaseHandler.d. After a
     * successful bind this method reports nothing more itself; purchaseHandler was handed to the
     * connection object.
     */
    public final void startConnection(Context context, BillingConnectionListener listener) {
        JsonParams purchasesListener = (JsonParams) this.listener;
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (purchasesListener == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        // A fresh client is built on every call and replaces whatever billingClient held, so a
        // manager closed by endConnection can reconnect by calling this again.
        this.billingClient = new m1.b_2(context, purchasesListener);
        LogDatabase.r("ProductStore", Log.DEBUG, "connect: billingClient: " + (m1.b_2) this.billingClient);
        final m1.b_2 billingClientImpl = (m1.b_2) this.billingClient;
        // Here listener is the method parameter, not the field it shadows; the field was already
        // used above as the purchases listener.
        PurchaseHandler purchaseHandler = new PurchaseHandler(this, 6, listener);
        // Uses the same m1.p_2.i result that the purchase path assigns after launching
        // successfully.
        if (billingClientImpl.a()) {
            com.google.android.gms.internal.play_billing.p_2.d("BillingClient", "Service connection is valid. No need to re-initialize.");
            billingClientImpl.f.u(p2_2.f1(6));
            purchaseHandler.d(m1.p_2.i);
            return;
        }
        int state = billingClientImpl.a;
        // Stays 1 only when a service resolves but has no ServiceInfo; every other failure branch
        // below overwrites it before it is logged.
        int reason = 1;
        if (state == 1) {
            com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Client is already in the process of connecting to billing service.");
            billingClientImpl.f.r(p2_2.b1(37, 6, m1.p_2.d));
            purchaseHandler.d(m1.p_2.d);
            return;
        }
        if (state == 3) {
            com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
            billingClientImpl.f.r(p2_2.b1(38, 6, m1.p_2.j));
            purchaseHandler.d(m1.p_2.j);
            return;
        }
        // Marking state 1 before any work makes a second call that arrives meanwhile take the
        // state-1 branch above; the failure path below resets it to 0.
        billingClientImpl.a = 1;
        k3_2 registry = billingClientImpl.d;
        registry.getClass();
        IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        intentFilter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
        m1.q_2 purchasesReceiver = (m1.q_2) registry.p;
        Context context2 = (Context) registry.o;
        // Flag c is set after the first registration, so repeated connects on the same client do
        // not register the receiver twice.
        if (!purchasesReceiver.c) {
            // On SDK 33 and above registration goes through the helper call; older releases use
            // the plain registerReceiver overload.
            if (Build.VERSION.SDK_INT >= 33) {
                g2.e_2.r(context2, (m1.q_2) purchasesReceiver.d.p, intentFilter);
            } else {
                context2.registerReceiver((m1.q_2) purchasesReceiver.d.p, intentFilter);
            }
            purchasesReceiver.c = true;
        }
        com.google.android.gms.internal.play_billing.p_2.d("BillingClient", "Starting in-app billing setup.");
        // The connection object is stored in h before binding so endConnection can later unbind
        // exactly this instance.
        billingClientImpl.h = new m1.o(billingClientImpl, purchaseHandler);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Resolves the bind intent, already restricted to the com.android.vending package; only
        // the first match is considered.
        List<ResolveInfo> queryIntentServices = billingClientImpl.e.getPackageManager().queryIntentServices(intent, 0);
        if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
            ServiceInfo serviceInfo = queryIntentServices.get(0).serviceInfo;
            if (serviceInfo != null) {
                String packageName = serviceInfo.packageName;
                String serviceName = serviceInfo.name;
                // The resolved service must come from the expected package and have a class name;
                // otherwise no bind is attempted and reason becomes 40.
                if ("com.android.vending".equals(packageName) && serviceName != null) {
                    Intent intent2 = new Intent(intent);
                    intent2.setComponent(new ComponentName(packageName, serviceName));
                    intent2.putExtra("playBillingLibraryVersion", billingClientImpl.b);
                    // Flag 1 is Context.BIND_AUTO_CREATE. When bindService returns false, reason
                    // becomes 39 and execution falls through to the shared failure tail.
                    if (billingClientImpl.e.bindService(intent2, billingClientImpl.h, 1)) {
                        com.google.android.gms.internal.play_billing.p_2.d("BillingClient", "Service was bonded successfully.");
                        return;
                    }
                    com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Connection to Billing service is blocked.");
                    reason = 39;
                }
                else {
                    com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "The device doesn't have valid Play Store.");
                    reason = 40;
                }
            }
        } else {
            reason = 41;
        }
        // Resetting to 0 lets a later startConnection pass both state checks and retry.
        billingClientImpl.a = 0;
        com.google.android.gms.internal.play_billing.p_2.d("BillingClient", "Billing service unavailable on device.");
        billingClientImpl.f.r(p2_2.b1(reason, 6, m1.p_2.c));
        purchaseHandler.d(m1.p_2.c);
    }

    /**
     * Idempotent on a null client. State 3 is set in finally, so even a failed teardown leaves the
     * client closed. Clearing billingClient afterwards makes startConnection build a new one.
     */
    public final void endConnection() {
        LogDatabase.r("ProductStore", Log.DEBUG, "disconnect: billingClient: " + (m1.b_2) this.billingClient);
        m1.b_2 billingClientImpl = (m1.b_2) this.billingClient;
        if (billingClientImpl == null) {
            return;
        }
        billingClientImpl.f.u(p2_2.f1(12));
        try {
            try {
                // Receiver-side teardown runs first, before the service connection is disabled and
                // unbound.
                billingClientImpl.d.s();
                if (billingClientImpl.h != null) {
                    m1.o serviceConnection = billingClientImpl.h;
                    // Under the connection's own lock, its q reference is cleared and its p flag
                    // set before any unbind happens.
                    synchronized (serviceConnection.o) {
                        serviceConnection.q = null;
                        serviceConnection.p = true;
                    }
                }
                // Unbinding needs both the connection h and the g reference. h is nulled right
                // after, so a second teardown cannot unbind it again.
                if (billingClientImpl.h != null && billingClientImpl.g != null) {
                    com.google.android.gms.internal.play_billing.p_2.d("BillingClient", "Unbinding from service.");
                    billingClientImpl.e.unbindService(billingClientImpl.h);
                    billingClientImpl.h = null;
                }
                billingClientImpl.g = null;
                // shutdownNow interrupts tasks still running on the client's executor, then the
                // reference is dropped.
                ExecutorService executorService = billingClientImpl.t;
                if (executorService != null) {
                    executorService.shutdownNow();
                    billingClientImpl.t = null;
                }
            } catch (Exception e) {
                com.google.android.gms.internal.play_billing.p_2.f("BillingClient", "There was an exception while ending connection!", e);
            }
        } finally {
            billingClientImpl.a = 3;
        }
        this.billingClient = null;
    }

    @Override
    public final void onProductsLoaded(List productsDetailsMutableList) {
        // A closed or never-connected owner ends the flow with a log line only; resultCallback is
        // not told.
        if (((m1.b_2) ((BillingManager) this.listener).billingClient) == null) {
            LogDatabase.r("ProductStore", Log.ERROR, "buySubscription::getSubscriptionSkuDetails::onSuccess: billingClient is null");
            return;
        }
        if (productsDetailsMutableList.isEmpty()) {
            LogDatabase.r("ProductStore", Log.ERROR, "buySubscription::getSubscriptionSkuDetails::onSuccess: no product details! " + productsDetailsMutableList);
            PurchaseHandler purchaseHandler = this.resultCallback;
            // The error is built through the builder with code 4 and sent to resultCallback.
            m1.g_2 newBuilder = m1.g_2.b();
            newBuilder.b = 4;
            purchaseHandler.onPurchaseError(newBuilder.a());
            return;
        }
        // Only element 0 is used; any further products in the list are ignored.
        m1.k_2 productInfo = (m1.k_2) productsDetailsMutableList.get(0);
        LogDatabase.r("ProductStore", Log.DEBUG, "buySubscription::getSubscriptionSkuDetails::onSuccess: SKU: " + productInfo.c);
        price = getPrice(productInfo);
        priceCurrencyCode = getPriceCurrencyCode(productInfo);
        // The first offer's a field is the offer token; when it is null the body below is skipped
        // and the NullPointerException at the end of the method is thrown.
        String token = ((m1.j_2) productInfo.h.get(0)).a;
        w7.i_2 builder = new w7.i_2((n6.q_2) null);
        builder.p = productInfo;
        if (productInfo.a() != null) {
            productInfo.a().getClass();
            builder.q = productInfo.a().a;
        }
        builder.q = token;
        if (((m1.k_2) builder.p) == null) {
            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
        }
        if (token != null) {
            m1.d_2 productDetailsParams = new m1.d_2(builder);
            ArrayList paramsList = new ArrayList();
            paramsList.add(productDetailsParams);
            m1.c_2 billingFlowParamsBuilder = new m1.c_2();
            // Only the product-params list r is filled here; s stays as the builder left it, so
            // hasSkuDetails is normally false in this flow.
            billingFlowParamsBuilder.r = new ArrayList(paramsList);
            ArrayList skuDetails = (ArrayList) billingFlowParamsBuilder.s;
            boolean hasSkuDetails = skuDetails != null && !skuDetails.isEmpty();
            List list = (List) billingFlowParamsBuilder.r;
            boolean hasProductParams = list != null && !list.isEmpty();
            // With neither list set the method ends with 'must be provided'; with both set it ends
            // with 'not both'. Only exactly one passes.
            if (hasSkuDetails || hasProductParams) {
                if (!hasSkuDetails || !hasProductParams) {
                    if (hasSkuDetails) {
                        if (((ArrayList) billingFlowParamsBuilder.s).contains(null)) {
                            throw new IllegalArgumentException("SKU cannot be null.");
                        }
                        if (((ArrayList) billingFlowParamsBuilder.s).size() > 1) {
                            a1.c_2.y(((ArrayList) billingFlowParamsBuilder.s).get(0));
                            throw null;
                        }
                    } else {
                        // Every params must be non-null and share the first one's product type.
                        // For example, subs then inapp throws, while subs then play_pass_subs is
                        // accepted. Package names must also match unless either side is
                        // play_pass_subs.
                        m1.d_2 productDetailsParams2 = (m1.d_2) ((List) billingFlowParamsBuilder.r).get(0);
                        for (int index = 0; index < ((List) billingFlowParamsBuilder.r).size(); index++) {
                            m1.d_2 productDetailsParams3 = (m1.d_2) ((List) billingFlowParamsBuilder.r).get(index);
                            if (productDetailsParams3 == null) {
                                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                            }
                            if (index != 0) {
                                String productType = productDetailsParams3.a.d;
                                if (!productType.equals(productDetailsParams2.a.d) && !productType.equals("play_pass_subs")) {
                                    throw new IllegalArgumentException("All products should have same ProductType.");
                                }
                            }
                        }
                        String optString = productDetailsParams2.a.b.optString("packageName");
                        Iterator it = ((List) billingFlowParamsBuilder.r).iterator();
                        while (it.hasNext()) {
                            m1.d_2 otherParams = (m1.d_2) it.next();
                            if (!productDetailsParams2.a.d.equals("play_pass_subs") && !otherParams.a.d.equals("play_pass_subs") && !optString.equals(otherParams.a.b.optString("packageName"))) {
                                throw new IllegalArgumentException("All products must have the same package name.");
                            }
                        }
                    }
                    m1.f_2 billingFlowParams = new m1.f_2();
                    if (hasSkuDetails) {
                        a1.c_2.y(((ArrayList) billingFlowParamsBuilder.s).get(0));
                        throw null;
                    }
                    // Flag a is true when product params exist and the first product's JSON
                    // carries a non-empty packageName. It later counts as an extra parameter and
                    // picks API version 15.
                    billingFlowParams.a = hasProductParams && !((m1.d_2) ((List) billingFlowParamsBuilder.r).get(0)).a.b.optString("packageName").isEmpty();
                    billingFlowParams.b = (String) billingFlowParamsBuilder.p;
                    billingFlowParams.c = (String) billingFlowParamsBuilder.q;
                    m1.e_2 subscriptionUpdateParams = (m1.e_2) billingFlowParamsBuilder.t;
                    subscriptionUpdateParams.getClass();
                    boolean hasOldSku = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
                    boolean hasExternalTransactionId = !TextUtils.isEmpty(null);
                    if (hasOldSku && hasExternalTransactionId) {
                        throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                    }
                    // Both checks above see only null, so here the flow continues only when
                    // subscriptionUpdateParams.a is true; otherwise this throws.
                    if (!subscriptionUpdateParams.a && !hasOldSku && !hasExternalTransactionId) {
                        throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
                    }
                    // Update parameters start empty: no old purchase token, zero for both mode
                    // fields, no external transaction id. As a result no prorationMode or
                    // oldSkuPurchaseToken key is added later.
                    androidx.activity.result.g_2 subscriptionUpdate = new androidx.activity.result.g_2((Object) null);
                    subscriptionUpdate.q = null;
                    subscriptionUpdate.o = 0;
                    subscriptionUpdate.p = 0;
                    subscriptionUpdate.r = null;
                    billingFlowParams.d = subscriptionUpdate;
                    ArrayList skuDetailsCopy = (ArrayList) billingFlowParamsBuilder.s;
                    billingFlowParams.f = skuDetailsCopy != null ? new ArrayList(skuDetailsCopy) : new ArrayList();
                    billingFlowParams.g = billingFlowParamsBuilder.o;
                    // Field e gets its own copy of the product-params list, or the shared empty
                    // constant when there is none.
                    billingFlowParams.e = list != null ? o2_2.o(list) : com.google.android.gms.internal.play_billing.b_2.s;
                    m1.b_2 billingClientImpl = (m1.b_2) ((BillingManager) this.listener).billingClient;
                    Activity activity = (Activity) this.billingClient;
                    m1.g_2 billingResult;
                    // Every outcome either falls through or leaves with break launch, so
                    // billingResult is always assigned before the log line that follows the block.
                    launch:
                    {
                        // Reached when the owner's client is not ready, such as after
                        // endConnection or before the bind completes.
                        if (!billingClientImpl.a()) {
                            billingResult = m1.p_2.j;
                            billingClientImpl.f.r(p2_2.b1(2, 2, billingResult));
                            billingClientImpl.c(billingResult);
                        } else {
                            ArrayList skuList = new ArrayList();
                            skuList.addAll(billingFlowParams.f);
                            o2_2 productParams = billingFlowParams.e;
                            Iterator skuIterator = skuList.iterator();
                            a1.c_2.y(skuIterator.hasNext() ? skuIterator.next() : null);
                            Iterator paramsIterator = productParams.iterator();
                            // Field e was built from a one-element list, so in this method
                            // firstParams is that single params object.
                            m1.d_2 firstParams = (m1.d_2) (paramsIterator.hasNext() ? paramsIterator.next() : null);
                            m1.k_2 firstProduct = firstParams.a;
                            String productId = firstProduct.c;
                            String productType = firstProduct.d;
                            // Subscriptions need the client's i flag; other product types skip
                            // this check.
                            if (productType.equals("subs") && !billingClientImpl.i) {
                                com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Current client doesn't support subscriptions.");
                                billingResult = m1.p_2.l;
                                billingClientImpl.f.r(p2_2.b1(9, 2, billingResult));
                                billingClientImpl.c(billingResult);
                            } else {
                                androidx.activity.result.g_2 update;
                                // True when any optional field is set. For example, a product
                                // whose JSON has a packageName sets flag a, so the k flag is then
                                // required.
                                boolean hasExtraParams = !(billingFlowParams.b == null && billingFlowParams.c == null
                                        && (String) (update = billingFlowParams.d).r == null && update.o == 0 && update.p == 0
                                        && !billingFlowParams.a && !billingFlowParams.g);
                                if (hasExtraParams && !billingClientImpl.k) {
                                    com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Current client doesn't support extra params for buy intent.");
                                    billingResult = m1.p_2.f;
                                    billingClientImpl.f.r(p2_2.b1(18, 2, billingResult));
                                    billingClientImpl.c(billingResult);
                                } else if (skuList.size() > 1 && !billingClientImpl.o) {
                                    com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Current client doesn't support multi-item purchases.");
                                    billingResult = m1.p_2.m;
                                    billingClientImpl.f.r(p2_2.b1(19, 2, billingResult));
                                    billingClientImpl.c(billingResult);
                                } else if (!productParams.isEmpty() && !billingClientImpl.p) {
                                    com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                                    billingResult = m1.p_2.o;
                                    billingClientImpl.f.r(p2_2.b1(20, 2, billingResult));
                                    billingClientImpl.c(billingResult);
                                } else {
                                    // With k set, the full parameter bundle is sent through an s_2
                                    // task; otherwise an r_2 task gets only the product id and
                                    // type.
                                    boolean extraParamsSupported = billingClientImpl.k;
                                    Handler handler = billingClientImpl.c;
                                    Future future;
                                    if (extraParamsSupported) {
                                        boolean pendingPurchasesEnabled = billingClientImpl.l;
                                        boolean alternativeBillingEnabled = billingClientImpl.s;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("playBillingLibraryVersion", billingClientImpl.b);
                                        androidx.activity.result.g_2 prorationParams = billingFlowParams.d;
                                        // A non-zero p takes precedence over o under the same
                                        // prorationMode key; both are zero here, so the key is
                                        // left out.
                                        int replacementMode = prorationParams.p;
                                        if (replacementMode != 0) {
                                            bundle.putInt("prorationMode", replacementMode);
                                        } else {
                                            int prorationMode = prorationParams.o;
                                            if (prorationMode != 0) {
                                                bundle.putInt("prorationMode", prorationMode);
                                            }
                                        }
                                        if (!TextUtils.isEmpty(billingFlowParams.b)) {
                                            bundle.putString("accountId", billingFlowParams.b);
                                        }
                                        if (!TextUtils.isEmpty(billingFlowParams.c)) {
                                            bundle.putString("obfuscatedProfileId", billingFlowParams.c);
                                        }
                                        if (billingFlowParams.g) {
                                            bundle.putBoolean("isOfferPersonalizedByDeveloper", true);
                                        }
                                        if (!TextUtils.isEmpty(null)) {
                                            bundle.putStringArrayList("skusToReplace",
                                                    new ArrayList<>(Arrays.asList(new String[]{null})));
                                        }
                                        if (!TextUtils.isEmpty((String) billingFlowParams.d.q)) {
                                            bundle.putString("oldSkuPurchaseToken", (String) billingFlowParams.d.q);
                                        }
                                        if (!TextUtils.isEmpty(null)) {
                                            bundle.putString("oldSkuPurchaseId", null);
                                        }
                                        if (!TextUtils.isEmpty((String) billingFlowParams.d.r)) {
                                            bundle.putString("originalExternalTransactionId", (String) billingFlowParams.d.r);
                                        }
                                        if (!TextUtils.isEmpty(null)) {
                                            bundle.putString("paymentsPurchaseParams", null);
                                        }
                                        if (pendingPurchasesEnabled) {
                                            bundle.putBoolean("enablePendingPurchases", true);
                                        }
                                        if (alternativeBillingEnabled) {
                                            bundle.putBoolean("enableAlternativeBilling", true);
                                        }
                                        // skuList is filled only from SkuDetails, which this flow
                                        // never sets, so the product-params branch below is the
                                        // one that runs.
                                        if (!skuList.isEmpty()) {
                                            ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                            new ArrayList<>();
                                            new ArrayList<>();
                                            new ArrayList<>();
                                            new ArrayList<>();
                                            Iterator skuTokenIterator = skuList.iterator();
                                            if (skuTokenIterator.hasNext()) {
                                                a1.c_2.y(skuTokenIterator.next());
                                                throw null;
                                            }
                                            if (!skuDetailsTokens.isEmpty()) {
                                                bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                            }
                                            if (skuList.size() > 1) {
                                                ArrayList<String> additionalSkus = new ArrayList<>(skuList.size() - 1);
                                                ArrayList<String> additionalSkuTypes = new ArrayList<>(skuList.size() - 1);
                                                if (1 < skuList.size()) {
                                                    a1.c_2.y(skuList.get(1));
                                                    throw null;
                                                }
                                                bundle.putStringArrayList("additionalSkus", additionalSkus);
                                                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                            }
                                        } else {
                                            // Builds parallel lists in product order. Index 0 adds
                                            // tokens but no additional SKU, so the capacities are
                                            // size minus one. With one product both additional
                                            // lists stay empty and are not added to the bundle.
                                            ArrayList<String> additionalSkus = new ArrayList<>(productParams.size() - 1);
                                            ArrayList<String> additionalSkuTypes = new ArrayList<>(productParams.size() - 1);
                                            ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                            ArrayList<String> offerTokens = new ArrayList<>();
                                            ArrayList<String> serializedDocIds = new ArrayList<>();
                                            for (int index = 0; index < productParams.size(); index++) {
                                                m1.d_2 params = (m1.d_2) productParams.get(index);
                                                m1.k_2 product = params.a;
                                                if (!product.f.isEmpty()) {
                                                    skuDetailsTokens.add(product.f);
                                                }
                                                // The offer token is added for every product, even a
                                                // null one, so the SKU_OFFER_ID_TOKEN_LIST key is
                                                // always present after this branch.
                                                offerTokens.add(params.b);
                                                String serializedDocId = product.g;
                                                if (!TextUtils.isEmpty(serializedDocId)) {
                                                    serializedDocIds.add(serializedDocId);
                                                }
                                                if (index > 0) {
                                                    additionalSkus.add(((m1.d_2) productParams.get(index)).a.c);
                                                    additionalSkuTypes.add(((m1.d_2) productParams.get(index)).a.d);
                                                }
                                            }
                                            bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
                                            if (!skuDetailsTokens.isEmpty()) {
                                                bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                            }
                                            if (!serializedDocIds.isEmpty()) {
                                                bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                                            }
                                            if (!additionalSkus.isEmpty()) {
                                                bundle.putStringArrayList("additionalSkus", additionalSkus);
                                                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                            }
                                        }
                                        // That key is always present on the product path, so the
                                        // client's m flag must be set or the flow fails here.
                                        if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !billingClientImpl.m) {
                                            billingResult = m1.p_2.n;
                                            billingClientImpl.f.r(p2_2.b1(21, 2, billingResult));
                                            billingClientImpl.c(billingResult);
                                            break launch;
                                        }
                                        m1.k_2 purchasedProduct = firstParams.a;
                                        boolean hasSkuPackage;
                                        // A non-empty packageName is forwarded as skuPackageName
                                        // and makes version 15 eligible below.
                                        if (!TextUtils.isEmpty(purchasedProduct.b.optString("packageName"))) {
                                            bundle.putString("skuPackageName", purchasedProduct.b.optString("packageName"));
                                            hasSkuPackage = true;
                                        } else {
                                            hasSkuPackage = false;
                                        }
                                        if (!TextUtils.isEmpty(null)) {
                                            bundle.putString("accountName", null);
                                        }
                                        // When the Activity was started with a PROXY_PACKAGE
                                        // extra, that package and its versionName are forwarded.
                                        // An uninstalled package is reported as 'package not
                                        // found' instead of failing.
                                        Intent intent = activity.getIntent();
                                        if (intent == null) {
                                            com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Activity's intent is null.");
                                        } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                                            String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
                                            bundle.putString("proxyPackage", proxyPackage);
                                            try {
                                                bundle.putString("proxyPackageVersion",
                                                        billingClientImpl.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                            } catch (PackageManager.NameNotFoundException e) {
                                                bundle.putString("proxyPackageVersion", "package not found");
                                            }
                                        }
                                        // The first rule that holds wins: p with products gives
                                        // 17, then n with skuPackageName gives 15, then l gives 9,
                                        // else 6. This flow always has one product, so p set means
                                        // 17.
                                        int apiVersion = billingClientImpl.p && !productParams.isEmpty() ? 17
                                                : billingClientImpl.n && hasSkuPackage ? 15 : billingClientImpl.l ? 9 : 6;
                                        // The task is scheduled with a 5000 ms limit, and the get
                                        // below waits the same 5000 ms.
                                        future = billingClientImpl.f(new m1.s_2(billingClientImpl, apiVersion, productId, productType, billingFlowParams, bundle), 5000L, null, handler);
                                    } else {
                                        future = billingClientImpl.f(new m1.r_2(billingClientImpl, productId, productType, 2), 5000L, null, handler);
                                    }
                                    try {
                                        // Blocks the calling thread for up to five seconds while
                                        // the buy intent bundle is fetched.
                                        Bundle bundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                        int responseCode = com.google.android.gms.internal.play_billing.p_2.a("BillingClient", bundle);
                                        String debugMessage = com.google.android.gms.internal.play_billing.p_2.c("BillingClient", bundle);
                                        // A non-zero response code becomes the result, together
                                        // with the debug message from the same bundle, and no
                                        // activity is started.
                                        if (responseCode != 0) {
                                            com.google.android.gms.internal.play_billing.p_2.e("BillingClient",
                                                    "Unable to buy item, Error response code: " + responseCode);
                                            m1.g_2 resultBuilder = m1.g_2.b();
                                            resultBuilder.b = responseCode;
                                            resultBuilder.c = debugMessage;
                                            billingResult = resultBuilder.a();
                                            billingClientImpl.f.r(p2_2.b1(3, 2, billingResult));
                                            billingClientImpl.c(billingResult);
                                            break launch;
                                        }
                                        // ProxyBillingActivity is started from the caller's
                                        // Activity and receives the PendingIntent from the
                                        // bundle's BUY_INTENT entry.
                                        Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                        intent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
                                        activity.startActivity(intent);
                                    } catch (TimeoutException | CancellationException e) {
                                        com.google.android.gms.internal.play_billing.p_2.f("BillingClient",
                                                "Time out while launching billing flow. Try to reconnect", e);
                                        billingResult = m1.p_2.k;
                                        billingClientImpl.f.r(p2_2.b1(4, 2, billingResult));
                                        billingClientImpl.c(billingResult);
                                        break launch;
                                    } catch (Exception e) {
                                        com.google.android.gms.internal.play_billing.p_2.f("BillingClient",
                                                "Exception while launching billing flow. Try to reconnect", e);
                                        billingResult = m1.p_2.j;
                                        billingClientImpl.f.r(p2_2.b1(5, 2, billingResult));
                                        billingClientImpl.c(billingResult);
                                        break launch;
                                    }
                                    // Reached only after startActivity returns; the purchase
                                    // result itself is not handled in this method.
                                    billingResult = m1.p_2.i;
                                }
                            }
                        }
                    }
                    // The final result code is logged here and not passed to resultCallback.
                    LogDatabase.r("ProductStore", Log.DEBUG, "buySubscription::getSubscriptionSkuDetails::onSuccess: launchBillingFlow: " + billingResult.b);
                    return;
                }
                throw new IllegalArgumentException("Set SkuDetails or ProductDetailsParams, not both.");
            }
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        throw new NullPointerException("offerToken is required for constructing ProductDetailsParams.");
    }

    /**
     * Runs on the manager instance. All non-play_pass_subs products must share one type: subs with
     * play_pass_subs passes, subs with inapp throws. Every failure reaches the callback through
     * handler.f with an empty list.
     */
    public final void queryProductDetailsAsync(ProductsCallback callback, ArrayList products) {
        m1.l_2 builder = new m1.l_2();
        if (products.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        HashSet productTypes = new HashSet();
        Iterator it = products.iterator();
        while (it.hasNext()) {
            m1.m_2 queryProduct = (m1.m_2) it.next();
            // play_pass_subs products are left out of the set, so they can be mixed with any
            // single other type.
            if (!"play_pass_subs".equals(queryProduct.b)) {
                productTypes.add(queryProduct.b);
            }
        }
        if (productTypes.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        builder.a = o2_2.o(products);
        m1.l_2 params = new m1.l_2(builder);
        m1.b_2 billingClientImpl = (m1.b_2) this.billingClient;
        // The handler wraps the caller's callback, and every branch below reports through it.
        PurchaseHandler handler = new PurchaseHandler(this, 7, callback);
        if (!billingClientImpl.a()) {
            r2_2 logger = billingClientImpl.f;
            m1.g_2 billingError = m1.p_2.j;
            logger.r(p2_2.b1(2, 7, billingError));
            handler.f(billingError, new ArrayList());
        } else if (!billingClientImpl.p) {
            com.google.android.gms.internal.play_billing.p_2.e("BillingClient", "Querying product details is not supported.");
            r2_2 logger2 = billingClientImpl.f;
            m1.g_2 billingError2 = m1.p_2.o;
            logger2.r(p2_2.b1(20, 7, billingError2));
            handler.f(billingError2, new ArrayList());
        } else if (billingClientImpl.f(new m1.r_2(billingClientImpl, params, handler, 0), 30000L, new androidx.appcompat.widget.j_2(billingClientImpl, handler, 4), billingClientImpl.b()) == null) {
            m1.g_2 fallbackError = billingClientImpl.d();
            billingClientImpl.f.r(p2_2.b1(25, 7, fallbackError));
            handler.f(fallbackError, new ArrayList());
        }
    }

    /**
     * Purchase-flow role: owner supplies the connected client, resultCallback receives errors, and
     * activity starts the buy screen.
     */
    public BillingManager(BillingManager owner, PurchaseHandler resultCallback, Activity activity) {
        listener = owner;
        this.resultCallback = resultCallback;
        billingClient = activity;
    }
}
