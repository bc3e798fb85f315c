/*
 * Robolectric tests of the settings screen of a logged-in app, with ChatApp pointed at the shared
 * LocalServer through a system property. Before each test the fixture waits for the login, sets
 * the speech language in the app state to de-DE, builds SettingsActivity and takes its preference
 * fragment. Tests drive preferences as their dialogs would, by calling the change listener and
 * storing the value only if it accepts. They then check ChatApp's state, Prefs, the started
 * intents and the view visibility. The SpeechEngine shadow gives TextToSpeech a fixed set of
 * languages, and the log database singleton is closed after every test.
 */
package pl.beltavia.chatai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import pl.beltavia.chatai.log.LogDatabase;
import pl.beltavia.chatai.server.LocalServer;
import prefs.Prefs;

/** Settings screen on the logged-in app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.SpeechEngine.class)
public class SettingsTest {
    /**
     * Rebuilt for every test in openSettings; premiumHidesStatusAndBuyButton replaces it with a
     * second instance built after the state changes.
     */
    private SettingsActivity settings;
    /**
     * Fragment found in the R.id.settings container; its textToSpeech field is what the speech
     * tests reach through shadowOf.
     */
    private SettingsActivity.SettingsFragment fragment;

    /**
     * Robolectric's TextToSpeech does not list languages; this engine offers en-US and de-DE with
     * their country, and French without one.
     */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech {
        /**
         * A LinkedHashMap keeps the insertion order, so the engine lists en-US, fr, de-DE in that
         * order, which is why en-US precedes de-DE in the expected entries.
         */
        static final Map<Locale, Integer> LANGUAGES = new LinkedHashMap<>();

        static {
            LANGUAGES.put(Locale.forLanguageTag("en-US"), TextToSpeech.LANG_COUNTRY_AVAILABLE);
            // French has only LANG_AVAILABLE, so it is the one language the expected speech list
            // leaves out.
            LANGUAGES.put(Locale.forLanguageTag("fr"), TextToSpeech.LANG_AVAILABLE);
            LANGUAGES.put(Locale.forLanguageTag("de-DE"), TextToSpeech.LANG_COUNTRY_AVAILABLE);
        }

        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            return LANGUAGES.keySet();
        }

        @Implementation
        @Override
        protected int isLanguageAvailable(Locale locale) {
            // The lookup uses Locale equality, so a locale not put above, such as plain "de"
            // without a country, reports LANG_NOT_SUPPORTED.
            return LANGUAGES.getOrDefault(locale, TextToSpeech.LANG_NOT_SUPPORTED);
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Set once before the tests so that each app created for a test talks to this server.
        System.setProperty("chatai.baseUrl", LocalServer.shared().url());
    }

    @Before
    public void openSettings() throws InterruptedException {
        // The settings screen needs a logged-in app, so this polls until ChatApp's state reports
        // the login or fails.
        waitUntil(() -> ChatApp.instance.state.loggedIn);
        // Set before the activity is built so that the speech list starts at de-DE, as
        // speechListHoldsEnginesCountryLanguages asserts.
        ChatApp.instance.state.ttsLanguage = "de-DE";
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @After
    public void closeLog() {
        // Closing the database and clearing the static lets the next test's app open its own
        // database instead of reusing this handle.
        if (LogDatabase.instance != null) {
            LogDatabase.instance.close();
            LogDatabase.instance = null;
        }
    }

    @Test
    public void pickingAppLanguageStoresItAndRestarts() {
        ListPreference language = fragment.findPreference("language");
        // what the list dialog does with the picked entry
        if (language.callChangeListener("de")) {
            language.setValue("de");
        }
        assertEquals("de", ChatApp.instance.state.language);
        assertEquals("de", Prefs.prefs().getString("language", null));
        // The activity's own configuration must already carry the new locale, not only the stored
        // preference.
        assertEquals("de", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The screen finishes and starts a fresh copy of itself so that the new language takes
        // effect.
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());

        // back from the restarted screen starts the app again at IntroActivity
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        restarted.onBackPressed();
        // The intro start goes through the application context, so it is read from ChatApp's
        // shadow and not from the activity's.
        Intent intro = shadowOf(ChatApp.instance).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // CLEAR_TASK drops the old task, so back from the intro does not return to stale screens.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void speechListHoldsEnginesCountryLanguages() {
        ListPreference tts = fragment.findPreference("ttsLanguage");
        // Robolectric's engine never initialises itself, so onInit is invoked by hand; the
        // fragment fills the list only after a successful init.
        shadowOf(fragment.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertArrayEquals(new CharSequence[]{"English (United States)", "German (Germany)"}, tts.getEntries());
        assertArrayEquals(new CharSequence[]{"en-US", "de-DE"}, tts.getEntryValues());
        // de-DE comes from the state value set in openSettings, and the summary shows the matching
        // entry's name.
        assertEquals("de-DE", tts.getValue());
        assertEquals("German (Germany)", tts.getSummary());

        if (tts.callChangeListener("en-US")) {
            tts.setValue("en-US");
        }
        assertEquals("en-US", ChatApp.instance.state.ttsLanguage);
        assertEquals("en-US", Prefs.prefs().getString("ttsLanguage", null));
        // The summary follows the newly stored value.
        assertEquals("English (United States)", tts.getSummary());
    }

    @Test
    public void failingSpeechEngineDisablesList() {
        ListPreference tts = fragment.findPreference("ttsLanguage");
        // With an engine that fails to initialise, the list is disabled and its summary left empty
        // rather than showing a language.
        shadowOf(fragment.textToSpeech).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(tts.isEnabled());
        assertEquals("", tts.getSummary());
    }

    @Test
    public void contactUsZipsLogAndOffersItThroughProvider() throws IOException {
        Preference contact = fragment.findPreference("contactUs");
        // The click exports the log, zips it and offers the zip through a chooser.
        contact.performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File zipFile = new File(settings.getCacheDir(), "log.zip");
        // The URI must come from the FileProvider with this authority, so the receiving app gets a
        // content URI instead of a file path.
        assertEquals(FileProvider.getUriForFile(settings, "pl.beltavia.chatai.provider", zipFile),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Only the zip stays in the cache; the plain export is removed once it has been zipped.
        assertFalse(new File(settings.getCacheDir(), "log.txt").exists());

        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("log.txt", entry.getName());
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // ZipInputStream returns -1 at the end of the current entry, which ends the loop after
            // the one log.txt entry.
            for (int n; (n = zip.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            String log = new String(text.toByteArray(), StandardCharsets.UTF_8);
            // The export opens with a header line holding the app version, and the user id follows
            // it.
            assertTrue(log, log.contains("EXPORTING LOG: 1.3.1 (39)"));
            assertTrue(log, log.contains("User ID: " + ChatApp.instance.state.userId));
        }
    }

    @Test
    public void buyButtonOpensPaywall() {
        settings.buyPremiumButton.performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumHidesStatusAndBuyButton() {
        // Before premium is set, the buy button is shown.
        assertEquals(View.VISIBLE, settings.buyPremiumButton.getVisibility());
        // An expiry one hour (3,600,000 ms) ahead makes premium active.
        ChatApp.instance.state.premiumExpire = System.currentTimeMillis() + 3600_000;
        // Rebuilt because the screen sets its views from the state while it is being created.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.appStatusTextView.getVisibility());
        assertEquals(View.GONE, settings.buyPremiumButton.getVisibility());
        assertTrue(settings.appVersionTextView.getText().toString()
                .endsWith(" - " + settings.getString(R.string.active_subscription)));
    }

    /**
     * Each round first advances the paused main looper by 10 ms so that posted callbacks such as
     * the login result can run, then sleeps 10 ms of real time for background threads. The 1500
     * rounds allow about 15 s before failing.
     */
    private static void waitUntil(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (check.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition never met");
    }
}
