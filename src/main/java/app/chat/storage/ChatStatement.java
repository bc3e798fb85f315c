/*
 * Room shared statement whose SQL is chosen by kind. Kind 0 deletes a chat by chat_id and kind 1
 * sets a chat's summary. Any other value deletes logs older than a timestamp.
 */
package app.chat.storage;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * A shared statement of the chats or logs table, chosen by kind.
 */
public final class ChatStatement extends SharedSQLiteStatement {
    public final int kind;
    public final Object source;

    @Override
    public String createQuery() {
        switch (this.kind) {
            case 0:
                return "DELETE FROM chats WHERE chat_id = ?";
            case 1:
                // The binding order follows the placeholders: summary goes at index 1 and chat_id
                // at index 2.
                return "UPDATE chats SET summary = ? WHERE chat_id = ?";
            default:
                return "DELETE FROM logs WHERE timestamp < ?";
        }
    }

    public ChatStatement(Object source, RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
        this.source = source;
    }
}
