/*
 * Binds chat, message or log entities into Room insert statements, with kind choosing both the
 * entity class and the INSERT text: 0 for ChatRecord, 1 for MessageRecord and any other value for
 * LogEntry. createQuery supplies the SQL, and bind fills its placeholders in column order for each
 * entity. A null string is bound as SQL NULL and never passed to bindString.
 */
package app.chat.storage;

import pl.beltavia.chatai.log.LogEntry;
import androidx.room.RoomDatabase;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ChatEntityInsertAdapter extends EntityInsertionAdapter {
    public final int kind;
    public final Object owner;

    @Override
    public final void bind(SupportSQLiteStatement statement, Object entity) {
        switch (this.kind) {
            case 0:
                ChatRecord chatRecord = (ChatRecord) entity;
                // nullif in the query turns an id of 0 into NULL, so SQLite assigns the next
                // autoincrement id.
                statement.bindLong(1, chatRecord.chatId);
                statement.bindLong(2, chatRecord.date);
                String str = chatRecord.summary;
                if (str == null) {
                    statement.bindNull(3);
                    return;
                } else {
                    statement.bindString(3, str);
                    return;
                }
            case 1:
                MessageRecord messageRecord = (MessageRecord) entity;
                statement.bindLong(1, messageRecord.messageId);
                statement.bindLong(2, messageRecord.type);
                statement.bindLong(3, messageRecord.chatId);
                String str2 = messageRecord.message;
                if (str2 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, str2);
                }
                // tokens is a primitive, so it is always bound, even when it is 0.
                statement.bindLong(5, messageRecord.tokens);
                return;
            default:
                LogEntry logRecord = (LogEntry) entity;
                statement.bindLong(1, logRecord.id);
                statement.bindLong(2, logRecord.timestamp);
                statement.bindLong(3, logRecord.level);
                String str3 = logRecord.tag;
                if (str3 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, str3);
                }
                String str4 = logRecord.message;
                if (str4 == null) {
                    statement.bindNull(5);
                    return;
                } else {
                    statement.bindString(5, str4);
                    return;
                }
        }
    }

    public ChatEntityInsertAdapter(Object owner, RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final String createQuery() {
        switch (this.kind) {
            case 0:
                // OR ABORT makes a constraint clash, such as a reused nonzero id, fail the
                // statement and leave the stored row as it was.
                return "INSERT OR ABORT INTO `chats` (`chat_id`,`date`,`summary`) VALUES (nullif(?, 0),?,?)";
            case 1:
                return "INSERT OR ABORT INTO `chat_messages` (`message_id`,`type`,`chat_id`,`message`,`tokens`) VALUES (nullif(?, 0),?,?,?,?)";
            default:
                return "INSERT OR ABORT INTO `logs` (`log_id`,`timestamp`,`level`,`tag`,`message`) VALUES (nullif(?, 0),?,?,?,?)";
        }
    }
}
