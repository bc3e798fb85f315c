/*
 * Retrofit callback for the notification-token upload that only logs problems. A response without
 * a successful status logs its code, and a transport failure logs the throwable. A successful
 * response does nothing.
 */
package app.chat;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * The notification-token upload result; a failure is only logged.
 */
public final class TokenUploadCallback implements Callback {

    @Override
    public final void onResponse(final Call call, final Response response) {
        if (!response.isSuccessful()) {
            LogDatabase.log("AppState", Log.ERROR, "setNotificationToken: onResponse failed: " + response.code());
        }
    }

    @Override
    public final void onFailure(final Call call, final Throwable t) {
        LogDatabase.log("AppState", Log.ERROR, "setNotificationToken: onFailure: " + t.toString());
    }
}
