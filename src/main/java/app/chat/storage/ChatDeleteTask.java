package app.chat.storage;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import x0.z_2;

public final class ChatDeleteTask implements Runnable {

    @Override public final void run() {
        ScriptInterpreter dao = repository.chatDao;
        // A child span is opened only when a trace is active; every later span call is
        // null-guarded for that reason.
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "pl.beltavia.chatai.db.ChatDao");
        } else {
            span = null;
        }
        ((z_2) dao.database).b();
        a1.j_2 statement = ((i.d_2) dao.keyStatement).c();
        String key = this.key;
        // A null key is bound as SQL NULL rather than passed as a string.
        if (key == null) {
            statement.B(1);
        } else {
            statement.o(1, key);
        }
        statement.q(2, time);
        ((z_2) dao.database).c();
        // The statement runs inside a transaction; o() is reached only when execution succeeds,
        // and f() in finally ends the transaction either way.
        try {
            statement.u();
            ((z_2) dao.database).o();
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
            ((z_2) dao.database).f();
            if (span != null) {
                span.finish();
            }
            ((i.d_2) dao.keyStatement).q(statement);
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
