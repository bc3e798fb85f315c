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

import io.sentry.r2_2;

import java.util.List;

import org.json.JSONObject;

import pl.beltavia.chatai.AlarmBroadcastReceiver;
import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.R;
import pl.beltavia.chatai.db.AppDatabase;
import prefs.Prefs;
import util.DateUtils;

/**
 * Routes ChatActivity callbacks: chat lifecycle events, switch changes, dialog choices, request
 * errors and speech state changes.
 */
public final class ChatActivityCallbacks implements IndexListener, ChatEventListener, androidx.lifecycle.d0_2 {
    public final ChatActivity activity;

    public ChatActivityCallbacks(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(int flags, String text) {
    }

    @Override
    public void onChatResumed(int part, int speed, int font, int language) {
        ChatActivity chat = this.activity;
        chat.keepScreenOn = false;
        chat.sendButton.setImageResource(R.drawable.ic_send);
        // The screen stays awake while a message is being read aloud; the flag is cleared only
        // when nothing is reading.
        if (chat.readingIndex == -1) {
            chat.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // show in-app review if needed
        if (ChatApp.instance.state.isPremium() || (ChatApp.instance.state.remainingRequests() > 1 && ChatApp.instance.state.totalRequests >= 5)) {
            ChatActivity chat2 = this.activity;
            SharedPreferences prefs = Prefs.getPreferences();
            long lastRequest = prefs.getLong("last_review_request", 0L);
            // at most once every seven days
            if (DateUtils.now() - lastRequest >= 604800000L) {
                Context context = chat2.getApplicationContext();
                // Falls back to the activity itself when no application context is available.
                if (context == null) {
                    context = chat2;
                }
                w7.i_2 manager = new w7.i_2(new b4.f_2(context));
                b4.f_2 service = (b4.f_2) manager.p;
                m1.a_2 logger = b4.f_2.c;
                logger.c("requestInAppReview (%s)", service.b);
                b3.s_2 request;
                // Without a connection the request is created already failed, so the completion
                // listener still runs once.
                if (service.a == null) {
                    Object[] args = new Object[0];
                    if (Log.isLoggable("PlayCore", 6)) {
                        io.sentry.android.core.d_2.c("PlayCore",
                                m1.a_2.d(logger.p, "Play Store app is either not installed or not the official version", args));
                    }
                    h2.h_2 error = new h2.h_2();
                    request = new b3.s_2();
                    request.j(error);
                } else {
                    b3.j_2 source = new b3.j_2();
                    c4.j_2 connection = service.a;
                    c4.h_2 requestTask = new c4.h_2(service, source, source, 2);
                    synchronized (connection.f) {
                        connection.e.add(source);
                        source.a.f(new r2_2(connection, 16, source));
                    }
                    synchronized (connection.f) {
                        // A count above zero before the increment means a connection was already
                        // established.
                        if (connection.k.getAndIncrement() > 0) {
                            m1.a_2 connectionLogger = connection.b;
                            Object[] args = new Object[0];
                            if (Log.isLoggable("PlayCore", 3)) {
                                Log.d("PlayCore", m1.a_2.d(connectionLogger.p, "Already connected to the service.", args));
                            }
                        }
                    }
                    c4.h_2 bindTask = new c4.h_2(connection, source, requestTask, 0);
                    connection.a().post(bindTask);
                    request = source.a;
                }
                // The listener receives the previous request time along with the activity when the
                // review flow completes.
                request.f(new io.sentry.android.core.internal.util.d_2(manager, chat2, lastRequest));
            }
        }
        ((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        if (!ChatApp.instance.state.isPremium()) {
            // Free users get a reminder scheduled each time a chat resumes; premium users never
            // do.
            AlarmBroadcastReceiver.scheduleReminder(chat);
        }
    }


    @Override
    public void onCheckedSwitch(int first, int second) {
        ChatActivity chat = this.activity;
        if (chat.gptSwitch.isChecked()) {
            // Turning the switch on is undone when no daily requests remain; updateStatus runs
            // either way.
            boolean status = ChatApp.instance.state.getDailyRemaining() > 0;
            if (!status) {
                chat.gptSwitch.setChecked(false);
            }
            chat.updateStatus();
        }
    }


    @Override
    public void onIndexSelected(int index) {
        // The dialog reports the chosen string resource; only "yes" deletes the current chat and
        // closes the screen.
        if (index == R.string.yes) {
            ChatActivity chat = this.activity;
            ChatViewModel chatViewModel = chat.chatViewModel;
            AppDatabase.executor.execute(new ChatDeleteByIdTask(chatViewModel.dao, chatViewModel.currentChatId));
            chatViewModel.speaker.stopSpeaking();
            chat.finish();
        }
    }


    @Override
    public void onRequestError(int flags) {
        ChatActivity chat = this.activity;
        chat.keepScreenOn = false;
        // Code 4 leaves the send icon in place and disables the mic without showing a toast.
        boolean isSimulator = flags == 4;
        chat.micActive = !isSimulator;
        chat.sendButton.setImageResource((isSimulator ? R.drawable.ic_send : R.drawable.ic_mic));
        if (flags == 2) {
            Toast.makeText(chat, chat.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (!isSimulator) {
            // 401, 429 and 500 show an extra "try again later" toast before the generic error
            // toast, so two toasts appear.
            if (flags == 401 || flags == 429 || flags == 500) {// unauthorized, rate limit exceeded, internal server error
                Toast.makeText(chat, chat.getString(R.string.error_try_again_later, flags), Toast.LENGTH_SHORT).show();
            }
            Toast.makeText(chat, chat.getString(R.string.send_request_error, flags), Toast.LENGTH_SHORT).show();
        }
        chat.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        j1.l_2 analytics = j1.a_2.a();
        JsonParams params = new JsonParams();
        // Every error code is reported to analytics, including 2 and 4.
        params.putInt(flags, "error_code");
        analytics.g("OPENAI_ERROR", (JSONObject) params.json);
    }

    // updates the reading state of the message at readingIndex
    @Override
    public final void h(Object value) {
        boolean state = ((Boolean) value).booleanValue();
        ChatActivity chat = this.activity;
        if (!state) {
            chat.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // readingIndex is -1 when nothing is being read; it is reset to -1 once reading stops.
        if (chat.readingIndex != -1) {
            int i = chat.readingIndex;
            ChatViewModel cvm = chat.chatViewModel;
            List<MessageRecord> messages = (List<MessageRecord>) cvm.messagesLiveData.d();
            MessageRecord message = messages.get(i);
            UsageFlags me = cvm.getState(message.messageId);
            if (me.speaking != state) {
                me.speaking = state;
                // Removing the item animator stops the refresh of the single changed row from
                // animating.
                chat.recyclerView.setItemAnimator(null);
                chat.messageAdapter.a.c(chat.readingIndex, 1, null);
            }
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
