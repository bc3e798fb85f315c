/*
 * Drives the chat screen: it sends users who are not logged in to IntroActivity, prepares the
 * ChatViewModel once per view model lifetime, binds the message list, input and buttons to helper
 * listeners, and acts on launch extras such as preset text or an immediate request. Questions pass
 * through sendQuestion, which checks the streaming guard, access and empty input, and then reach
 * sendMessage. sendMessage stores the question and an empty answer record, then streams the answer
 * on a new thread. keepScreenOn marks a request in flight, micActive the send button state and
 * readingIndex the item being read aloud. The status line with the remaining quota is refreshed on
 * resume and on each StatusEvent received while started.
 */
package pl.beltavia.chatai;

import app.chat.ChatActivityCallbacks;
import app.chat.ChatAdapter;
import app.chat.ChatClickListener;
import app.chat.ChatViewModel;
import app.chat.DialogButtonListener;
import app.chat.Gpt4ToggleListener;
import app.chat.InputWatcher;
import app.chat.JsonParams;
import app.chat.NoFocusLinearLayoutManager;
import app.chat.MultiListener;
import app.chat.QuestionStreamTask;
import app.events.StatusEvent;
import app.chat.TtsInitListener;
import app.chat.UsageFlags;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.storage.ChatDeleteTask;
import app.chat.storage.ChatRepository;
import app.chat.storage.MessageRecord;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.lifecycle.ViewModelProvider;

import app.common.StreamRequest;

import analytics.Analytics;
import analytics.AnalyticsClient;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import prefs.Prefs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pl.beltavia.chatai.db.AppDatabase;
import pl.beltavia.chatai.log.LogDatabase;

import androidx.recyclerview.widget.DividerItemDecoration;

import observer.ObserverCallback;

import speech.TtsController;

public class ChatActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public ChatAdapter messageAdapter;
    public TextView statusTextView;
    public ChatViewModel chatViewModel;
    public EditText questionEditText;
    public ImageButton sendButton;
    public LinearLayout exampleLayout;
    public TextView exampleTextView;
    public TextView charCounter;
    public Switch gptSwitch;
    public TextView gpt35TextView;
    public TextView gpt4TextView;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread.
     */
    public final Handler handler = new Handler();

    public boolean autoScroll = true;
    /**
     * Set in sendMessage. While true, sendQuestion returns at once and stopReading leaves the
     * window's keep-screen-on flag in place.
     */
    public boolean keepScreenOn = false;
    /**
     * Checked by sendQuestion to let an empty question through, and by resetMicIcon, which only
     * acts while it is set.
     */
    public boolean micActive = false;
    /**
     * Adapter position, in messagesLiveData's list, of the answer being read aloud, or -1 when
     * none is.
     */
    public int readingIndex = -1;
    /**
     * Refreshed from the message list each time the options menu is prepared.
     */
    public boolean chatEmpty = true;

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogDatabase.log("ChatActivity", Log.DEBUG, "onCreate");

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Text shared from another app
        String sharedText = null;
        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        }

        // A user who is not logged in is sent to IntroActivity, carrying along any shared
        // text, and this activity closes before any layout is set.
        if(ChatApp.instance.state.loggedIn == false) {
            Intent i = new Intent(this, IntroActivity.class);
            if(sharedText != null) {
                i.putExtra("SHARED_TEXT", sharedText);
            }
            startActivity(i);
            finish();
            return;
        }

        ChatApp.setAppLanguage(this);
        setContentView(R.layout.activity_chat);
        setTitle(R.string.title_activity_chat);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reads -1 when the launch carries no CHAT_ID; sendMessage then creates the chat on the
        // first request.
        long chatId = getIntent().getLongExtra("CHAT_ID", -1);

        ViewModelProvider factory = new ViewModelProvider(this);
        chatViewModel = factory.get(ChatViewModel.class);
        chatViewModel.chatIdLive.observe(this, new ChatActivityCallbacks(this));
        ChatViewModel viewModel = chatViewModel;
        // The view model outlives recreation of the activity, so busy, set at the end of this
        // block, keeps the repository, stream client and speech engine from being built again on
        // rotation.
        if(viewModel.busy == false) {
            Application application = getApplication();
            viewModel.currentChatId = chatId;
            viewModel.dao = new ChatRepository(application);
            // Gives the list a non-null starting value, which onPrepareOptionsMenu and sendMessage
            // cast and read with isEmpty and get.
            viewModel.messagesLiveData.setValue(Collections.emptyList());
            viewModel.observeMessages();
            viewModel.streamCall = new MultiListener(ChatApp.instance.state.chatCompletionsUrl, ChatApp.instance.state.openaiApiKey);

            Context applicationContext = application.getApplicationContext();
            TtsController speaker = viewModel.speaker;
            // The engine is held by the view model and built with the application context, so it
            // keeps no reference to this activity.
            speaker.tts = new TextToSpeech(applicationContext, new TtsInitListener(speaker, applicationContext));

            viewModel.userId = "pl.beltavia.chatai-" + ChatApp.instance.state.userId;
            viewModel.busy = true;
        }

        recyclerView = findViewById(R.id.chatRecyclerView);
        NoFocusLinearLayoutManager layoutManager = new NoFocusLinearLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty list; the observer added below feeds it the stored
        // messages.
        messageAdapter = new ChatAdapter(this, new ArrayList<>(),
                new ChatActivityCallbacks(this),
                new ChatActivityCallbacks(this));
        recyclerView.setAdapter(messageAdapter);

        chatViewModel.messagesLiveData.observe(this, new ObserverCallback(this, 12, layoutManager));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        statusTextView = findViewById(R.id.statusTextView);
        updateStatus();

        exampleLayout = findViewById(R.id.exampleLinearLayout);
        exampleLayout.setVisibility(View.GONE);

        exampleTextView = findViewById(R.id.exampleTextView);
        // Each ChatClickListener gets this activity and a different code per view: 1 here, 2 for
        // send, 3 for the mic and 0 for the status line.
        exampleTextView.setOnClickListener(new ChatClickListener(this, 1));

        charCounter = findViewById(R.id.questionLengthTextView);
        questionEditText = findViewById(R.id.questionEditText);
        questionEditText.addTextChangedListener(new InputWatcher(this, 0));

        sendButton = findViewById(R.id.sendImageButton);
        sendButton.setOnClickListener(new ChatClickListener(this, 2));

        ImageButton micImageButton = findViewById(R.id.micImageButton);
        micImageButton.setOnClickListener(new ChatClickListener(this, 3));

        // A recreated screen has acted on its launch already, and the input keeps its own text.
        if (savedInstanceState != null) {
            return;
        }
        if (sharedText != null) {
            questionEditText.setText(sharedText);
        }

        String hiddenRequest;

        // Runs after the shared text, so when both are present SET_TEXT wins.
        String setText = getIntent().getStringExtra("SET_TEXT");
        if (setText != null && !setText.isEmpty()) {
            questionEditText.setText(setText);
        }
        if(getIntent().getBooleanExtra("START_EDITING", false)) {
            questionEditText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(questionEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        if(getIntent().getBooleanExtra("START_RECORDING", false)) {
            startSpeechRecognition();
        }
        // sendQuestion sends whatever the input holds at this point, so with SET_TEXT "hello" and
        // SEND_REQUEST true, "hello" is sent.
        if(getIntent().getBooleanExtra("SEND_REQUEST", false)) {
            // Start asking questions right away
            sendQuestion();
        }
        // Calls sendMessage directly, so it skips sendQuestion and its checks for access, empty
        // input and the streaming guard.
        if((hiddenRequest = getIntent().getStringExtra("HIDDEN_REQUEST")) != null) {
            // Send the hidden request without storing it as a user message
            sendMessage(hiddenRequest, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        MenuItem item = menu.findItem(R.id.action_switch_gpt);
        View actionView = item.getActionView();
        gptSwitch = actionView.findViewById(R.id.gptSwitch);
        gpt35TextView = actionView.findViewById(R.id.gpt35TextView);
        gpt4TextView = actionView.findViewById(R.id.gpt4TextView);

        // gptModel defaults to 1; only the value 2 checks the switch.
        boolean gpt4On = Prefs.getInt(1, "gptModel") == 2;
        gptSwitch.setChecked(gpt4On);
        // Exactly one of the two labels is visible, and INVISIBLE keeps both in the layout so the
        // switch does not shift.
        gpt35TextView.setVisibility(gpt4On ? View.INVISIBLE : View.VISIBLE);
        gpt4TextView.setVisibility(gpt4On ? View.VISIBLE : View.INVISIBLE);

        gptSwitch.setOnCheckedChangeListener(new Gpt4ToggleListener(this));

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu shows, so copy, share and delete follow the current message list
        // and are disabled for an empty chat.
        List messages = (List) chatViewModel.messagesLiveData.getValue();
        boolean b = messages.isEmpty();
        chatEmpty = b;
        menu.findItem(R.id.action_delete).setEnabled(b == false);
        menu.findItem(R.id.action_copy).setEnabled(b == false);
        menu.findItem(R.id.action_share).setEnabled(b == false);

        MenuItem item = menu.findItem(R.id.action_lector);
        boolean isReading = Prefs.prefs().getBoolean("readAnswers", false);
        // The icon mirrors the readAnswers preference, which the lector item toggles.
        item.setIcon(isReading ? R.drawable.baseline_volume_up_24 : R.drawable.baseline_volume_off_24);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_copy) {
            // Copy and share both use the view model's joined text of the messages.
            String text = chatViewModel.joinMessages();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", text);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(ChatApp.getAppContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
            return true;

        } else if (id == R.id.action_share) {
            String text = chatViewModel.joinMessages();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            return true;

        } else if (id == R.id.action_delete) {
            String question = getString(R.string.remove_chat_question);
            ChatActivityCallbacks callbacks = new ChatActivityCallbacks(this);

            // No dialog is shown once the activity is finishing, but the item still counts as
            // handled.
            if (isFinishing() == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(question);
                builder.setCancelable(false); // Disable dialog cancelation
                // Each DialogButtonListener gets the callbacks, the button's label and an index of
                // 0 for yes or 1 for no; with cancel disabled, only these two buttons close the
                // dialog.
                builder.setPositiveButton(R.string.yes, new DialogButtonListener(callbacks, R.string.yes, 0));
                builder.setNegativeButton(R.string.no, new DialogButtonListener(callbacks, R.string.no, 1));

                builder.create().show();
            }
            return true;

        } else if (id == R.id.action_lector) {
            // Toggles the stored flag; turning it off also stops any answer being read.
            boolean reading = !Prefs.prefs().getBoolean("readAnswers", false);
            if(reading == false) {
                stopReading();
            }

            Prefs.putBoolean("readAnswers", reading);
            item.setIcon(reading ? R.drawable.baseline_volume_up_24 : R.drawable.baseline_volume_off_24);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one startSpeechRecognition uses.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer orders EXTRA_RESULTS by decreasing confidence, so the first entry is
            // its best match.
            String spokenText = results.get(0);
            questionEditText.setText(spokenText);
            // With autoSendQuestions on, the recognized text goes through sendQuestion and its
            // usual checks.
            if(Prefs.prefs().getBoolean("autoSendQuestions", false)) {
                sendQuestion();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogDatabase.log("ChatActivity", Log.DEBUG, "onResume");

        // Refreshes the quota text, which may have changed while the screen was hidden.
        updateStatus();

        // For an active freemium user with freemiumMaxRequestLength 500 the limit is 500; with
        // that value 0 and maxRequestLength 2000 it is 2000; with both at 0, requests becomes 0.
        int requests;
        // The input length is limited to freemiumMaxRequestLength for active freemium users,
        // otherwise to maxRequestLength. When neither is positive, no filter is set and the length counter is
        // hidden.
        if(ChatApp.instance.state.isFreemiumActive() && (requests = ChatApp.instance.state.freemiumMaxRequestLength) > 0) {
            // Freemium users get their own length limit
        } else if((requests = ChatApp.instance.state.maxRequestLength) > 0) {
            // Otherwise the general length limit applies
        } else {
            requests = 0;
        }

        if(requests > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(requests);
            // setFilters replaces any filters the field had, so this length filter is its only
            // one.
            questionEditText.setFilters(filters);
        } else {
            charCounter.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops read-aloud and lets the screen sleep even while an answer still
        // streams.
        stopReading();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus registration is paired with onStart and onStop, so StatusEvent updates arrive
        // only while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void resetMicIcon() {
        if(micActive) {
            micActive = false;
            sendButton.setImageResource(R.drawable.baseline_send_24);
        }
    }

    public void sendQuestion() {
        // While an answer streams, a question from elsewhere, such as auto-sent speech, waits in
        // the input: the answer in progress holds the current message.
        if (keepScreenOn) {
            return;
        }
        // Users without access are shown the purchase screen and the event is logged with source
        // chat; nothing is sent.
        if (ChatApp.instance.state.hasAccess() == false) {
            // Redirect to purchase page
            startActivity(new Intent(this, PurchaseActivity.class));
            AnalyticsClient client = Analytics.getInstance();
            JsonParams params = new JsonParams();
            params.putString("source", "chat");
            client.logEvent("PURCHASE_SHOW", (JSONObject) params.json);
            return;
        }
        EditText questionEditText = this.questionEditText;
        String question = questionEditText.getText().toString();

        // Print error if question is empty and microphone input is not active
        if (micActive == false && question.isEmpty()) {
            Toast.makeText(this, getString(R.string.write_anything), Toast.LENGTH_SHORT).show();
            questionEditText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(questionEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        // With micActive set, an empty question gets here, and sendMessage then takes the path
        // that resumes an unfinished answer.
        sendMessage(question, false);
    }

    public void sendMessage(String question, boolean silent) {
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Hide the keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // A new request turns auto-scroll back on and sets the streaming guard checked by
        // sendQuestion and stopReading.
        autoScroll = true;
        keepScreenOn = true;

        // Create the chat when the first question is asked.
        // Otherwise continue an unfinished answer if there is one.
        ChatViewModel viewModel = chatViewModel;
        boolean answerInProgress = false;
        // Only a visible, non-empty question is stored as a user message; silent or empty requests
        // go to the resume path.
        if(silent == false && question.isEmpty() == false) {
            if (viewModel.currentChatId == -1) {
                viewModel.createChat();
            }

            // Type 1 marks the user's question, tied to currentChatId, which createChat has just
            // set if it was -1.
            MessageRecord message = new MessageRecord(1, 0, viewModel.currentChatId, question);
            viewModel.dao.insertMessage(message);

            // The observed list still reflects the state before this insert, so it is empty only
            // for the chat's first question; a ChatDeleteTask with the chat id and question then
            // runs on the database executor.
            if(((List)viewModel.messagesLiveData.getValue()).isEmpty()) {
                ChatRepository dao = viewModel.dao;
                long currentChatId = viewModel.currentChatId;
                AppDatabase.executor.execute(new ChatDeleteTask(dao, currentChatId, question));
            }

        } else {
            MessageRecord lastMessage = null;
            if(((List)viewModel.messagesLiveData.getValue()).isEmpty() == false) {
                // Takes the last item of the observed list.
                lastMessage = (MessageRecord)((List) viewModel.messagesLiveData.getValue()).get(((List) viewModel.messagesLiveData.getValue()).size() - 1);
            }
            // A type 2 record with null text is an answer that never finished. Its flags are reset
            // so it shows as loading again, and the stream fills it instead of a new record.
            if(lastMessage != null && lastMessage.message == null && lastMessage.type == 2) {
                viewModel.currentMessage = lastMessage;
                UsageFlags flags = viewModel.getState(lastMessage.messageId);
                flags.partial = true;
                flags.loading = true;
                flags.speaking = Prefs.prefs().getBoolean("readAnswers", false);
                answerInProgress = true;
            }
            if(answerInProgress) {
                ChatAdapter adapter = this.messageAdapter;
                // Redraws only the last row, which holds the resumed answer.
                adapter.notifyItemRangeChanged(adapter.getItemCount() - 1, 1, null);
            }
        }

        // Clear the input and change icon back to mic
        questionEditText.setText("");
        // The button goes back to the mic icon and micActive is cleared, whatever its previous
        // state.
        sendButton.setImageResource(R.drawable.baseline_mic_24);
        micActive = false;

        String systemMessage = getString(R.string.gpt_system_message);
        ChatViewModel viewModel2 = chatViewModel;
        ChatActivityCallbacks callbacks = new ChatActivityCallbacks(this);
        // Read once here and passed to both the callback and the stream task, so a switch toggled
        // mid-stream does not change this request's model.
        final int gptModel = Prefs.getInt(1, "gptModel");

        // Stop any previous readings.
        viewModel2.speaker.stopSpeaking();

        if(answerInProgress == false) {
            final boolean readAnswers = Prefs.prefs().getBoolean("readAnswers", false);
            // The answer's read-aloud choice is fixed from the preference at send time.
            viewModel2.readAnswers = readAnswers;

            // A silent or empty request in a chat that does not exist yet still creates the chat
            // here.
            if (viewModel2.currentChatId == -1) {
                viewModel2.createChat();
            }

            // Create a new message for the answer and store it.
            viewModel2.currentMessage = new MessageRecord(2, 0, viewModel2.currentChatId, null);
            // insertMessage returns the new row id, which becomes the key of this answer's
            // UsageFlags in messageStates.
            long id = viewModel2.dao.insertMessage(viewModel2.currentMessage);

            // Update the message ID in the currentMessage.
            viewModel2.currentMessage.messageId = id;

            // Initialize and store the message state.
            UsageFlags state = new UsageFlags();
            state.partial = true;
            state.loading = true;
            state.speaking = readAnswers;
            viewModel2.messageStates.put(id, state);
        }

        // StreamRequest receives the silent flag and the activity callbacks for the streamed
        // results.
        StreamRequest questionCallback = new StreamRequest(viewModel2, gptModel, silent, callbacks);

        // The request runs on its own thread so the stream never blocks the main thread; maxTokens
        // and maxHistory come from the app state.
        Thread call = new Thread(new QuestionStreamTask(viewModel2, gptModel, systemMessage, question, ChatApp.instance.state.maxTokens, ChatApp.instance.state.maxHistory, questionCallback));
        call.start();
    }

    public void startSpeechRecognition() {
        stopReading();

        // ActivityNotFoundException is thrown when nothing on the device handles speech
        // recognition; the user then gets a toast.
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Request code 1 routes the result to onActivityResult.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            LogDatabase.log("ChatActivity", Log.ERROR, "Failed to recognize speech");
            Toast.makeText(this, R.string.failed_to_recognize_speech, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves like back.
        onBackPressed();
        return true;
    }

    public void updateStatus() {
        // Model 2 counts as available for premium users, or for trial users with more than 10
        // trialRequests; a trial with trialRequests 5 does not qualify.
        boolean gpt4Enabled = ChatApp.instance.state.isPremium() ||
                (ChatApp.instance.state.isTrial() && ChatApp.instance.state.trialRequests > 10);
        // The status line is hidden only when model 2 is available and model 1 is selected; in
        // every other case it shows a quota or an offer.
        boolean gpt35Enabled = gpt4Enabled && Prefs.getInt(1, "gptModel") == 1;
        statusTextView.setVisibility(gpt35Enabled ? View.GONE : View.VISIBLE);
        if(gpt35Enabled == false) {
            if (Prefs.getInt(1, "gptModel") == 2) {
                Resources res = getResources();
                int daily = ChatApp.instance.state.getDailyRemaining();
                // The same count picks the plural form and fills in the number, e.g. 1 selects the
                // singular string.
                statusTextView.setText(res.getQuantityString(R.plurals.gpt4_questions_remain, daily, daily));

            } else if (ChatApp.instance.state.isTrial() || ChatApp.instance.state.isFreemiumActive()) {
                Resources res = getResources();
                int remaining = ChatApp.instance.state.remainingRequests();
                statusTextView.setText(res.getQuantityString(R.plurals.questions_remain, remaining, remaining));
                // Clears any listener set by an earlier call, so the remaining-count text is not
                // clickable.
                statusTextView.setOnClickListener(null);

            } else {
                // With no remaining quota and a freemium plan, shows the renewal date in the
                // device's long date format followed by the buy label.
                if (ChatApp.instance.state.hasFreemiumPlan()) {
                    String content = getString(R.string.question_limit_will_renew, DateFormat.getDateInstance(DateFormat.LONG).format(new Date(ChatApp.instance.state.freemiumRenewalDate)));
                    String button = getString(R.string.button_buy);
                    String text = content + " - " + button;

                    SpannableString spannableString = new SpannableString(text);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColor(R.color.primaryColor));
                    // The span covers the buy label: for content of length 20, text is the
                    // content, " - " and the label, so start is 23 when the content does not
                    // already contain the label.
                    int start = text.indexOf(button);
                    int end = start + button.length();
                    spannableString.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    statusTextView.setText(spannableString);

                } else {
                    statusTextView.setTextColor(getColor(R.color.primaryColor));
                    statusTextView.setText(R.string.upgrade_to_premium);
                }
                // Both offer texts get the status listener with code 0.
                statusTextView.setOnClickListener(new ChatClickListener(this, 0));
            }
        }
    }

    /**
     * Delivered on the main thread, so updateStatus may touch views; events arrive only between
     * onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StatusEvent event) {
        updateStatus();
    }

    public void stopReading() {
        // readingIndex is an adapter position, so the current list must still hold that item.
        if(readingIndex != -1) {
            // Reset the reading flag for the previous item.
            MessageRecord m = (MessageRecord)((List) chatViewModel.messagesLiveData.getValue()).get(readingIndex);
            chatViewModel.getState(m.messageId).speaking = false;

            // Disable item animations and then update just the previously reading item.
            recyclerView.setItemAnimator(null);
            int index = readingIndex;
            messageAdapter.notifyItemRangeChanged(index, 1, null);

            // Mark reading as off.
            readingIndex = -1;
        }

        // The view model's readAnswers is cleared whether or not an item was marked as reading.
        chatViewModel.readAnswers = false;
        chatViewModel.speaker.stopSpeaking();

        // Allow screen sleep if stopped, but keep it on if keepScreenOn is active
        if (keepScreenOn == false) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
