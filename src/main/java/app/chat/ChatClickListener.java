/*
 * Handles clicks on ChatActivity controls, with the action code fixed at construction choosing
 * what each click does: 0 opens the purchase screen, 1 sends the example question, 2 sends or
 * stops, and any other value starts speech recognition.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import analytics.Analytics;
import analytics.AnalyticsClient;

import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.PurchaseActivity;
import pl.beltavia.chatai.R;

public final class ChatClickListener implements View.OnClickListener {
    public final int action;
    public final ChatActivity activity;

    /**
     * @param activity is used as a receiver for click event delegation
     */
    public ChatClickListener(ChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        ChatActivity act = this.activity;
        switch (this.action) {
            case 0:
                act.startActivity(new Intent(act, PurchaseActivity.class));
                AnalyticsClient analytics = Analytics.getInstance();
                JsonParams params = new JsonParams();
                params.putString("source", "status");
                analytics.logEvent("PURCHASE_SHOW", (JSONObject) params.json);
                break;

            case 1:// submit question
                act.resetMicIcon();
                act.questionEditText.setText(act.exampleTextView.getText());
                act.sendQuestion();
                break;

            case 2:// question or stop button
                // While keepScreenOn is set the button acts as stop; finishStream and setState in
                // ChatActivityCallbacks clear it as well.
                if (act.keepScreenOn) {// stop button
                    ChatViewModel chatViewModel = act.chatViewModel;
                    if (chatViewModel.streamCall != null) {
                        chatViewModel.speaker.stopSpeaking();
                        // QuestionStreamTask stores this ActiveRequest; until it does, store is
                        // null and only speech and the UI are stopped.
                        ActiveRequest req = (ActiveRequest) chatViewModel.streamCall.store;
                        if (req != null) {
                            req.call.cancel();
                        }
                    }
                    act.sendButton.setImageResource(R.drawable.ic_send);
                    act.keepScreenOn = false;
                    act.stopReading();
                } else {
                    act.sendQuestion();
                }
                break;

            default:
                act.startSpeechRecognition();
                break;
        }
    }
}
