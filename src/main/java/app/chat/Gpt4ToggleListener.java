/*
 * Switch listener in ChatActivity for the GPT-4 toggle: a premium user with no daily GPT-4
 * requests left is turned back and shown a toast; otherwise the gptModel preference may be updated
 * and the two model labels swapped.
 */
package app.chat;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import prefs.Prefs;
import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.R;

public final class Gpt4ToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final ChatActivity activity;

    public Gpt4ToggleListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean is4Checked) {
        // getDailyRemaining allows 5 GPT-4 requests per day, so after the fifth one today the
        // switch is forced off.
        if (is4Checked && ChatApp.instance.state.isPremium() && ChatApp.instance.state.getDailyRemaining() <= 0) {
            activity.gptSwitch.setChecked(false);
            Toast.makeText(ChatApp.getAppContext(), activity.getString(R.string.gpt4_query_limit_reached), Toast.LENGTH_SHORT).show();
        } else {
            // A non-premium user turning the switch on saves nothing, yet the labels below still
            // change to the GPT-4 one.
            if (!is4Checked || ChatApp.instance.state.isPremium()) {
                Prefs.putInt(is4Checked ? 2 : 1, "gptModel");
                activity.updateStatus();
            }

            activity.gpt35TextView.setVisibility(View.INVISIBLE);
            activity.gpt4TextView.setVisibility(View.INVISIBLE);
            activity.handler.postDelayed(
                () -> {
                    activity.gpt35TextView.setVisibility(is4Checked ? View.INVISIBLE : View.VISIBLE);
                    activity.gpt4TextView.setVisibility(is4Checked ? View.VISIBLE : View.INVISIBLE);
                }, 100);
        }
    }
}
