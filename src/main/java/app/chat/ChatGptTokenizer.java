/*
 * Process-wide token counter for chat messages, backed by jtokkit's cl100k_base encoding or, when
 * that is unavailable, by a length estimate. getInstance creates the single instance under the
 * class lock and, while state is 1, blocks on initThread until load has published the encoding and
 * moved state to 2 or 3. countMessageTokens reads state under the same lock, then adds up
 * countTokens of the content, role and optional name plus the two overhead fields.
 */
package app.chat;

import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;
import pl.beltavia.chatai.ChatGPTMessage;
import pl.beltavia.chatai.log.LogDatabase;

public final class ChatGptTokenizer {

    public Thread initThread;
    public Encoding encoding;
    // 1: initializing, 2: ready, 3: length based estimation only
    public int state = 0;
    public int messageOverhead;
    public int nameOverhead;

    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed instance
     * published by another thread.
     */
    public static volatile ChatGptTokenizer instance;

    public static ChatGptTokenizer getInstance() {
        if (instance == null) {
            synchronized (ChatGptTokenizer.class) {
                if (instance == null) {
                    instance = new ChatGptTokenizer();
                    // Below API level 24 the instance starts in length-estimate mode.
                    if(Build.VERSION.SDK_INT < 24) {
                        instance.state = 3;
                    }
                }
            }
        }

        synchronized (ChatGptTokenizer.class) {
            if(instance.state != 1) {
                return instance;
            }
        }
        try {
            LogDatabase.log("ChatGPTTokenizer", Log.DEBUG, "getInstance: Waiting for tokenizer...");
            // Waits for the thread running load; an interrupt is logged and rethrown as an
            // unchecked exception.
            instance.initThread.join();
            LogDatabase.log("ChatGPTTokenizer", Log.DEBUG, "getInstance: Tokenizer is ready");
        } catch (InterruptedException e) {
            LogDatabase.log("ChatGPTTokenizer", Log.ERROR, "getInstance: join exception: " + e);
            throw new RuntimeException(e);
        }
        return instance;
    }

    /**
     * Loads jtokkit's cl100k_base encoding (TokenizerInitTask runs this on initThread); if that fails, only
     * the length estimate is used.
     */
    public final void load() {
        Encoding encoding = null;
        try {
            encoding = Encodings.newLazyEncodingRegistry().getEncoding(EncodingType.CL100K_BASE);
        } catch (RuntimeException e) {
            LogDatabase.log("ChatGPTTokenizer", Log.ERROR, "load: " + e);
        }
        // Encoding and state are set together under the lock, so a reader that sees state 2 also
        // sees a non-null encoding.
        synchronized (ChatGptTokenizer.class) {
            this.encoding = encoding;
            state = encoding == null ? 3 : 2;
        }
    }

    public final int countTokens(String text) {
        synchronized (ChatGptTokenizer.class) {
            if(state == 3) {
                // Estimates one token per three characters, truncated: 10 characters give 3.
                return (int) (text.length() / 3.0);
            }
        }
        if (text == null) {
            return 0;
        }
        // cl100k_base (jtokkit) rejects text containing a special token string.
        return this.encoding.countTokens(text);
    }

    public final int countMessageTokens(ChatGPTMessage message) {
        synchronized (ChatGptTokenizer.class) {
            // Returns 0 while the tokenizer is not loaded; in length-estimate mode (3) countTokens
            // estimates.
            if(state != 2 && state != 3) {
                LogDatabase.log("ChatGPTTokenizer", Log.ERROR, "countTokes: not initialized!");
                return 0;
            }
        }
        // Example: content of 20 tokens, role of 1 and name of 2 give 23 + nameOverhead +
        // messageOverhead.
        int tokens = 0;
        tokens += countTokens(message.getContent());
        tokens += countTokens(message.getRole());
        if (message.getName() != null) {
            tokens += countTokens(message.getName()) + nameOverhead;
        }
        tokens += messageOverhead;
        return tokens;
    }
}
