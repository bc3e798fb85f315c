/*
 * Runs one chat insert as a Callable. It opens a Room transaction on the database of ChatDao,
 * binds the record through the DAO's insert adapter, executes the insert and commits. When a
 * Sentry parent span exists, a child span records success or the exception. call() only delegates
 * to insert().
 */
package app.chat.storage;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

import pl.beltavia.chatai.db.ChatDao;

/**
 * Inserts a chat and returns its new row id. handle is the ChatRepository, payload the
 * ChatRecord. Run it off the main thread (Room refuses it there).
 */
public final class ChatInsertTask implements Callable {
    public final Object payload;
    public final Object handle;

    public final Long insert() {
        ISpan sentryTracer;
        ISpan _sentry_tracer;
        ChatEntityInsertAdapter _insertionAdapter;
        long _result;
        final ChatDao _dao = ((ChatRepository) handle).chatDao;
        final ChatRecord _chat = (ChatRecord) payload;
        final ISpan scope = Sentry.getSpan();
        sentryTracer = null;
        // With no active Sentry span the tracer stays null, and every later span step is skipped.
        if (scope != null) {
            sentryTracer = scope.startChild("db", "pl.beltavia.chatai.db.ChatDao");
        }
        _sentry_tracer = sentryTracer;
        _dao.database.assertNotMainThread();
        _dao.database.beginTransaction();
        try {
            _insertionAdapter = _dao.insertAdapter;
            final SupportSQLiteStatement _stmt = _insertionAdapter.acquire();
            try {
                _insertionAdapter.bind(_stmt, _chat);
                // executeInsert() returns the new row id, which becomes the result of the call.
                _result = _stmt.executeInsert();
            } finally {
                // The statement goes back to the adapter even when binding or executing throws.
                _insertionAdapter.release(_stmt);
            }
            // This line is reached only after a successful insert. Without it, endTransaction
            // would roll the insert back.
            _dao.database.setTransactionSuccessful();
            if (_sentry_tracer != null) {
                _sentry_tracer.setStatus(SpanStatus.OK);
            }
        } catch (final Exception _ex) {
            if (_sentry_tracer != null) {
                _sentry_tracer.setStatus(SpanStatus.INTERNAL_ERROR);
                _sentry_tracer.setThrowable(_ex);
            }
            // The exception is recorded and then rethrown, so the caller still sees the failure.
            // The finally block then ends the transaction without the success mark, which discards
            // the insert.
            throw _ex;
        } finally {
            _dao.database.endTransaction();
            if (_sentry_tracer != null) {
                _sentry_tracer.finish();
            }
        }
        return _result;
    }

    @Override public final Object call() {
        return insert();
    }

    public ChatInsertTask(Object newHandle, Object newPayload) {
        this.handle = newHandle;
        this.payload = newPayload;
    }
}
