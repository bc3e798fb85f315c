/*
 * Each DAO is created on its first request and then reused, with double-checked locking on the
 * database instance. clearAllTables empties both tables inside one transaction, then checkpoints
 * and compacts the file.
 */
package pl.beltavia.chatai.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * What Room's annotation processor would generate for AppDatabase (Room.databaseBuilder loads it by
 * name): the open helper on AppDatabaseSchema (the chats schema), foreign keys switched on at each
 * open so deleting a chat cascades to its messages, and the invalidation tracker of both tables.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private volatile ChatDao chatDao;
    private volatile ChatMessageDao messageDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 and this hash must match what AppDatabaseSchema declares and writes. The
        // anonymous subclass runs Room's own work first and then every registered
        // RoomDatabase.Callback.
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new AppDatabaseSchema(this, 2),
                "0c70ab9a92edff431ef5982f4740d97e") {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                super.onCreate(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback c : mCallbacks) {
                        c.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                super.onOpen(db);
                mDatabase = db;
                db.execSQL("PRAGMA foreign_keys = ON");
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
        // The empty maps mean no shadow tables and no views; only the two named tables are watched
        // for changes.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "chats", "chat_messages");
    }

    @Override
    public void clearAllTables() {
        // This throws if clearAllTables is called on the main thread.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            // Foreign-key checks are deferred to commit, so the order of the two deletes cannot
            // make the transaction fail halfway.
            db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            db.execSQL("DELETE FROM `chats`");
            db.execSQL("DELETE FROM `chat_messages`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // The write-ahead log is checkpointed first, and VACUUM runs only when no outer
            // transaction is open, because SQLite refuses VACUUM inside a transaction.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ChatDao chatDao() {
        // Because the field is volatile, this unlocked read can return a DAO that another thread
        // built. Only a null result takes the lock and checks again, so two threads never end up
        // with different DAOs.
        if (chatDao != null) {
            return chatDao;
        }
        synchronized (this) {
            if (chatDao == null) {
                chatDao = new ChatDao(this);
            }
            return chatDao;
        }
    }

    @Override
    public ChatMessageDao messageDao() {
        if (messageDao != null) {
            return messageDao;
        }
        synchronized (this) {
            if (messageDao == null) {
                messageDao = new ChatMessageDao(this);
            }
            return messageDao;
        }
    }
}
