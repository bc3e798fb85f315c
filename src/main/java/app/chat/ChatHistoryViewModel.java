/*
 * Holds a chats LiveData and a ChatRepository; both are public and assigned from outside.
 */
package app.chat;

import app.chat.storage.ChatRepository;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

public final class ChatHistoryViewModel extends ViewModel
{
    public LiveData chats;
    public ChatRepository repository;
}
