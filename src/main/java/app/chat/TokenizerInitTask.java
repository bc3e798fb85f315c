package app.chat;

/**
 * Loader thread body of ChatGptTokenizer (started by ChatApp.onCreate).
 */
public final class TokenizerInitTask implements Runnable {
    public final int kind;
    public final ChatGptTokenizer tokenizer;

    public TokenizerInitTask(int kind, ChatGptTokenizer tokenizer) {
        this.kind = kind;
        this.tokenizer = tokenizer;
    }

    @Override
    public void run() {
        // run executes on the loader thread, so the tokenizer loads off the main thread.
        tokenizer.load();
    }
}
