/*
 * Robolectric tests of the chat screen's actions besides asking: copying the chat, deleting it,
 * the GPT-4 switch and its daily limit, speech input, reading an answer aloud and text shared into
 * the app. It borrows ChatStreamTest's server, its helpers (openChat, ask, rows, waitUntil) and
 * its database cleanup. Both classes therefore run against the same LocalServer, and the expected
 * answers come from LocalServer.answerFor.
 */
package pl.beltavia.chatai;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.beltavia.chatai.ChatStreamTest.ask;
import static pl.beltavia.chatai.ChatStreamTest.openChat;
import static pl.beltavia.chatai.ChatStreamTest.rows;
import static pl.beltavia.chatai.ChatStreamTest.waitUntil;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import app.chat.MessageViewHolder;
import pl.beltavia.chatai.db.AppDatabase;
import pl.beltavia.chatai.server.LocalServer;
import prefs.Prefs;
import speech.TtsController;
import util.DateUtils;

/** The chat screen's other jobs: copy, delete, the GPT-4 switch, speech input, read aloud, shared text. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // Starts or reuses the server ChatStreamTest sets up, so requests land where
        // ChatStreamTest.server can inspect them.
        ChatStreamTest.startServer();
    }

    @After
    public void closeDatabase() {
        // A fresh ChatStreamTest instance is used only to run its cleanup after each test.
        new ChatStreamTest().closeDatabase();
    }

    @Test
    public void copyPutsTheChatOnTheClipboard() throws Exception {
        ChatActivity activity = openChat(new Intent());
        ask(activity, "Copy me");
        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is each message followed by a "--" line. For one question that is "Copy
        // me\n--\n", then the answer, then "\n--\n".
        assertEquals("Copy me\n--\n" + LocalServer.answerFor("Copy me") + "\n--\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteRemovesTheChatAndItsMessages() throws Exception {
        ChatActivity activity = openChat(new Intent());
        ask(activity, "Delete me");
        // The id is read before deleting, because it is needed afterwards to check the chats table
        // directly.
        long chatId = activity.chatViewModel.currentChatId;
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes once the delete goes through; the list must then be empty and no
        // chats row may keep this id.
        waitUntil(activity::isFinishing);
        assertEquals(List.of(), rows(activity));
        try (Cursor c = AppDatabase.instance.getOpenHelper().getReadableDatabase()
                .query("SELECT * FROM chats WHERE chat_id = ?", new Object[]{chatId})) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void gpt4SwitchStoresTheModelAndStopsAtTheDailyLimit() throws Exception {
        ChatActivity activity = openChat(new Intent());
        // This sets one day of premium (86,400,000 ms) and four GPT-4 questions already asked
        // today, so the next GPT-4 question is the fifth.
        ChatApp.instance.state.premiumExpire = System.currentTimeMillis() + 86_400_000L;
        ChatApp.instance.state.gpt4RequestDate = DateUtils.getCurrentTime();
        ChatApp.instance.state.gpt4DayRequests = 4;
        // gptSwitch is not set at once, so the test waits for it.
        waitUntil(() -> activity.gptSwitch != null);
        activity.gptSwitch.setChecked(true);
        // gptModel is 2 while the switch is on, and 1 is both the default read here and the value
        // after the limit.
        assertEquals(2, Prefs.getInt(1, "gptModel"));

        // the fifth GPT-4 question of the day uses up the limit: the switch goes back to GPT-3.5
        ask(activity, "Last one");
        // The request still goes out as gpt-4, and only afterwards does the switch turn off.
        assertEquals("gpt-4", ChatStreamTest.server.lastJson(LocalServer.CHAT_PATH).get("model").getAsString());
        assertFalse(activity.gptSwitch.isChecked());
        assertEquals(1, Prefs.getInt(1, "gptModel"));
        // Turning the switch on again is refused: it stays off and the limit toast shows.
        activity.gptSwitch.setChecked(true);
        assertFalse(activity.gptSwitch.isChecked());
        assertEquals(activity.getString(R.string.gpt4_query_limit_reached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recognisedSpeechLandsInTheInput() throws Exception {
        ChatActivity activity = openChat(new Intent());
        activity.findViewById(R.id.micImageButton).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        ArrayList<String> results = new ArrayList<>(List.of("what time is it", "what tie is it"));
        // Two alternatives come back, and only the first ends up in the input.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        assertEquals("what time is it", activity.questionEditText.getText().toString());
    }

    @Test
    public void speakButtonReadsTheAnswerAloudAndASecondTapStops() throws Exception {
        ChatActivity activity = openChat(new Intent());
        ask(activity, "Read me");
        TtsController speaker = activity.chatViewModel.speaker;
        ShadowTextToSpeech engine = shadowOf(speaker.tts);
        // The test calls the init listener with SUCCESS to report that the engine is ready.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine has come up
        assertSame(speaker, engine.getUtteranceProgressListener());
        // Position 1 is the row whose speak button must read the answer.
        waitUntil(() -> activity.recyclerView.findViewHolderForAdapterPosition(1) != null);
        MessageViewHolder row = (MessageViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(1);
        row.speakButton.performClick();
        assertEquals(LocalServer.answerFor("Read me"), engine.getLastSpokenText());

        // the engine reports the start (Robolectric's engine reports the end right after): the stop icon shows
        for (int i = 0; i < 10 && speakIcon(row) != R.drawable.baseline_volume_off_24; i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        assertEquals(R.drawable.baseline_volume_off_24, speakIcon(row));
        assertEquals(Boolean.TRUE, speaker.speaking.getValue());
        assertTrue(keepsScreenOn(activity));

        // a second tap stops the reading and the icon goes back
        row.speakButton.performClick();
        // The second tap stops the engine, resets readingIndex to -1 and clears the keep-screen-on
        // flag. The icon only changes back once the posted updates run.
        assertTrue(engine.isStopped());
        assertEquals(-1, activity.readingIndex);
        assertFalse(keepsScreenOn(activity));
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.baseline_volume_up_24, speakIcon(row));
    }

    private static int speakIcon(MessageViewHolder row) {
        // Identifies the icon by the drawable resource it was created from.
        return shadowOf(row.speakButton.getDrawable()).getCreatedFromResId();
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void sharedTextReachesTheInput() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words");
        ChatActivity activity = openChat(share);
        assertEquals("Shared words", activity.questionEditText.getText().toString());
        // The share fills the input without giving the activity a chat id, so currentChatId must
        // still be -1.
        assertTrue(activity.chatViewModel.currentChatId == -1);
    }
}
