package chat;

import android.content.Context;
import android.content.Intent;

import app.chat.OnItemClickListener;

import pl.beltavia.chatai.ChatActivity;

/**
 * Host of the main screen's lists: a tapped history row opens that chat; the example list's
 * click handler (ChatItemClickListener) starts its chats from {@link #context}.
 */
public final class ItemSelectListener implements OnItemClickListener {
    /**
     * Activities are started from it without FLAG_ACTIVITY_NEW_TASK, so it has to be an activity
     * context.
     */
    public final Context context;

    public ItemSelectListener(Context context) {
        this.context = context;
    }

    @Override
    public void onItemClick(long chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        // Stored as a long. Reading it with getIntExtra would get the default instead.
        intent.putExtra("CHAT_ID", chatId);
        context.startActivity(intent);
    }
}
