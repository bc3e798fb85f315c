/*
 * Applies one MessageRecord update through the updater held by ChatMessageDao, inside a Room
 * transaction on the DAO's parent database. An optional Sentry child span ends as OK, or as
 * INTERNAL_ERROR with the exception attached.
 */
package app.chat.storage;

import androidx.room.RoomDatabase;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import pl.beltavia.chatai.db.ChatMessageDao;

/**
 * Stores a message's current text (the streamed answer when it is finished) through
 * ChatMessageDao's update statement, inside a transaction.
 */
public final class ChatMessageUpdateTask implements Runnable {
    public final Object target;
    public final Object payload;

    public ChatMessageUpdateTask(ChatRepository target, MessageRecord payload) {
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        ISpan span = null;
        Object payload = this.payload;
        Object target = this.target;
        ChatRepository chatRepository = (ChatRepository) target;
        MessageRecord messageRecord = (MessageRecord) payload;
        ChatMessageDao variableScope = chatRepository.messageDao;
        variableScope.getClass();
        ISpan parentSpan = Sentry.getSpan();
        // A child span is made only when Sentry has an active span. Otherwise span stays null and
        // every status call is skipped.
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "pl.beltavia.chatai.db.ChatMessageDao");
        }
        RoomDatabase database = (RoomDatabase) variableScope.parent;
        // Throws on the main thread, unless the database allows main-thread queries, before any
        // transaction is opened.
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            ((ChatMessageUpdater) variableScope.variables).updateMessage(messageRecord);
            database.setTransactionSuccessful();
            if (span != null) {
                span.setStatus(SpanStatus.OK);
            }
            // The return inside try still runs the finally block, which commits because
            // setTransactionSuccessful was called.
            return;
        } catch (Exception e) {
            if (span != null) {
                span.setStatus(SpanStatus.INTERNAL_ERROR);
                span.setThrowable(e);
            }
            // The exception is rethrown after the span is tagged. endTransaction in finally then
            // rolls the update back, because the success mark was never set.
            throw e;
        } finally {
            database.endTransaction();
            if (span != null) {
                span.finish();
            }
        }
    }
}
