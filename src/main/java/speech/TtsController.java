package speech;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.lifecycle.MutableLiveData;

/**
 * Reads answers aloud with TextToSpeech. The engine's progress is posted into the speaking LiveData
 * that ChatActivity observes. While an answer streams in, speakProgress reads each finished sentence;
 * lastLength is how much of the text is already queued.
 */
public final class TtsController extends UtteranceProgressListener {
    public TextToSpeech tts;
    public final MutableLiveData<Boolean> speaking;
    public int lastLength;
    public int utteranceId;

    public TtsController(MutableLiveData<Boolean> speaking) {
        this.speaking = speaking;
    }

    public synchronized void reset() {
        lastLength = 0;
    }

    public synchronized int nextUtteranceId() {
        // Pre-increment, so the first id is 1. onDone compares against the latest id.
        return ++utteranceId;
    }

    public void stopSpeaking() {
        if (tts != null) {
            tts.stop();
        }
        reset();
    }

    /**
     * Queues the part of text after lastLength that ends with a finished sentence, or all of it when the
     * answer is finished.
     */
    public void speakProgress(String text, boolean finished) {
        int start;
        int end;
        synchronized (this) {
            start = lastLength;
            // When the answer is not finished, end starts equal to start, so text with no sentence
            // boundary queues nothing.
            end = finished ? text.length() : start;
            if (!finished) {
                // Scans back from the second-to-last character so charAt(i + 1) stays in range. A
                // final '.' is not a boundary yet because more text may follow it. Example: "Hi.
                // Yo" with start 0 finds the '.' at 2 and sets end to 3, so "Hi." is queued.
                for (int i = text.length() - 2; i >= start; i--) {
                    char c = text.charAt(i);
                    if (c == '\n' || ((c == '.' || c == '!' || c == '?') && Character.isWhitespace(text.charAt(i + 1)))) {
                        end = i + 1;
                        break;
                    }
                }
            }
            if (end <= start) {
                return;
            }
            // lastLength is advanced under the lock, so two concurrent calls never queue the same
            // piece. speak itself runs outside the lock.
            lastLength = end;
        }
        String part = text.substring(start, end).trim();
        // A whitespace-only piece still advances lastLength but is not spoken.
        if (!part.isEmpty() && tts != null) {
            tts.speak(part, TextToSpeech.QUEUE_ADD, null, "message-" + nextUtteranceId());
        }
    }

    @Override
    public void onStart(String id) {
        speaking.postValue(true);
    }

    @Override
    public void onDone(String id) {
        // Only the last queued piece ends the reading; more pieces may follow while streaming.
        if (id.equals("message-" + utteranceId)) {
            speaking.postValue(false);
        }
    }

    @Override
    public void onError(String id) {
        // An error on any piece ends the speaking state.
        speaking.postValue(false);
    }

    /** After stop() the engine reports the interrupted piece here instead of in onDone. */
    @Override
    public void onStop(String id, boolean interrupted) {
        speaking.postValue(false);
    }
}
