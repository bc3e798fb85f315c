/*
 * Runnable that ChatAppApiCallback posts 10 s after a failed login; running it calls login on the
 * callback's app again.
 */
package app.chat;

import pl.beltavia.chatai.ChatApp;

public final class ChatAppLoginRetry implements Runnable
{
    public final int kind;
    public final ChatAppLoginCallback owner;

    public ChatAppLoginRetry(ChatAppLoginCallback chatAppApiCallback, int kind)
    {
        this.kind = kind;
        owner = chatAppApiCallback;
    }

    @Override
    public final void run()
    {
        int currentKind = kind;
        ChatAppLoginCallback callback = owner;
        switch (currentKind)
        {
            case 0:
            {
                ChatApp app = callback.app;
                ChatApp unusedInstance = ChatApp.instance;
                app.login();
                return;
            }
            default:
            {
                ChatApp app = callback.app;
                ChatApp unusedInstance = ChatApp.instance;
                app.login();
                return;
            }
        }
    }
}
