package app.chat;

import java.util.Arrays;

import app.picker.PickResult;
import app.picker.PickResultListener;
import app.prefs.Prefs;
import pl.beltavia.chatai.MainActivity;

/**
 * Refreshes the examples list for the picked result's flag after files are picked.
 */
public final class FilePickResultHandler implements PickResultListener {

    public final MainActivity activity;

    public FilePickResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFilesPicked(PickResult result) {
        int flag = result.flag;
        String[] paths = Prefs.getExamples(activity, flag);
        activity.examplesAdapter.items = Arrays.asList(paths);
        // The adapter's items are replaced, then observers are told so the list redraws.
        activity.examplesAdapter.observable.notifyChanged();
    }
}
