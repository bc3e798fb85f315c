package app.chat.storage;

import android.app.Application;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import pl.beltavia.chatai.db.AppDatabase;

import x0.c0_2;
import x0.e0_2;
import x0.z_2;

public final class ChatRepository {
    public final ScriptInterpreter chatDao;
    public final VariableScope messageDao;

    public ChatRepository(Application application) {
        // Double-checked lazy creation: one AppDatabase per process, built under the class lock
        // only when none exists yet.
        if (AppDatabase.instance == null) {
            synchronized (AppDatabase.class) {
                if (AppDatabase.instance == null) {
                    AppDatabase.instance = (AppDatabase) o2.a_2.q(application.getApplicationContext(), AppDatabase.class,
                            "database").a();
                }
            }
        }
        AppDatabase db = AppDatabase.instance;

        chatDao = db.chatDao();
        messageDao = db.messageDao();
    }

    public final e0_2 searchChats(String query) {
        ScriptInterpreter dao = this.chatDao;
        // The first subquery gives the first type 1 message as question and the second the first
        // type 2 message as answer. GROUP BY gives one row per chat even when several messages
        // match.
        c0_2 statement = c0_2.a(1,
                "SELECT chats.*, (SELECT message FROM chat_messages WHERE chat_messages.chat_id = chats.chat_id AND type = 1 ORDER BY message_id ASC) AS question, (SELECT message FROM chat_messages WHERE chat_messages.chat_id = chats.chat_id AND type = 2 ORDER BY message_id ASC) AS answer FROM chats INNER JOIN chat_messages ON chat_messages.chat_id = chats.chat_id WHERE message LIKE '%' || ? || '%' GROUP BY chats.chat_id ORDER BY date DESC;");
        if (query == null) {
            statement.B(1);
        } else {
            statement.o(1, query);
        }
        // Listing both tables ties the observable result to changes in either one.
        return ((z_2) dao.database).e.b(new String[]{"chat_messages", "chats"}, new ChatQueryTask(dao, 2, statement));
    }

    /**
     * Blocks the caller until the executor finishes the insert. On interruption or failure the
     * error is only printed and 0 is returned, so 0 means no id.
     */
    public final long insertMessage(MessageRecord message) {

        long messageId = 0;
        Future<Long> insertFuture = AppDatabase.executor.submit(new ChatQueryTask(this, 1, message));
        try {
            messageId = insertFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return messageId;
    }

}
