/*
 * Runs a shared Room statement on chat_messages: kind 0 rewrites a whole message row by id, and
 * any other kind deletes one row by id. updateMessage acquires the statement, binds the six
 * parameters of the UPDATE, executes it and releases it.
 */
package app.chat.storage;

import java.util.Objects;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.SharedSQLiteStatement;

public final class ChatMessageUpdater extends SharedSQLiteStatement {
    public final int kind;

    public ChatMessageUpdater(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
        // A null database is rejected for every kind except 1.
        if (kind != 1) {
            Objects.requireNonNull(database, "database");
        }
    }

    public final void updateMessage(MessageRecord messageRecord) {
        SupportSQLiteStatement statement = acquire();
        try {
            statement.bindLong(1, messageRecord.messageId);
            statement.bindLong(2, messageRecord.type);
            statement.bindLong(3, messageRecord.chatId);
            String str = messageRecord.message;
            if (str == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, str);
            }
            statement.bindLong(5, messageRecord.tokens);
            // The sixth parameter is the WHERE id, the same messageId that the SET list binds, so
            // the row keeps its id.
            statement.bindLong(6, messageRecord.messageId);
            statement.executeUpdateDelete();
        } finally {
            // Releasing in finally returns the shared statement even when binding or execution
            // throws.
            release(statement);
        }
    }

    @Override
    public final String createQuery() {
        switch (this.kind) {
            case 0:
                return "UPDATE OR ABORT `chat_messages` SET `message_id` = ?,`type` = ?,`chat_id` = ?,`message` = ?,`tokens` = ? WHERE `message_id` = ?";
            default:
                return "DELETE FROM chat_messages WHERE message_id = ?";
        }
    }
}
