/*
 * Robolectric tests of work the app does without the user: push messages, the token upload, the
 * weekly reminder alarm and the home-screen widget. One LocalServer serves the whole class, and
 * its URL is put into a system property before the app talks to it. Each test first waits until
 * ChatApp has logged in. waitUntil advances the main looper and also sleeps in real time, so
 * requests made from other threads can reach the server before a check.
 */
package pl.beltavia.chatai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import pl.beltavia.chatai.server.LocalServer;

/** Push messages, the weekly reminder and the widget, on the logged-in app. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static LocalServer server;
    private ChatApp app;

    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServer.shared();
        // This is set before any test runs, so the app reads this base URL when it connects.
        System.setProperty("chatai.baseUrl", server.url());
    }

    @Before
    public void waitForLogin() throws InterruptedException {
        app = ChatApp.instance;
        // Every test needs the logged-in state, and login talks to the server off the test thread,
        // so the test polls for it.
        waitUntil(() -> app.state.loggedIn);
    }

    @Test
    public void premiumPushMakesUserPremium() {
        long expire = System.currentTimeMillis() + 30 * DAY;
        MessagingService service = Robolectric.setupService(MessagingService.class);
        // The first premium message has no premium_expire and the second carries one; the test
        // requires the state to end up with that expiry.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "premium").build());
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "premium")
                .addData("premium_expire", String.valueOf(expire)).build());
        // This runs the main-thread work the messages posted before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expire, app.state.premiumExpire);
        assertTrue(app.state.isPremium());
    }

    @Test
    public void newTokenIsUploadedOnce() throws InterruptedException {
        // after login the app has fetched the messaging token and uploaded it
        String path = "/users/" + app.state.userId;
        // Waits for the upload made after login, then records how many requests the user path has
        // seen so far.
        waitUntil(() -> server.count(path) > 0 && server.lastJson(path).has("notification_token"));
        assertEquals(app.state.notificationToken, server.lastJson(path).get("notification_token").getAsString());
        int puts = server.count(path);
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onNewToken("token-2");
        // A new token causes exactly one more request carrying it, and the token is stored under
        // notificationToken.
        waitUntil(() -> server.count(path) == puts + 1);
        assertEquals("token-2", server.lastJson(path).get("notification_token").getAsString());
        assertEquals("token-2", prefs.Prefs.prefs().getString("notificationToken", null));

        // The same token comes in again, and after two seconds of main-looper time the request
        // count must not have grown.
        service.onNewToken("token-2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(puts + 1, server.count(path));
    }

    @Test
    public void firedAlarmNotifiesFreeUserAndSchedulesNextWeek() {
        // A zero expiry makes the user free, so the fired alarm should notify.
        app.state.premiumExpire = 0;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        AlarmBroadcastReceiver.scheduleReminder(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must fall 7 days (604,800,000 ms) ahead, within 61 minutes (3,600,000 + 60,000
        // ms) either way.
        assertEquals(7 * DAY, alarm.getTriggerAtMs() - System.currentTimeMillis(), 3600_000 + 60_000);

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder uses notification id 10. Its channel must exist, its title must start with
        // the app name and a tap must open MainActivity.
        Notification notification = notifications.getNotification(10);
        assertNotNull(notification);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                .startsWith(app.getString(R.string.app_name)));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void firedAlarmLeavesPremiumUserAlone() {
        app.state.premiumExpire = System.currentTimeMillis() + DAY;
        // The receiver is called directly with an ALARM_ID extra. An expiry one day ahead makes
        // the user premium, so id 10 must stay unposted.
        Intent fired = new Intent(app, AlarmBroadcastReceiver.class).putExtra("ALARM_ID", 1);
        new AlarmBroadcastReceiver().onReceive(app, fired);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
    }

    @Test
    public void widgetShowsAskTextAndTapsOpenIntroAndTheirChat() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.chat_widget);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(app.getString(R.string.wakeupname),
                ((TextView) widget.findViewById(R.id.appWidgetTVask)).getText().toString());

        Intent intro = tapWidget(widget, R.id.appWidgetIVicon);
        // The icon tap sets no WIDGET_ACTION extra, so it only opens the intro in a new task.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(intro.getStringExtra("WIDGET_ACTION"));

        // the mic opens a chat that records, the question one ready to type
        Intent micChat = chatOpenedBy(tapWidget(widget, R.id.appWidgetETmic));
        assertEquals(ChatActivity.class.getName(), micChat.getComponent().getClassName());
        assertTrue(micChat.getBooleanExtra("START_RECORDING", false));
        assertFalse(micChat.getBooleanExtra("START_EDITING", false));
        Intent questionChat = chatOpenedBy(tapWidget(widget, R.id.appWidgetTVask));
        assertEquals(ChatActivity.class.getName(), questionChat.getComponent().getClassName());
        assertTrue(questionChat.getBooleanExtra("START_EDITING", false));
        assertFalse(questionChat.getBooleanExtra("START_RECORDING", false));
    }

    /** Taps a widget view; returns the IntroActivity launch that the tap starts. */
    private Intent tapWidget(View widget, int viewId) {
        // Every widget tap must go to IntroActivity first, and chatOpenedBy replays the returned
        // intent.
        widget.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    /** Follows a widget launch through IntroActivity and MainActivity; returns what MainActivity starts. */
    private Intent chatOpenedBy(Intent tap) {
        // Each screen is built from the intent the previous one started, so the widget's extras
        // must survive both hops to reach ChatActivity.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, tap).setup().get();
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        return shadowOf(mainActivity).getNextStartedActivity();
    }

    private static void waitUntil(BooleanSupplier check) throws InterruptedException {
        // There are at most 1500 rounds, each advancing the main looper by 10 ms and sleeping 10
        // ms of real time, so a condition gets about 15 seconds of each before the test fails.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (check.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition never met");
    }
}
