/*
 * Drives ChatActivity through real sends to the local server and checks what the screen shows,
 * what the database stores and what the server received. openChat waits for login and builds the
 * activity. ask types a question, taps send and waits until the answer row holds the server's
 * answer. rows reads the chat back with SQL after draining the database executor, and sentMessages
 * lists the message contents of the server's last chat request. Between these calls the tests vary
 * app state (history and token limits, access counters, a failing response, a recognizer result),
 * and the database static is cleared after each test.
 */
package pl.beltavia.chatai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.chat.ChatGptTokenizer;
import app.chat.MessageViewHolder;
import pl.beltavia.chatai.db.AppDatabase;
import pl.beltavia.chatai.server.LocalServer;
import prefs.Prefs;

/** A question on the chat screen is answered by the chat-completions stand-in in a stream, shown and stored. */
@RunWith(RobolectricTestRunner.class)
public class ChatStreamTest {
    /**
     * Kept for the whole class so tests can count requests, queue failing responses and read the
     * last request bodies.
     */
    static LocalServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServer.shared();
        System.setProperty("chatai.baseUrl", server.url());
    }

    @After
    public void closeDatabase() {
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    /**
     * Uses the same loop as the other test classes but runs 1500 passes, about 15 s of real time
     * plus 15 s of looper time, which leaves room for streamed replies.
     */
    static void waitUntil(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (check.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition never met");
    }

    /** The chat screen once the app has logged in at the stand-in. */
    static ChatActivity openChat(Intent intent) throws InterruptedException {
        waitUntil(() -> ChatApp.instance.state.loggedIn);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** Types the question, taps send and waits until the streamed answer is stored. */
    static void ask(ChatActivity activity, String question) throws InterruptedException {
        // Counting rows first lets ask work on a chat that already has messages: it expects
        // exactly two new rows, the question and its answer.
        int before = rows(activity).size();
        activity.questionEditText.setText(question);
        activity.sendButton.performClick();
        // The stream is over when currentMessage returns to null, but the last row must also hold
        // the full answer, because an answer row can be stored before its text is complete.
        waitUntil(() -> activity.chatViewModel.currentMessage == null && rows(activity).size() == before + 2
                && rows(activity).get(before + 1).equals("2:" + LocalServer.answerFor(question)));
    }

    /** The chat's stored messages as "type:text", read from the database. */
    static List<String> rows(ChatActivity activity) {
        List<String> rows = new ArrayList<>();
        try {
            // Blocks until an empty task has run on the database executor, so inserts queued ahead
            // of it are not missed by the read; any failure there is rethrown as an AssertionError
            // so the test fails.
            AppDatabase.executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Queries the database helper directly; rows come back in message_id order, and a null
        // message prints as "2:null".
        try (Cursor c = AppDatabase.instance.getOpenHelper().getReadableDatabase().query(
                "SELECT type, message FROM chat_messages WHERE chat_id = ? ORDER BY message_id",
                new Object[]{activity.chatViewModel.currentChatId})) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + ":" + c.getString(1));
            }
        }
        return rows;
    }

    /**
     * Each element of the last request's messages array contributes its content string, in the
     * order sent.
     */
    private static List<String> sentMessages() {
        List<String> sent = new ArrayList<>();
        JsonArray messages = server.lastChatMessages();
        for (int i = 0; i < messages.size(); i++) {
            sent.add(messages.get(i).getAsJsonObject().get("content").getAsString());
        }
        return sent;
    }

    @Test
    public void questionGetsTheStreamedAnswerOnScreenAndBothAreStored() throws Exception {
        ChatActivity activity = openChat(new Intent());
        ask(activity, "What is the capital of France?");
        String answer = LocalServer.answerFor("What is the capital of France?");
        // The chat holds exactly the question as type 1 and the streamed answer as type 2, with
        // nothing else.
        assertEquals(List.of("1:What is the capital of France?", "2:" + answer), rows(activity));
        waitUntil(() -> activity.recyclerView.findViewHolderForAdapterPosition(1) != null);
        TextView shown = ((MessageViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(1)).messageView;
        // The rendered row may carry surrounding whitespace, so only the trimmed text is compared
        // with the answer.
        assertEquals(answer, shown.getText().toString().trim());
        // The chat request body must name this model.
        assertEquals("gpt-3.5-turbo", server.lastJson(LocalServer.CHAT_PATH).get("model").getAsString());
    }

    @Test
    public void historySentIsTrimmedToMaxHistoryAndMaxTokens() throws Exception {
        ChatActivity activity = openChat(new Intent());
        String system = activity.getString(R.string.gpt_system_message);
        ask(activity, "One");
        ask(activity, "Two");
        ChatApp.instance.state.maxHistory = 4; // the system prompt, the question and two of history
        ask(activity, "Three");
        // With maxHistory at 4, "One" and its answer are dropped, and only the latest
        // question-and-answer pair goes along with "Three".
        assertEquals(List.of(system, "Two", LocalServer.answerFor("Two"), "Three"), sentMessages());

        // room for the system prompt, the question and the last answer only
        ChatGptTokenizer tokenizer = ChatGptTokenizer.getInstance();
        ChatApp.instance.state.maxHistory = 100;
        // maxTokens is set to 3 plus the exact token counts of the system prompt, "Four" and the
        // answer to "Three", so the expected request keeps that answer and leaves out the "Three"
        // question and everything older.
        ChatApp.instance.state.maxTokens = 3 + tokens(tokenizer, "system", system) + tokens(tokenizer, "user", "Four")
                + tokens(tokenizer, "assistant", LocalServer.answerFor("Three"));
        ask(activity, "Four");
        assertEquals(List.of(system, LocalServer.answerFor("Three"), "Four"), sentMessages());
    }

    /**
     * Counts one message with its role the same way the app's tokenizer does; the count is
     * asserted to be positive so that the budget built from it has a real size.
     */
    private static int tokens(ChatGptTokenizer tokenizer, String role, String content) {
        ChatGPTMessage message = new ChatGPTMessage();
        message.setRole(role);
        message.setContent(content);
        int count = tokenizer.countMessageTokens(message);
        assertTrue(count > 0);
        return count;
    }

    @Test
    public void launchRequestIsSentOnceAlsoWhenTheScreenIsRecreated() throws Exception {
        waitUntil(() -> ChatApp.instance.state.loggedIn);
        // A HIDDEN_REQUEST is sent without being stored as a question, so the chat is expected to
        // hold only the answer row.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("HIDDEN_REQUEST", "Introduce yourself")).setup();
        String answer = "2:" + LocalServer.answerFor("Introduce yourself");
        waitUntil(() -> controller.get().chatViewModel.currentMessage == null && rows(controller.get()).equals(List.of(answer)));
        // Recreating the activity reuses the same intent, and the rows checked straight afterwards
        // must still be that single answer, which shows the extra was not sent again.
        controller.recreate();
        assertEquals(List.of(answer), rows(controller.get()));
    }

    @Test
    public void spokenQuestionWaitsInTheInputWhileAnAnswerStreams() throws Exception {
        ChatActivity activity = openChat(new Intent());
        // With auto-send on, a recognizer result would be sent at once, but here it arrives while
        // "First" is still streaming.
        Prefs.putBoolean("autoSendQuestions", true);
        int sent = server.count(LocalServer.CHAT_PATH);
        activity.questionEditText.setText("First");
        activity.sendButton.performClick();
        // the recognizer answers while the first answer is still on its way
        ArrayList<String> spoken = new ArrayList<>(List.of("Second"));
        // Request code 1 with RESULT_OK and one EXTRA_RESULTS entry is delivered as a finished
        // speech recognition.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, spoken));
        waitUntil(() -> activity.chatViewModel.currentMessage == null
                && rows(activity).equals(List.of("1:First", "2:" + LocalServer.answerFor("First"))));
        // Only one chat request was made, and "Second" stays in the input field instead of being
        // sent.
        assertEquals(sent + 1, server.count(LocalServer.CHAT_PATH));
        assertEquals("Second", activity.questionEditText.getText().toString());
    }

    @Test
    public void withoutAccessTheQuestionOpensThePaywall() throws Exception {
        ChatActivity activity = openChat(new Intent());
        // With zero trial requests and zero freemium days the user has no access.
        ChatApp.instance.state.trialRequests = 0;
        ChatApp.instance.state.freemiumDays = 0;
        int sent = server.count(LocalServer.CHAT_PATH);
        activity.questionEditText.setText("Hello?");
        activity.sendButton.performClick();
        // The paywall is started synchronously by the click, and the unchanged request count shows
        // that no chat request went out.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sent, server.count(LocalServer.CHAT_PATH));
    }

    @Test
    public void failedStreamShowsTheErrorAndAnEmptySendRetriesIt() throws Exception {
        ChatActivity activity = openChat(new Intent());
        // The next chat request gets HTTP 500 with a JSON error body.
        server.failNext(LocalServer.CHAT_PATH, 500, "{\"error\":{\"message\":\"overloaded\"}}");
        activity.questionEditText.setText("Hi");
        activity.sendButton.performClick();
        String error = activity.getString(R.string.send_request_error, 500);
        // The toast shows send_request_error with the status code, and both the question and an
        // empty answer row are stored.
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()) && rows(activity).size() == 2);
        assertEquals(List.of("1:Hi", "2:null"), rows(activity));
        // Waits until the screen's message list also holds both rows, so the retry below finds the
        // unfinished answer.
        waitUntil(() -> ((List) activity.chatViewModel.messagesLiveData.getValue()).size() == 2);

        // the input is empty: the send button retries and the unfinished answer is reused
        activity.sendButton.performClick();
        // The retry fills the existing answer row instead of adding rows, so the chat still has
        // exactly two.
        waitUntil(() -> rows(activity).equals(List.of("1:Hi", "2:" + LocalServer.answerFor("Hi"))));
    }
}
