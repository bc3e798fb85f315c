package app.chat;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.log.LogDatabase;
import speech.TtsController;

/**
 * Sets up the chat screen's TextToSpeech once the engine is ready: the language chosen in the settings and
 * the progress listener that reports the speaking state.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final TtsController controller;
    public final Context context;

    public TtsInitListener(TtsController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void onInit(int status) {
        // On failure neither the language nor the listener is set, so the controller gets no
        // utterance progress callbacks.
        if (status != TextToSpeech.SUCCESS) {
            LogDatabase.log("TtsController", Log.ERROR, "onInit: status " + status);
            return;
        }
        String language = ChatApp.instance.state.ttsLanguage;
        // A null or empty setting keeps the engine's default language.
        if (language != null && !language.isEmpty()) {
            controller.tts.setLanguage(Locale.forLanguageTag(language));
        }
        // The listener is set even when setLanguage could not apply the chosen language.
        controller.tts.setOnUtteranceProgressListener(controller);
    }
}
