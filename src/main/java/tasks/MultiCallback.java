package tasks;

import androidx.lifecycle.Observer;

import io.sentry.IScope;
import io.sentry.ScopeCallback;

import java.util.List;

import pl.beltavia.chatai.HistoryActivity;

/**
 * Two small callbacks in one class, picked by kind: 23 shows the chats found by the history
 * screen's search (target: the HistoryActivity), 25 tags the Sentry scope with the hardware id
 * (target: the id).
 */
public final class MultiCallback implements Observer<Object>, ScopeCallback {
    public final int kind;
    public final Object target;

    public MultiCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onChanged(Object chats) {
        // kind is not checked here, so target must be a HistoryActivity whenever this is used as
        // an observer, or the cast throws.
        HistoryActivity activity = (HistoryActivity) target;
        activity.adapter.updateChatsForAdapter((List) chats);
    }

    @Override
    public void run(IScope scope) {
        // As a scope callback, target must be a String.
        scope.setTag("hardware_id", (String) target);
    }
}
