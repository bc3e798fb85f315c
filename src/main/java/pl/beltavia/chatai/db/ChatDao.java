package pl.beltavia.chatai.db;

import app.chat.storage.ChatEntityInsertAdapter;
import app.chat.storage.ChatStatement;

/**
 * The chats DAO: its statements, under the names ChatRepository, ChatInsertTask, ChatSearchQuery,
 * ChatDeleteTask and ChatDeleteByIdTask use. The queries run in those classes.
 */
public final class ChatDao {
    public AppDatabase database;
    public final ChatEntityInsertAdapter insertAdapter;
    public ChatStatement deleteStatement;
    public ChatStatement summaryStatement;

    /**
     * insertAdapter inserts chats, deleteStatement deletes a chat by id, and summaryStatement updates a chat's summary.
     */
    public ChatDao(AppDatabase appDatabase) {
        this.database = appDatabase;
        // Kind 0 of the shared insert adapter is the chats insert. Messages use kind 1 and logs
        // kind 2.
        this.insertAdapter = new ChatEntityInsertAdapter(this, appDatabase, 0);
        // Kinds 0 and 1 pick the delete and the summary update statement.
        this.deleteStatement = new ChatStatement(this, appDatabase, 0);
        this.summaryStatement = new ChatStatement(this, appDatabase, 1);
    }
}
