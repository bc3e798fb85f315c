/*
 * Runs a repeating reminder. scheduleReminder cancels any pending reminder alarm, creates the
 * reminder notification channel on API 26 and later, and sets a wake-up alarm seven days ahead.
 * When that alarm's broadcast arrives, onReceive shows a reminder notification that opens
 * MainActivity and then calls scheduleReminder again, which keeps the cycle going. Users for whom
 * the state reports premium get no notification and no new alarm from that delivery.
 */
package pl.beltavia.chatai;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import prefs.Prefs;

import pl.beltavia.chatai.log.LogDatabase;

import channel.NotificationChannelBuilder;
import setup.ChannelManager;
import analytics.Analytics;
import notifications.NotificationBuilder;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Builds the same broadcast each time, with request code 0, this receiver as target and
     * ALARM_ID 1, so the PendingIntent matches any earlier one. That match is what lets
     * alarmManager.cancel in scheduleReminder remove a pending alarm.
     */
    public static PendingIntent createAlarmIntent(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra("ALARM_ID", 1);
        return PendingIntent.getBroadcast(context, 0, intent,

                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleReminder(Context context) {
        // Cancel any existing alarms
        PendingIntent pendingIntent = createAlarmIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Create the notification channel
        String name = context.getString(R.string.reminder_notification_channel);
        // Notification channels exist only from API 26; on older versions no channel is created
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            ChannelManager.prepare();
            NotificationChannel channel = NotificationChannelBuilder.create(name, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannelBuilder.setVibrationPattern(channel);
            NotificationChannelBuilder.setShowBadge(channel);
            NotificationChannelBuilder.setLockscreenVisibility(channel);

            NotificationManager notificationManager = ChatApp.getAppContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a new alarm
        pendingIntent = createAlarmIntent(context);

        // Set the alarm to fire in 7 days
        Calendar calendar = Calendar.getInstance();
        // Adds seven calendar days to now and keeps the clock time, e.g. a call at 09:00 yields
        // 09:00 local time one week later.
        calendar.add(Calendar.DAY_OF_YEAR, 7);

        long triggerAtMillis = calendar.getTimeInMillis();

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. set replaces any alarm
        // for the same PendingIntent, and the system may defer delivery.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, so only broadcasts carrying ALARM_ID 1, as createAlarmIntent
        // sets, are acted on.
        int id = intent.getIntExtra("ALARM_ID", 0);
        LogDatabase.log("AlarmBroadcastReceiver", Log.DEBUG, "Alarm: " + id);

        if(id == 1) {
            // Returns before scheduleReminder, so for a premium user this delivery ends the
            // reminder cycle.
            if(ChatApp.instance.state.isPremium())
                return;

            // Character.toChars yields the supplementary code point as a surrogate pair, which
            // becomes the second format argument of the title.
            String emoji = new String(Character.toChars(0x1F4A1));
            String title = context.getString(R.string.reminder_notification_title, context.getString(R.string.app_name), emoji);
            String content = context.getString(R.string.reminder_notification_content);

            Intent intent2 = new Intent(context, MainActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Prefs.requestCounter increments on each call, so each reminder gets its own request
            // code. FLAG_CANCEL_CURRENT drops any earlier PendingIntent that still matches.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, Prefs.requestCounter++, intent2, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationBuilder builder = new NotificationBuilder(context, "REMINDER_NOTIFICATION_CHANNEL_ID_2");
            builder.contentIntent = pendingIntent;
            builder.notification.icon = R.drawable.ic_notification_icon;
            builder.contentTitle = NotificationBuilder.limitLength(title);
            builder.priority = 1;
            builder.contentText = NotificationBuilder.limitLength(content);
            builder.autoCancel = true;
            builder.setOnlyAlertOnce(true);
            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager)ChatApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            LogDatabase.log("NotificationHelper", Log.DEBUG, "Show notification: \"" + title + "\"");
            // The fixed id 10 makes a newer reminder replace one still showing instead of
            // stacking.
            notificationManager.notify(10, notification);

            // Reschedule the alarm
            scheduleReminder(context);

            Analytics.getInstance().logEvent("REMINDER", null);
        }
    }
}
