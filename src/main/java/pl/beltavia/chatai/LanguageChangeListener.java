package pl.beltavia.chatai;

import android.content.Intent;
import android.util.Log;

import java.io.Serializable;

import pl.beltavia.chatai.log.LogDatabase;

import u0.m_2;

/**
 * Applies a newly chosen app language and reopens the settings screen.
 */
public final class LanguageChangeListener implements m_2 {
    public final SettingsActivity.SettingsFragment settings;
    public LanguageChangeListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void a(Serializable newValue) {
        // The new value is stored in installId.
        ChatApp.instance.state.installId = (String)newValue;
        LogDatabase.log("SettingsFragment", Log.DEBUG, "Language changed to: " + ChatApp.instance.state.installId);
        ChatApp.setAppLanguage(settings.l());
        ChatApp.setAppLanguage(ChatApp.getAppContext());
        // The activity is finished and then started again with its own intent, so the screen is
        // rebuilt in the new language.
        settings.j().finish();

        Intent intent = settings.j().getIntent();
        intent.putExtra("languageWasChanged", true);
        settings.U(intent);
    }
}
