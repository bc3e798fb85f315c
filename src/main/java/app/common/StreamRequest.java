package app.common;

import java.util.List;

import app.chat.ChatActivityCallbacks;
import app.chat.ChatViewModel;
import app.chat.StreamFinishTask;
import app.chat.StreamStartTask;
import app.chat.UsageFlags;
import app.chat.storage.MessageRecord;
import chat.ResponseView;
import pl.beltavia.chatai.ChatActivity;

/**
 * The callback of one question. The stream calls it on the network thread; every call is posted to the view
 * model's main-thread handler: the answer grows chunk by chunk with a blinking cursor, its row is refreshed,
 * finished sentences are read aloud when reading is on, and StreamStartTask / StreamFinishTask count the usage.
 * unlimited (a hidden request) is not counted against the user's questions.
 */
public final class StreamRequest implements ResponseView {
    public final ChatViewModel viewModel;
    public final int model;
    public final boolean unlimited;
    public final ChatActivityCallbacks listener;
    /**
     * A single instance, so blinkCursor reposts the same object and removing it from the handler
     * stops the loop.
     */
    public final Runnable blink = this::blinkCursor;

    public StreamRequest(ChatViewModel viewModel, int model, boolean unlimited, ChatActivityCallbacks listener) {
        this.viewModel = viewModel;
        this.model = model;
        this.unlimited = unlimited;
        this.listener = listener;
    }

    @Override
    public void onStart(int requestTokens, int requestChars) {
        viewModel.handler.post(new StreamStartTask(this, requestTokens, requestChars));
        // The first cursor toggle comes 500 ms after the start, then every 500 ms.
        viewModel.handler.postDelayed(blink, 500);
    }

    @Override
    public void onChunk(int count, String text) {
        viewModel.handler.post(() -> {
            MessageRecord message = viewModel.currentMessage;
            // Chunks that arrive after clearCurrent find no current message and are dropped.
            if (message == null) {
                return;
            }
            if (text != null) {
                // The first non-null chunk replaces a null text instead of being appended to the
                // string "null".
                message.message = message.message == null ? text : message.message + text;
            }
            // Any chunk, even one with null text, ends the answer's loading state.
            viewModel.getState(message.messageId).loading = false;
            int row = refreshRow(message);
            if (viewModel.readAnswers && message.message != null) {
                speak(message, row, false);
            }
        });
    }

    @Override
    public void finishStream(int requestTokens, int requestChars, int completionTokens, int completionChars) {
        viewModel.handler.post(() -> {
            MessageRecord message = viewModel.currentMessage;
            if (message != null) {
                UsageFlags flags = viewModel.getState(message.messageId);
                flags.cursorVisible = false;
                int row = refreshRow(message);
                if (viewModel.readAnswers && message.message != null) {
                    speak(message, row, true);
                }
            }
            // Usage is counted even when no current message is left.
            new StreamFinishTask(this, completionTokens, completionChars, requestTokens, requestChars).run();
        });
    }

    @Override
    public void setState(int code) {
        viewModel.handler.post(() -> {
            // clearCurrent runs before the last row is redrawn and before the activity gets the
            // code.
            viewModel.clearCurrent();
            refreshLastRow();
            listener.setState(code);
        });
    }

    /** Toggles the cursor of the growing answer every half second until clearCurrent removes the posts. */
    public void blinkCursor() {
        MessageRecord message = viewModel.currentMessage;
        if (message == null) {
            return;
        }
        UsageFlags flags = viewModel.getState(message.messageId);
        flags.cursorVisible = !flags.cursorVisible;
        refreshRow(message);
        viewModel.handler.postDelayed(blink, 500);
    }

    /**
     * Puts the growing answer into the shown list (Room's row has no text until clearCurrent stores it) and
     * refreshes its row. Returns the row, or -1 while the list does not hold the answer yet.
     */
    public int refreshRow(MessageRecord message) {
        List list = (List) viewModel.messagesLiveData.getValue();
        if (list == null) {
            return -1;
        }
        // The search runs from the end, so the newest rows are checked first.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (((MessageRecord) list.get(i)).messageId == message.messageId) {
                list.set(i, message);
                ChatActivity activity = listener.activity;
                // The adapter is notified only while it shows this same list. Otherwise only the
                // list entry is replaced.
                if (activity.messageAdapter.items == list) {
                    activity.messageAdapter.notifyItemChanged(i);
                }
                return i;
            }
        }
        return -1;
    }

    private void refreshLastRow() {
        List list = (List) viewModel.messagesLiveData.getValue();
        if (list != null && !list.isEmpty()) {
            // Only the last row is refreshed, whatever row the answer is in.
            listener.activity.messageAdapter.notifyItemChanged(list.size() - 1);
        }
    }

    private void speak(MessageRecord message, int row, boolean finished) {
        // readingIndex keeps its old value while the answer is not in the list yet.
        if (row != -1) {
            listener.activity.readingIndex = row;
        }
        viewModel.speaker.speakProgress(message.message, finished);
    }
}
