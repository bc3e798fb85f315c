package pl.beltavia.chatai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.chat.UsageState;
import pl.beltavia.chatai.server.LocalServer;

/**
 * The start example: the host's part of a launch, not a test (surefire runs only *Test classes).
 * Run it with: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 *
 * It starts the backend stand-in (LocalServer) and points the app at it; Robolectric creates
 * ChatApp from the manifest, whose onCreate registers the device (first start). Then it opens
 * IntroActivity as the launcher would, waits for the login and follows every screen the app
 * opens next. For each screen it prints the visible texts and saves a PNG screenshot under
 * target/start-example/ (another folder with -DstartExample.out=DIR).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    /**
     * Obtained through LocalServer.shared(), so the request counts and logs include requests from
     * any earlier class in the same JVM.
     */
    private static LocalServer server;

    /** Runs inside the sandbox before Robolectric creates ChatApp. */
    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServer.shared();
        // ChatApp is created before the test method runs, so the base URL must be in place here,
        // in @BeforeClass.
        System.setProperty("chatai.baseUrl", server.url());
        // the registration that ChatApp.onCreate sends waits until the intro screen has been seen
        server.holdNext("/users");
    }

    @Test
    public void start() throws Exception {
        System.out.println("Backend and chat-completions stand-in: " + server.url());
        Activity screen = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // the first frame starts the intro's 1.5 s fade-in; after it the progress shows
        draw(screen.getWindow().getDecorView());
        // 1600 ms of looper time passes the 1.5 s fade-in, so screenshot 1 shows the progress
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        show(screen, 1);

        // The held registration goes on only after screen 1 was captured, so that screenshot
        // cannot show a later state.
        server.release();
        // Not asserted. A missing login prints the request log, and the walk still follows
        // whatever screens were started.
        if (!waitUntil(() -> ChatApp.instance.state.loggedIn, 20_000)) {
            System.out.println("No login within 20 s; requests received: " + server.log());
        } else {
            UsageState state = ChatApp.instance.state;
            LocalServer.User user = server.user(state.userId);
            System.out.println("Logged in as user " + state.userId + " (trial requests " + state.trialRequests
                    + ", max tokens " + state.maxTokens + "); the decrypted OpenAI key "
                    + (user != null && user.openaiApiKey.equals(state.openaiApiKey) ? "matches" : "does NOT match")
                    + " the one the server issued");
        }

        // follow the screens the app opens (main screen, then e.g. the first-start chat)
        for (int n = 2; n <= 5; n++) {
            // Null when nothing was started, which ends the walk early. Screens after the intro
            // are numbered 2 to 5.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // Counted before the screen is built, so the wait below reacts only to the request
            // this screen sends.
            int chats = server.count(LocalServer.CHAT_PATH);
            // as over a real network, the answer starts after the screen's first frame (its menu)
            server.answerDelayMs = 1000;
            // Built with the same intent, so the new screen receives its extras.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // 50 ms lets the first frame and menu appear well inside the 1000 ms answer delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (next.hasExtra("HIDDEN_REQUEST") || next.hasExtra("SEND_REQUEST")) {
                // this screen sends a question: wait until the streamed answer has been shown
                waitUntil(() -> server.count(LocalServer.CHAT_PATH) > chats, 20_000);
                waitUntil(() -> server.openStreams() > 0, 5_000);
                waitUntil(() -> server.openStreams() == 0, 20_000);
            }
            // The condition is never true, so this always waits the full 500 ms.
            waitUntil(() -> false, 500); // let the screen settle for half a second
            show(screen, n);
        }
        System.out.println("Requests the stand-in received:");
        for (LocalServer.Request request : server.requests()) {
            // A body over 150 characters prints its first 150 followed by "...".
            String body = request.body.length() > 150 ? request.body.substring(0, 150) + "..." : request.body;
            System.out.println("   " + request.method + " " + request.path + " " + body);
        }
    }

    /** Prints the visible texts of the screen (and of a dialog over it) and saves screenshots. */
    private static void show(Activity activity, int n) throws IOException {
        String name = n + "-" + activity.getClass().getSimpleName();
        View decor = activity.getWindow().getDecorView();
        System.out.println("== Screen " + name + ": " + texts(decor));
        save(decor, name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is not tied to a screen. The owner check keeps a dialog from an earlier
        // screen out of this one's output.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            View dialogDecor = dialog.getWindow().getDecorView();
            System.out.println("   dialog: " + texts(dialogDecor));
            save(dialogDecor, name + "-dialog");
        }
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is GONE or INVISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText is reported by its hint, prefixed with "(hint) ".
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "(hint) " + ((EditText) view).getHint();
            }
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static Bitmap draw(View view) {
        // A view not laid out yet has width or height 0, which createBitmap rejects, so the bitmap
        // is at least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(View view, String name) throws IOException {
        File dir = new File(System.getProperty("startExample.out", "target/start-example"));
        // The mkdirs result is ignored. If the folder cannot be made, the FileOutputStream below
        // throws.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getAbsolutePath());
    }

    /** Runs the main looper until condition holds; false after timeoutMs. */
    private static boolean waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // idle() runs only tasks already due and does not advance the looper clock. Delayed
            // tasks wait for real time to catch up.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so a condition that already holds returns true even
            // with a timeout of 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
