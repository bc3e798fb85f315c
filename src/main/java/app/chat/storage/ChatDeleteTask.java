/*
 * Runs executeUpdateDelete on ChatDao's summaryStatement inside a transaction, as a Runnable for a
 * background thread, with the nullable key and the time field bound as its two parameters. The
 * steps go acquire, bind, begin, execute, mark successful, end, release. An optional Sentry child
 * span around them is marked OK or INTERNAL_ERROR.
 */
package app.chat.storage;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import androidx.sqlite.db.SupportSQLiteStatement;

import pl.beltavia.chatai.db.ChatDao;

public final class ChatDeleteTask implements Runnable {

    @Override public final void run() {
        ChatDao dao = repository.chatDao;
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "pl.beltavia.chatai.db.ChatDao");
        } else {
            span = null;
        }
        dao.database.assertNotMainThread();
        SupportSQLiteStatement statement = dao.summaryStatement.acquire();
        String key = this.key;
        // A null key is bound as SQL NULL rather than passed to bindString. Parameter 1 is key and
        // parameter 2 is time.
        if (key == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, key);
        }
        statement.bindLong(2, time);
        dao.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            dao.database.setTransactionSuccessful();
            if (span != null) {
                span.setStatus(SpanStatus.OK);
            }
        } catch (Exception e) {
            if (span != null) {
                span.setStatus(SpanStatus.INTERNAL_ERROR);
                span.setThrowable(e);
            }
            throw e;
        } finally {
            dao.database.endTransaction();
            if (span != null) {
                span.finish();
            }
            // Released last, after the transaction has ended, so the statement goes back to
            // summaryStatement even when execution threw.
            dao.summaryStatement.release(statement);
        }
    }
    public ChatDeleteTask(ChatRepository repository, long timestamp, String key) {
        this.repository = repository;
        this.time = timestamp;
        this.key = key;
    }

    public final ChatRepository repository;
    public final long time;
    public final String key;
}
