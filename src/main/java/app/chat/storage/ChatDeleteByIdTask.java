package app.chat.storage;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import pl.beltavia.chatai.db.ChatDao;

public final class ChatDeleteByIdTask implements Runnable {

    @Override public final void run() {
        ChatDao dao = repository.chatDao;
        // Same transaction and span pattern as the keyed delete, with one bound long parameter.
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "pl.beltavia.chatai.db.ChatDao");
        } else {
            span = null;
        }
        ((RoomDatabase) dao.database).assertNotMainThread();
        SupportSQLiteStatement statement = ((SharedSQLiteStatement) dao.idStatement).acquire();
        statement.bindLong(1, id);
        ((RoomDatabase) dao.database).beginTransaction();
        try {
            statement.executeUpdateDelete();
            ((RoomDatabase) dao.database).setTransactionSuccessful();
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
            ((RoomDatabase) dao.database).endTransaction();
            if (span != null) {
                span.finish();
            }
            ((SharedSQLiteStatement) dao.idStatement).release(statement);
        }
    }
    public ChatDeleteByIdTask(ChatRepository repository, long timestamp) {
        this.repository = repository;
        this.id = timestamp;
    }

    public final ChatRepository repository;
    public final long id;
}
