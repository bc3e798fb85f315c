package app.api;

import pl.beltavia.chatai.ChatLib;

/**
 * Request body stamped with the creation time and the hash of that time.
 */
public class SignedRequest {
    public long timestamp;

    public String hash;

    /**
     * The timestamp is read once, so the hash always matches the timestamp sent.
     */
    public SignedRequest() {
        timestamp = System.currentTimeMillis();
        hash = ChatLib.getHash(timestamp);
    }
}
