package pl.beltavia.chatai;

import android.util.Log;

import java.io.Serializable;

import pl.beltavia.chatai.log.LogDatabase;

import u0.m_2;

/**
 * Stores the chosen text-to-speech language tag and shows its name as the summary.
 */
public final class LanguageTagChangeListener implements m_2 {
    public final TtsInitListener ttsInitListener;

    public LanguageTagChangeListener(TtsInitListener ttsInitListener) {
        this.ttsInitListener = ttsInitListener;
    }

    @Override
    public void a(Serializable newValue) {
        String languageTag = (String)newValue;
        LogDatabase.log("SettingsFragment", Log.DEBUG, "onPreferenceChange: languageTag: " + languageTag);
        // The tag is stored in userToken.
        ChatApp.instance.state.userToken = languageTag;
        int index = ttsInitListener.languagePreference.x(languageTag);
        LogDatabase.log("SettingsFragment", Log.DEBUG, "onPreferenceChange: index: " + index);
        // Out-of-range indexes, including -1 for a tag not in the list, leave the summary
        // unchanged.
        if (index >= 0 && index < ttsInitListener.languagePreference.h0.length) {
            ttsInitListener.languagePreference.A(ttsInitListener.languagePreference.h0[index]);
        }
    }
}
