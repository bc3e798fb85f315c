/*
 * Tests chat storage on a plain Application, so no ChatApp start or login takes place. setUp wires
 * a ChatViewModel to a ChatRepository as ChatActivity does and starts observing the current chat's
 * messages. Tests write through the view model, the repository or the task classes on
 * AppDatabase.executor. Because writes and queries finish off the main thread, results are read by
 * polling LiveData with await, which idles the main looper. tearDown closes the app and log
 * database singletons and clears them, so every test starts with new databases; other tests check
 * the schema validation and the log export and zip.
 */
package pl.beltavia.chatai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.chat.ChatViewModel;
import app.chat.UsageFlags;
import app.chat.storage.ChatDeleteByIdTask;
import app.chat.storage.ChatDeleteTask;
import app.chat.storage.ChatRepository;
import app.chat.storage.ChatSnapshot;
import app.chat.storage.MessageRecord;
import pl.beltavia.chatai.db.AppDatabase;
import pl.beltavia.chatai.db.AppDatabaseSchema;
import pl.beltavia.chatai.log.LogDatabase;
import pl.beltavia.chatai.log.LogDatabaseSchema;
import pl.beltavia.chatai.log.LogEntry;

/** Chats and messages stored through ChatRepository / ChatViewModel as the chat and history screens call them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageTest {
    private Application app;
    /**
     * Set up by hand in setUp instead of by a ViewModelProvider.
     */
    private ChatViewModel vm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As ChatActivity.onCreate sets up its view model.
        vm = new ChatViewModel();
        vm.dao = new ChatRepository(app);
        // Starts as an empty list, not null, before observeMessages replaces it with the stored
        // messages.
        vm.messagesLiveData.setValue(Collections.emptyList());
        vm.observeMessages();
    }

    @After
    public void tearDown() {
        // Clearing the statics makes the next test open a new database rather than a closed
        // handle.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
        if (LogDatabase.instance != null) {
            LogDatabase.instance.close();
            LogDatabase.instance = null;
        }
    }

    /** Waits (main looper idled) until the LiveData's value passes the check. */
    @SuppressWarnings("unchecked")
    private static <T> T await(LiveData live, Predicate<T> check) throws InterruptedException {
        // A Room LiveData computes only while it has an active observer; observeForever makes it
        // active without a lifecycle owner.
        Observer observer = value -> { };
        live.observeForever(observer);
        try {
            // 500 rounds of at least 10 ms each give the value at least about 5 s to match.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = (T) live.getValue();
                // A null value is skipped so that the check never sees it.
                if (value != null && check.test(value)) {
                    return value;
                }
                Thread.sleep(10);
            }
            // fail throws, so the return only satisfies the compiler.
            fail("LiveData never matched; last value: " + live.getValue());
            return null;
        } finally {
            // Removed so that the LiveData does not stay active into later awaits.
            live.removeObserver(observer);
        }
    }

    /** Stores a new chat with the question and an empty answer that is still being streamed; returns the chat id. */
    private long askAndStartAnswer(String question) {
        // createChat stores a new chat and sets currentChatId, which the inserted messages refer
        // to.
        vm.createChat();
        // Type 1 is the question and type 2 the answer, as chatMessagesAreStoredUpdatedAndObserved
        // asserts.
        vm.dao.insertMessage(new MessageRecord(1, 0, vm.currentChatId, question));
        vm.currentMessage = new MessageRecord(2, 0, vm.currentChatId, null);
        // The returned row id is kept so that clearCurrent later updates this row instead of
        // inserting another.
        vm.currentMessage.messageId = vm.dao.insertMessage(vm.currentMessage);
        vm.messageStates.put(vm.currentMessage.messageId, new UsageFlags());
        return vm.currentChatId;
    }

    @Test
    public void chatMessagesAreStoredUpdatedAndObserved() throws Exception {
        long chatId = askAndStartAnswer("What is 2+2?");
        assertTrue(chatId > 0);
        List<MessageRecord> list = await(vm.messagesLiveData, (List<MessageRecord> l) -> l.size() == 2);
        assertEquals("What is 2+2?", list.get(0).message);
        assertEquals(1, list.get(0).type);
        // The answer row exists with null text while it is still streaming.
        assertEquals(null, list.get(1).message);

        // The streamed answer is finished: clearCurrent stores its text.
        vm.currentMessage.message = "4";
        // clearCurrent writes the finished text into the stored answer row.
        vm.clearCurrent();
        list = await(vm.messagesLiveData, (List<MessageRecord> l) -> l.size() == 2 && "4".equals(l.get(1).message));
        assertEquals(2, list.get(1).type);
        assertEquals(chatId, list.get(1).chatId);
    }

    @Test
    public void summaryIsSetAndChatsAreSearchedByMessageText() throws Exception {
        long chatId = askAndStartAnswer("Capital of France?");
        vm.currentMessage.message = "Paris";
        vm.clearCurrent();
        // ChatDeleteTask deletes nothing: it sets the chat's summary
        AppDatabase.executor.execute(new ChatDeleteTask(vm.dao, chatId, "Capital of France?"));
        // A second chat whose messages lack the search text, so the search must actually filter.
        askAndStartAnswer("Another question");

        // The lower-case "pari" finds "Paris", so the match is a case-insensitive substring of the
        // message text.
        List<ChatSnapshot> found = await(vm.dao.searchChats("pari"), (List<ChatSnapshot> l) -> l.size() == 1);
        assertEquals(chatId, found.get(0).chat.chatId);
        assertEquals("Capital of France?", found.get(0).chat.summary);
        assertEquals("Capital of France?", found.get(0).question);
        assertEquals("Paris", found.get(0).answer);
        // An empty search text returns both chats.
        await(vm.dao.searchChats(""), (List<ChatSnapshot> l) -> l.size() == 2);
    }

    @Test
    public void deletingAChatDeletesItsMessages() throws Exception {
        long chatId = askAndStartAnswer("Delete me");
        await(vm.messagesLiveData, (List<MessageRecord> l) -> l.size() == 2);
        // Observed before the delete so that the later await sees the list become empty.
        LiveData history = vm.dao.searchChats("");
        await(history, (List<ChatSnapshot> l) -> l.size() == 1);

        // Deletes only the chat row; its messages go through the cascade.
        AppDatabase.executor.execute(new ChatDeleteByIdTask(vm.dao, chatId));
        // The message list of the chat empties only through ON DELETE CASCADE.
        await(vm.messagesLiveData, (List<MessageRecord> l) -> l.isEmpty());
        await(history, (List<ChatSnapshot> l) -> l.isEmpty());
    }

    @Test
    public void messageOfAMissingChatIsRefusedAndGetsNoId() throws Exception {
        // Foreign keys are on: a message for a chat that does not exist is not stored (insertMessage reports 0).
        assertEquals(0, vm.dao.insertMessage(new MessageRecord(1, 0, 4242, "orphan")));
    }

    @Test
    public void createdTablesPassTheSchemaCheck() {
        // The check Room runs before it accepts a migrated database: the created tables must match the expected shapes.
        assertTrue(new AppDatabaseSchema(AppDatabase.instance, 2)
                .onValidateSchema(AppDatabase.instance.getOpenHelper().getWritableDatabase()).isValid);
        // The log database is opened here to check its schema as well.
        LogDatabase logs = LogDatabase.getInstance(app);
        assertTrue(new LogDatabaseSchema(logs, 1).onValidateSchema(logs.getOpenHelper().getWritableDatabase()).isValid);
        // The app schema check rejects the log database, so validation really compares table
        // shapes and does not simply pass.
        assertFalse(new AppDatabaseSchema(logs, 1).onValidateSchema(logs.getOpenHelper().getWritableDatabase()).isValid);
    }

    @Test
    public void messageWithoutStateGetsDefaultFlags() {
        // A message without stored flags gets a default UsageFlags that is kept, so asking again
        // returns the same object while another id gets its own.
        UsageFlags flags = vm.getState(77);
        assertSame(flags, vm.getState(77));
        assertNotSame(flags, vm.getState(78));
    }

    @Test
    public void logIsExportedAndZipped() throws Exception {
        LogDatabase db = LogDatabase.getInstance(app);
        // submit().get() blocks until the insert has run on the log executor.
        LogDatabase.executor.submit(() -> db.logDao().insert(new LogEntry(0, Log.DEBUG, "Tag", "hello"))).get();
        String path = new File(app.getCacheDir(), "log.txt").getAbsolutePath();
        LogDatabase.executor.submit(() -> db.exportToFile(path)).get();
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        // The whole file is one line: a timestamp with milliseconds, D for Log.DEBUG, the tag, the
        // message and a newline.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} D/Tag: hello\n"));

        String zipPath = new File(app.getCacheDir(), "log.zip").getAbsolutePath();
        LogDatabase.zip(new String[]{path}, zipPath);
        try (ZipFile zip = new ZipFile(zipPath)) {
            // The entry size is in bytes, and it equals the string length because this line is
            // plain ASCII.
            assertEquals(text.length(), zip.getEntry("log.txt").getSize());
        }
    }
}
