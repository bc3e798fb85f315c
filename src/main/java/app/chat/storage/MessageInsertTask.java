/*
 * Runs one message insert as a Callable. It takes the database and insert adapter from
 * ChatMessageDao, binds the record inside a Room transaction, executes it and commits. When a
 * Sentry parent span exists, a child span records success or the exception. call() only delegates
 * to insert().
 */
package app.chat.storage;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

import pl.beltavia.chatai.db.ChatMessageDao;

import androidx.room.RoomDatabase;

/**
 * Inserts a message and returns its new row id. handle is the ChatRepository, payload the
 * MessageRecord. Run it off the main thread (Room refuses it there).
 */
public final class MessageInsertTask implements Callable {
    public final Object payload;
    public final Object handle;

    public final Long insert() {
        ISpan sentryTracer;
        ISpan _sentry_tracer;
        ChatEntityInsertAdapter _insertionAdapter;
        long _result;
        final ChatMessageDao _dao = ((ChatRepository) handle).messageDao;
        final MessageRecord _message = (MessageRecord) payload;
        final ISpan scope = Sentry.getSpan();
        sentryTracer = null;
        // With no active Sentry span the tracer stays null, and every span call below is skipped.
        if (scope != null) {
            sentryTracer = scope.startChild("db", "pl.beltavia.chatai.db.ChatMessageDao");
        }

        _sentry_tracer = sentryTracer;
        // The DAO exposes its database as parent and its insert adapter as evaluator, and both are
        // cast here. A value of another type throws ClassCastException before any work is done.
        final RoomDatabase _db = (RoomDatabase) _dao.parent;
        _db.assertNotMainThread();
        _db.beginTransaction();
        try {
            _insertionAdapter = (ChatEntityInsertAdapter) _dao.evaluator;
            final SupportSQLiteStatement _stmt = _insertionAdapter.acquire();
            try {
                _insertionAdapter.bind(_stmt, _message);
                // executeInsert returns the row id of the new message, which is boxed into the
                // Long result.
                _result = _stmt.executeInsert();
            } finally {
                // The statement goes back to the adapter even when binding or executing throws.
                _insertionAdapter.release(_stmt);
            }
            // Without this mark, endTransaction in the finally block would roll the insert back.
            _db.setTransactionSuccessful();
            if (_sentry_tracer != null) {
                _sentry_tracer.setStatus(SpanStatus.OK);
            }
        } catch (final Exception _ex) {
            if (_sentry_tracer != null) {
                _sentry_tracer.setStatus(SpanStatus.INTERNAL_ERROR);
                _sentry_tracer.setThrowable(_ex);
            }
            // The exception is rethrown after the span is tagged. The transaction then ends
            // without the success mark, so the message is not stored.
            throw _ex;
        } finally {
            _db.endTransaction();
            if (_sentry_tracer != null) {
                _sentry_tracer.finish();
            }
        }
        return _result;
    }

    @Override public final Object call() {
        return insert();
    }

    public MessageInsertTask(Object newHandle, Object newPayload) {
        this.handle = newHandle;
        this.payload = newPayload;
    }
}
