package pl.beltavia.chatai.db;

import androidx.room.RoomDatabase;

import app.chat.storage.ChatEntityInsertAdapter;
import app.chat.storage.ChatMessageUpdater;

/**
 * The chat_messages DAO: its statements, under the names MessageInsertTask, MessageListQuery,
 * ChatViewModel and ChatMessageUpdateTask use. evaluator inserts a message, variables updates a whole
 * message row and readOnly deletes a message by id.
 */
public final class ChatMessageDao {
    public final Object parent;
    public final Object evaluator;
    public final Object variables;
    public Object readOnly;

    /**
     * Built once per database by AppDatabase_Impl.messageDao. The kinds pick the statement each
     * helper runs.
     */
    public ChatMessageDao(RoomDatabase database) {
        this.parent = database;
        this.evaluator = new ChatEntityInsertAdapter(this, database, 1);
        this.variables = new ChatMessageUpdater(database, 0);
        this.readOnly = new ChatMessageUpdater(database, 1);
    }
}
