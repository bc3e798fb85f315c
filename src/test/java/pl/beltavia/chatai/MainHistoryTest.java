/*
 * Exercises MainActivity and HistoryActivity against two chats stored before each test, one dated
 * three days back and one dated now. storeChat inserts a chat record on the database executor and
 * then adds its question and answer rows. rowTexts and itemRows lay a RecyclerView out at a fixed
 * size and read the first text of each non-header row. Tests click controls and inspect the
 * intents the shadow activity records as started, or wait for lists to fill. Static app state read
 * at launch, such as request counters and language, is set before the activity is built.
 */
package pl.beltavia.chatai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.storage.ChatInsertTask;
import app.chat.storage.ChatRecord;
import app.chat.storage.ChatRepository;
import app.chat.storage.MessageRecord;
import pl.beltavia.chatai.db.AppDatabase;
import pl.beltavia.chatai.server.LocalServer;
import prefs.Prefs;

/** Main screen and history, on the logged-in app with chats stored through ChatRepository. */
@RunWith(RobolectricTestRunner.class)
public class MainHistoryTest {
    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Ids of the two chats stored before each test, which are checked against CHAT_ID extras.
     */
    private long older;
    private long newer;

    @BeforeClass
    public static void startServer() throws IOException {
        System.setProperty("chatai.baseUrl", LocalServer.shared().url());
    }

    @Before
    public void storeChats() throws Exception {
        waitUntil(() -> ChatApp.instance.state.loggedIn);
        ChatApp.instance.state.totalRequests = 1;   // not a first start
        ChatRepository repository = new ChatRepository(ChatApp.instance);
        long now = System.currentTimeMillis();
        // Stored three days apart, the two chats fall on different days and so under separate date
        // headers; "What is Java?" is the newer one.
        older = storeChat(repository, now - 3 * DAY, "How do bananas grow?", "On plants.");
        newer = storeChat(repository, now, "What is Java?", "A language.");
    }

    @After
    public void closeDatabase() {
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    @Test
    public void mainShowsStoredChatsAndPickedCategoryExamples() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // History lists the newest chat first, so the newer chat's question comes first.
        waitUntil(() -> rowTexts(main.historyRecyclerView).size() == 2);
        assertEquals(Arrays.asList("What is Java?", "How do bananas grow?"), rowTexts(main.historyRecyclerView));

        TabLayout tabs = main.findViewById(R.id.examplesTabLayout);
        // There is one tab for each entry in examples_categories.
        assertEquals(main.getResources().getStringArray(R.array.examples_categories).length, tabs.getTabCount());
        tabs.getTabAt(2).select();
        // Each example string holds its row title before ".." and the question text after it; for
        // a string such as "Fruit..How do bananas grow?" the row would show "Fruit".
        String[] examples = Prefs.loadExamples(main, 2);
        // Waits until the list has as many rows as the chosen category has examples.
        waitUntil(() -> rowTexts(main.examplesRecyclerView).size() == examples.length);
        assertEquals(examples[0].substring(0, examples[0].indexOf("..")), rowTexts(main.examplesRecyclerView).get(0));
    }

    @Test
    public void tappingExampleOpensChatWithItsText() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first category is shown by default, so row 0 corresponds to loadExamples(main,
        // 0)[0].
        waitUntil(() -> main.examplesRecyclerView.getChildCount() > 0);
        main.examplesRecyclerView.getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        String example = Prefs.loadExamples(main, 0)[0];
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // SET_TEXT carries the text after "..", with the two dots skipped by the + 2.
        assertEquals(example.substring(example.indexOf("..") + 2), chat.getStringExtra("SET_TEXT"));
    }

    @Test
    public void mainControlsOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> rowTexts(main.historyRecyclerView).size() == 2);
        // Row 0 is the newer chat, so its CHAT_ID must equal newer.
        itemRows(main.historyRecyclerView).get(0).performClick();
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // intent started by the next click.
        assertEquals(newer, shadowOf(main).getNextStartedActivity().getLongExtra("CHAT_ID", -1));
        main.findViewById(R.id.fullHistoryTextView).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.questionEditText.performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("START_EDITING", false));
        main.findViewById(R.id.micImageButton).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("START_RECORDING", false));
        main.findViewById(R.id.settingsImageButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartSendsHiddenIntroductionInUsersLanguage() {
        // totalRequests 0 marks a first start, and the trial still has requests left.
        ChatApp.instance.state.totalRequests = 0;
        ChatApp.instance.state.trialRequests = 5;
        ChatApp.instance.state.deviceLanguage = "pl";
        // On a first start the screen opens a chat with a hidden introduction request formatted
        // with the device language.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.introduce_yourself, "pl"), chat.getStringExtra("HIDDEN_REQUEST"));

        ChatApp.instance.state.deviceLanguage = "xx";   // not in LanguageCodes
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chat = shadowOf(main).getNextStartedActivity();
        // An unknown language code falls back to "en".
        assertEquals(main.getString(R.string.introduce_yourself, "en"), chat.getStringExtra("HIDDEN_REQUEST"));
    }

    @Test
    public void startWithoutPremiumOrTrialOpensPaywall() {
        ChatApp.instance.state.trialRequests = 0;
        // The START extra makes the screen check access on launch.
        Intent start = new Intent(ChatApp.instance, MainActivity.class).putExtra("START", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // With no trial requests the paywall is started; with three left, as the second launch
        // checks, nothing is started.
        assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ChatApp.instance.state.trialRequests = 3;
        main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sharedTextOpensOneChatAlsoWhenTheScreenIsRecreated() {
        // The SHARED_TEXT extra is passed on to a chat as SET_TEXT.
        Intent share = new Intent(ChatApp.instance, MainActivity.class).putExtra("SHARED_TEXT", "Shared words");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        assertEquals("Shared words", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("SET_TEXT"));
        // After recreation with the same intent no second chat is started, so the share is handled
        // only once.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void resumeClearsInput() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.questionEditText.setText("left over");
        // Pausing and resuming must empty the question field.
        controller.pause().resume();
        assertEquals("", main.questionEditText.getText().toString());
    }

    @Test
    public void historySearchShowsOnlyMatchingChats() throws Exception {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Every chat under its date header: newest day first.
        waitUntil(() -> history.adapter.getItemCount() == 4);
        // View type 1 is the date header: headers sit at positions 0 and 2, and the chats at 1 and
        // 3.
        assertEquals(1, history.adapter.getItemViewType(0));
        assertEquals(1, history.adapter.getItemViewType(2));
        assertEquals(Arrays.asList("What is Java?", "How do bananas grow?"), rowTexts(history.recyclerView));

        // The options menu is built by hand on a MenuBuilder to reach the SearchView the activity
        // installs in it.
        MenuBuilder menu = new MenuBuilder(history);
        history.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The unfiltered LiveData is captured before searching so the end of the test can check
        // that it lost its observers.
        LiveData fullList = history.viewModel.chats;
        // "banana" matches only the older chat's question.
        search.setQuery("banana", false);
        waitUntil(() -> rowTexts(history.recyclerView).equals(Arrays.asList("How do bananas grow?")));
        // An empty query brings both chats back.
        search.setQuery("", false);
        waitUntil(() -> rowTexts(history.recyclerView).size() == 2);
        // "plants" appears only in the older chat's answer, so the search covers answers as well
        // as questions.
        search.setQuery("plants", false);
        waitUntil(() -> rowTexts(history.recyclerView).equals(Arrays.asList("How do bananas grow?")));
        // the earlier queries' results no longer reach the list
        assertFalse(fullList.hasObservers());
    }

    @Test
    public void tappingHistoryChatOpensItWithItsMessages() throws Exception {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitUntil(() -> rowTexts(history.recyclerView).size() == 2);
        // Row 1 is the older chat.
        itemRows(history.recyclerView).get(1).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(older, intent.getLongExtra("CHAT_ID", -1));

        // Opening the chat with that intent loads its two stored messages, question first.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        waitUntil(() -> ((List) chat.chatViewModel.messagesLiveData.getValue()).size() == 2);
        List messages = (List) chat.chatViewModel.messagesLiveData.getValue();
        assertEquals("How do bananas grow?", ((MessageRecord) messages.get(0)).message);
        assertEquals("On plants.", ((MessageRecord) messages.get(1)).message);
    }

    private static long storeChat(ChatRepository repository, long date, String question, String answer) throws Exception {
        // ChatInsertTask runs on the database executor, and get() blocks for its result, the new
        // chat id, which the message rows then refer to.
        long chatId = (Long) AppDatabase.executor.submit(new ChatInsertTask(repository, new ChatRecord(date))).get();
        repository.insertMessage(new MessageRecord(1, 0, chatId, question));
        repository.insertMessage(new MessageRecord(2, 0, chatId, answer));
        return chatId;
    }

    /** The rows' first text (question rows: questionTextView; example rows: titleTextView) as laid out. */
    private static List<String> rowTexts(RecyclerView list) {
        // Falls back to titleTextView when a row has no questionTextView; a row with neither would
        // throw a NullPointerException.
        List<String> texts = new ArrayList<>();
        for (View row : itemRows(list)) {
            TextView text = row.findViewById(R.id.questionTextView);
            if (text == null) {
                text = row.findViewById(R.id.titleTextView);
            }
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The list's rows without its date headers, laid out at 1080 x 4000 px. */
    private static List<View> itemRows(RecyclerView list) {
        // Measuring and laying out by hand makes the RecyclerView create its child views without a
        // real window; only rows that fit within 4000 px of height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows containing a dateTextView are date headers and are skipped.
            if (row.findViewById(R.id.dateTextView) == null) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static void waitUntil(BooleanSupplier check) throws InterruptedException {
        // 1500 passes of 10 ms looper time plus 10 ms of sleep give about 15 s before the test
        // fails.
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
