package app.chat;

import io.noties.prism4j.GrammarLocator;
import io.noties.prism4j.Prism4j;

import java.util.Collections;
import java.util.Set;

/**
 * The grammar locator for code highlighting.
 * No language grammars are bundled here, so every language is unknown and code blocks stay plain text.
 */
public final class GrammarLocatorImpl implements GrammarLocator {

    @Override
    public Prism4j.Grammar grammar(Prism4j prism4j, String language) {
        // Null for every language, so highlighting never finds a grammar.
        return null;
    }

    @Override
    public Set<String> languages() {
        // Empty, in line with grammar() never returning one.
        return Collections.emptySet();
    }
}
