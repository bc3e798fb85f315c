/*
 * Runnable that ChatAppApiCallback posts 10 s after a failed device registration; running it calls
 * registerDevice on the callback's app.
 */
package app.chat;

import pl.beltavia.chatai.ChatApp;

public final class ChatAppRegisterRetry implements Runnable
{
    public final int kind;
    public final ChatAppRegisterCallback owner;

    public ChatAppRegisterRetry(ChatAppRegisterCallback chatAppApiCallback, int kind)
    {
        this.kind = kind;
        owner = chatAppApiCallback;
    }

    @Override
    public final void run()
    {
        int currentKind = kind;
        ChatAppRegisterCallback callback = owner;
        switch (currentKind)
        {
            case 0:
            {
                ChatApp app = callback.app;
                ChatApp unusedInstance = ChatApp.instance;
                app.registerDevice();
                return;
            }
            default:
            {
                ChatApp app = callback.app;
                ChatApp unusedInstance = ChatApp.instance;
                app.registerDevice();
                return;
            }
        }
    }
}
