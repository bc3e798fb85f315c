package chat;

import android.content.Intent;
import android.view.View;

import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.HistoryActivity;
import pl.beltavia.chatai.MainActivity;
import pl.beltavia.chatai.SettingsActivity;

/**
 * Click listener of the main screen's controls, by kind: 0 full history, 1 the input field (chat
 * ready to type), 2 the mic button (chat recording), 3 the settings button.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ActivityClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Kind 3 and any other unlisted kind fall through to settings.
        switch (kind) {
            case 0:
                intent = new Intent(activity, HistoryActivity.class);
                break;
            case 1:
                intent = new Intent(activity, ChatActivity.class);
                // Kinds 1 and 2 open the chat screen the same way. Only the boolean flag differs.
                intent.putExtra("START_EDITING", true);
                break;
            case 2:
                intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("START_RECORDING", true);
                break;
            default:
                intent = new Intent(activity, SettingsActivity.class);
                break;
        }
        // Started from the activity itself, so no new-task flag is needed.
        activity.startActivity(intent);
    }
}
