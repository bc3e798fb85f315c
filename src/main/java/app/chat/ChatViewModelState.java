/*
 * ViewModel that only holds a LiveData and a ChatRepository so they outlive configuration changes.
 */
package app.chat;

import androidx.lifecycle.ViewModel;

import androidx.lifecycle.LiveData;
import app.chat.storage.ChatRepository;

public final class ChatViewModelState extends ViewModel {

    public LiveData repository;
    public ChatRepository settings;
}
