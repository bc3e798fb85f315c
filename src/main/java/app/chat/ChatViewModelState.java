package app.chat;

import androidx.lifecycle.ViewModel;

import app.data.Repository;
import app.store.ChatRepository;

public final class ChatViewModelState extends ViewModel {

    public Repository repository;
    public ChatRepository settings;
}
