package app.chat;

import android.os.Handler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * The register result: a rejected register or a failed call is retried after 10 seconds.
 */
public final class ChatAppRegisterCallback implements Callback
{
    public final ChatApp app;

    public ChatAppRegisterCallback(ChatApp chatApp)
    {
        app = chatApp;
    }

    @Override
    public final void onResponse(Call call, Response result)
    {
        // Register answers go through the same ChatApp.processLoginResponse as login.
        ChatApp chatApp = this.app;
        // A rejected register is retried after 10 seconds, with no limit on attempts.
        if (!ChatApp.processLoginResponse(chatApp, result))
        {
            ChatAppRegisterRetry retry = new ChatAppRegisterRetry(this, 0);
            // new Handler() uses the calling thread's looper, so the retry runs on the thread that
            // delivered this callback.
            new Handler().postDelayed(retry, 10000L);
        }
    }

    @Override
    public final void onFailure(Call call, Throwable th)
    {
        // 6 is Log.ERROR.
        LogDatabase.log("ChatApp", 6, "register: onFailure: " + th.toString());
        // Network failures also retry every 10 seconds.
        ChatAppRegisterRetry retry = new ChatAppRegisterRetry(this, 1);
        new Handler().postDelayed(retry, 10000L);
    }
}
