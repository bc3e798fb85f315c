package app.chat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Kind 3 of the first commit's R8-merged ChatAppApiCallback: the install referrer upload result.
 */
public final class ChatAppReferrerCallback implements Callback
{
    @Override
    public final void onResponse(Call call, Response result)
    {
        if (!result.isSuccessful())
        {
            LogDatabase.log("ChatApp", 6, "setInstallReferrer: onResponse failed: " + result.message());
        }
    }

    @Override
    public final void onFailure(Call call, Throwable th)
    {
        LogDatabase.log("ChatApp", 6, "setInstallReferrer: onFailure: " + th.toString());
    }
}
