/*
 * Drives PurchaseActivity and the login-time purchase check against the BillingClient test hook
 * and the local server's order endpoints. A test may set BillingClient.testPurchase, then opens
 * the paywall with openPaywall, which waits until store products have loaded. It taps a plan and
 * waits for the activity to finish or for a purchase status, then reads the /orders request the
 * server recorded and the user's premium state. The purchase hook is cleared after each test.
 * waitUntil here returns false on timeout instead of failing, so callers wrap it in assertTrue.
 */
package pl.beltavia.chatai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.beltavia.chatai.server.LocalServer;

/**
 * The paywall and purchases, against the billing stand-in (unpaid unless a test hands it a
 * Purchase) and the local backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Kept to count and read order requests and to queue failing responses.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServer.shared();
        System.setProperty("chatai.baseUrl", server.url());
    }

    @After
    public void unpaid() {
        // testPurchase is static, so leaving it set would make later tests paid.
        BillingClient.testPurchase = null;
    }

    @Test
    public void paywallShowsTheStorePrices() {
        PurchaseActivity paywall = openPaywall();

        assertEquals("$2.99 / " + paywall.getString(R.string.week), paywall.weekPriceTextView.getText().toString());
        assertEquals("$7.99 / " + paywall.getString(R.string.month), paywall.monthPriceTextView.getText().toString());
        assertEquals("$39.99 / " + paywall.getString(R.string.year), paywall.yearPriceTextView.getText().toString());
        assertEquals(View.VISIBLE, paywall.yearLayout.getVisibility());
        // derived: the monthly plan per week, the yearly plan per month, the monthly saving against weekly
        assertEquals("$1.84 / " + paywall.getString(R.string.week), paywall.weekMonthPriceTextView.getText().toString());
        // $39.99 / 12 ≈ 3.3325, shown as $3.33 a month.
        assertEquals("$3.33 / " + paywall.getString(R.string.month), paywall.yearMonthPriceTextView.getText().toString());
        // A month of weekly plans costs $2.99 × 52 / 12 ≈ $12.96, so paying $7.99 instead saves
        // about 38 %.
        assertEquals(paywall.getString(R.string.save_percent, 38), paywall.monthSavePercentTextView.getText().toString());
        // The store error view is kept invisible, not gone, when there is no error.
        assertEquals(View.INVISIBLE, paywall.storeErrorTextView.getVisibility());
    }

    @Test
    public void buyingWithoutPaymentEndsUnpaidAndCloses() {
        assertTrue(waitUntil(() -> ChatApp.instance.state.loggedIn));
        // Counts /orders requests first because the shared server keeps the requests of earlier
        // tests.
        int orders = server.count("/orders");
        PurchaseActivity paywall = openPaywall();

        paywall.monthLayout.performClick();
        assertTrue(waitUntil(paywall::isFinishing));
        assertEquals(1, (int) paywall.viewModel.getErrorMessage().getValue()); // USER_CANCELED
        // No order reaches the server when billing returns no purchase, and the user stays without
        // premium.
        assertEquals(orders, server.count("/orders"));
        assertFalse(ChatApp.instance.state.isPremium());
    }

    @Test
    public void testPurchaseRegistersTheOrderAndMakesTheUserPremium() throws JSONException {
        assertTrue(waitUntil(() -> ChatApp.instance.state.loggedIn));
        shadowOf(Looper.getMainLooper()).idle(); // the purchases check at login has found nothing
        // Billing will return this Purchase for the weekly product.
        BillingClient.testPurchase = purchase("premium_1w", "token-week");
        PurchaseActivity paywall = openPaywall();

        paywall.weekLayout.performClick();
        assertTrue(waitUntil(paywall::isFinishing));
        // The last /orders body must carry this user, the product, the token, and the weekly price
        // and currency from the store listing.
        JsonObject order = server.lastJson("/orders");
        assertEquals(ChatApp.instance.state.userId, order.get("userId").getAsInt());
        assertEquals("premium_1w", order.get("productSku").getAsString());
        assertEquals("token-week", order.get("purchaseToken").getAsString());
        assertEquals(2.99, order.get("price").getAsDouble(), 0.001);
        assertEquals("USD", order.get("currency").getAsString());
        assertEquals(2, (int) paywall.viewModel.getPurchaseStatus().getValue()); // success
        assertTrue(ChatApp.instance.state.isPremium());
        // The app's premiumExpire must match the server's record for this user.
        assertEquals(server.user(ChatApp.instance.state.userId).premiumExpire, ChatApp.instance.state.premiumExpire);
    }

    @Test
    public void rejectedOrderShowsThePurchaseErrorAndClosesUnpaid() throws JSONException {
        assertTrue(waitUntil(() -> ChatApp.instance.state.loggedIn));
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.testPurchase = purchase("premium_1m", "token-rejected");
        // The next /orders call gets HTTP 400, so the order is refused after billing itself
        // succeeded.
        server.failNext("/orders", 400);
        PurchaseActivity paywall = openPaywall();

        paywall.monthLayout.performClick();
        assertTrue(waitUntil(() -> paywall.viewModel.getPurchaseStatus().getValue() == 3));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(paywall.getString(R.string.purchase_error, 5), // the backend refused the order
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog closes the paywall once the looper has run.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(paywall.isFinishing());
        assertFalse(ChatApp.instance.state.isPremium());
    }

    @Test
    public void purchaseFoundAtLoginIsRestored() throws JSONException {
        // Set before the wait below, so the purchases check at login returns this purchase.
        BillingClient.testPurchase = purchase("premium_1m", "token-month");

        assertTrue(waitUntil(() -> ChatApp.instance.state.isPremium()));
        // this user's restores only: the apps of earlier tests stay subscribed to the one EventBus
        List<JsonObject> restores = new ArrayList<>();
        for (LocalServer.Request request : server.requests()) {
            // Only /orders/restore bodies are parsed; every other request is skipped.
            JsonObject order = request.path.equals("/orders/restore") ? new JsonParser().parse(request.body).getAsJsonObject() : null;
            if (order != null && order.get("userId").getAsInt() == ChatApp.instance.state.userId) {
                restores.add(order);
            }
        }
        // Exactly one restore request is expected for this user.
        assertEquals(1, restores.size());
        JsonObject order = restores.get(0);
        assertEquals("premium_1m", order.get("productSku").getAsString());
        assertEquals("token-month", order.get("purchaseToken").getAsString());
    }

    private static Purchase purchase(String sku, String token) throws JSONException {
        // The JSON carries the product id and purchase token that the order bodies are checked
        // against; the token is also embedded in the order id.
        return new Purchase("{\"orderId\":\"GPA.0000-" + token + "\",\"packageName\":\"pl.beltavia.chatai\",\"productId\":\""
                + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":false}", "signature");
    }

    private static PurchaseActivity openPaywall() {
        PurchaseActivity paywall = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Products load asynchronously; the extra idle lets observers of the loaded data update
        // the views before the test reads them.
        assertTrue(waitUntil(() -> paywall.viewModel.getProductsData().getValue() != null));
        shadowOf(Looper.getMainLooper()).idle();
        return paywall;
    }

    /** Runs the main looper until condition holds, 30 s at most. */
    private static boolean waitUntil(BooleanSupplier condition) {
        // The deadline is measured in real time, 30 s from now.
        long end = System.currentTimeMillis() + 30_000;
        // The condition is checked before any idling, so one that already holds returns at once;
        // otherwise each pass advances the looper 100 ms and sleeps 20 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }
}
