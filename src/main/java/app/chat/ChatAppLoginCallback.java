package app.chat;

import android.os.Handler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * The login result: a rejected login or a failed call is retried after 10 seconds.
 */
public final class ChatAppLoginCallback implements Callback
{
    public final ChatApp app;

    public ChatAppLoginCallback(ChatApp chatApp)
    {
        app = chatApp;
    }

    @Override
    public final void onResponse(Call call, Response result)
    {
        ChatApp chatApp = this.app;
        // A rejected login is retried after 10 seconds, with no limit on attempts.
        if (!ChatApp.processLoginResponse(chatApp, result))
        {
            ChatAppLoginRetry retry = new ChatAppLoginRetry(this, 0);
            // new Handler() takes the calling thread's looper, so the retry runs on the thread
            // that delivered this callback.
            new Handler().postDelayed(retry, 10000L);
        }
    }

    @Override
    public final void onFailure(Call call, Throwable th)
    {
        // 6 is Log.ERROR.
        LogDatabase.log("ChatApp", 6, "login: onFailure: " + th.toString());
        // Network failures also retry every 10 seconds.
        ChatAppLoginRetry retry = new ChatAppLoginRetry(this, 1);
        new Handler().postDelayed(retry, 10000L);
    }
}
