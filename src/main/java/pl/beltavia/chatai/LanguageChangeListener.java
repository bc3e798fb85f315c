/*
 * Reacts to a change of the app-language preference. It saves the chosen value in the shared
 * ChatApp state and applies it to both the fragment's context and the application context. It then
 * finishes the hosting activity and starts it again from its own intent, flagged
 * "languageWasChanged".
 */
package pl.beltavia.chatai;

import android.content.Intent;
import android.util.Log;

import java.io.Serializable;

import pl.beltavia.chatai.log.LogDatabase;

import androidx.preference.Preference;

public final class LanguageChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.SettingsFragment settings;
    public LanguageChangeListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value is stored in language.
        ChatApp.instance.state.language = (String)newValue;
        LogDatabase.log("SettingsFragment", Log.DEBUG, "Language changed to: " + ChatApp.instance.state.language);
        ChatApp.setAppLanguage(settings.requireContext());
        ChatApp.setAppLanguage(ChatApp.getAppContext());
        // The activity is finished before the same intent is restarted, so the current screen
        // closes and a fresh one is built with the new language applied.
        settings.requireActivity().finish();

        Intent intent = settings.requireActivity().getIntent();
        intent.putExtra("languageWasChanged", true);
        settings.startActivity(intent);
        // True lets the preference store the new value.
        return true;
    }
}
