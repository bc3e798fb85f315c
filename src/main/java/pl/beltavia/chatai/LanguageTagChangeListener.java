/*
 * Handles a change of the text-to-speech language preference. It stores the selected tag in the
 * shared ChatApp state and shows the matching display name as the preference summary. It works on
 * the ListPreference owned by the TtsInitListener that creates it, which fills the entries and
 * entry values before attaching this listener.
 */
package pl.beltavia.chatai;

import android.util.Log;

import java.io.Serializable;

import pl.beltavia.chatai.log.LogDatabase;

import androidx.preference.Preference;

public final class LanguageTagChangeListener implements Preference.OnPreferenceChangeListener {
    public final TtsInitListener ttsInitListener;

    public LanguageTagChangeListener(TtsInitListener ttsInitListener) {
        this.ttsInitListener = ttsInitListener;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String languageTag = (String)newValue;
        LogDatabase.log("SettingsFragment", Log.DEBUG, "onPreferenceChange: languageTag: " + languageTag);
        // The tag is stored in ttsLanguage.
        ChatApp.instance.state.ttsLanguage = languageTag;
        int index = ttsInitListener.languagePreference.findIndexOfValue(languageTag);
        LogDatabase.log("SettingsFragment", Log.DEBUG, "onPreferenceChange: index: " + index);
        // findIndexOfValue gives -1 for a tag that is not among the entry values, so the bounds
        // check skips the summary update and the old summary stays.
        if (index >= 0 && index < ttsInitListener.languagePreference.getEntries().length) {
            ttsInitListener.languagePreference.setSummary(ttsInitListener.languagePreference.getEntries()[index]);
        }
        // True lets the preference store the new value.
        return true;
    }
}
