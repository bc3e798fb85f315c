package observer;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

import app.chat.ChatAdapter;
import app.chat.storage.MessageRecord;
import pl.beltavia.chatai.ChatActivity;

/**
 * Observer of the chat's messages: hands the list to the adapter, keeps the answer that is still
 * streaming in place of its database row, scrolls to the end while autoScroll is on and refreshes
 * the menu, whose chat items are disabled while the chat is empty.
 */
public final class ObserverCallback implements Observer<List<MessageRecord>> {
    public final ChatActivity activity;
    public final int kind;
    public final LinearLayoutManager layoutManager;

    public ObserverCallback(ChatActivity activity, int kind, LinearLayoutManager layoutManager) {
        this.activity = activity;
        this.kind = kind;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onChanged(List<MessageRecord> messages) {
        // The streaming answer holds text not yet written to its row, so it wins over the stored
        // copy.
        MessageRecord current = activity.chatViewModel.currentMessage;
        if (current != null) {
            // Searched from the end, where the newest message sits. At most one row is replaced.
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).messageId == current.messageId) {
                    // The observed list itself is changed and then becomes the adapter's items.
                    messages.set(i, current);
                    break;
                }
            }
        }
        ChatAdapter adapter = activity.messageAdapter;
        adapter.items = messages;
        // Whole-list refresh, since rows can change anywhere and not just at the end.
        adapter.notifyDataSetChanged();
        if (activity.autoScroll && !messages.isEmpty()) {
            layoutManager.scrollToPosition(messages.size() - 1);
        }
        // The menu is rebuilt only when the list's emptiness differs from the activity's
        // chatEmpty.
        if (messages.isEmpty() != activity.chatEmpty) {
            activity.invalidateOptionsMenu();
        }
    }
}
