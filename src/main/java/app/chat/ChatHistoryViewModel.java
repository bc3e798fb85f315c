package app.chat;

import app.chat.storage.ChatRepository;
import data.DataRepository;

/**
 * Holds the data and chat repositories for the history screen.
 */
public final class ChatHistoryViewModel extends androidx.lifecycle.r0_2
{
    public DataRepository dataRepository;
    public ChatRepository chatRepository;
}
