/*
 * Applies one push-message value, with type choosing how: 0 parses it as the premium expiry time,
 * and any other type treats it as the notification token.
 */
package app.chat;

import android.util.Log;

import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.MessagingService;
import pl.beltavia.chatai.log.LogDatabase;
import util.DateUtils;

public final class MessagingUpdateTask implements Runnable {

    public final int type;
    public final String value;

    public MessagingUpdateTask(String value, int type) {
        this.type = type;
        this.value = value;
    }

    @Override
    public void run() {

        switch (type) {
            case 0:// premium_expire
                // The expiry is applied only while the user is logged in; otherwise the
                // message is ignored.
                if (!ChatApp.instance.state.loggedIn) {
                    break;
                }
                long premiumExpire;
                try {
                    // A non-numeric value is logged and dropped without touching the stored
                    // expiry.
                    premiumExpire = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    LogDatabase.log("MessagingService", Log.ERROR, "premium_expire invalid format!");
                    break;
                }
                LogDatabase.log("MessagingService", Log.DEBUG, "onMessageReceived: new premiumExpire: " + DateUtils.format(premiumExpire));
                ChatApp.instance.state.setPremiumExpire(premiumExpire);
                break;
            default:
                // The token is replaced and sent through updateNotificationToken only when it
                // differs from the stored one, so receiving the same token again does nothing.
                if (MessagingService.notificationToken == null || !MessagingService.notificationToken.equals(value)) {
                    MessagingService.notificationToken = value;
                    MessagingService.updateNotificationToken();
                }
                break;
        }
    }
}
