/*
 * Describes the logs table to Room's open helper: it creates that table and Room's master table,
 * checks an opened database against the expected columns, and drops the table. LogDatabase_Impl
 * builds it with schema version 1 and hands it to a RoomOpenHelper, which calls these methods as
 * the file is created, opened or validated. Its onCreate and onOpen hooks stay empty, because
 * LogDatabase_Impl's own open helper does that work.
 */
package pl.beltavia.chatai.log;

import java.util.HashMap;
import java.util.HashSet;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo;
import androidx.room.RoomOpenHelper;

/** The schema of LogDatabase: the logs table. */
public final class LogDatabaseSchema extends RoomOpenHelper.Delegate {
    public final RoomDatabase configuration;

    /**
     * schemaVersion goes straight to the Delegate base class; LogDatabase_Impl passes 1.
     */
    public LogDatabaseSchema(RoomDatabase configuration, int schemaVersion) {
        super(schemaVersion);
        this.configuration = configuration;
    }

    @Override
    public final void createAllTables(SupportSQLiteDatabase db) {
        // Because log_id autoincrements, inserted rows get increasing ids, and tag and message are
        // the only nullable columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `logs` (`log_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `level` INTEGER NOT NULL, `tag` TEXT, `message` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row, and the hash must equal the one LogDatabase_Impl
        // gives RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5d4d0c540705e67db0f9c5cd95242225')");
    }

    /**
     * Compares the live logs table to the expected shape. The failure message carries both the
     * expected and the found schema.
     */
    @Override
    public final ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column gives the name, type, not-null flag and primary-key position (1 for log_id,
        // 0 for the rest), matching the CREATE TABLE statement above.
        HashMap hashMap3 = new HashMap(5);
        hashMap3.put("log_id", new Column("log_id", "INTEGER", true, 1, null, 1));
        hashMap3.put("timestamp", new Column("timestamp", "INTEGER", true, 0, null, 1));
        hashMap3.put("level", new Column("level", "INTEGER", true, 0, null, 1));
        hashMap3.put("tag", new Column("tag", "TEXT", false, 0, null, 1));
        hashMap3.put("message", new Column("message", "TEXT", false, 0, null, 1));
        // The table declares no foreign keys and no indices, so these sets stay empty and any
        // found on disk make the check fail.
        HashSet hashSet5 = new HashSet(0);
        HashSet hashSet6 = new HashSet(0);
        TableInfo expectedLogs = new TableInfo("logs", hashMap3, hashSet5, hashSet6);
        TableInfo foundLogs = TableInfo.read(db, "logs");
        if (expectedLogs.equals(foundLogs)) {
            return new ValidationResult(true, null);
        }
        return new ValidationResult(false, "logs(pl.beltavia.chatai.log.LogEntry).\n Expected:\n" + expectedLogs + "\n Found:\n" + foundLogs);
    }

    @Override
    public final void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `logs`");
    }

    /**
     * Nothing to do here: the owning database's open helper (LogDatabase_Impl) does the create and
     * open work, which needs RoomDatabase's protected members.
     */
    @Override
    public final void onCreate(SupportSQLiteDatabase db) {
    }

    @Override
    public final void onOpen(SupportSQLiteDatabase db) {
    }
}
