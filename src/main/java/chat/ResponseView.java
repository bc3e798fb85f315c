package chat;

/**
 * Listener of one streamed answer.
 * StreamResponseCallback calls it on the network thread; app.common.StreamRequest hands each call on to the
 * main thread, where ChatActivityCallbacks gets the same calls.
 */
public interface ResponseView {
    /** The server accepted the request; the counts are the request's tokens and characters. */
    void onStart(int requestTokens, int requestChars);

    /** One more piece of the answer (text may be null); count is the number of pieces so far. */
    void onChunk(int count, String text);

    /** The answer is complete (or was stopped while arriving). */
    void finishStream(int requestTokens, int requestChars, int completionTokens, int completionChars);

    /**
     * The request failed: 1 no request sent, 2 network failure, 3 read error, 4 cancelled, otherwise the HTTP
     * status code.
     */
    void setState(int code);
}
