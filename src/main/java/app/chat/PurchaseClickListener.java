/*
 * One click listener shared by the purchase and settings screens, with kind choosing the action: 0
 * goes back, 1 and 2 buy the weekly or monthly subscription, and any other value opens the
 * purchase screen from settings. owner must be a PurchaseActivity for kinds 0 to 2 and a
 * SettingsActivity otherwise, or the cast throws ClassCastException.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import analytics.Analytics;
import analytics.AnalyticsClient;
import androidx.appcompat.app.AppCompatActivity;
import pl.beltavia.chatai.PurchaseActivity;
import pl.beltavia.chatai.SettingsActivity;

public final class PurchaseClickListener implements View.OnClickListener
{
    public final int kind;
    public final AppCompatActivity owner;

    public PurchaseClickListener(AppCompatActivity target, int kind)
    {
        this.kind = kind;
        owner = target;
    }

    @Override
    public final void onClick(View view)
    {
        int currentKind = kind;
        AppCompatActivity target = owner;
        switch (currentKind)
        {
            case 0:
                ((PurchaseActivity) target).onBackPressed();
                return;
            case 1:
            {
                PurchaseActivity activity = (PurchaseActivity) target;
                PurchaseViewModel viewModel = activity.viewModel;
                // The chosen plan's amount is stored before buySubscription runs, so it is already
                // set while that purchase goes ahead.
                viewModel.selectedPrice = viewModel.weeklyPrice;
                PurchaseActivity.buySubscription(activity, "premium_1w");
                return;
            }
            case 2:
            {
                PurchaseActivity activity = (PurchaseActivity) target;
                PurchaseViewModel viewModel = activity.viewModel;
                viewModel.selectedPrice = viewModel.monthlyPrice;
                PurchaseActivity.buySubscription(activity, "premium_1m");
                return;
            }
            default:
            {
                SettingsActivity settingsActivity = (SettingsActivity) target;
                settingsActivity.startActivity(new Intent(settingsActivity, PurchaseActivity.class));
                // Logs the opening as PURCHASE_SHOW with source "settings".
                AnalyticsClient client = Analytics.getInstance();
                JsonParams params = new JsonParams();
                params.putString("source", "settings");
                client.logEvent("PURCHASE_SHOW", (JSONObject) params.json);
                return;
            }
        }
    }
}
