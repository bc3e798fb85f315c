/*
 * Applies the server's reply to a premium restore. A successful response stores the returned
 * order's expiry in the app state; an unsuccessful status or a failed call is only logged.
 */
package app.chat;

import app.api.OrderInfo;
import util.DateUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.api.ApiResponse;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * The premium restore result.
 */
public final class ChatAppRestoreCallback implements Callback
{
    public final ChatApp app;

    public ChatAppRestoreCallback(ChatApp chatApp)
    {
        app = chatApp;
    }

    @Override
    public final void onResponse(Call call, Response result)
    {
        ChatApp chatApp = this.app;
        if (result.isSuccessful())
        {
            // The body is cast with no null check, so a successful response must carry an
            // ApiResponse wrapping an OrderInfo.
            OrderInfo orderInfo = (OrderInfo) ((ApiResponse) result.body()).getData();
            LogDatabase.log("ChatApp", 3, "restorePremium: premium expire: " + DateUtils.format(orderInfo.getExpiryTimeMs()));
            // The value stored is the same expiry that was just logged, so the log shows what the
            // state now holds.
            chatApp.state.setPremiumExpire(orderInfo.getExpiryTimeMs());
        }
        else
        {
            LogDatabase.log("ChatApp", 6, "restorePremium: failed: " + result.message());
        }
    }

    @Override
    public final void onFailure(Call call, Throwable th)
    {
        LogDatabase.log("ChatApp", 6, "restorePremium: onFailure: " + th.toString());
    }
}
