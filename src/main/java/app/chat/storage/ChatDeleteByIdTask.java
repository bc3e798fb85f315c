package app.chat.storage;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import x0.z_2;

public final class ChatDeleteByIdTask implements Runnable {

    @Override public final void run() {
        ScriptInterpreter dao = repository.chatDao;
        // Same transaction and span pattern as the keyed delete, with one bound long parameter.
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "pl.beltavia.chatai.db.ChatDao");
        } else {
            span = null;
        }
        ((z_2) dao.database).b();
        a1.j_2 statement = ((i.d_2) dao.idStatement).c();
        statement.q(1, id);
        ((z_2) dao.database).c();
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
            ((i.d_2) dao.idStatement).q(statement);
        }
    }
    public ChatDeleteByIdTask(ChatRepository repository, long timestamp) {
        this.repository = repository;
        this.id = timestamp;
    }

    public final ChatRepository repository;
    public final long id;
}
