/*
 * Turns chat_messages rows into a list of MessageRecord items. query() runs the bound query on the
 * DAO's parent database and reads each row's type, chat id, text, token count and message id. It
 * closes the cursor whether the mapping succeeds or throws. When a Sentry parent span exists, the
 * work is traced as a child span that finishes as OK, or is tagged with the exception. call()
 * delegates to query().
 */
package app.chat.storage;

import android.database.Cursor;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import androidx.room.util.DBUtil;

import pl.beltavia.chatai.db.ChatMessageDao;

import androidx.room.RoomSQLiteQuery;
import androidx.room.RoomDatabase;

/**
 * The message list behind ChatViewModel.observeMessages: reads chat_messages rows into
 * MessageRecord items. handle is the ChatMessageDao, payload the bound
 * RoomSQLiteQuery.
 */
public final class MessageListQuery implements Callable {
    public final Object payload;
    public final Object handle;

    /**
     * payload holds the RoomSQLiteQuery; it is released when the task is collected, so the query
     * can rerun until then.
     */
    @Override public final void finalize() throws Throwable {
        ((RoomSQLiteQuery) payload).release();
    }

    public final ArrayList query() {
        ISpan sentryTracer;
        ISpan _sentry_tracer;
        Cursor _cursor;
        int _cursorIndexOfChatId;
        int _cursorIndexOfTokens;
        int _cursorIndexOfType;
        int _cursorIndexOfMessageId;
        int _cursorIndexOfMessage;
        final ISpan scope = Sentry.getSpan();
        sentryTracer = null;
        if (scope != null) {
            sentryTracer = scope.startChild("db", "pl.beltavia.chatai.db.ChatMessageDao");
        }
        _sentry_tracer = sentryTracer;
        // The cursor comes straight from the database with no cancellation signal. Every exit
        // below closes it.
        _cursor = DBUtil.query((RoomDatabase) ((ChatMessageDao) handle).parent, (RoomSQLiteQuery) payload, false, null);
        ArrayList _result;
        try {
            try {
                // A missing column throws IllegalArgumentException here, before any row is read.
                // The outer catch then closes the cursor and finishes the span.
                _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
                _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
                _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
                _cursorIndexOfTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "tokens");
                // The list is sized to the row count, so it does not grow while it fills.
                _result = new ArrayList(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final MessageRecord _item;
                    final int _tmpType;
                    // type, chat_id and tokens are read without NULL checks, so a NULL in any of
                    // them reads as 0.
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    final long _tmpChatId;
                    _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                    final String _tmpMessage;
                    // Only the message text keeps NULL as null. The other columns read NULL as 0.
                    if (_cursor.isNull(_cursorIndexOfMessage)) {
                        _tmpMessage = null;
                    } else {
                        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                    }
                    final int _tmpTokens;
                    _tmpTokens = _cursor.getInt(_cursorIndexOfTokens);

                    // type, tokens, chat id and text go to the constructor, and messageId is set
                    // afterwards from its own column. For example, a row with type 1, tokens 12,
                    // chat_id 3 and message_id 40 gives MessageRecord(1, 12, 3, text) with
                    // messageId 40.
                    _item = new MessageRecord(_tmpType, _tmpTokens, _tmpChatId, _tmpMessage);
                    _item.messageId = _cursor.getLong(_cursorIndexOfMessageId);
                    _result.add(_item);
                }
            } catch (final Exception _ex) {
                // The inner catch tags the span for ordinary exceptions only. The outer catch also
                // handles errors, closing the cursor and finishing the span.
                if (_sentry_tracer != null) {
                    _sentry_tracer.setStatus(SpanStatus.INTERNAL_ERROR);
                    _sentry_tracer.setThrowable(_ex);
                }
                throw _ex;
            }
        } catch (final Throwable _ex) {
            _cursor.close();
            if (_sentry_tracer != null) {
                _sentry_tracer.finish();
            }
            throw _ex;
        }
        // On the success path the cursor is closed once and the span finishes as OK, matching the
        // single close on the failure path.
        _cursor.close();
        if (_sentry_tracer != null) {
            _sentry_tracer.finish(SpanStatus.OK);
        }
        return _result;
    }

    @Override public final Object call() {
        return query();
    }

    public MessageListQuery(Object newHandle, Object newPayload) {
        this.handle = newHandle;
        this.payload = newPayload;
    }
}
