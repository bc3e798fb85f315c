package app.chat;

import java.util.List;

/**
 * Provider that always returns null for both its list and its string.
 */
public final class NullChatProvider implements t5.e_2 {
    @Override public final List a() {
        return null;
    }

    @Override public final String b() {
        return null;
    }
}
