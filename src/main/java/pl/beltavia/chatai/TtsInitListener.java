package pl.beltavia.chatai;

import android.speech.tts.TextToSpeech;

import androidx.preference.ListPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Fills the language list once text-to-speech starts, or disables the list if it fails.
 */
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
            // The list is copied so it can be sorted.
            List<Locale> locales = new ArrayList<>(settings.textToSpeech.getAvailableLanguages());
            ArrayList<Locale> ll = new ArrayList<>();
            ArrayList<CharSequence> languages = new ArrayList<>();
            // Sorting happens before filtering, so entries appear in display-name order.
            Collections.sort(locales, new LocaleNameComparator());
            for (Locale locale : locales) {
                if (settings.textToSpeech.isLanguageAvailable(locale)
                        == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    ll.add(locale);
                    languages.add(locale.getDisplayName());
                }
            }
            CharSequence[] entries = languages.toArray(new CharSequence[0]);
            CharSequence[] entryValues = new CharSequence[ll.size()];
            for (int i = 0; i < ll.size(); i++)
                entryValues[i] = ll.get(i).toLanguageTag();
            languagePreference.z(entries);
            languagePreference.i0 = entryValues;
            languagePreference.B(ChatApp.instance.state.userToken);
            // update the summary if any item is selected
            int index = languagePreference.x(ChatApp.instance.state.userToken);
            if (index >= 0 && index < languagePreference.h0.length)
                languagePreference.A(languagePreference.h0[index]);
            // The listener is attached after the initial value is set, so loading the list does
            // not trigger it.
            languagePreference.s = new LanguageTagChangeListener(this);
            // The engine is shut down here because it was only needed to list the languages.
            settings.textToSpeech.shutdown();
        }
        else {
            // On failure the preference is disabled just once, and dependents are notified only
            // when it was enabled before.
            if (languagePreference.D) {
                languagePreference.D = false;
                languagePreference.i(languagePreference.v());
                languagePreference.h();
            }
            languagePreference.A("");
        }
    }
}
