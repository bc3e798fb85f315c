/*
 * Handles responses for four request kinds chosen by the kind field: 0 device registration, 1
 * login, 2 premium restore, and any other value the install referrer. Registration and login are
 * retried after 10 s, both when processLoginResponse rejects the result and when the call fails
 * outright, with no retry limit counted here. Premium restore and referrer only log failures. new
 * Handler() binds to the calling thread's Looper, so these callbacks must arrive on a thread that
 * has one.
 */
package app.chat;

import android.os.Handler;

import app.api.OrderInfo;
import dates.DateUtils;
import network.ApiCall;
import network.ApiCallback;
import network.ApiResult;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.api.ApiResponse;
import pl.beltavia.chatai.log.LogDatabase;

public final class ChatAppApiCallback implements ApiCallback
{
    public final int kind;
    public final ChatApp app;

    public ChatAppApiCallback(ChatApp chatApp, int kind)
    {
        this.kind = kind;
        app = chatApp;
    }

    @Override
    public final void onResponse(ApiCall call, ApiResult result)
    {
        int currentKind = kind;
        ChatApp chatApp = this.app;
        switch (currentKind)
        {
            case 0:
                // A false result schedules a ChatAppRegisterRetry of kind 0, which calls
                // registerDevice again after 10,000 ms.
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
                // On success, the order's expiry time is logged as a formatted date and stored as
                // the premium expiry in milliseconds.
                if (result.isSuccess())
                {
                    OrderInfo orderInfo = (OrderInfo) ((ApiResponse) result.response).getData();
                    LogDatabase.log("ChatApp", 3, "restorePremium: premium expire: " + DateUtils.formatDateTime(orderInfo.getExpiryTimeMs()));
                    chatApp.premium.setPremiumExpiryMs(orderInfo.getExpiryTimeMs());
                }
                else
                {
                    LogDatabase.log("ChatApp", 6, "restorePremium: failed: " + result.error.message);
                }
                return;
            default:
                // A successful referrer response needs no handling.
                if (!result.isSuccess())
                {
                    LogDatabase.log("ChatApp", 6, "setInstallReferrer: onResponse failed: " + result.error.message);
                }
                return;
        }
    }

    @Override
    public final void onFailure(ApiCall call, Throwable th)
    {
        switch (kind)
        {
            case 0:
            {
                // Differs from a rejected response only in the retry kind (1); the retry runs the
                // same registration call.
                LogDatabase.log("ChatApp", 6, "register: onFailure: " + th.toString());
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
