/*
 * Click handler for the buttons on a message row: on each click it reads the row's current adapter
 * position, fetches that MessageRecord from chatViewModel.messagesLiveData and acts through the
 * host's ChatActivity. Kinds 0, 1 and 2 cast the holder to MessageViewHolder and the remaining
 * kinds cast it to EditMessageViewHolder, so the kind must match the holder it was built with. A
 * null host makes every kind do nothing.
 */
package app.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import speech.TtsController;
import app.chat.storage.MessageRecord;

import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.R;

/**
 * Kind 0 copies, 1 shares, 2 reads aloud, and any other kind puts the message back into the edit
 * box. The holder's adapter position must be a valid index into the current message list.
 */
public final class MessageActionListener implements View.OnClickListener {
    public final int kind;

    public final RecyclerView.ViewHolder holder;

    public final ChatActivityCallbacks host;

    /**
     * The position is read at click time rather than stored, so rows that the RecyclerView has
     * recycled or moved still resolve to the message they now show.
     */
    @Override
    public final void onClick(View view) {
        int position;
        switch (this.kind) {
            default:
                if (this.host != null) {
                    int index = ((EditMessageViewHolder)this.holder).getAdapterPosition();
                    ChatActivity activity = this.host.activity;
                    // The message replaces whatever is in questionEditText, and resetMicIcon runs
                    // afterwards.
                    MessageRecord message = (MessageRecord)((List)activity.chatViewModel.messagesLiveData.getValue()).get(index);
                    activity.questionEditText.setText(message.message);
                    activity.resetMicIcon();
                }
                return;
            case 2:
                if (this.host != null) {
                    position = ((MessageViewHolder)this.holder).getAdapterPosition();
                    ChatActivity activity = this.host.activity;
                    // readingIndex is saved before stopReading runs, so the toggle below compares
                    // against the message that was being read. For example, with message 3 being
                    // read, tapping 3 only stops it, and tapping 5 stops 3 and then starts 5.
                    int previousIndex = activity.readingIndex;
                    activity.stopReading();
                    // Tapping the message being read only stops it
                    if (previousIndex != position) {
                        ChatViewModel chatViewModel = activity.chatViewModel;
                        // The deferred path applies only while currentMessage is non-null and the
                        // tapped row is the last one in the list.
                        if (chatViewModel.currentMessage != null && ((List)chatViewModel.messagesLiveData.getValue()).size() - 1 == position) {
                            // The last message is still arriving, read it once it is complete
                            activity.chatViewModel.readAnswers = true;
                            activity.readingIndex = position;
                        } else {
                            String str = ((MessageRecord)((List)activity.chatViewModel.messagesLiveData.getValue()).get(position)).message;
                            activity.readingIndex = position;
                            TtsController ttsController = activity.chatViewModel.speaker;

                            // The text length is stored in lastLength while holding the
                            // controller's own lock, and each utterance gets an id such as
                            // "message-4" from nextUtteranceId().
                            ttsController.reset();
                            int j = str.length();
                            synchronized (ttsController) {
                                ttsController.lastLength = j;
                            }
                            ((TextToSpeech)ttsController.tts).speak(str, 0, null, "message-" + ttsController.nextUtteranceId());
                        }
                        // This window flag is added in both the immediate case and the deferred
                        // case.
                        activity.getWindow().addFlags(128);
                    }
                }
                return;
            case 1:
                if (this.host != null) {
                    position = ((MessageViewHolder)this.holder).getAdapterPosition();
                    ChatActivity activity = this.host.activity;
                    MessageRecord message = (MessageRecord)((List)activity.chatViewModel.messagesLiveData.getValue()).get(position);
                    // Sharing sends the message as plain text through a chooser titled with
                    // R.string.share.
                    Intent share = new Intent("android.intent.action.SEND");
                    share.setType("text/plain");
                    share.putExtra("android.intent.extra.TEXT", message.message);
                    activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
                }
                return;
            case 0:
                if (this.host != null) {
                    position = ((MessageViewHolder)this.holder).getAdapterPosition();
                    ChatActivity activity = this.host.activity;
                    MessageRecord message = (MessageRecord)((List)activity.chatViewModel.messagesLiveData.getValue()).get(position);
                    // The clip carries the label "text" and replaces the current primary clip.
                    ClipboardManager clipboard = (ClipboardManager)activity.getSystemService("clipboard");
                    ClipData clip = ClipData.newPlainText("text", message.message);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, R.string.copied_to_clipboard, 0).show();
                }
                return;
        }
    }

    public MessageActionListener(RecyclerView.ViewHolder holder, ChatActivityCallbacks host, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.host = host;
    }
}
