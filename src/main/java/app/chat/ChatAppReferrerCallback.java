/*
 * Handles the reply to an install referrer upload by only logging failures: an unsuccessful status
 * logs the response message at error level, and a failed call logs the throwable.
 */
package app.chat;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * The install referrer upload result; a failure is only logged.
 */
public final class ChatAppReferrerCallback implements Callback
{
    @Override
    public final void onResponse(Call call, Response response)
    {
        // A successful response is ignored and its body is never read.
        if (!response.isSuccessful())
        {
            LogDatabase.log("ChatApp", Log.ERROR, "setInstallReferrer: onResponse failed: " + response.message());
        }
    }

    @Override
    public final void onFailure(Call call, Throwable th)
    {
        LogDatabase.log("ChatApp", 6, "setInstallReferrer: onFailure: " + th.toString());
    }
}
