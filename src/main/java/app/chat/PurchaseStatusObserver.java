/*
 * Handles each purchase state sent by the paywall's view model. State 1 shows a progress dialog.
 * State 2 hides it and finishes the purchase as successful. State 3 hides it, then either shows an
 * error alert or finishes the purchase as unsuccessful. Any other value is only logged.
 */
package app.chat;

import androidx.lifecycle.Observer;

import io.sentry.DialogHelper;

import pl.beltavia.chatai.PurchaseActivity;
import pl.beltavia.chatai.R;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Watches the paywall's purchase status.
 */
public final class PurchaseStatusObserver implements Observer {
    public final PurchaseActivity activity;

    public PurchaseStatusObserver(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        PurchaseActivity activity = this.activity;
        Integer purchaseState = (Integer)value;
        int i = PurchaseActivity.defaultFlag;
        activity.getClass();
        LogDatabase.log("PurchaseActivity", 3, "observe: purchaseState: " + purchaseState);
        // The boxed state is unboxed here, so the branches below compare plain ints. A value
        // outside 1 to 3 passes through every branch and does nothing.
        int delivery = purchaseState;
        if (delivery != 1) {
            if (delivery != 2) {
                if (delivery == 3) {
                    DialogHelper.hideProgress();
                    int errorCode = activity.viewModel.getErrorMessage().getValue();
                    // A user cancel (1) or an already owned item (7) shows no error dialog
                    if (errorCode != 1 && errorCode != 7) {
                        // Code 2 gets the fixed connection message. Any other code leaves message
                        // null, so the next line formats purchase_error with the code itself; code
                        // 3, for example, gives that text filled with 3.
                        String message = errorCode == 2 ? activity.getString(R.string.service_connection_error) : null;
                        DialogHelper.showAlert(activity, message == null ? activity.getString(R.string.purchase_error, activity.viewModel.getErrorMessage().getValue()) : message,
                                new PurchaseLoadingListener(activity, 1), R.string.close);
                        // On this path finishPurchase is not called; only the alert is shown.
                        return;
                    }
                    activity.finishPurchase(false);
                }
            } else {
                DialogHelper.hideProgress();
                activity.finishPurchase(true);
            }
        } else {
            DialogHelper.showProgress(activity);
        }
        return;
    }
}
