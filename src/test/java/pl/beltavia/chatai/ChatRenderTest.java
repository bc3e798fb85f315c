/*
 * Renders stored answers in ChatActivity's message list under Robolectric and checks the resulting
 * text, spans and clipboard. Each test calls showAnswer first. It waits for login against the
 * local server, creates a chat, stores a question row and an answer row, sets the answer's display
 * flags and returns the answer row's text view. The spans and clipboard helpers then read what
 * that view and the clipboard hold. The server URL is set once per class as a system property, and
 * after each test the static AppDatabase instance is closed and cleared.
 */
package pl.beltavia.chatai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.chat.ChatViewModel;
import app.chat.CopyableSpan;
import app.chat.ImageBulletSpan;
import app.chat.MessageViewHolder;
import app.chat.UsageFlags;
import app.chat.storage.MessageRecord;
import io.noties.markwon.core.spans.CodeSpan;
import io.noties.markwon.core.spans.StrongEmphasisSpan;
import io.noties.markwon.ext.latex.JLatexAsyncDrawableSpan;
import pl.beltavia.chatai.db.AppDatabase;
import pl.beltavia.chatai.server.LocalServer;
import ru.noties.jlatexmath.JLatexMathInitProvider;

/** Chat answers as ChatActivity's list shows them: markdown, LaTeX, streaming cursor, "no response", copy. */
@RunWith(RobolectricTestRunner.class)
public class ChatRenderTest {
    /**
     * Set by showAnswer and read by clipboard and the copy tests, so every test must call
     * showAnswer before using it.
     */
    private ChatActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        System.setProperty("chatai.baseUrl", LocalServer.shared().url());
    }

    @After
    public void tearDown() {
        // AppDatabase.instance is a static field that outlives each test's application; closing
        // and nulling it stops the next test from reaching this test's database object.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    /**
     * Each pass advances the main looper's clock by 10 ms, which runs posted tasks and LiveData
     * deliveries, then sleeps 10 ms of real time so background threads can progress; 1000 passes
     * give about 10 s of each before the test fails.
     */
    private static void waitUntil(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (check.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition never met");
    }

    /** Opens the chat screen after login and stores a question with this answer; returns the answer row's text view. */
    private TextView showAnswer(String answer, boolean partial, boolean loading) throws InterruptedException {
        waitUntil(() -> ChatApp.instance.state.loggedIn);
        // on a phone the library's manifest provider does this; Robolectric runs no providers
        Robolectric.setupContentProvider(JLatexMathInitProvider.class);
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ChatViewModel vm = activity.chatViewModel;
        vm.createChat();
        // Type 1 rows are questions and type 2 rows are answers, matching the "1:" and "2:"
        // prefixes that ChatStreamTest reads back; the question takes adapter position 0, so the
        // answer lands at position 1.
        vm.dao.insertMessage(new MessageRecord(1, 0, vm.currentChatId, "question"));
        long id = vm.dao.insertMessage(new MessageRecord(2, 0, vm.currentChatId, answer));
        // The flags for the answer's id are changed in place before the looper runs again, so the
        // row is bound with them; the cursor is shown only for a partial answer.
        UsageFlags flags = vm.getState(id);
        flags.partial = partial;
        flags.loading = loading;
        flags.cursorVisible = partial;
        RecyclerView list = activity.recyclerView;
        // The holder at position 1 exists only once the main looper has delivered the stored
        // messages to the adapter, so it can be null until then.
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        return ((MessageViewHolder) list.findViewHolderForAdapterPosition(1)).messageView;
    }

    /**
     * Assumes the view holds Spanned text, so plain text would fail the cast; it collects spans of
     * the given type over the whole text.
     */
    private static <T> T[] spans(TextView view, Class<T> type) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), type);
    }

    @Test
    public void markdownAndLatexAreRenderedIntoSpans() throws Exception {
        TextView view = showAnswer("**Bold** and `code`: $e^{i\\pi}+1=0$", false, false);
        String shown = view.getText().toString();
        // Passing shown as the assertion message prints the rendered text on failure; the markdown
        // markers must be gone while the words stay.
        assertTrue(shown, shown.startsWith("Bold and") && !shown.contains("**") && !shown.contains("`"));
        // The bold run and the inline code each give exactly one span, and the dollar-delimited
        // formula gives one LaTeX span.
        assertEquals(1, spans(view, StrongEmphasisSpan.class).length);
        assertEquals(1, spans(view, CodeSpan.class).length);
        JLatexAsyncDrawableSpan[] latex = spans(view, JLatexAsyncDrawableSpan.class);
        assertEquals(1, latex.length);
        // the formula is drawn in the background once the row is on screen
        waitUntil(() -> latex[0].getDrawable().hasResult());
    }

    @Test
    public void equationEnvironmentBecomesDisplayMath() throws Exception {
        // The begin and end equation markers must be consumed by LaTeX rendering, so the word
        // "equation" no longer appears in the shown text.
        TextView view = showAnswer("Area:\n\n\\begin{equation}\nA = \\pi r^2\n\\end{equation}\n", false, false);
        assertEquals(1, spans(view, JLatexAsyncDrawableSpan.class).length);
        assertTrue(view.getText().toString(), !view.getText().toString().contains("equation"));
    }

    @Test
    public void codeBlockIsCopiedOnTap() throws Exception {
        TextView view = showAnswer("Run:\n\n```\nls -la\n```\n", false, false);
        // The fenced block yields one ImageBulletSpan, and the first CopyableSpan is clicked
        // directly as a tap would.
        assertEquals(1, spans(view, ImageBulletSpan.class).length);
        // taps reach the span only through the link movement method
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        spans(view, CopyableSpan.class)[0].onClick(view);
        // Markwon frames a code block with no-break spaces, which the span's trim() keeps.
        assertEquals("ls -la", clipboard().replace('\u00a0', ' ').trim());
        // a newly created row, bound once, takes taps as well
        RecyclerView.ViewHolder row = activity.messageAdapter.createViewHolder(activity.recyclerView, 2);
        activity.messageAdapter.bindViewHolder(row, 1);
        assertTrue(((MessageViewHolder) row).messageView.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void streamingAnswerShowsPlainTextWithCursor() throws Exception {
        TextView view = showAnswer("So far $x$", true, false);
        // A partial answer is shown exactly as stored with "_" appended as the cursor, and $x$ is
        // left unrendered, so there are no LaTeX spans.
        assertEquals("So far $x$_", view.getText().toString());
        assertEquals(0, spans(view, JLatexAsyncDrawableSpan.class).length);
    }

    @Test
    public void answerWithoutTextShowsNoResponseInItalics() throws Exception {
        // A null message stands for an answer that never arrived; the row shows the no_response
        // string in italics instead.
        TextView view = showAnswer(null, false, false);
        assertEquals(activity.getString(R.string.no_response), view.getText().toString());
        assertEquals(Typeface.ITALIC, view.getTypeface().getStyle());
    }

    @Test
    public void copyActionPutsTheMessageOnTheClipboard() throws Exception {
        showAnswer("Paris is the capital.", false, false);
        ((MessageViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(1)).copyButton.performClick();
        assertEquals("Paris is the capital.", clipboard());
    }

    private String clipboard() {
        // Reads the text of item 0 of the primary clip, which an earlier copy in the same test
        // must have set.
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
