package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * NotificationCompat.Builder with the settings AlarmBroadcastReceiver assigns as fields
 * (content intent, small icon through {@link #notification}, title, text, priority, auto-cancel);
 * {@link #build()} applies them.
 */
public class NotificationBuilder extends NotificationCompat.Builder {
    public PendingIntent contentIntent;
    /** Only its icon is read. */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    /**
     * 0 is NotificationCompat.PRIORITY_DEFAULT.
     */
    public int priority;
    public boolean autoCancel;

    public NotificationBuilder(Context context, String channelId) {
        super(context, channelId);
    }

    /** Cuts a title or text to the length a notification keeps. */
    public static CharSequence limitLength(CharSequence text) {
        // NotificationCompat caps the length at 5120 characters (5 * 1024), and null stays null.
        return limitCharSequenceLength(text);
    }

    @Override
    public Notification build() {
        // Every build copies all six fields, overriding values set through the builder's own
        // setters.
        setContentIntent(contentIntent);
        setSmallIcon(notification.icon);
        setContentTitle(contentTitle);
        setContentText(contentText);
        setPriority(priority);
        setAutoCancel(autoCancel);
        return super.build();
    }
}
