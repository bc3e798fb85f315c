package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;

import androidx.preference.PreferenceManager;

import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.R;

/**
 * The app's settings: the default shared preferences, so the keys of the settings screen's
 * preferences and the app's own counters are read through one file.
 */
public final class Prefs {

    /** Request codes for PendingIntents, counted up by each caller. */
    public static int requestCounter;

    private Prefs() {
    }

    public static SharedPreferences prefs() {
        // Every call looks the preferences up again from the app context. Writes made with apply()
        // reach later reads at once, while the disk write happens asynchronously.
        return PreferenceManager.getDefaultSharedPreferences(ChatApp.getAppContext());
    }

    /**
     * The default comes first and the key second, the reverse of SharedPreferences.getInt.
     */
    public static int getInt(int defaultValue, String key) {
        return prefs().getInt(key, defaultValue);
    }

    /**
     * The value comes first and the key second.
     */
    public static void putInt(int value, String key) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** The API key sent with login and registration: the two halves that libChatLib holds. */
    public static String buildApiKey(String part1, String part2) {
        // A null half is joined as the text "null".
        return part1 + part2;
    }

    /**
     * The examples of one tab of the main screen ("Title..Prompt" each): item {@code category} of
     * the typed array R.array.examples.
     */
    public static String[] loadExamples(Context context, int category) {
        Resources resources = context.getResources();
        TypedArray categories = resources.obtainTypedArray(R.array.examples);
        // An index with no entry gives resource id 0, and getStringArray(0) then throws
        // Resources.NotFoundException. The id is read before recycle, so recycling here is fine.
        int id = categories.getResourceId(category, 0);
        categories.recycle();
        return resources.getStringArray(id);
    }
}
