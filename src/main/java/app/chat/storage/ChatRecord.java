/*
 * Mutable holder for one chats row: its id, summary and fixed date.
 */
package app.chat.storage;

public final class ChatRecord {
    public long chatId;
    public String summary;
    public final long date;

    public ChatRecord(long date) {
        this.date = date;
    }
}
