/*
 * Builds the weekly reminder's channel and then sets its options one at a time on the channel
 * object passed in. Each setter changes only that object, so the caller has to apply them before
 * registering the channel with the system.
 */
package channel;

import android.app.Notification;
import android.app.NotificationChannel;

/**
 * The weekly reminder's notification channel. Its id is the one AlarmBroadcastReceiver's
 * notification builder names.
 */
public final class NotificationChannelBuilder {
    public static final String CHANNEL_ID = "REMINDER_NOTIFICATION_CHANNEL_ID_2";

    private NotificationChannelBuilder() {
    }

    public static NotificationChannel create(CharSequence name, int importance) {
        return new NotificationChannel(CHANNEL_ID, name, importance);
    }

    public static void setVibrationPattern(NotificationChannel channel) {
        // The pattern is in milliseconds: start at once, vibrate for 250, pause for 250, then
        // vibrate for 250 again.
        channel.setVibrationPattern(new long[]{0, 250, 250, 250});
    }

    public static void setShowBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void setLockscreenVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
