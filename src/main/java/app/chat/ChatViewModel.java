/*
 * Holds the state of one open chat: the current chat id, the Room-backed message list, per-message
 * display flags keyed by message id, the text-to-speech controller and the stream request in
 * flight. createChat inserts a chat row and then calls observeMessages, which swaps the mediator's
 * source to a query for that chat id. clearCurrent finishes the message being answered by clearing
 * its flags and saving it on the database executor.
 */
package app.chat;

import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.chat.storage.ChatInsertTask;
import app.chat.storage.MessageListQuery;
import app.chat.storage.ChatRecord;
import app.chat.storage.ChatRepository;
import app.chat.storage.MessageRecord;
import app.chat.storage.ChatMessageUpdateTask;
import pl.beltavia.chatai.db.AppDatabase;
import pl.beltavia.chatai.db.ChatMessageDao;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import speech.TtsController;

public final class ChatViewModel extends ViewModel {

    public boolean busy = false;
    public final MediatorLiveData messagesLiveData = new MediatorLiveData();
    /**
     * Maps a message id to its UsageFlags; getState fills entries on demand.
     */
    public final HashMap messageStates = new HashMap();
    public MultiListener streamCall;
    /**
     * Stays -1 until a chat is created or assigned; observeMessages queries with whatever value it
     * holds.
     */
    public long currentChatId = -1L;
    public String userId;
    public ChatRepository dao;
    public final MutableLiveData chatIdLive = new MutableLiveData();
    public final TtsController speaker = new TtsController(this.chatIdLive);
    public MessageRecord currentMessage;
    /**
     * Created without a looper, so it posts to the looper of the thread that builds the view
     * model; clearCurrent drops all of its pending posts.
     */
    public final Handler handler = new Handler();
    public boolean readAnswers = false;
    public LiveData messagesSource;

    // releases text-to-speech
    @Override
    public final void onCleared() {
        TtsController speaker = this.speaker;
        TextToSpeech tts = (TextToSpeech) speaker.tts;
        if (tts != null) {
            // Speech is stopped before the engine is shut down.
            tts.stop();
            ((TextToSpeech) speaker.tts).shutdown();
        }
    }

    public void createChat() {

        ChatRecord create = new ChatRecord(System.currentTimeMillis());
        ChatRepository chatRepository = this.dao;

        chatRepository.getClass();
        // Blocks the calling thread until the insert on the database executor returns the new row
        // id.
        Future<Long> future = AppDatabase.executor.submit(new ChatInsertTask(chatRepository, create));
        long id = 0;
        try {
            id = future.get().longValue();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        this.currentChatId = id;
        // Must follow the id assignment, since the query binds currentChatId.
        observeMessages();
    }

    public void clearCurrent() {
        // Pending posts are dropped even when there is no current message.
        this.handler.removeCallbacksAndMessages(null);
        MessageRecord record = this.currentMessage;
        if (record == null) {
            return;
        }
        UsageFlags flags = (UsageFlags) this.messageStates.get(record.messageId);
        flags.partial = false;
        flags.loading = false;

        ChatRepository chatRepository = this.dao;
        MessageRecord currentMessage = this.currentMessage;
        chatRepository.getClass();
        // The record is saved after its flags are cleared, and the field is nulled only after the
        // task has captured the record.
        AppDatabase.executor.execute(new ChatMessageUpdateTask(chatRepository, currentMessage));
        this.currentMessage = null;
    }

    public String joinMessages() {

        String content = "";
        Iterator iter = ((List) this.messagesLiveData.getValue()).iterator();
        while (iter.hasNext()) {
            // Each message is followed by the separator, e.g. messages a and b give a, separator,
            // b, separator; an empty list gives an empty string.
            content = content + ((MessageRecord) iter.next()).message + "\n--\n";
        }
        return content;
    }

    public void observeMessages() {
        LiveData previousSource = this.messagesSource;
        MediatorLiveData mediator = this.messagesLiveData;
        if (previousSource != null) {
            // Detaching the old source keeps the previous chat's rows from reaching the mediator.
            mediator.removeSource(previousSource);
        }
        ChatRepository dao = this.dao;
        long chatId = this.currentChatId;
        ChatMessageDao messageDao = dao.messageDao;
        messageDao.getClass();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM chat_messages WHERE chat_id = ? ORDER BY message_id ASC", 1);
        query.bindLong(1, chatId);
        this.messagesSource = ((RoomDatabase) messageDao.parent).getInvalidationTracker().createLiveData(new String[]{"chat_messages"}, new MessageListQuery(messageDao, query));

        // Adding the same source with another observer is rejected.
        // Starts observing right away only when the mediator already has active observers.
        mediator.addSource(this.messagesSource, mediator::setValue);
    }

    public UsageFlags getState(long idx) {
        // A message without an entry (a question, an answer of a reopened chat) gets default flags.
        return (UsageFlags) this.messageStates.computeIfAbsent(idx, key -> new UsageFlags());
    }
}
