/*
 * Writes each log row in its own transaction and reads the whole table back as LogEntry objects,
 * which LogDatabase's exportToFile turns into text.
 */
package pl.beltavia.chatai.log;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;

import app.chat.storage.ChatEntityInsertAdapter;

/**
 * The logs table: insert through the shared insert adapter (kind 2), and read all rows in order.
 */
public final class LogDao {
    public final LogDatabase database;
    public final ChatEntityInsertAdapter insertAdapter;

    public LogDao(LogDatabase database) {
        this.database = database;
        this.insertAdapter = new ChatEntityInsertAdapter(this, database, 2);
    }

    public final void insert(LogEntry entry) {
        // insert must run off the main thread; endTransaction in the finally block rolls the
        // transaction back if the adapter throws.
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            insertAdapter.insert(entry);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public final ArrayList<LogEntry> getAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM logs ORDER BY log_id ASC", 0);
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            // Column positions are looked up once by name; a missing column throws instead of
            // reading the wrong field.
            int indexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "log_id");
            int indexOfTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
            int indexOfLevel = CursorUtil.getColumnIndexOrThrow(cursor, "level");
            int indexOfTag = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
            int indexOfMessage = CursorUtil.getColumnIndexOrThrow(cursor, "message");
            // The list is sized to the row count so it does not grow while it fills.
            ArrayList<LogEntry> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Tag and message may be null in the table and stay null here. The id is not a
                // constructor argument, so it is set afterwards.
                LogEntry entry = new LogEntry(cursor.getLong(indexOfTimestamp), cursor.getInt(indexOfLevel),
                        cursor.isNull(indexOfTag) ? null : cursor.getString(indexOfTag),
                        cursor.isNull(indexOfMessage) ? null : cursor.getString(indexOfMessage));
                entry.id = cursor.getLong(indexOfId);
                result.add(entry);
            }
            return result;
        } finally {
            // Closes the cursor and returns the query to Room's pool, even when reading throws.
            cursor.close();
            query.release();
        }
    }
}
