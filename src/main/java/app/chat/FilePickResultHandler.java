/*
 * Tab listener for MainActivity that reloads the examples adapter from Prefs whenever a category
 * tab is selected.
 */
package app.chat;

import java.util.Arrays;

import com.google.android.material.tabs.TabLayout;

import prefs.Prefs;
import pl.beltavia.chatai.MainActivity;

/**
 * Refreshes the examples list with the examples of the selected category tab.
 */
public final class FilePickResultHandler implements TabLayout.OnTabSelectedListener {

    public final MainActivity activity;

    public FilePickResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // The tab position is the category index, so the third tab loads category 2; tab order
        // must match the stored categories.
        int category = tab.getPosition();
        String[] paths = Prefs.loadExamples(activity, category);
        activity.examplesAdapter.items = Arrays.asList(paths);
        activity.examplesAdapter.notifyDataSetChanged();
    }

    /**
     * Reselecting the current tab does not reload its examples.
     */
    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}
