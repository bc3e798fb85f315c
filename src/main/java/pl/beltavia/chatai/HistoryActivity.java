/*
 * Shows saved chats in a RecyclerView and filters them with a search box in the action bar.
 * onCreate gets a ChatHistoryViewModel, gives it a ChatRepository if it has none, and runs an
 * empty search to fill the list. The SearchView listener built in onCreateOptionsMenu hands query
 * text back to search. The view model outlives configuration changes, so its repository and
 * current LiveData carry over to the recreated activity.
 */
package pl.beltavia.chatai;

import app.chat.JsonParams;
import app.chat.MultiListener;
import app.chat.ChatHistoryAdapter;
import app.chat.ChatHistoryViewModel;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.storage.ChatRepository;

import androidx.appcompat.app.AppCompatActivity;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;

import pl.beltavia.chatai.log.LogDatabase;

import tasks.MultiCallback;

public class HistoryActivity extends AppCompatActivity {
    /**
     * Created with an empty list; the observer attached in search supplies the chats.
     */
    public ChatHistoryAdapter adapter;

    public ChatHistoryViewModel viewModel;
    public RecyclerView recyclerView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogDatabase.log("HistoryActivity", Log.DEBUG, "onCreate");

        ChatApp.setAppLanguage(this);
        setContentView(R.layout.activity_history);

        setTitle(R.string.title_activity_history);

        // show the back caret in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.viewModel = new ViewModelProvider(this).get(ChatHistoryViewModel.class);

        // The repository is created once per view model, so a recreated activity reuses the
        // existing one.
        if (this.viewModel.repository == null) {
            Application application = getApplication();
            this.viewModel.repository = new ChatRepository(application);
        }

        recyclerView = findViewById(R.id.historyRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is created before the first search, so its observer has something to update.
        adapter = new ChatHistoryAdapter(new ArrayList<>(), new JsonParams(this), 2);
        recyclerView.setAdapter(adapter);

        // An empty query loads the initial list through the same path as a user search.
        search("");
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new MultiListener(this, 5, searchView));

        return true;
    }

    /**
     * Each call swaps in a new LiveData; the observers of the previous query are removed first, so
     * its late results cannot overwrite the newer ones.
     */
    public final void search(String text) {
        ChatHistoryViewModel viewModel = this.viewModel;
        if (viewModel.chats != null) {
            viewModel.chats.removeObservers(this);
        }
        viewModel.chats = viewModel.repository.searchChats(text);
        this.viewModel.chats.observe(this, new MultiCallback(23, this));
    }

    /**
     * The action-bar up caret behaves exactly like the back button.
     */
    @Override
    public final boolean onSupportNavigateUp() {
        //this is called when the up button is pressed.
        onBackPressed();
        return true;
    }
}
