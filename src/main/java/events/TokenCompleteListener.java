package events;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import pl.beltavia.chatai.MessagingService;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Receives the messaging token fetched after login and sends it to the backend if it changed.
 */
public final class TokenCompleteListener implements OnCompleteListener<String> {
    public final int kind;

    public TokenCompleteListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onComplete(Task<String> task) {
        // On failure only the error is logged. No token is sent, and
        // MessagingService.notificationToken is left as it was.
        if (!task.isSuccessful()) {
            LogDatabase.log("MessagingService", Log.ERROR, "fetchToken: failed: " + task.getException());
            return;
        }
        String token = task.getResult();
        LogDatabase.log("MessagingService", Log.DEBUG, "fetchToken: " + token);
        // Not through MessagingUpdateTask: a token that onNewToken delivered before the login
        // equals the stored one there and would never be sent.
        MessagingService.notificationToken = token;
        // Takes no argument; the token it sends is the one just stored on MessagingService.
        MessagingService.updateNotificationToken();
    }
}
