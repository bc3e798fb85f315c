/*
 * A Prism4j grammar whose name and token list are both null.
 */
package app.chat;

import io.noties.prism4j.Prism4j;

import java.util.List;

public final class NullChatProvider implements Prism4j.Grammar {
    @Override public final List tokens() {
        return null;
    }

    @Override public final String name() {
        return null;
    }
}
