/*
 * Runs executeUpdateDelete on ChatDao's deleteStatement inside a transaction, as a Runnable for a
 * background thread, with the id field bound to its only parameter. A Sentry child span wraps the
 * work when a parent span exists, and the statement is acquired and released within each run.
 */
package app.chat.storage;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import androidx.sqlite.db.SupportSQLiteStatement;

import pl.beltavia.chatai.db.ChatDao;

public final class ChatDeleteByIdTask implements Runnable {

    @Override public final void run() {
        ChatDao dao = repository.chatDao;
        // With no active parent span, span stays null and every span call below is skipped.
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "pl.beltavia.chatai.db.ChatDao");
        } else {
            span = null;
        }
        dao.database.assertNotMainThread();
        SupportSQLiteStatement statement = dao.deleteStatement.acquire();
        statement.bindLong(1, id);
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
            // This runs on success and on failure alike. The transaction commits only if
            // setTransactionSuccessful was reached, so an exception from the update leaves the
            // change rolled back.
            dao.database.endTransaction();
            if (span != null) {
                span.finish();
            }
            dao.deleteStatement.release(statement);
        }
    }
    public ChatDeleteByIdTask(ChatRepository repository, long timestamp) {
        this.repository = repository;
        this.id = timestamp;
    }

    public final ChatRepository repository;
    public final long id;
}
