/*
 * Runs one of four database jobs, chosen by kind, through call. Kinds 0 and 1 go to insert, which
 * writes payload as a ChatRecord or a MessageRecord. Kind 2 and any other value go to query, which
 * turns the cursor rows for payload into ChatSnapshot or MessageRecord lists. handle and payload
 * are cast per kind, so a mismatched pair fails with ClassCastException. Each path opens a Sentry
 * child span when a parent span is active and finishes it on success and on failure.
 */
package app.chat.storage;

import android.database.Cursor;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;
import io.sentry.p2_2;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import x0.c0_2;
import x0.z_2;

public final class ChatQueryTask implements Callable {
    /**
     * Selects the branch in call, insert, query and finalize. 0 inserts a chat, 1 inserts a
     * message, 2 queries chat snapshots, and 3 or any other value queries messages.
     */
    public final int kind;
    /**
     * Holds the record to insert for kinds 0 and 1, or the c0_2 passed to p2_2.B0 for the query
     * kinds.
     */
    public final Object payload;
    /**
     * Holds a ChatRepository for the insert kinds, a ScriptInterpreter for kind 2 and a
     * VariableScope for the other query kinds; query reads its database from it.
     */
    public final Object handle;

    @Override public final void finalize() throws Throwable {
        // For kinds 2 and 3, M() is called on payload instead of super.finalize. Any other kind,
        // including 4 and up, falls through to super.finalize.
        switch (kind) {
        case 2: {
            ((c0_2) payload).M();
            return;
        }
        case 3: {
            ((c0_2) payload).M();
            return;
        }
        default: {
            super.finalize();
            return;
        }
        }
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
        int _cursorIndexOfTokens;
        int _cursorIndexOfType;
        int _cursorIndexOfMessageId;
        int _cursorIndexOfMessage;
        switch (kind) {
        case 2: {
            // Sentry.getSpan returns null when no span is active on the current scope, and then
            // nothing is traced.
            final ISpan scope = Sentry.getSpan();
            sentryTracer = null;
            if (scope != null) {
                sentryTracer = scope.startChild("db", "pl.beltavia.chatai.db.ChatDao");
            }
            _sentry_tracer = sentryTracer;
            _cursor = p2_2.B0((z_2) ((ScriptInterpreter) handle).database, (c0_2) payload);
            ArrayList _result;
            try {
                try {
                    _cursorIndexOfChatId = p2_2.Q(_cursor, "chat_id");
                    _cursorIndexOfDate = p2_2.Q(_cursor, "date");
                    _cursorIndexOfSummary = p2_2.Q(_cursor, "summary");
                    _cursorIndexOfQuestion = p2_2.Q(_cursor, "question");
                    _cursorIndexOfAnswer = p2_2.Q(_cursor, "answer");
                    // getCount presizes the list to the number of rows.
                    _result = new ArrayList(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ChatRecord _item;
                        // The chat part is built only when at least one of chat_id, date and
                        // summary is non-null. For a row with all three NULL, chat stays null, but
                        // question and answer are still read. A row where only summary is NULL
                        // yields a ChatRecord whose summary is null.
                        if (! (_cursor.isNull(_cursorIndexOfChatId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfSummary))) {
                            final long _tmpDate;
                            // date goes through the constructor, while chatId and summary are
                            // assigned to fields after construction.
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
                    // finish without a status keeps whatever status was set in the inner handler.
                    _sentry_tracer.finish();
                }
                throw _ex;
            }
            _cursor.close();
            if (_sentry_tracer != null) {
                _sentry_tracer.finish(SpanStatus.OK);
            }
            return _result;
        }
        default: {
            final ISpan scope = Sentry.getSpan();
            sentryTracer = null;
            if (scope != null) {
                sentryTracer = scope.startChild("db", "pl.beltavia.chatai.db.ChatMessageDao");
            }
            _sentry_tracer = sentryTracer;
            // Other query kinds read through a VariableScope handle whose parent field holds the
            // database, as set by its database constructor.
            _cursor = p2_2.B0((z_2) ((VariableScope) handle).parent, (c0_2) payload);
            ArrayList _result;
            try {
                try {
                    _cursorIndexOfMessageId = p2_2.Q(_cursor, "message_id");
                    _cursorIndexOfType = p2_2.Q(_cursor, "type");
                    _cursorIndexOfChatId = p2_2.Q(_cursor, "chat_id");
                    _cursorIndexOfMessage = p2_2.Q(_cursor, "message");
                    _cursorIndexOfTokens = p2_2.Q(_cursor, "tokens");
                    _result = new ArrayList(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MessageRecord _item;
                        final int _tmpType;
                        // type, tokens and chat_id are read with getInt or getLong without a NULL
                        // check. Only message can come back as null.
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        final long _tmpChatId;
                        _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
                        final String _tmpMessage;
                        if (_cursor.isNull(_cursorIndexOfMessage)) {
                            _tmpMessage = null;
                        } else {
                            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                        }
                        final int _tmpTokens;
                        _tmpTokens = _cursor.getInt(_cursorIndexOfTokens);

                        // messageId is not a constructor argument, so it is set on the new record
                        // after construction.
                        _item = new MessageRecord(_tmpType, _tmpTokens, _tmpChatId, _tmpMessage);
                        _item.messageId = _cursor.getLong(_cursorIndexOfMessageId);
                        _result.add(_item);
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
            _cursor.close();
            if (_sentry_tracer != null) {
                _sentry_tracer.finish(SpanStatus.OK);
            }
            return _result;
        }
        }
    }

    public final Long insert() {
        ISpan sentryTracer;
        ISpan _sentry_tracer;
        x0.f_2 _insertionAdapter;
        long _result;
        switch (kind) {
        case 0: {
            // Kind 0 inserts payload as a ChatRecord through the repository's chatDao, using its
            // database and insertAdapter fields.
            final ScriptInterpreter _dao = ((ChatRepository) handle).chatDao;
            final ChatRecord _chat = (ChatRecord) payload;
            final ISpan scope = Sentry.getSpan();
            sentryTracer = null;
            if (scope != null) {
                sentryTracer = scope.startChild("db", "pl.beltavia.chatai.db.ChatDao");
            }
            _sentry_tracer = sentryTracer;
            ((z_2) _dao.database).b();
            ((z_2) _dao.database).c();
            try {
                _insertionAdapter = (x0.f_2) _dao.insertAdapter;
                // The statement from c() is handed back through q() in the inner finally, whether
                // or not t() or N() threw, before the outer handlers run.
                final a1.j_2 _stmt = _insertionAdapter.c();
                try {
                    _insertionAdapter.t(_stmt, _chat);
                    _result = _stmt.N();
                } finally {
                    _insertionAdapter.q(_stmt);
                }
                ((z_2) _dao.database).o();
                if (_sentry_tracer != null) {
                    _sentry_tracer.setStatus(SpanStatus.OK);
                }
            } catch (final Exception _ex) {
                if (_sentry_tracer != null) {
                    _sentry_tracer.setStatus(SpanStatus.INTERNAL_ERROR);
                    _sentry_tracer.setThrowable(_ex);
                }
                throw _ex;
            } finally {
                ((z_2) _dao.database).f();
                if (_sentry_tracer != null) {
                    _sentry_tracer.finish();
                }
            }
            // The long from N() on the insertion statement is boxed into the Long result.
            return _result;
        }
        default: {
            // Kind 1, and any kind other than 0, inserts payload as a MessageRecord through the
            // repository's messageDao. The database comes from its parent field and the adapter
            // from its evaluator field.
            final VariableScope _dao = ((ChatRepository) handle).messageDao;
            final MessageRecord _message = (MessageRecord) payload;
            final ISpan scope = Sentry.getSpan();
            sentryTracer = null;
            if (scope != null) {
                sentryTracer = scope.startChild("db", "pl.beltavia.chatai.db.ChatMessageDao");
            }

            _sentry_tracer = sentryTracer;
            final z_2 _db = (z_2) _dao.parent;
            _db.b();
            _db.c();
            try {
                _insertionAdapter = (x0.f_2) _dao.evaluator;
                final a1.j_2 _stmt = _insertionAdapter.c();
                try {
                    _insertionAdapter.t(_stmt, _message);
                    _result = _stmt.N();
                } finally {
                    _insertionAdapter.q(_stmt);
                }
                _db.o();
                if (_sentry_tracer != null) {
                    _sentry_tracer.setStatus(SpanStatus.OK);
                }
            } catch (final Exception _ex) {
                if (_sentry_tracer != null) {
                    _sentry_tracer.setStatus(SpanStatus.INTERNAL_ERROR);
                    _sentry_tracer.setThrowable(_ex);
                }
                throw _ex;
            } finally {
                _db.f();
                if (_sentry_tracer != null) {
                    _sentry_tracer.finish();
                }
            }
            return _result;
        }
        }
    }

    /**
     * Cases 0 and 1 both call insert, which picks the chat or message branch by kind again. Cases
     * 2 and default both call query, which does the same.
     */
    @Override public final Object call() {
        switch (kind) {
        case 0: {
            return insert();
        }
        case 1: {
            return insert();
        }
        case 2: {
            return query();
        }
        default: {
            return query();
        }
        }
    }

    /**
     * Argument order is handle, kind, payload, while the fields are declared as kind, payload,
     * handle.
     */
    public ChatQueryTask(Object newHandle, int kind, Object newPayload) {
        this.kind = kind;
        this.handle = newHandle;
        this.payload = newPayload;
    }
}
