package app.chat;

/**
 * Plain holder of usage flags with no behaviour of its own.
 */
public final class UsageFlags {
    public boolean partial; // the answer is still streaming
    public boolean loading; // no chunk of the answer has arrived yet
    public boolean speaking; // the message is being read aloud
    public boolean hasMath; // LaTeX was detected in the message
    public boolean cursorVisible; // blinking cursor of a streaming answer
}
