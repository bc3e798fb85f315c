/*
 * Opens the logs database through a RoomOpenHelper that wraps LogDatabaseSchema. It runs the
 * registered Room callbacks on create and open, tracks changes to the logs table, and hands out
 * one shared LogDao. The open callback stores the database and starts the invalidation tracker
 * before user callbacks see it.
 */
package pl.beltavia.chatai.log;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * What Room's annotation processor would generate for LogDatabase (Room.databaseBuilder loads it by
 * name): the open helper on LogDatabaseSchema (the logs schema) and the invalidation tracker.
 */
public final class LogDatabase_Impl extends LogDatabase {
    /**
     * This field is volatile so the double-checked locking in logDao() publishes a fully built
     * LogDao to other threads.
     */
    private volatile LogDao logDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 and this identity hash must agree with LogDatabaseSchema, whose
        // createAllTables writes the same hash.
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new LogDatabaseSchema(this, 1),
                "5d4d0c540705e67db0f9c5cd95242225") {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                super.onCreate(db);
                // mCallbacks is null when the builder registered no callbacks.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback c : mCallbacks) {
                        c.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                super.onOpen(db);
                // mDatabase and the tracker are set before user callbacks run, so a callback can
                // already query through Room.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback c : mCallbacks) {
                        c.onOpen(db);
                    }
                }
            }
        };
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context).name(configuration.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "logs");
    }

    @Override
    public void clearAllTables() {
        // This throws on the main thread unless the builder allowed main-thread queries.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `logs`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // This runs after the transaction ends. The checkpoint folds the WAL into the main
            // file, then VACUUM shrinks it; SQLite refuses VACUUM inside a transaction.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public LogDao logDao() {
        if (logDao != null) {
            return logDao;
        }
        synchronized (this) {
            // The field is checked again under the lock, because another thread may have created
            // the DAO after the first check.
            if (logDao == null) {
                logDao = new LogDao(this);
            }
            return logDao;
        }
    }
}
