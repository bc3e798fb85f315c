package app.chat;

import io.noties.prism4j.GrammarLocator;
import io.noties.prism4j.Prism4j;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The grammar locator for code highlighting (the prism4j-bundler's generated locator in the original app).
 * No language grammars are bundled here, so every language is unknown and code blocks stay plain text.
 * grammars caches what JsonParams.getGrammar looked up; NULL_GRAMMAR marks a language known to be missing.
 */
public final class GrammarLocatorImpl implements GrammarLocator {
    public static final Prism4j.Grammar NULL_GRAMMAR = new NullChatProvider();

    public final Map<String, Prism4j.Grammar> grammars = new HashMap<>(3);

    /**
     * Builds the grammar of a language, or returns null when it is not bundled (always, here).
     */
    public static Prism4j.Grammar loadGrammar(JsonParams prism4j, String language) {
        return null;
    }

    @Override
    public Prism4j.Grammar grammar(Prism4j prism4j, String language) {
        return null;
    }

    @Override
    public Set<String> languages() {
        return Collections.emptySet();
    }
}
