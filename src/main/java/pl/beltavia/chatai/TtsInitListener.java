/*
 * Fills the text-to-speech language ListPreference once the settings fragment's engine has
 * initialised. On success it takes the engine's available locales and sorts them by display name.
 * It keeps those supported down to the country, using display names as entries and language tags
 * as values. It then selects the saved tag, shows its name as the summary, attaches a
 * LanguageTagChangeListener and shuts the engine down. On failure the preference is disabled and
 * its summary blanked.
 */
package pl.beltavia.chatai;

import android.speech.tts.TextToSpeech;

import androidx.preference.ListPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final SettingsActivity.SettingsFragment settings;
    public final ListPreference languagePreference;
    public TtsInitListener(SettingsActivity.SettingsFragment settings, ListPreference languagePreference) {
        this.settings = settings;
        this.languagePreference = languagePreference;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // An engine that cannot list its languages gives null, which leaves the list empty.
            Set<Locale> available = settings.textToSpeech.getAvailableLanguages();
            // The set is copied into a list because Collections.sort needs a List.
            List<Locale> locales = available != null ? new ArrayList<>(available) : new ArrayList<>();
            ArrayList<Locale> ll = new ArrayList<>();
            ArrayList<CharSequence> languages = new ArrayList<>();
            Collections.sort(locales, new LocaleNameComparator());
            for (Locale locale : locales) {
                // Only an exact LANG_COUNTRY_AVAILABLE result is kept, so locales answering
                // LANG_COUNTRY_VAR_AVAILABLE or only LANG_AVAILABLE are left out.
                if (settings.textToSpeech.isLanguageAvailable(locale)
                        == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    ll.add(locale);
                    languages.add(locale.getDisplayName());
                }
            }
            CharSequence[] entries = languages.toArray(new CharSequence[0]);
            CharSequence[] entryValues = new CharSequence[ll.size()];
            // Entries and values follow the order of ll, so index i pairs a name with its tag, for
            // example "English (United States)" with "en-US".
            for (int i = 0; i < ll.size(); i++)
                entryValues[i] = ll.get(i).toLanguageTag();
            languagePreference.setEntries(entries);
            languagePreference.setEntryValues(entryValues);
            // A saved tag missing from the values is still stored by setValue, but
            // findIndexOfValue then returns -1 and the summary is left as it was.
            languagePreference.setValue(ChatApp.instance.state.ttsLanguage);
            // update the summary if any item is selected
            int index = languagePreference.findIndexOfValue(ChatApp.instance.state.ttsLanguage);
            if (index >= 0 && index < languagePreference.getEntries().length)
                languagePreference.setSummary(languagePreference.getEntries()[index]);
            languagePreference.setOnPreferenceChangeListener(new LanguageTagChangeListener(this));
            // After shutdown the fragment's engine cannot be used again until a new one is
            // created.
            settings.textToSpeech.shutdown();
        }
        else {
            if (languagePreference.isEnabled()) {
                languagePreference.setEnabled(false);
            }
            languagePreference.setSummary("");
        }
    }
}
