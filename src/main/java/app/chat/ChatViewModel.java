package app.chat;

import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.chat.storage.ChatQueryTask;
import app.chat.storage.ChatRecord;
import app.chat.storage.ChatRepository;
import app.chat.storage.MessageRecord;
import app.chat.storage.VariableScope;
import pl.beltavia.chatai.db.AppDatabase;
import speech.TtsController;

/**
 * Holds the current chat's messages, per-message UI flags, streaming state and text-to-speech.
 */
public final class ChatViewModel extends androidx.lifecycle.r0_2 {

    public boolean busy = false;
    public final androidx.lifecycle.a0_2 messagesLiveData = new androidx.lifecycle.a0_2();
    public final HashMap messageStates = new HashMap();
    public PurchaseHandler streamCall;
    public long currentChatId = -1L;
    public String userId;
    public ChatRepository dao;
    public final androidx.lifecycle.c0_2 chatIdLive = new androidx.lifecycle.c0_2();
    public final TtsController speaker = new TtsController(this.chatIdLive);
    public MessageRecord currentMessage;
    public final Handler handler = new Handler();
    public boolean loading = false;
    public x0.e0_2 messagesSource;

    // releases text-to-speech
    @Override
    public final void b() {
        TtsController speaker = this.speaker;
        TextToSpeech tts = (TextToSpeech) speaker.tts;
        if (tts != null) {
            tts.stop();
            ((TextToSpeech) speaker.tts).shutdown();
        }
    }

    public void loadChatId() {

        // Creates a new chat record and blocks until the database executor returns its id.
        ChatRecord create = new ChatRecord(System.currentTimeMillis());
        ChatRepository chatRepository = this.dao;

        chatRepository.getClass();
        Future<Long> future = AppDatabase.executor.submit(new ChatQueryTask(chatRepository, 0, create));
        long id = 0;
        try {
            id = future.get().longValue();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        this.currentChatId = id;
        observeMessages();
    }

    public void clearCurrent() {
        // Pending callbacks are removed first so no queued update runs after the message is
        // finalized.
        this.handler.removeCallbacksAndMessages(null);
        MessageRecord record = this.currentMessage;
        if (record == null) {
            return;
        }
        UsageFlags flags = (UsageFlags) this.messageStates.get(record.messageId);
        // Assumes a state entry exists for the current message; a missing entry throws.
        flags.streaming = false;
        flags.typing = false;

        ChatRepository chatRepository = this.dao;
        MessageRecord currentMessage = this.currentMessage;
        chatRepository.getClass();
        AppDatabase.executor.execute(new d.p0_2(chatRepository, 27, currentMessage));
        this.currentMessage = null;
    }

    public String joinMessages() {

        String content = "";
        Iterator iter = ((List) this.messagesLiveData.d()).iterator();
        while (iter.hasNext()) {
            // Each message, including the last, is followed by a "--" separator line; a null
            // message appears as "null".
            content = content + ((MessageRecord) iter.next()).message + "\n--\n";
        }
        return content;
    }

    public void observeMessages() {
        x0.e0_2 previousSource = this.messagesSource;
        androidx.lifecycle.a0_2 mediator = this.messagesLiveData;
        // The previous source is detached first so the mediator never follows two chats at once.
        if (previousSource != null) {
            androidx.lifecycle.z_2 removed = (androidx.lifecycle.z_2) mediator.l.i(previousSource);
            if (removed != null) {
                removed.o.j(removed);
            }
        }
        ChatRepository dao = this.dao;
        long chatId = this.currentChatId;
        VariableScope messageDao = dao.messageDao;
        messageDao.getClass();
        x0.c0_2 query = x0.c0_2.a(1, "SELECT * FROM chat_messages WHERE chat_id = ? ORDER BY message_id ASC");
        query.q(1, chatId);
        this.messagesSource = ((x0.z_2) messageDao.parent).e.b(new String[]{"chat_messages"}, new ChatQueryTask(messageDao, 3, query));

        j0.b_2 observer = new j0.b_2(22, mediator);
        androidx.lifecycle.z_2 shClass = new androidx.lifecycle.z_2(this.messagesSource, observer);
        androidx.lifecycle.z_2 shClass2 = (androidx.lifecycle.z_2) mediator.l.d(this.messagesSource, shClass);
        // Adding the same source with another observer is rejected.
        if (shClass2 != null && shClass2.p != observer) {
            throw new IllegalArgumentException("This source was already added with the different observer");
        }
        // Starts observing right away only when the mediator already has active observers.
        if (shClass2 == null && (mediator.c > 0)) {
            shClass.a();
        }
    }

    public UsageFlags getState(long idx) {
        return (UsageFlags) this.messageStates.get(idx);
    }
}
