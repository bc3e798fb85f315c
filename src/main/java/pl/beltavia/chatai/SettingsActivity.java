/*
 * Hosts the settings screen: a SettingsFragment built from root_preferences, plus a status line, a
 * premium button and a version line that reflect the current UsageState. The status and version
 * texts are recomputed in onResume, so each return to this screen refreshes them. Leaving by back
 * or by the up arrow restarts the app at IntroActivity in a new, cleared task when the launching
 * intent carries languageWasChanged.
 */
package pl.beltavia.chatai;

import app.chat.PurchaseClickListener;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import pl.beltavia.chatai.log.LogDatabase;

public class SettingsActivity extends AppCompatActivity {
    public TextView appVersionTextView;
    public TextView appStatusTextView;
    public Button buyPremiumButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatApp.setAppLanguage(this);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_activity_settings);
        // Only added on a fresh create; after a recreation the fragment manager restores the
        // existing fragment, and replacing it here would swap in a new instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }
        // Top back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        appStatusTextView = findViewById(R.id.appStatusTextView);
        buyPremiumButton = findViewById(R.id.buyPremiumButton);
        buyPremiumButton.setOnClickListener(new PurchaseClickListener(this, 3));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Set requests remaining texts
        if (ChatApp.instance.state.isPremium()) {
            appStatusTextView.setVisibility(View.GONE);
            buyPremiumButton.setVisibility(View.GONE);
        } else if (ChatApp.instance.state.isTrial() || ChatApp.instance.state.isFreemiumActive()) {
            // remainingRequests() both picks the plural form and fills the number, e.g. in English
            // 1 gives the singular text with 1 and 3 the plural text with 3.
            appStatusTextView.setText(getResources().getQuantityString(R.plurals.questions_remain,
                    ChatApp.instance.state.remainingRequests(),
                    ChatApp.instance.state.remainingRequests()));
        } else if (ChatApp.instance.state.hasFreemiumPlan()) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.YEAR_FIELD);
            // freemiumRenewalDate is taken as milliseconds since the epoch and formatted as a date
            // for the current locale.
            String formattedDate = df.format(new Date(ChatApp.instance.state.freemiumRenewalDate));
            appStatusTextView.setText(getString(R.string.question_limit_will_renew, formattedDate));
        } else {
            appStatusTextView.setText(R.string.upgrade_to_premium);
        }
        // Set version texts
        appVersionTextView = findViewById(R.id.appVersionTextView);
        // The version line ends with the user id and, for premium users, the active_subscription
        // text.
        String appVersion = "1.3.1 (39) - " + ChatApp.instance.state.userId;
        if (ChatApp.instance.state.isPremium()) {
            appVersion += " - " + getString(R.string.active_subscription);
        }
        appVersionTextView.setText(appVersion);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Restart if language was changed
        if (getIntent().getBooleanExtra("languageWasChanged", false)) {
            LogDatabase.log("ChatApp", 3, "Restarting app");
            Intent intent = new Intent(ChatApp.getAppContext(), IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ChatApp.getAppContext().startActivity(intent);
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // The up arrow goes through onBackPressed so it runs the same restart check; returning
        // true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    /**
     * Fragment for settings view.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        public TextToSpeech textToSpeech;

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            String languageCode = ChatApp.instance.state.language;
            final ListPreference languagePreference = findPreference("language");
            // With no stored language, the device's default language is used and written back to
            // UsageState, so the list shows a selection and later readers of state see the same
            // value.
            if (languageCode == null || languageCode.isEmpty()) {
                languageCode = Locale.getDefault().getLanguage();
                ChatApp.instance.state.language = languageCode;
            }
            languagePreference.setValue(languageCode);
            languagePreference.setOnPreferenceChangeListener(new LanguageChangeListener(this));
            final ListPreference ttsLanguagePreference = findPreference("ttsLanguage");
            LogDatabase.log("SettingsFragment", Log.DEBUG, "ttsLanguage: " + ChatApp.instance.state.ttsLanguage);
            // The TTS list's summary shows the stored tag's display name in the default locale;
            // the TextToSpeech engine is created only when that preference exists, and
            // TtsInitListener receives both this fragment and the preference.
            Locale locale = Locale.forLanguageTag(ChatApp.instance.state.ttsLanguage);
            if (ttsLanguagePreference != null) {
                ttsLanguagePreference.setSummary(locale.getDisplayName());
                textToSpeech = new TextToSpeech(requireContext(), new TtsInitListener(this, ttsLanguagePreference));
            }
            Preference recommendPreference = findPreference("recommendApp");
            recommendPreference.setOnPreferenceClickListener(new ShareAppClickListener(this));
            Preference sendLogPreference = findPreference("contactUs");
            sendLogPreference.setOnPreferenceClickListener(new SendLogClickListener(this));
        }
    }
}
