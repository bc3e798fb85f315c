/*
 * Receives Firebase Cloud Messaging callbacks and sends the device's messaging token to the
 * backend. A premium data message hands its premium_expire value to a MessagingUpdateTask with
 * mode 0, and a new token goes to a MessagingUpdateTask with mode 1, both through
 * DateUtils.execute; other message types are only logged. The static notificationToken is read by
 * updateNotificationToken, which compares it with the token saved in UsageState and uploads it
 * only when it changed.
 */
package pl.beltavia.chatai;

import app.api.ApiClient;
import app.api.ChatApi;
import app.chat.MessagingUpdateTask;
import app.chat.TokenUploadCallback;
import app.chat.UsageState;

import android.content.SharedPreferences;

import java.util.Collections;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import prefs.Prefs;

import pl.beltavia.chatai.log.LogDatabase;

import util.DateUtils;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Shared by every caller in the process; while it is null, updateNotificationToken does
     * nothing.
     */
    public static String notificationToken;

    /**
     * The token is sent only when one has been received and the user is logged in, and only if it
     * differs from the saved token, so repeat calls do not resend it.
     */
    public static void updateNotificationToken() {
        if (notificationToken != null) {
            final UsageState state = ChatApp.instance.state;
            if (state.loggedIn) {
                final String token = notificationToken;
                final String savedToken = state.notificationToken;
                if (savedToken == null || !savedToken.equals(token)) {
                    LogDatabase.log("AppState", 3, "Updating notification token: " + token);
                    // State and preferences are updated before the request is queued, so a second
                    // call with the same token is skipped even while the upload is still in
                    // flight; the upload's outcome is left to TokenUploadCallback.
                    state.notificationToken = token;
                    SharedPreferences.Editor editor = Prefs.prefs().edit();
                    editor.putString("notificationToken", token);
                    editor.apply();
                    ((ChatApi) ApiClient.getInstance().api)
                            .updateUserFields(state.userId, Collections.singletonMap("notification_token", token))
                            .enqueue(new TokenUploadCallback());
                }
            }
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        LogDatabase.log("MessagingService", 3, "onMessageReceived: notification: " + remoteMessage.getNotification());
        final Map<String, String> messageData = remoteMessage.getData();
        LogDatabase.log("MessagingService", 3, "onMessageReceived: data: " + messageData);
        // Only the data payload drives behaviour; the notification part is just logged, and a
        // message with no type key goes no further than the logs above.
        final String messageType = messageData.get("type");
        if (messageType != null) {
            LogDatabase.log("MessagingService", 3, "onMessageReceived: Message type: " + messageType);
            if (messageType.equals("premium")) {
                final String premiumExpires = messageData.get("premium_expire");
                if (premiumExpires != null) {
                    DateUtils.execute(new MessagingUpdateTask(premiumExpires, 0));
                } else {
                    LogDatabase.log("MessagingService", 6, "premium_expire not set!");
                }
            } else {
                LogDatabase.log("MessagingService", 6, "Not supported message type: " + messageType);
            }
        }
    }

    @Override
    public final void onDeletedMessages() {
        LogDatabase.log("MessagingService", 3, "Message deleted");
    }

    @Override
    public final void onNewToken(String token) {
        LogDatabase.log("MessagingService", 3, "onNewToken: " + token);
        // The token is not written to notificationToken here; it is passed on to
        // MessagingUpdateTask with mode 1.
        DateUtils.execute(new MessagingUpdateTask(token, 1));
    }
}
