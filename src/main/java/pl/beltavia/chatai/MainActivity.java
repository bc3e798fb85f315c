/*
 * Builds the main screen: a chat history list fed by the view model's repository, tabs of example
 * categories, a list of examples loaded from Prefs, and an input row whose taps, focus and text
 * changes go to listener objects built with this activity. After the views are wired, a fresh
 * launch (not a recreation) routes its intent: a widget action clicks the matching control, shared
 * text opens ChatActivity with it, a first start opens ChatActivity with a hidden introduction
 * request, and a START extra may open PurchaseActivity. The view model keeps the repository across
 * recreations, so it is created once.
 */
package pl.beltavia.chatai;

import chat.ActivityClickListener;
import app.chat.ChatFocusListener;
import app.chat.ChatHistoryAdapter;
import app.chat.ChatViewModelState;
import app.chat.ExampleListAdapter;
import app.chat.FilePickResultHandler;
import app.chat.InputWatcher;
import chat.ItemSelectListener;
import app.chat.JsonParams;
import chat.LanguageCodes;

import app.chat.storage.ChatRepository;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import androidx.lifecycle.ViewModelProvider;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;

import prefs.Prefs;

import pl.beltavia.chatai.log.LogDatabase;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    public ConstraintLayout historyPanel;
    public ChatHistoryAdapter historyAdapter;
    public RecyclerView historyRecyclerView;
    public ExampleListAdapter examplesAdapter;
    public RecyclerView examplesRecyclerView;
    public ChatViewModelState viewModel;
    public EditText questionEditText;

    /*
     * Activity
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogDatabase.log(TAG, 3, "onCreate");
        // ChatApp.setAppLanguage runs before setContentView, so anything it changes on this
        // context is in place when the layout and the resources below are read.
        ChatApp.setAppLanguage(this);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        final ViewModelProvider factory = new ViewModelProvider(this);
        viewModel = factory.get(ChatViewModelState.class);
        // The ViewModel outlives configuration changes, so after a rotation settings is already
        // set and the same repository and its LiveData are reused instead of being built and
        // queried again.
        if (viewModel.settings == null) {
            viewModel.settings = new ChatRepository(getApplication());
            viewModel.repository = viewModel.settings.searchChats("");
        }
        /* Show chat history */
        historyPanel = findViewById(R.id.historyPanel);
        TextView fullHistoryTextView = findViewById(R.id.fullHistoryTextView);
        fullHistoryTextView.setOnClickListener(new ActivityClickListener(this, 0));
        historyRecyclerView = findViewById(R.id.historyRecyclerView);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new ChatHistoryAdapter(new ArrayList<>(), new ItemSelectListener(this), 1);
        historyRecyclerView.setAdapter(historyAdapter);
        // Observed with this activity as lifecycle owner, so each new list reaches the adapter
        // only while the screen is active, and the observer is dropped when the activity is
        // destroyed.
        viewModel.repository.observe(this, data -> historyAdapter.updateChatsForAdapter(data));
        /* Show categories */
        TabLayout categoriesTabLayout = findViewById(R.id.examplesTabLayout);
        // Clearing first leaves the bar holding only the tabs built from examples_categories, one
        // per string, in array order.
        categoriesTabLayout.removeAllTabs();
        String[] categoryStrings = getResources().getStringArray(R.array.examples_categories);
        for (String category : categoryStrings) {
            TabLayout.Tab tab = categoriesTabLayout.newTab();
            tab.setText(category);
            categoriesTabLayout.addTab(tab);
        }
        categoriesTabLayout.addOnTabSelectedListener(new FilePickResultHandler(this));
        /* Show examples */
        examplesRecyclerView = findViewById(R.id.examplesRecyclerView);
        examplesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        examplesAdapter = new ExampleListAdapter(new ArrayList<>(), new ItemSelectListener(this));
        examplesRecyclerView.setAdapter(examplesAdapter);
        // The adapter's item list is replaced directly, which RecyclerView cannot detect, so
        // notifyDataSetChanged is needed to redraw; Arrays.asList gives a fixed-size view of the
        // array, so items cannot be added to it later.
        String[] examples = Prefs.loadExamples(this, 0);
        examplesAdapter.items = Arrays.asList(examples);
        examplesAdapter.notifyDataSetChanged();
        // Message input
        questionEditText = findViewById(R.id.questionEditText);
        // Not focusable, so a tap on the field reaches the click listener instead of giving it
        // focus and opening the keyboard here.
        questionEditText.setFocusable(false);
        questionEditText.setOnClickListener(new ActivityClickListener(this, 1));
        questionEditText.setOnFocusChangeListener(new ChatFocusListener(this));
        questionEditText.addTextChangedListener(new InputWatcher(this, 1));

        ImageButton micImageButton = findViewById(R.id.micImageButton);
        micImageButton.setOnClickListener(new ActivityClickListener(this, 2));

        ImageButton sendImageButton = findViewById(R.id.sendImageButton);
        sendImageButton.setVisibility(View.INVISIBLE);
        ImageButton settingsImageButton = findViewById(R.id.settingsImageButton);
        settingsImageButton.setOnClickListener(new ActivityClickListener(this, 3));

        // A recreated screen has handled its launch already, so a widget tap, shared text, the first
        // start and START are acted on only once.
        if (savedInstanceState != null) {
            return;
        }
        // A widget tap does what the same control here does: the mic opens a chat that records,
        // the question one ready to type. The first-start and purchase checks below are skipped.
        String widgetAction = getIntent().getStringExtra("WIDGET_ACTION");
        if (widgetAction != null) {
            ("ACTION_MIC_BUTTON_CLICKED".equals(widgetAction) ? micImageButton : questionEditText).performClick();
            return;
        }
        /* Check for share intent and start new activity */
        String sharedText = getIntent().getStringExtra("SHARED_TEXT");
        if (sharedText != null) {
            // Start new chat in a new activity
            final Intent chatIntent = new Intent(this, ChatActivity.class);
            chatIntent.putExtra("SET_TEXT", sharedText);
            startActivity(chatIntent);
        } else {
            /* Here we need to check is this a first start */
            if (ChatApp.instance.state.hasAccess() && ChatApp.instance.state.totalRequests == 0) {
                // deviceLanguage is checked against the first 80 entries of LanguageCodes.codes,
                // skipping null slots; e.g. "pl" found there is passed on, while a value absent
                // from them, or a null deviceLanguage, yields "en".
                final String priceId = ChatApp.instance.state.deviceLanguage;
                // Fall back to English when the stored language is not supported
                boolean supported = false;
                for (int i = 0; i < 80; i++) {
                    final String code = LanguageCodes.codes[i];
                    if (code != null && code.equals(priceId)) {
                        supported = true;
                        break;
                    }
                }
                final String languageCode = supported ? priceId : "en";
                final Intent chatIntent = new Intent(this, ChatActivity.class);
                // The chosen code is formatted into the introduce_yourself string and sent as
                // HIDDEN_REQUEST rather than SET_TEXT.
                chatIntent.putExtra("HIDDEN_REQUEST", getString(R.string.introduce_yourself, languageCode));
                startActivity(chatIntent);
            } else if (getIntent().getBooleanExtra("START", false)) {
                if (!ChatApp.instance.state.isPremium() && !ChatApp.instance.state.isTrial()) {
                    startActivity(new Intent(this, PurchaseActivity.class));
                    final JsonParams params = new JsonParams();
                    params.putString("source", "start");
                    Analytics.getInstance().logEvent("PURCHASE_SHOW", params.json);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to this screen, so text left in the question field is cleared each
        // time.
        questionEditText.setText("");
    }
}
