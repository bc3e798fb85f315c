package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.HistoryActivity;
import pl.beltavia.chatai.IntroActivity;
import pl.beltavia.chatai.log.LogDatabase;

import app.api.ApiClient;
import app.api.ChatApi;
import app.api.PurchaseRequest;
import analytics.Analytics;
import analytics.AnalyticsClient;
import util.DateUtils;

/**
 * Multi-purpose helper: builds JSON parameters, tokenizes text with grammars
 * and handles billing, list and dialog callbacks for the wrapped object.
 */
public final class JsonParams implements OnItemClickListener, IndexListener, PurchasesUpdatedListener, PurchasesResponseListener, AcknowledgePurchaseResponseListener {

    /**
     * Wrapped object: the JSON object or collection being built, or the owner this helper acts for
     */
    public final Object target;

    /**
     * The JSON object being built (the no-argument constructor's); null in the other roles
     */
    public final JSONObject json;

    /**
     * Constructs a JsonParams
     *
     * @param target target
     */
    public JsonParams(Object target) {

        this.target = target;
        json = null;
    }

    /**
     * Constructs a JsonParams that builds a new JSON object
     */
    public JsonParams() {

        target = json = new JSONObject();
    }

    /**
     * Constructs a JsonParams around a new collection
     *
     * @param kind 2 for a set, anything else for a map
     */
    public JsonParams(int kind) {

        json = null;
        // Only kind 2 gives a HashSet; every other value, including 0 and negatives, gives a
        // HashMap. Both start with capacity 3.
        if (kind != 2) {

            target = new HashMap<>(3);
            return;
        }
        target = new HashSet<>(3);
    }

    /**
     * Wraps a new collection item info
     */
    public static JsonParams obtainCollectionItemInfo(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean selected) {

        // The heading flag is always passed as false; only the selected flag comes from the
        // caller.
        return new JsonParams(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected));
    }

    /**
     * Logs the acknowledge response
     *
     * @param acknowledgePurchaseResponse Billing result
     */
    public static void logAcknowledgeResponse(BillingResult acknowledgePurchaseResponse) {

        LogDatabase.log("ProductStore", Log.DEBUG, "AcknowledgePurchaseResponse: " + acknowledgePurchaseResponse.getResponseCode());
    }

    /**
     * Logs the purchase error
     *
     * @param billingResult Billing result
     */
    public static void reportBillingError(BillingResult billingResult) {

        LogDatabase.log("ChatApp", Log.ERROR, "checkPurchases: onError: " + billingResult.getResponseCode());
    }

    @Override
    public void onItemClick(long chatId) {

        // The target must be a HistoryActivity; the chat id is passed under the "CHAT_ID" extra.
        final HistoryActivity act = (HistoryActivity) target;
        final Intent intent = new Intent(act, ChatActivity.class);
        intent.putExtra("CHAT_ID", chatId);
        act.startActivity(intent);
    }

    @Override
    public void onIndexSelected(int index) {

        // The selected index is ignored: any choice opens the store listing.
        final IntroActivity act = (IntroActivity) target;

        try {

            // try to open app Play Store URI
            act.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + act.getPackageName())));
        } catch(ActivityNotFoundException ex) {

            // open the same using URI (use browser)
            act.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + act.getPackageName())));
        }
    }

    /**
     * Called when purchases are updated
     *
     * @param billingResult Billing result
     * @param purchases list of purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Only a result whose code is 0, with a non-null list, takes the success path. Everything
        // else goes to the handler as received.
        if(billingResult.getResponseCode() == 0 && purchases != null) {

            LogDatabase.log("ProductStore", Log.DEBUG, "onPurchasesUpdated: skus: " + purchases.size());
            // Only the first premium purchase in the list creates an order. Later ones are still
            // acknowledged but not sent.
            boolean premiumPurchased = false;
            for(Purchase p : purchases) {

                LogDatabase.log("ProductStore", Log.DEBUG, "onPurchasesUpdated: sku: " + p.getProducts());
                // Purchases in any other state are neither acknowledged nor sent as orders.
                if(p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {

                    LogDatabase.log("ProductStore", Log.ERROR, "onPurchasesUpdated: purchase state is not PURCHASED: " + p.getPurchaseState()
                        + ", sku: " + p.getProducts());
                    continue;
                }
                if(!p.isAcknowledged()) {

                    ProductStore manager = (ProductStore) target;
                    if(manager.billingClient != null) {

                        // acknowledge the purchase if not already
                        String purchaseToken = p.getPurchaseToken();
                        // A null token throws out of this method, so the remaining purchases in
                        // the list are not processed.
                        if(purchaseToken == null) {

                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                        BillingClient bc = (BillingClient) manager.billingClient;
                        JsonParams listener = new JsonParams(this);
                        // The result is only logged (onAcknowledgePurchaseResponse).
                        bc.acknowledgePurchase(params, listener);
                    }
                }
                // Any of the three premium products counts. All are sent with product id 1.
                if(!premiumPurchased && (p.getProducts().contains("premium_1w")
                        || p.getProducts().contains("premium_1m")
                        || p.getProducts().contains("premium_1y"))) {

                    LogDatabase.log("ProductStore", Log.DEBUG, "onPurchasesUpdated: " + p.getProducts() + " purchased! Order ID: " + p.getOrderId());
                    premiumPurchased = true;
                    PurchaseRequest purchaseRequest = new PurchaseRequest();
                    purchaseRequest.setUserId(ChatApp.instance.state.userId);
                    purchaseRequest.setProductId(1);
                    // A single product is sent as its id; several are sent as the list's string
                    // form.
                    purchaseRequest.setProductSku(p.getProducts().size() == 1 ? p.getProducts().get(0) : p.getProducts().toString());
                    purchaseRequest.setTransactionOrderId(p.getOrderId());
                    purchaseRequest.setPurchaseTime(p.getPurchaseTime());
                    purchaseRequest.setPurchaseToken(p.getPurchaseToken());
                    purchaseRequest.setPackageName(p.getPackageName());
                    purchaseRequest.setCurrency(ProductStore.priceCurrencyCode);
                    purchaseRequest.setPrice(ProductStore.price);
                    purchaseRequest.setAppBuild(39);
                    // create order server-side
                    ((ChatApi) ApiClient.getInstance().api).createOrder(purchaseRequest).enqueue(new PurchaseCallback(this, p));

                    final AnalyticsClient event = Analytics.getInstance();
                    final JsonParams properties = new JsonParams();
                    // putInt takes the value first and the key second, the reverse of putString.
                    properties.putInt(1, "product_id");
                    properties.putString("product_sku", p.getProducts().size() == 1 ? p.getProducts().get(0) : p.getProducts().toString());
                    properties.putString("order_id", p.getOrderId());
                    properties.putString("price", Double.toString(ProductStore.price));
                    properties.putString("currency", ProductStore.priceCurrencyCode);
                    properties.putInt(ChatApp.instance.state.totalRequests, "total_requests");
                    properties.putInt(ChatApp.instance.state.trialRequests, "trial_requests");
                    properties.putString("is_trial", Boolean.toString(ChatApp.instance.state.isTrial()));
                    event.logEvent("PURCHASED", (JSONObject) properties.get());
                }
            }
            // This also fires when the only purchases were not in PURCHASED state. The handler
            // gets code 8 and is not cleared here.
            if(!premiumPurchased) {

                LogDatabase.log("ProductStore", Log.WARN, "onPurchasesUpdated: Ok but no premium?");
                MultiListener resultCallback = ((ProductStore) target).purchaseListener;
                if(resultCallback != null) {

                    BillingResult.Builder builder = BillingResult.newBuilder();
                    builder.setResponseCode(8);
                    resultCallback.onPurchaseError(builder.build());
                }
            }
        } else {

            LogDatabase.log("ProductStore", Log.ERROR, "onPurchasesUpdated: error: " + billingResult.getResponseCode());
            MultiListener resultCallback = ((ProductStore) target).purchaseListener;
            if(resultCallback != null) {

                resultCallback.onPurchaseError(billingResult);
            }
        }
    }

    /**
     * Callback for when purchases are queried
     *
     * @param billingResult Result of query
     * @param purchases The queried purchases
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

        // the result is delivered through the main thread
        if(billingResult.getResponseCode() == 0) {

            // The target must be a PurchaseHandler whose store is a JsonParams. Kind 25 carries
            // the purchases and kind 26 the failed result. Both outcomes end the billing
            // connection afterwards.
            JsonParams store = (JsonParams) ((MultiListener) target).store;
            DateUtils.execute(new BillingTask(store, 25, purchases));
        } else {

            LogDatabase.log("ProductStore", Log.ERROR, "checkPurchases: onQueryPurchasesResponse: failed: result: " + billingResult.getResponseCode());
            JsonParams store = (JsonParams) ((MultiListener) target).store;
            DateUtils.execute(new BillingTask(store, 26, billingResult));
        }
        ((ProductStore) (((MultiListener) target).target)).endConnection();
    }

    /**
     * Called when an acknowledge request has finished; the result is only logged
     *
     * @param billingResult Billing result
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

        logAcknowledgeResponse(billingResult);
    }

    /**
     * Gets the object associated with this JsonParams
     *
     * @return The target object
     */
    public Object get() {

        return target;
    }

    /**
     * Puts a string value with the given key into the JSON object
     *
     * @param key Key
     * @param value Value
     */
    public void putString(final String key, final String value) {

        // A JSONException is only logged, so a failed put leaves the object without that value.
        // The target must be a JSONObject.
        try {

            ((JSONObject) target).put(key, value);
        } catch(JSONException e) {

            LogDatabase.log("JsonObjectBuilder", Log.ERROR, "put failed: '" + value + "', error: " + e.getMessage());
        }
    }

    /**
     * Puts an int value with the given key into the JSON object
     *
     * @param value Value
     * @param key Key
     */
    public void putInt(final int value, final String key) {

        // Stored as a string, so 42 becomes "42" in the JSON object.
        putString(key, Integer.toString(value));
    }
}
