/*
 * Watches text in one of two activities depending on mode. In MainActivity, any non-empty text
 * opens ChatActivity and hands the text over for further editing. In ChatActivity, each edit
 * resets the mic icon and updates the character counter.
 */
package app.chat;

import android.content.Intent;
import android.text.Editable;
import android.text.Layout;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.MainActivity;

// watches the question input of ChatActivity (mode 0) or the input of MainActivity (other modes)
public final class InputWatcher implements android.text.TextWatcher {
    public final int mode;
    public final AppCompatActivity target;

    /**
     * @param activity the ChatActivity or MainActivity that owns the input
     */
    public InputWatcher(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.target = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.mode) {
            default:
                // Fires on every change with non-empty text, passing the full text as SET_TEXT
                // along with START_EDITING.
                if (s.length() > 0) {
                    MainActivity chat = (MainActivity) this.target;
                    Intent intent = new Intent(chat, ChatActivity.class);
                    intent.putExtra("START_EDITING", true);
                    intent.putExtra("SET_TEXT", s.toString());
                    chat.startActivity(intent);
                }
                break;
            // Mode 0 does nothing here; its work is in afterTextChanged.
            case 0:

        }
    }

    @Override
    public void afterTextChanged(Editable s) {

        switch (this.mode) {
            default:
                break;
            case 0:

                ChatActivity activity = (ChatActivity) this.target;
                activity.resetMicIcon();
                UsageState state = ChatApp.instance.state;
                // The counter limit is maxRequestLength, replaced by the trial limit while freemium is
                // active and that limit is positive.
                int limit = state.maxRequestLength;
                if (state.isFreemiumActive()) {
                    int trialLimit = ChatApp.instance.state.freemiumMaxRequestLength;
                    if (trialLimit > 0) {
                        limit = trialLimit;
                    }
                }
                // The counter shows only for a positive limit and a multi-line input, as
                // length/limit; e.g. 120 characters with a limit of 500 show 120/500, while a
                // single line hides it.
                if (limit > 0) {
                    Layout layout = activity.questionEditText.getLayout();
                    // Before the field is laid out there is no layout, and the counter keeps its
                    // current visibility.
                    if (layout != null) {
                        if (layout.getLineCount() > 1) {
                            activity.charCounter.setText(activity.questionEditText.getText().length() + "/" + limit);
                            activity.charCounter.setVisibility(View.VISIBLE);
                        } else {
                            activity.charCounter.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    activity.charCounter.setVisibility(View.INVISIBLE);
                }
        }
    }
}
