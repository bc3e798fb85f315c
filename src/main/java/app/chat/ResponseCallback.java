/*
 * Callback shared by two API calls and told apart by kind: kind 0 only logs an unsuccessful
 * response or a failure, while any other kind, on a successful response, clears usageChanged in
 * memory and in Prefs.
 */
package app.chat;

import android.util.Log;

import app.net.ApiCall;
import app.net.ApiCallback;
import app.net.ApiResult;
import app.prefs.Prefs;
import pl.beltavia.chatai.log.LogDatabase;

public final class ResponseCallback implements ApiCallback {

    public final int kind;
    public final UsageState usageState;

    public ResponseCallback(UsageState usageState, int kind) {
        this.kind = kind;
        this.usageState = usageState;
    }

    @Override
    public final void onResponse(final ApiCall call, final ApiResult response) {
        switch (kind) {
            case 0: {
                if (!response.isSuccessful()) {
                    LogDatabase.log("AppState", Log.ERROR, "setNotificationToken: onResponse failed: " + response.rawResponse.code);
                }
                break;
            }
            default: {
                if (response.isSuccessful()) {
                    // Clearing the flag makes UsageState.pushUsageToServer return early until a
                    // new request or completion sets it again.
                    usageState.usageChanged = false;
                    Prefs.putBoolean("usageChanged", false);
                } else {
                    LogDatabase.log("AppState", Log.ERROR, "updateUsage: response code: " + response.rawResponse.code);
                }
            }
        }
    }

    @Override
    public final void onFailure(final ApiCall call, final Throwable t) {
        // A failure leaves usageChanged set, so the next push sends the full usage snapshot again.
        switch (kind) {
            case 0: {
                LogDatabase.log("AppState", Log.ERROR, "setNotificationToken: onFailure: " + t.toString());
                break;
            } default: {
                LogDatabase.log("AppState", Log.ERROR, "updateUsage: onFailure: " + t.toString());
            }
        }
    }
}
