/*
 * Holds one chat_messages row.
 */
package app.chat.storage;

public final class MessageRecord {
    public long messageId;
    public final int type;
    public final long chatId;
    public String message;
    public int tokens;

    /**
     * messageId stays 0 here, and the insert adapter turns that 0 into NULL so SQLite assigns the
     * id.
     */
    public MessageRecord(int type, int tokens, long chatId, String message) {
        this.type = type;
        this.chatId = chatId;
        this.message = message;
        this.tokens = tokens;
    }
}
