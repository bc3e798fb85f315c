/*
 * Opens the app-wide Room database on first construction and exposes its chat and message DAOs.
 * searchChats returns LiveData that re-runs a text search whenever the chats or chat_messages
 * tables change. insertMessage runs a MessageInsertTask on AppDatabase.executor and blocks for its
 * Long result.
 */
package app.chat.storage;

import android.app.Application;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import pl.beltavia.chatai.db.AppDatabase;
import pl.beltavia.chatai.db.ChatDao;
import pl.beltavia.chatai.db.ChatMessageDao;

import androidx.lifecycle.LiveData;
import androidx.room.Room;
import androidx.room.RoomSQLiteQuery;

public final class ChatRepository {
    public final ChatDao chatDao;
    public final ChatMessageDao messageDao;

    public ChatRepository(Application application) {
        // Checked again inside the lock, so two threads constructing repositories at once do not
        // both build a database.
        if (AppDatabase.instance == null) {
            synchronized (AppDatabase.class) {
                if (AppDatabase.instance == null) {
                    AppDatabase.instance = Room.databaseBuilder(application.getApplicationContext(), AppDatabase.class,
                            "database").build();
                }
            }
        }
        AppDatabase db = AppDatabase.instance;

        chatDao = db.chatDao();
        messageDao = db.messageDao();
    }

    public final LiveData searchChats(String query) {
        ChatDao dao = this.chatDao;
        // Each scalar subquery yields the chat's first type 1 or type 2 message by message_id. The
        // join and LIKE keep only chats that have some message containing the query. GROUP BY
        // collapses a chat that matches in several messages to one row, and the rows come newest
        // date first.
        RoomSQLiteQuery statement = acquire(1,
                "SELECT chats.*, (SELECT message FROM chat_messages WHERE chat_messages.chat_id = chats.chat_id AND type = 1 ORDER BY message_id ASC) AS question, (SELECT message FROM chat_messages WHERE chat_messages.chat_id = chats.chat_id AND type = 2 ORDER BY message_id ASC) AS answer FROM chats INNER JOIN chat_messages ON chat_messages.chat_id = chats.chat_id WHERE message LIKE '%' || ? || '%' GROUP BY chats.chat_id ORDER BY date DESC;");
        if (query == null) {
            // A null query binds NULL, so the LIKE pattern is NULL and no chat matches.
            statement.bindNull(1);
        } else {
            statement.bindString(1, query);
        }
        return dao.database.getInvalidationTracker().createLiveData(new String[]{"chat_messages", "chats"}, new ChatSearchQuery(dao, statement));
    }

    public final long insertMessage(MessageRecord message) {

        long messageId = 0;
        Future<Long> insertFuture = AppDatabase.executor.submit(new MessageInsertTask(this, message));
        try {
            // Blocks the calling thread until the task finishes. On interruption or a failed task
            // the stack trace is printed and 0 is returned.
            messageId = insertFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return messageId;
    }

    /** RoomSQLiteQuery.acquire with the argument count first, as searchChats passes it. */
    private static RoomSQLiteQuery acquire(int argumentCount, String sql) {
        return RoomSQLiteQuery.acquire(sql, argumentCount);
    }

}
