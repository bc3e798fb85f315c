package app.chat;

import android.os.Handler;

import app.api.OrderInfo;
import util.DateUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.api.ApiResponse;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Kind 0 handles register, 1 login, 2 premium restore, any other install referrer.
 */
public final class ChatAppApiCallback implements Callback
{
    public final int kind;
    public final ChatApp app;

    public ChatAppApiCallback(ChatApp chatApp, int kind)
    {
        this.kind = kind;
        app = chatApp;
    }

    @Override
    public final void onResponse(Call call, Response result)
    {
        int currentKind = kind;
        ChatApp chatApp = this.app;
        switch (currentKind)
        {
            case 0:
                // A rejected register or login is retried after 10 seconds, with no limit on
                // attempts.
                if (!ChatApp.processLoginResponse(chatApp, result))
                {
                    ChatAppRegisterRetry retry = new ChatAppRegisterRetry(this, 0);
                    new Handler().postDelayed(retry, 10000L);
                }
                return;
            case 1:
                if (!ChatApp.processLoginResponse(chatApp, result))
                {
                    ChatAppLoginRetry retry = new ChatAppLoginRetry(this, 0);
                    new Handler().postDelayed(retry, 10000L);
                }
                return;
            case 2:
                if (result.isSuccessful())
                {
                    OrderInfo orderInfo = (OrderInfo) ((ApiResponse) result.body()).getData();
                    LogDatabase.log("ChatApp", 3, "restorePremium: premium expire: " + DateUtils.format(orderInfo.getExpiryTimeMs()));
                    // Premium expiry is updated only on success; failures are only logged.
                    chatApp.state.setPremiumExpire(orderInfo.getExpiryTimeMs());
                }
                else
                {
                    LogDatabase.log("ChatApp", 6, "restorePremium: failed: " + result.message());
                }
                return;
            default:
                if (!result.isSuccessful())
                {
                    LogDatabase.log("ChatApp", 6, "setInstallReferrer: onResponse failed: " + result.message());
                }
                return;
        }
    }

    @Override
    public final void onFailure(Call call, Throwable th)
    {
        switch (kind)
        {
            case 0:
            {
                LogDatabase.log("ChatApp", 6, "register: onFailure: " + th.toString());
                // Network failures of register and login also retry every 10 seconds; restore and
                // referrer failures are only logged.
                ChatAppRegisterRetry retry = new ChatAppRegisterRetry(this, 1);
                new Handler().postDelayed(retry, 10000L);
                return;
            }
            case 1:
            {
                LogDatabase.log("ChatApp", 6, "login: onFailure: " + th.toString());
                ChatAppLoginRetry retry = new ChatAppLoginRetry(this, 1);
                new Handler().postDelayed(retry, 10000L);
                return;
            }
            case 2:
                LogDatabase.log("ChatApp", 6, "restorePremium: onFailure: " + th.toString());
                return;
            default:
                LogDatabase.log("ChatApp", 6, "setInstallReferrer: onFailure: " + th.toString());
                return;
        }
    }
}
