/*
 * Turns the rows of a chat search into a list of ChatSnapshot items. Each item holds the question
 * and answer text plus an embedded ChatRecord built from chat_id, date and summary. query() runs
 * the bound query on the database of ChatDao and maps the cursor rows in order. It closes the
 * cursor on both the success path and the failure path, and records a Sentry child span when a
 * parent span exists. call() delegates to query().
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

import pl.beltavia.chatai.db.ChatDao;

import androidx.room.RoomSQLiteQuery;

/**
 * The chat search behind ChatRepository.searchChats: reads the chats rows with their first
 * question and answer into ChatSnapshot items. handle is the ChatDao, payload the bound
 * RoomSQLiteQuery.
 */
public final class ChatSearchQuery implements Callable {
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
        int _cursorIndexOfDate;
        int _cursorIndexOfSummary;
        int _cursorIndexOfQuestion;
        int _cursorIndexOfAnswer;
        final ISpan scope = Sentry.getSpan();
        sentryTracer = null;
        if (scope != null) {
            sentryTracer = scope.startChild("db", "pl.beltavia.chatai.db.ChatDao");
        }
        _sentry_tracer = sentryTracer;
        // The cursor comes straight from the database with no cancellation signal. Both exits
        // below close it, so it must not be returned or kept.
        _cursor = DBUtil.query(((ChatDao) handle).database, (RoomSQLiteQuery) payload, false, null);
        ArrayList _result;
        try {
            try {
                // Columns are looked up by name, and a missing column throws
                // IllegalArgumentException. The catch blocks record that exception and rethrow it
                // after closing the cursor.
                _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
                _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
                _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
                _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
                // The list is sized to the row count, so it does not grow while it fills.
                _result = new ArrayList(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final ChatRecord _item;
                    // The chat is null only when chat_id, date and summary are all NULL. If any
                    // one of them is present, a record is built and a NULL chat_id or date reads
                    // as 0. For example, chat_id 5 with a NULL date and summary "x" gives
                    // ChatRecord(0) with chatId 5.
                    if (! (_cursor.isNull(_cursorIndexOfChatId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfSummary))) {
                        final long _tmpDate;
                        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                        _item = new ChatRecord(_tmpDate);
                        _item.chatId = _cursor.getLong(_cursorIndexOfChatId);
                        final String _tmpSummary;
                        if (_cursor.isNull(_cursorIndexOfSummary)) {
                            _tmpSummary = null;
                        } else {
                            _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
                        }
                        _item.summary = _tmpSummary;
                    } else {
                        _item = null;
                    }
                    // A snapshot is added for every row, even when its chat is null. NULL question
                    // or answer columns stay null rather than becoming empty strings.
                    final ChatSnapshot _item_1 = new ChatSnapshot();
                    if (_cursor.isNull(_cursorIndexOfQuestion)) {
                        _item_1.question = null;
                    } else {
                        _item_1.question = _cursor.getString(_cursorIndexOfQuestion);
                    }
                    if (_cursor.isNull(_cursorIndexOfAnswer)) {
                        _item_1.answer = null;
                    } else {
                        _item_1.answer = _cursor.getString(_cursorIndexOfAnswer);
                    }
                    _item_1.chat = _item;
                    _result.add(_item_1);
                }
            } catch (final Exception _ex) {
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
        // On the success path the cursor is closed exactly once and the span finishes as OK.
        _cursor.close();
        if (_sentry_tracer != null) {
            _sentry_tracer.finish(SpanStatus.OK);
        }
        return _result;
    }

    @Override public final Object call() {
        return query();
    }

    public ChatSearchQuery(Object newHandle, Object newPayload) {
        this.handle = newHandle;
        this.payload = newPayload;
    }
}
