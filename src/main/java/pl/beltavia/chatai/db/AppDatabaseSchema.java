/*
 * Room's delegate for the chats database: createAllTables builds both tables, the chat_id index
 * and Room's master row, onValidateSchema reads the live tables and compares them with an expected
 * shape, and dropAllTables removes both tables. The expected shape must describe exactly what the
 * CREATE statements make, or an opened database is rejected.
 */
package pl.beltavia.chatai.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.room.util.TableInfo;
import androidx.room.RoomOpenHelper;

/** The schema of AppDatabase: the chats and chat_messages tables. */
public final class AppDatabaseSchema extends RoomOpenHelper.Delegate {
    public final RoomDatabase configuration;

    public AppDatabaseSchema(RoomDatabase configuration, int schemaVersion) {
        // schemaVersion is the version Room keeps for the file; AppDatabase_Impl passes 2.
        super(schemaVersion);
        this.configuration = configuration;
    }

    @Override
    public final void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`chat_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `summary` TEXT)");
        // ON DELETE CASCADE removes a chat's messages together with the chat, but only on a
        // connection where foreign keys are switched on, which AppDatabase_Impl's onOpen does.
        db.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`message_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `chat_id` INTEGER NOT NULL, `message` TEXT, `tokens` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`chat_id`) REFERENCES `chats`(`chat_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_chat_id` ON `chat_messages` (`chat_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here is the same string AppDatabase_Impl hands to
        // RoomOpenHelper, and the two must stay equal for an existing file to open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0c70ab9a92edff431ef5982f4740d97e')");
    }

    @Override
    public final ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        HashMap hashMap = new HashMap(3);
        // The Column arguments are name, type, not-null, primary-key position, default value and
        // origin; chat_id is the only key column, at position 1.
        hashMap.put("chat_id", new Column("chat_id", "INTEGER", true, 1, null, 1));
        hashMap.put("date", new Column("date", "INTEGER", true, 0, null, 1));
        hashMap.put("summary", new Column("summary", "TEXT", false, 0, null, 1));
        HashSet hashSet = new HashSet(0);
        HashSet hashSet2 = new HashSet(0);
        TableInfo expectedChats = new TableInfo("chats", hashMap, hashSet, hashSet2);
        TableInfo foundChats = TableInfo.read(db, "chats");
        // The chats table is checked first; if it differs, chat_messages is never read and the
        // failure message names only chats.
        if (expectedChats.equals(foundChats)) {
            HashMap hashMap2 = new HashMap(5);
            hashMap2.put("message_id", new Column("message_id", "INTEGER", true, 1, null, 1));
            hashMap2.put("type", new Column("type", "INTEGER", true, 0, null, 1));
            hashMap2.put("chat_id", new Column("chat_id", "INTEGER", true, 0, null, 1));
            hashMap2.put("message", new Column("message", "TEXT", false, 0, null, 1));
            // The default "0" matches DEFAULT 0 in the CREATE statement; a default present on only
            // one side fails validation.
            hashMap2.put("tokens", new Column("tokens", "INTEGER", true, 0, "0", 1));
            HashSet hashSet3 = new HashSet(1);
            // The arguments are table, on-delete, on-update, columns and referenced columns, which
            // matches ON DELETE CASCADE ON UPDATE NO ACTION in the CREATE statement.
            hashSet3.add(new ForeignKey("chats", "CASCADE", "NO ACTION", Arrays.asList("chat_id"), Arrays.asList("chat_id")));
            HashSet hashSet4 = new HashSet(1);
            hashSet4.add(new Index("index_chat_messages_chat_id", false, Arrays.asList("chat_id")));
            TableInfo expectedMessages = new TableInfo("chat_messages", hashMap2, hashSet3, hashSet4);
            TableInfo foundMessages = TableInfo.read(db, "chat_messages");
            if (expectedMessages.equals(foundMessages)) {
                return new ValidationResult(true, null);
            }
            return new ValidationResult(false, "chat_messages(pl.beltavia.chatai.db.ChatMessage).\n Expected:\n" + expectedMessages + "\n Found:\n" + foundMessages);
        }
        return new ValidationResult(false, "chats(pl.beltavia.chatai.db.Chat).\n Expected:\n" + expectedChats + "\n Found:\n" + foundChats);
    }

    @Override
    public final void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `chats`");
        db.execSQL("DROP TABLE IF EXISTS `chat_messages`");
    }

    /**
     * Nothing to do here: the owning database's open helper (AppDatabase_Impl) does the create and
     * open work, which needs RoomDatabase's protected members.
     */
    @Override
    public final void onCreate(SupportSQLiteDatabase db) {
    }

    /**
     * Left empty on purpose; foreign keys are switched on in AppDatabase_Impl's own onOpen
     * instead.
     */
    @Override
    public final void onOpen(SupportSQLiteDatabase db) {
    }
}
