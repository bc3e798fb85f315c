/*
 * Pairs a chat row with one question text and one answer text.
 */
package app.chat.storage;

public final class ChatSnapshot {
    public ChatRecord chat;
    public String question;
    public String answer;
}
