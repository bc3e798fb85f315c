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

import app.common.TokenEncoder;
import app.data.EncodedTokens;
import app.tokenizer.BytePairEncoding;
import app.tokenizer.ByteSequence;
import app.tokenizer.PieceRank;
import pl.beltavia.chatai.ChatGPTMessage;
import pl.beltavia.chatai.log.LogDatabase;

/**
 * Counts tokens for chat messages with byte pair encoding, or falls back to a length estimate when
 * full encoding is unavailable.
 */
public final class ChatGptTokenizer {

    public Thread initThread;
    public BytePairEncoding tokenizer;
    // 1: initializing, 2: ready, 3: length based estimation only
    public int state = 0;
    public int messageOverhead;
    public int nameOverhead;

    public static volatile ChatGptTokenizer instance;

    /**
     * Returns the shared tokenizer, blocking until the init thread has finished when it is still
     * initializing.
     */
    public static ChatGptTokenizer getInstance() {
        if (instance == null) {
            synchronized (ChatGptTokenizer.class) {
                if (instance == null) {
                    instance = new ChatGptTokenizer();
                    // Below API 24 the tokenizer is never loaded and only the length estimate is
                    // used.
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
        // The join runs outside the lock so the init thread can take the lock to move the state
        // on.
        try {
            LogDatabase.log("ChatGPTTokenizer", Log.DEBUG, "getInstance: Waiting for tokenizer...");
            instance.initThread.join();
            LogDatabase.log("ChatGPTTokenizer", Log.DEBUG, "getInstance: Tokenizer is ready");
        } catch (InterruptedException e) {
            LogDatabase.log("ChatGPTTokenizer", Log.ERROR, "getInstance: join exception: " + e);
            // Interruption is rethrown unchecked, so callers never get a half-initialized instance
            // back.
            throw new RuntimeException(e);
        }
        return instance;
    }

    public final int countTokens(String text) {
        synchronized (ChatGptTokenizer.class) {
            if(state == 3) {
                // Estimate of one token per three characters, rounded down: a 10-character text
                // counts as 3.
                return (int) (text.length() / 3.0);
            }
        }
        BytePairEncoding encoding = this.tokenizer;
        EncodedTokens encoded;
        // A null text counts as zero tokens.
        if (text == null) {
            encoded = new EncodedTokens(Collections.emptyList(), false, 4);
        } else {
            // Text containing any special token string is rejected rather than encoded as plain
            // text.
            for (Iterator iterator = Collections.unmodifiableSet(encoding.specialTokens.map.keySet()).iterator(); iterator.hasNext();) {
                String specialToken = (String) iterator.next();
                if (text.contains(specialToken)) {
                    throw new UnsupportedOperationException("Encoding special tokens is not supported yet.");
                }
            }
            ArrayList tokens = new ArrayList<>();
            Matcher matcher = encoding.pattern.matcher(text);
            while (matcher.find()) {
                String piece = matcher.group();
                Objects.requireNonNull(piece, "String must not be null");
                ByteSequence bytes = new ByteSequence(piece.getBytes(StandardCharsets.UTF_8));
                TokenEncoder encoder = encoding.encoder;
                // A piece that is a whole known token is added directly and skips merging.
                if (encoder.map.containsKey(bytes)) {
                    tokens.add((Integer) encoder.get(bytes));
                    continue;
                }
                // Boundaries run from 0 to the byte length, so n bytes give n+1 boundaries and n
                // single-byte parts.
                ArrayList parts = new ArrayList<>();
                for (int i = 0; i < bytes.bytes.length + 1; i++) {
                    parts.add(new PieceRank(i));
                }
                // Initial ranks cover each adjacent pair; pairs with no rank keep the default
                // rank.
                for (int i = 0; i < parts.size() - 2; i++) {
                    Optional initialRank = encoding.getRank(bytes, parts, i, 0);
                    if (initialRank.isPresent()) {
                        ((PieceRank) parts.get(i)).rank = (Integer) initialRank.get();
                    }
                }
                // merge the lowest ranked pair until no known pair is left
                while (parts.size() > 1) {
                    int minIndex = 0;
                    int minRank = Integer.MAX_VALUE;
                    for (int i = 0; i < parts.size() - 1; i++) {
                        int rank = ((PieceRank) parts.get(i)).rank;
                        if (rank < minRank) {
                            minIndex = i;
                            minRank = rank;
                        }
                    }
                    // No mergeable pair remains once every rank is Integer.MAX_VALUE.
                    if (minRank == Integer.MAX_VALUE) {
                        break;
                    }
                    ((PieceRank) parts.get(minIndex)).rank = (Integer) encoding.getRank(bytes, parts, minIndex, 1).orElse(Integer.MAX_VALUE);
                    if (minIndex > 0) {
                        int previous = minIndex - 1;
                        ((PieceRank) parts.get(previous)).rank = (Integer) encoding.getRank(bytes, parts, previous, 1).orElse(Integer.MAX_VALUE);
                    }
                    parts.remove(minIndex + 1);
                }
                ArrayList pieceTokens = new ArrayList<>();
                int i = 0;
                // Each consecutive pair of remaining boundaries marks one byte range that is
                // looked up as one token.
                while (i < parts.size() - 1) {
                    int start = ((PieceRank) parts.get(i)).index;
                    i++;
                    pieceTokens.add((Integer) encoder.get(bytes.subArray(start, ((PieceRank) parts.get(i)).index)));
                }
                tokens.addAll(pieceTokens);
            }
            encoded = new EncodedTokens(tokens, false, 4);
        }
        return ((List) encoded.tokens).size();
    }

    public final int countMessageTokens(ChatGPTMessage message) {
        synchronized (ChatGptTokenizer.class) {
            // Returns 0 both while loading and in length-estimate mode, so callers get no count
            // then.
            if(state != 2) {
                LogDatabase.log("ChatGPTTokenizer", Log.ERROR, "countTokes: not initialized!");
                return 0;
            }
        }
        int tokens = 0;
        tokens += countTokens(message.getContent());
        tokens += countTokens(message.getRole());
        if (message.getName() != null) {
            // A named message costs the extra name overhead on top of the name's tokens.
            tokens += countTokens(message.getName()) + nameOverhead;
        }
        tokens += messageOverhead;
        return tokens;
    }
}
