/*
 * Tests the app's start against the shared LocalServer: the first-start registration, the login of
 * a stored user on a later start, the usage push when the app stops, the retry after a 503 and the
 * update alert on a 426. Robolectric builds a fresh ChatApp for each test, and its onCreate
 * registers the device on its own. Tests that need a later start call laterStart, which waits for
 * that registration, stores another user's id and password, and leaves it to the test to queue
 * server failures and call onCreate again. The test object records the codes of HttpErrorEvent
 * from EventBus, whose default instance is shared, so @After unregisters every subscriber it
 * tracked.
 */
package pl.beltavia.chatai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.chat.HttpErrorEvent;
import pl.beltavia.chatai.server.LocalServer;
import prefs.Prefs;

/**
 * The start: Robolectric creates ChatApp for each test, whose onCreate registers the
 * device at the local server (a first start: the preferences are empty).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Shared server instance; its counters and request logs carry over between tests, so tests
     * compare counts against a value read at their start.
     */
    private static LocalServer server;
    private final List<Object> subscribers = new ArrayList<>();
    /**
     * Filled by onHttpError once this test is registered through laterStart.
     */
    private final List<Integer> httpErrors = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServer.shared();
        System.setProperty("chatai.baseUrl", server.url());
    }

    @After
    public void unregister() {
        // The app is added here so that its registration does not leak into the next test's bus.
        subscribers.add(ChatApp.instance);
        for (Object subscriber : subscribers) {
            if (EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    @Test
    public void firstStartRegistersAndOpensMain() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Tracked so that any EventBus registration the intro screen holds is removed after the
        // test.
        subscribers.add(intro);
        assertTrue(waitUntil(() -> ChatApp.instance.state.loggedIn));

        LocalServer.User user = server.user(ChatApp.instance.state.userId);
        assertNotNull(user);
        // The server stored the hardware id the app sent when it registered.
        assertEquals(ChatApp.instance.state.hardwareId, user.fields.get("hardwareId").getAsString());
        assertEquals(user.id, Prefs.getInt(0, "userId"));
        // The key in the app state must equal the one the server issued to this user.
        assertEquals(user.openaiApiKey, ChatApp.instance.state.openaiApiKey);
        assertEquals(server.chatUrl(), ChatApp.instance.state.chatCompletionsUrl);

        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // START marks the main screen opened right after a first start.
        assertTrue(main.getBooleanExtra("START", false));
    }

    @Test
    public void laterStartLogsInWithStoredUser() throws JSONException {
        LocalServer.User user = server.createUser("later-start-password");
        // The app has now stored this user's credentials and is marked as logged out, so the next
        // onCreate logs in instead of registering.
        ChatApp app = laterStart(user);
        // an install referrer captured before the login is sent once logged in
        app.pendingReferrerJson = new JSONObject().put("utm_source", "start-test");
        // Running onCreate again on the same app takes the later-start path with the stored id and
        // password.
        app.onCreate();
        assertTrue(waitUntil(() -> app.state.loggedIn));

        assertEquals(user.id, server.lastJson("/user/login").get("userId").getAsInt());
        assertEquals(user.id, app.state.userId);
        assertEquals(user.openaiApiKey, app.state.openaiApiKey);
        // The referrer is sent after the login completes, so the test waits for the server to
        // store it.
        assertTrue(waitUntil(() -> user.fields.has("install_referrer")));
        // The referrer object is stored on the server as its JSON text.
        assertEquals("{\"utm_source\":\"start-test\"}", user.fields.get("install_referrer").getAsString());
    }

    @Test
    public void usageIsPushedWhenTheAppStops() {
        ChatApp app = ChatApp.instance;
        assertTrue(waitUntil(() -> app.state.loggedIn));
        app.state.totalRequests = 7;
        // Only usage marked as changed is pushed, and the flag is cleared once the push is done.
        app.state.usageChanged = true;
        // The same call the process lifecycle makes when the app goes to the background.
        app.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP);

        assertTrue(waitUntil(() -> !app.state.usageChanged));
        assertEquals(7, server.user(app.state.userId).fields.get("totalRequests").getAsInt());
    }

    @Test
    public void serverErrorOnLoginIsRetried() {
        LocalServer.User user = server.createUser("retry-password");
        ChatApp app = laterStart(user);
        int logins = server.count("/user/login");
        // RetryInterceptor tries three times; then the app gets the 503 and retries after 10 s
        for (int i = 0; i < 3; i++) {
            // Three queued failures use up all three interceptor attempts of the first login.
            server.failNext("/user/login", 503);
        }
        app.onCreate();
        // The 503 reaches the app as an HttpErrorEvent only after the interceptor gives up.
        assertTrue(waitUntil(() -> httpErrors.contains(503)));
        assertFalse(app.state.loggedIn);

        // waitUntil advances the looper a second per round, so the 10 s retry comes due after
        // about ten rounds.
        assertTrue(waitUntil(() -> app.state.loggedIn));
        // Three failed attempts plus the successful retry give four logins.
        assertEquals(logins + 4, server.count("/user/login"));
    }

    @Test
    public void upgradeRequiredShowsAlert() {
        LocalServer.User user = server.createUser("old-version-password");
        ChatApp app = laterStart(user);
        int logins = server.count("/user/login");
        server.failNext("/user/login", 426);
        // The intro screen must exist before onCreate so that it is present to show the alert for
        // the 426.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        subscribers.add(intro);
        app.onCreate();
        assertTrue(waitUntil(() -> httpErrors.contains(426)));

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(intro.getString(R.string.update_required),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // a 426 is not retried
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Only one login was sent: neither the interceptor nor the app repeats a 426.
        assertEquals(logins + 1, server.count("/user/login"));
        assertFalse(app.state.loggedIn);

        // its button opens the store page
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's click handler, which starts the store intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=pl.beltavia.chatai", store.getDataString());
    }

    @Subscribe
    public void onHttpError(HttpErrorEvent event) {
        // Keeps each error code so tests can wait for a given one.
        httpErrors.add(event.code);
    }

    /**
     * Waits until the first start (registration) has finished, then makes the app's next onCreate a
     * later start of the given user: its id and password are stored, as after its registration.
     */
    private ChatApp laterStart(LocalServer.User user) {
        ChatApp app = ChatApp.instance;
        assertTrue(waitUntil(() -> app.state.loggedIn));
        // Cleared so that the caller's wait is for the new login and not the finished first one.
        app.state.loggedIn = false;
        Prefs.putInt(user.id, "userId");
        Prefs.prefs().edit().putString("password", user.password).apply();
        // EventBus throws when a subscriber that is already registered registers again, so the app
        // is taken off before the caller runs onCreate on it a second time.
        EventBus.getDefault().unregister(app);
        // From here the test receives the HttpErrorEvent codes that onHttpError records.
        EventBus.getDefault().register(this);
        subscribers.add(this);
        return app;
    }

    /** Runs the main looper (advancing its clock a second at a time) until condition holds, 30 s at most. */
    private static boolean waitUntil(BooleanSupplier condition) {
        // The 30 s limit is real time, while each round moves the looper clock on a full second so
        // that timed retries come due quickly.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that waitUntil can be called without a throws clause.
                throw new AssertionError(e);
            }
        }
        return true;
    }
}
