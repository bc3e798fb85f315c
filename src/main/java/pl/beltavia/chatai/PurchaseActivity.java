/*
 * Shows a subscription paywall with week, month and year options, built from price strings held in
 * a PurchaseViewModel that outlives recreation. onCreate wires the views, observes the view
 * model's connection state, product data and purchase status through observer objects built with
 * this activity, and starts the billing connection only while the state is still 0.
 * buySubscription marks a purchase as under way, logs PURCHASE_START and queries details for the
 * chosen subscription, routing the result to a ProductStore callback built with a MultiListener.
 * showSubscriptionPrices redraws the options and the store error from the view model, on create
 * and on each resume.
 */
package pl.beltavia.chatai;

import app.chat.ProductStore;
import app.chat.JsonParams;
import app.chat.PaywallConnectionListener;
import app.chat.PurchaseClickListener;
import app.chat.MultiListener;
import app.chat.ConnectionStateObserver;
import app.chat.ProductsObserver;
import app.chat.PurchaseStatusObserver;
import app.chat.PurchaseViewModel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.QueryProductDetailsParams;

import androidx.lifecycle.ViewModelProvider;

import io.sentry.DialogHelper;

import analytics.Analytics;

import java.util.ArrayList;

import pl.beltavia.chatai.log.LogDatabase;

public class PurchaseActivity extends AppCompatActivity {
    // Read, never used.
    public static int defaultFlag;
    public TextView weekPriceTextView, monthPriceTextView, yearPriceTextView, yearMonthPriceTextView, weekMonthPriceTextView;
    public TextView monthSavePercentTextView, storeErrorTextView;
    public LinearLayout weekLayout, monthLayout, yearLayout;
    public PurchaseViewModel viewModel;

    /*
     * Activity
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogDatabase.log("PurchaseActivity", 3, "onCreate");
        ChatApp.setAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        getSupportActionBar().hide();
        final ImageButton closeImageButton = findViewById(R.id.closeImageButton);
        closeImageButton.setOnClickListener(new PurchaseClickListener(this, 0));
        viewModel = new ViewModelProvider(this).get(PurchaseViewModel.class);
        weekLayout = findViewById(R.id.premium1WLayout);
        monthLayout = findViewById(R.id.premium1MLayout);
        yearLayout = findViewById(R.id.premium1YLayout);
        weekLayout.setOnClickListener(new PurchaseClickListener(this, 1));
        monthLayout.setOnClickListener(new PurchaseClickListener(this, 2));
        weekPriceTextView = findViewById(R.id.premium1WPriceTextView);
        monthPriceTextView = findViewById(R.id.premium1MPriceTextView);
        yearPriceTextView = findViewById(R.id.premium1YPriceTextView);
        weekMonthPriceTextView = findViewById(R.id.premium1MWeekPriceTextView);
        yearMonthPriceTextView = findViewById(R.id.premium1YMonthPriceTextView);
        monthSavePercentTextView = findViewById(R.id.premium1MSavePercentTextView);
        storeErrorTextView = findViewById(R.id.storeErrorTextView);
        // Called before the observers are attached, so values already kept in the view model from
        // an earlier instance show at once.
        showSubscriptionPrices();
        // These checks only log; observers are attached just below, so either being true means
        // some were already registered on the shared view model before this activity added its
        // own.
        if (viewModel.getConnectionState().hasObservers()) {
            LogDatabase.log("PurchaseActivity", 6, "create: HAS OBSERVERS");
        }
        if (viewModel.getConnectionState().hasActiveObservers()) {
            LogDatabase.log("PurchaseActivity", 6, "create: HAS ACTIVE OBSERVERS");
        }
        viewModel.getConnectionState().observe(this, new ConnectionStateObserver(this));
        viewModel.getProductsData().observe(this, new ProductsObserver(this));
        viewModel.getPurchaseStatus().observe(this, new PurchaseStatusObserver(this));
        // Setting state 1 before connecting means a recreated activity sees a non-zero state and
        // does not start a second connection; the ProductStore is created once and kept in the
        // view model, and PaywallConnectionListener reports to the view model, not to this
        // activity.
        if (viewModel.getConnectionState().getValue() == 0) {
            viewModel.getConnectionState().setValue(1);
            if (viewModel.billingClient == null) {
                viewModel.billingClient = new ProductStore();
            }
            viewModel.billingClient.startConnection(this, new PaywallConnectionListener(viewModel));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        LogDatabase.log("PurchaseActivity", 3, "onResume");
        showSubscriptionPrices();

    }

    /*
     * Runtime
     */
    public final void finishPurchase(final boolean success) {
        // success is only logged; both outcomes close the screen the same way.
        LogDatabase.log("PurchaseActivity", 3, "finish: success: " + success);
        finish();
    }

    /*
     * Purchase
     */
    public static void buySubscription(final PurchaseActivity activity, final String productId) {
        LogDatabase.log("PurchaseActivity", 3, "buySubscription: " + productId);
        // Status 1 is the value set below when a purchase begins, so a second tap while one is
        // under way only logs and does nothing else.
        if (activity.viewModel.getPurchaseStatus().getValue() == 1) {
            LogDatabase.log("PurchaseActivity", 6, "buySubscription: purchase is pending");
        } else {
            DialogHelper.showProgress(activity);
            final PurchaseViewModel model = activity.viewModel;
            // A missing connection (state other than 2) or an unexpected purchase status (other
            // than 0 or 3) is logged but does not stop the flow.
            if (model.getConnectionState().getValue() != 2) {
                LogDatabase.log("PurchaseViewModel", 6, "buySubscription: not connected! " + model.getConnectionState().getValue());
            }
            if (model.getPurchaseStatus().getValue() != 0 && model.getPurchaseStatus().getValue() != 3) {
                LogDatabase.log("PurchaseViewModel", 6, "buySubscription: invalid purchase state! " + model.getPurchaseStatus().getValue());
            }
            model.getPurchaseStatus().setValue(1);
            // The event records the SKU with the view model's selectedPrice and currencyCode and
            // the request counters from UsageState; product_id is always 1.
            final JsonParams params = new JsonParams();
            params.putInt(1, "product_id");
            params.putString("product_sku", productId);
            params.putString("price", Double.toString(model.selectedPrice));
            params.putString("currency", model.currencyCode);
            params.putInt(ChatApp.instance.state.totalRequests, "total_requests");
            params.putInt(ChatApp.instance.state.trialRequests, "trial_requests");
            params.putString("is_trial", Boolean.toString(ChatApp.instance.state.isTrial()));
            Analytics.getInstance().logEvent("PURCHASE_START", params.json);
            final ProductStore billingManager = model.billingClient;
            final MultiListener purchaseHandler = new MultiListener(model, 8, productId);
            LogDatabase.log("ProductStore", 3, "buySubscription: SKU: " + productId);
            // The listener is set on the shared ProductStore before the query so the later
            // purchase result reaches this MultiListener; the query covers just this one product,
            // of type subs, and its result goes to the new ProductStore built with the manager,
            // listener and activity.
            billingManager.purchaseListener = purchaseHandler;
            final ProductStore productsCallback = new ProductStore(billingManager, purchaseHandler, activity);
            final ArrayList list = new ArrayList<>();
            final QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
            productBuilder.setProductId(productId);
            productBuilder.setProductType("subs");
            list.add(productBuilder.build());
            billingManager.queryProductDetailsAsync(productsCallback, list);
        }
	}

    /*
     * Subscriptions
     */
    public final void showSubscriptionPrices() {
        LogDatabase.log("PurchaseActivity", 3, "showSubscriptionPrices");
        // Each of the three rows shows only when its view-model string is set, with the period
        // appended, e.g. productId "4.99" becomes "4.99 / " plus the week string; a null value
        // hides the row.
        if (viewModel.productId != null) {
            weekPriceTextView.setText(viewModel.productId + " / " + getString(R.string.week));
            weekLayout.setVisibility(View.VISIBLE);
        } else {
            weekLayout.setVisibility(View.GONE);
        }
        if (viewModel.orderId != null) {
            monthPriceTextView.setText(viewModel.orderId + " / " + getString(R.string.month));
            monthLayout.setVisibility(View.VISIBLE);
        } else {
            monthLayout.setVisibility(View.GONE);
        }
        // The save percentage is formatted into save_percent and shown only when above zero.
        if (viewModel.retryCount > 0) {
            monthSavePercentTextView.setText(getString(R.string.save_percent, viewModel.retryCount));
            monthSavePercentTextView.setVisibility(View.VISIBLE);
        } else {
            monthSavePercentTextView.setVisibility(View.GONE);
        }
        // These two labels have no hide branch: a null value leaves whatever text they already
        // hold.
        if (viewModel.monthlyPricePerWeek != null) {
            weekMonthPriceTextView.setText(viewModel.monthlyPricePerWeek + " / " + getString(R.string.week));
        }
        if (viewModel.receiptId != null) {
            yearPriceTextView.setText(viewModel.receiptId + " / " + getString(R.string.year));
            yearLayout.setVisibility(View.VISIBLE);
        } else {
            yearLayout.setVisibility(View.GONE);
        }
        if (viewModel.priceLabel != null) {
            yearMonthPriceTextView.setText(viewModel.priceLabel + " / " + getString(R.string.month));
        }
        // The error shows only when no row has a price and either the connection state is 3, or
        // the state is not 2 while product data is null and the error code is non-zero; e.g. state
        // 1, no products, error 5 shows store_error with 5, while state 2 with no products keeps
        // it hidden. INVISIBLE keeps its layout space.
        if (viewModel.productId == null && viewModel.orderId == null && viewModel.receiptId == null
                && (viewModel.getConnectionState().getValue() == 3
                || viewModel.getConnectionState().getValue() != 2 && viewModel.getProductsData().getValue() == null && viewModel.getErrorMessage().getValue() != 0)) {
            storeErrorTextView.setText(getString(R.string.store_error, viewModel.getErrorMessage().getValue()));
            storeErrorTextView.setVisibility(View.VISIBLE);
        } else {
            storeErrorTextView.setVisibility(View.INVISIBLE);
        }
    }
}
