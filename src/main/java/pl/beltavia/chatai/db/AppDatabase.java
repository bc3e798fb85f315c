package pl.beltavia.chatai.db;

import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The database of chats and their messages ("database"). ChatRepository builds the one instance.
 */
public abstract class AppDatabase extends RoomDatabase {
    /**
     * Volatile, so every thread that reads it sees a fully built instance.
     */
    public static volatile AppDatabase instance;
    /**
     * Runs every write (chat and message inserts, summary, message update, chat delete) on one
     * thread, in the order they are handed in.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Implemented by AppDatabase_Impl, which creates each DAO once.
     */
    public abstract ChatDao chatDao();

    public abstract ChatMessageDao messageDao();
}
