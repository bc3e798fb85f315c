/*
 * Focus listener for a view in MainActivity: when the view gains focus it starts ChatActivity with
 * the boolean extra START_EDITING set to true.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.MainActivity;

public final class ChatFocusListener implements View.OnFocusChangeListener {

    public final MainActivity activity;

    public ChatFocusListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Gaining focus opens the chat screen in editing mode.
     */
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Losing focus is ignored, so only a focus gain launches the chat screen.
        if (hasFocus) {
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("START_EDITING", true);
            activity.startActivity(intent);
        }
    }
}
