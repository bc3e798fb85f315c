/*
 * Retrofit callback for the usage upload. A successful response clears the usageChanged mark; an
 * error response or a network failure is only logged.
 */
package app.chat;

import android.util.Log;

import prefs.Prefs;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * The usage push result: on success the usageChanged flag is cleared.
 */
public final class UsagePushCallback implements Callback {

    public final UsageState usageState;

    public UsagePushCallback(UsageState usageState) {
        this.usageState = usageState;
    }

    @Override
    public final void onResponse(final Call call, final Response response) {
        if (response.isSuccessful()) {
            // The field and the stored preference are cleared together, so the in-memory and
            // persisted values agree. On failure both are left as they were.
            usageState.usageChanged = false;
            Prefs.putBoolean("usageChanged", false);
        } else {
            LogDatabase.log("AppState", Log.ERROR, "updateUsage: response code: " + response.code());
        }
    }

    @Override
    public final void onFailure(final Call call, final Throwable t) {
        LogDatabase.log("AppState", Log.ERROR, "updateUsage: onFailure: " + t.toString());
    }
}
