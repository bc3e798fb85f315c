package pl.beltavia.chatai.db;

import app.chat.storage.ChatEntityInsertAdapter;
import app.chat.storage.ChatStatement;

/**
 * The chats DAO: its statements, under the names ChatRepository, ChatInsertTask, ChatSearchQuery,
 * ChatDeleteTask and ChatDeleteByIdTask use. The queries run in those classes.
 */
public final class ChatDao {
    public Object database;
    public final Object insertAdapter;
    public Object idStatement;
    public Object keyStatement;

    /**
     * insertAdapter inserts chats, idStatement deletes a chat by id, and keyStatement updates a chat's summary.
     */
    public ChatDao(AppDatabase appDatabase) {
        this.database = appDatabase;
        this.insertAdapter = new ChatEntityInsertAdapter(this, appDatabase, 0);
        this.idStatement = new ChatStatement(this, appDatabase, 0);
        this.keyStatement = new ChatStatement(this, appDatabase, 1);
    }
}
