/*
 * Receives chat events for a ChatActivity and applies them to its views, window flags and view
 * model. finishStream and setState both end a request: they drop keepScreenOn and restore the
 * button icon. They also clear the keep-screen-on window flag, though finishStream keeps it while
 * a message is being read aloud. onChanged follows the reading state and keeps readingIndex and
 * the per-message speaking flag in step. onIndexSelected deletes the current chat and closes the
 * activity, and copyToClipboard serves taps on code spans.
 */
package app.chat;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import app.chat.storage.ChatDeleteByIdTask;
import app.chat.storage.MessageRecord;

import chat.ResponseView;

import java.util.List;

import org.json.JSONObject;

import analytics.Analytics;
import analytics.AnalyticsClient;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import pl.beltavia.chatai.AlarmBroadcastReceiver;
import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.R;
import pl.beltavia.chatai.db.AppDatabase;
import prefs.Prefs;
import util.DateUtils;

public final class ChatActivityCallbacks implements IndexListener, ResponseView, androidx.lifecycle.Observer {
    public final ChatActivity activity;

    public ChatActivityCallbacks(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChunk(int count, String text) {
    }

    @Override
    public void finishStream(int part, int speed, int font, int language) {
        ChatActivity chat = this.activity;
        chat.keepScreenOn = false;
        chat.sendButton.setImageResource(R.drawable.ic_send);
        // readingIndex is -1 when no message is being read aloud; otherwise the screen stays on
        // until onChanged reports that reading stopped.
        if (chat.readingIndex == -1) {
            chat.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // show in-app review if needed
        if (ChatApp.instance.state.isPremium() || (ChatApp.instance.state.remainingRequests() > 1 && ChatApp.instance.state.totalRequests >= 5)) {
            ChatActivity chat2 = this.activity;
            SharedPreferences prefs = Prefs.prefs();
            // Defaults to 0 when nothing is stored, so the first qualifying stream passes the
            // seven-day check.
            long lastRequest = prefs.getLong("last_review_request", 0L);
            // at most once every seven days
            if (DateUtils.getCurrentTime() - lastRequest >= 604800000L) {
                Context context = chat2.getApplicationContext();
                if (context == null) {
                    context = chat2;
                }
                ReviewManager manager = ReviewManagerFactory.create(context);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(new ReviewRequestListener(manager, chat2, lastRequest));
            }
        }
        ((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        // Non-premium users get a reminder scheduled after each finished stream.
        if (!ChatApp.instance.state.isPremium()) {
            AlarmBroadcastReceiver.scheduleReminder(chat);
        }
    }


    @Override
    public void onStart(int first, int second) {
        ChatActivity chat = this.activity;
        // Acts only while the switch is on: the switch is turned off when no daily requests
        // remain, and the status is refreshed either way.
        if (chat.gptSwitch.isChecked()) {
            boolean status = ChatApp.instance.state.getDailyRemaining() > 0;
            if (!status) {
                chat.gptSwitch.setChecked(false);
            }
            chat.updateStatus();
        }
    }


    @Override
    public void onIndexSelected(int index) {
        // Only the yes choice acts; the delete task captures the dao and the chat id at this
        // point, before the activity finishes.
        if (index == R.string.yes) {
            ChatActivity chat = this.activity;
            ChatViewModel chatViewModel = chat.chatViewModel;
            AppDatabase.executor.execute(new ChatDeleteByIdTask(chatViewModel.dao, chatViewModel.currentChatId));
            chatViewModel.speaker.stopSpeaking();
            chat.finish();
        }
    }


    @Override
    public void setState(int flags) {
        ChatActivity chat = this.activity;
        chat.keepScreenOn = false;
        // flags 4 shows the send icon and turns the mic off; any other value shows the mic icon
        // and marks the mic active.
        boolean isSimulator = flags == 4;
        chat.micActive = !isSimulator;
        chat.sendButton.setImageResource((isSimulator ? R.drawable.ic_send : R.drawable.ic_mic));
        // flags 2 shows only the network error toast; other values except 4 show the request error
        // toast with the code, e.g. 404 gives send_request_error formatted with 404.
        if (flags == 2) {
            Toast.makeText(chat, chat.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (!isSimulator) {
            if (flags == 401 || flags == 429 || flags == 500) {// unauthorized, rate limit exceeded, internal server error
                Toast.makeText(chat, chat.getString(R.string.error_try_again_later, flags), Toast.LENGTH_SHORT).show();
            }
            Toast.makeText(chat, chat.getString(R.string.send_request_error, flags), Toast.LENGTH_SHORT).show();
        }
        // Every path clears the keep-screen-on flag and logs the code as error_code under
        // OPENAI_ERROR.
        chat.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AnalyticsClient analytics = Analytics.getInstance();
        JsonParams params = new JsonParams();
        params.putInt(flags, "error_code");
        analytics.logEvent("OPENAI_ERROR", (JSONObject) params.json);
    }

    // updates the reading state of the message at readingIndex
    @Override
    public final void onChanged(Object value) {
        boolean state = ((Boolean) value).booleanValue();
        ChatActivity chat = this.activity;
        if (!state) {
            chat.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (chat.readingIndex != -1) {
            int i = chat.readingIndex;
            ChatViewModel cvm = chat.chatViewModel;
            List<MessageRecord> messages = (List<MessageRecord>) cvm.messagesLiveData.getValue();
            MessageRecord message = messages.get(i);
            UsageFlags me = cvm.getState(message.messageId);
            // The row is redrawn only when the speaking flag actually changes, with the item
            // animator removed so the update shows without a change animation.
            if (me.speaking != state) {
                me.speaking = state;
                chat.recyclerView.setItemAnimator(null);
                chat.messageAdapter.notifyItemRangeChanged(chat.readingIndex, 1, null);
            }
            // The reset comes after the redraw above, because notifyItemRangeChanged still needs
            // the old index.
            if (!state) {
                chat.readingIndex = -1;
            }
        }
    }

    public void copyToClipboard(String text) {
        ChatActivity chat = this.activity;
        ((ClipboardManager) chat.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(chat, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }
}
