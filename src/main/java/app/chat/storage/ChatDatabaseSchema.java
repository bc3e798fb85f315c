/*
 * Creates and checks the tables of one of two table sets, picked by version: 0 is the chat set,
 * chats plus chat_messages with an index and a cascading foreign key, and any other value is the
 * logs table. createTables runs the DDL and then writes an identity hash into Room's
 * room_master_table, in row 42. validateSchema builds the expected layout in memory, reads the
 * live one with TableSchema.read and compares them table by table. It returns a failed
 * ValidationResult that names the first table that does not match.
 */
package app.chat.storage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import database.SqlDatabase;
import persistence.Database;
import persistence.ValidationResult;
import schema.ColumnSchema;
import schema.ForeignKeySchema;
import schema.IndexSchema;
import schema.TableSchema;
import sqlite.OpenHelperDelegate;

public final class ChatDatabaseSchema extends OpenHelperDelegate {
    /**
     * Selects the table set, and is kept apart from the schema version handed to the superclass.
     */
    public final int version;
    public final Database configuration;

    public ChatDatabaseSchema(Database configuration, int schemaVersion, int version) {
        super(schemaVersion);
        this.version = version;
        this.configuration = configuration;
    }

    @Override
    public final void createTables(SqlDatabase db) {
        switch (this.version) {
            case 0:
                db.execSql("CREATE TABLE IF NOT EXISTS `chats` (`chat_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `summary` TEXT)");
                // ON DELETE CASCADE means that deleting a chats row also deletes its messages, and
                // tokens takes 0 when an insert leaves it out.
                db.execSql("CREATE TABLE IF NOT EXISTS `chat_messages` (`message_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `chat_id` INTEGER NOT NULL, `message` TEXT, `tokens` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`chat_id`) REFERENCES `chats`(`chat_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSql("CREATE INDEX IF NOT EXISTS `index_chat_messages_chat_id` ON `chat_messages` (`chat_id`)");
                db.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row with id 42, so running creation again
                // overwrites that row and never adds a second one.
                db.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0c70ab9a92edff431ef5982f4740d97e')");
                break;
            default:
                db.execSql("CREATE TABLE IF NOT EXISTS `logs` (`log_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `level` INTEGER NOT NULL, `tag` TEXT, `message` TEXT)");
                db.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5d4d0c540705e67db0f9c5cd95242225')");
                break;
        }
    }

    @Override
    public final ValidationResult validateSchema(SqlDatabase db) {
        switch (this.version) {
            case 0:
                HashMap hashMap = new HashMap(3);
                // Each ColumnSchema mirrors the DDL: the boolean is true exactly for the NOT NULL
                // columns, and the fourth argument is 1 only for the primary key, which is chat_id
                // here.
                hashMap.put("chat_id", new ColumnSchema("chat_id", "INTEGER", true, 1, null, 1));
                hashMap.put("date", new ColumnSchema("date", "INTEGER", true, 0, null, 1));
                hashMap.put("summary", new ColumnSchema("summary", "TEXT", false, 0, null, 1));
                // chats declares no foreign keys or indices, so both of these sets stay empty.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableSchema expectedChats = new TableSchema("chats", hashMap, hashSet, hashSet2);
                TableSchema foundChats = TableSchema.read(db, "chats");
                // chat_messages is checked only after chats matches, so a result reports at most
                // one mismatching table.
                if (expectedChats.equals(foundChats)) {
                    HashMap hashMap2 = new HashMap(5);
                    hashMap2.put("message_id", new ColumnSchema("message_id", "INTEGER", true, 1, null, 1));
                    hashMap2.put("type", new ColumnSchema("type", "INTEGER", true, 0, null, 1));
                    hashMap2.put("chat_id", new ColumnSchema("chat_id", "INTEGER", true, 0, null, 1));
                    hashMap2.put("message", new ColumnSchema("message", "TEXT", false, 0, null, 1));
                    // The default is given as the string "0" to match the DEFAULT 0 clause in the
                    // DDL.
                    hashMap2.put("tokens", new ColumnSchema("tokens", "INTEGER", true, 0, "0", 1));
                    HashSet hashSet3 = new HashSet(1);
                    // The arguments follow the DDL in this order: the referenced table, the
                    // on-delete action (CASCADE), the on-update action (NO ACTION), then the local
                    // and the referenced columns.
                    hashSet3.add(new ForeignKeySchema("chats", "CASCADE", "NO ACTION", Arrays.asList("chat_id"), Arrays.asList("chat_id")));
                    HashSet hashSet4 = new HashSet(1);
                    // The index is non-unique and sorts chat_id ascending, as the CREATE INDEX
                    // statement above creates it.
                    hashSet4.add(new IndexSchema("index_chat_messages_chat_id", false, Arrays.asList("chat_id"), Arrays.asList("ASC")));
                    TableSchema expectedMessages = new TableSchema("chat_messages", hashMap2, hashSet3, hashSet4);
                    TableSchema foundMessages = TableSchema.read(db, "chat_messages");
                    if (expectedMessages.equals(foundMessages)) {
                        // A null message together with true marks success.
                        return new ValidationResult(null, true);
                    }
                    // The message embeds both the expected and the found layout, so a mismatch can
                    // be diagnosed from the text alone.
                    return new ValidationResult("chat_messages(pl.beltavia.chatai.db.ChatMessage).\n Expected:\n" + expectedMessages + "\n Found:\n" + foundMessages, false);
                }
                return new ValidationResult("chats(pl.beltavia.chatai.db.Chat).\n Expected:\n" + expectedChats + "\n Found:\n" + foundChats, false);
            default:
                HashMap hashMap3 = new HashMap(5);
                hashMap3.put("log_id", new ColumnSchema("log_id", "INTEGER", true, 1, null, 1));
                hashMap3.put("timestamp", new ColumnSchema("timestamp", "INTEGER", true, 0, null, 1));
                hashMap3.put("level", new ColumnSchema("level", "INTEGER", true, 0, null, 1));
                hashMap3.put("tag", new ColumnSchema("tag", "TEXT", false, 0, null, 1));
                hashMap3.put("message", new ColumnSchema("message", "TEXT", false, 0, null, 1));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(0);
                TableSchema expectedLogs = new TableSchema("logs", hashMap3, hashSet5, hashSet6);
                TableSchema foundLogs = TableSchema.read(db, "logs");
                if (expectedLogs.equals(foundLogs)) {
                    return new ValidationResult(null, true);
                }
                return new ValidationResult("logs(pl.beltavia.chatai.log.LogEntry).\n Expected:\n" + expectedLogs + "\n Found:\n" + foundLogs, false);
        }
    }
}
