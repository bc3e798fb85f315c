/*
 * Each log call prints to logcat at once and queues an insert on a single-thread executor, so rows
 * land in call order. exportToFile reads all rows back and writes them as text lines, and zip
 * packs files into one archive. The database is a singleton, built on first use and tied to the
 * application context.
 */
package pl.beltavia.chatai.log;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.beltavia.chatai.ChatApp;

/**
 * The app's own log: every line goes to logcat and into the "logs" table (schema: LogDatabaseSchema),
 * which the settings screen exports, zips and mails.
 */
public abstract class LogDatabase extends RoomDatabase {
    public static volatile LogDatabase instance;
    /** One thread, so log rows are written in call order and the export sees all earlier rows. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** The application context the instance was built for. */
    public Context appContext;

    public abstract LogDao logDao();

    /**
     * The instance is built for the application context rather than the caller's context, so it
     * does not hold on to an activity.
     */
    public static LogDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        LogDatabase db = instance;
        // In the common case the cached instance is returned without locking. A missing instance,
        // or one made for another application context, is rebuilt under the class lock after a
        // second check.
        if (db == null || db.appContext != appContext) {
            synchronized (LogDatabase.class) {
                db = instance;
                if (db == null || db.appContext != appContext) {
                    db = Room.databaseBuilder(appContext, LogDatabase.class, "log_database").build();
                    db.appContext = appContext;
                    instance = db;
                }
            }
        }
        return db;
    }

    /** Writes msg to logcat at once and stores it on the log executor. */
    public static void log(String tag, int level, String msg) {
        Log.println(level, tag, msg);
        // The timestamp is taken now, on the caller's thread, so a row queued behind others still
        // keeps the time of the call.
        LogEntry entry = new LogEntry(System.currentTimeMillis(), level, tag, msg);
        executor.execute(() -> {
            ChatApp app = ChatApp.instance;
            // With no ChatApp instance the row is dropped, although the line has already reached
            // logcat.
            if (app == null) {
                return;
            }
            try {
                getInstance(app).logDao().insert(entry);
            } catch (RuntimeException e) {
                // A log line that cannot be stored must not take the app down.
                Log.println(Log.WARN, "LogDatabase", "log: not stored: " + e);
            }
        });
    }

    public final void exportToFile(String path) {
        LogDatabase logDatabase = this;
        LogDatabase instance = LogDatabase.instance;
        logDatabase.getClass();
        try (BufferedWriter bufferedWriter = new BufferedWriter(new SentryFileWriter(path))) {
            Iterator iterator = ((ArrayList<LogEntry>) logDatabase.logDao().getAll()).iterator();
            while (iterator.hasNext()) {
                LogEntry entry = (LogEntry) iterator.next();
                long timestamp = entry.timestamp;
                Date date = new Date(timestamp);
                // Locale.US keeps the date digits in ASCII whatever the device language is.
                bufferedWriter.append((CharSequence) new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date));
                bufferedWriter.append((CharSequence) " ");
                String level;
                // The levels follow android.util.Log's constants, from 2 for VERBOSE to 7 for
                // ASSERT, and any other value is written as "?". For example, a level 4 row tagged
                // Main with the text hi ends as " I/Main: hi" after its time.
                switch (entry.level) {
                    case 2:
                        level = "V";
                        break;
                    case 3:
                        level = "D";
                        break;
                    case 4:
                        level = "I";
                        break;
                    case 5:
                        level = "W";
                        break;
                    case 6:
                        level = "E";
                        break;
                    case 7:
                        level = "A";
                        break;
                    default:
                        level = "?";
                        break;
                }
                bufferedWriter.append((CharSequence) level);
                bufferedWriter.append((CharSequence) "/");
                // A null tag or message is written as the text "null", which is what Writer.append
                // does with null.
                bufferedWriter.append((CharSequence) entry.tag);
                bufferedWriter.append((CharSequence) ": ");
                bufferedWriter.append((CharSequence) entry.message);
                bufferedWriter.append((CharSequence) "\n");
            }
        } catch (IOException e) {
            // A write error is only printed, and the file keeps whatever lines were written before
            // it.
            e.printStackTrace();
        }
    }

    /** Packs the given files, each under its own name, into one zip at zipPath. */
    public static void zip(String[] files, String zipPath) throws IOException {
        // Each file is copied in pieces of up to 8192 bytes, until read returns -1 at the end of
        // the file.
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                try (FileInputStream in = new FileInputStream(path)) {
                    // Only the file name is kept, so two paths ending in the same name make
                    // ZipOutputStream throw a ZipException for the duplicate entry. Any
                    // IOException leaves a partly written archive.
                    out.putNextEntry(new ZipEntry(new File(path).getName()));
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                }
            }
        }
    }
}
