package app.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prism4j's tokenizer and grammar lookup, decompiled library code that R8 merged into JsonParams;
 * moved here unchanged and kept out of the build - io.noties:prism4j does this work.
 */
public final class JsonParamsPrism {

    /**
     * The result holds its own list, so later changes to the patterns array do not reach it.
     */
    public static t5.a_2 newGroup(String name, t5.i_2... patterns) {

        // The patterns are copied into a new list; with none given, the group holds an empty list.
        final ArrayList<t5.i_2> list = new ArrayList<t5.i_2>(patterns.length);

        if (patterns.length > 0) {

            Collections.addAll(list, patterns);
        }
        return new t5.a_2(name, list);
    }

    /**
     * Matches a grammar against a text, splitting the text nodes of the list into tokens
     *
     * @param text The whole text
     * @param tokens The node list to split
     * @param grammar The grammar to use for matching
     * @param startNode The node index to start at
     * @param startPos The text position of the start node
     * @param oneShot Whether to stop after the first match of a pattern
     * @param limit The grammar token at which matching stops
     */
    @SuppressWarnings("unchecked")
    public static void matchGrammar(String text, ArrayList<t5.f_2> tokens, t5.e_2 grammar, int startNode, int startPos, boolean oneShot, t5.i_2 limit) {

        // Edits the node list in place. Grammar tokens are applied in grammar order, so an earlier
        // token claims text before a later one can.
        final int textLength = text.length();
        for (t5.i_2 token : (List<t5.i_2>) grammar.a()) {

            // The recursive call below passes the current token as the limit, so it re-applies
            // only the tokens that come before it.
            if (token == limit) {

                return;
            }
            for (t5.d_2 content : (List<t5.d_2>) token.b) {

                final boolean hasLookbehind = content.b;
                final boolean greedy = content.c;
                // Each pattern restarts at startNode and startPos, so it also sees nodes that
                // earlier patterns split off.
                int pos = startPos;
                // Reset for each pattern. A pattern without lookbehind never changes it, so it
                // stays 0.
                int lookbehindLength = 0;
                // pos is compared with match positions in the whole text, so it must stay equal to
                // the text offset where node tk begins.
                for (int tk = startNode; tk < tokens.size(); tk++) {

                    // More nodes than characters means the list is corrupt. With empty text the
                    // single starting node already trips this once the grammar has any pattern.
                    if (tokens.size() > textLength) {

                        throw new RuntimeException("Prism4j internal error. Number of entry nodes is greater that the text length.\n"
                                                   + "Nodes: " + tokens + '\n'
                                                   + "Text: " + text);
                    }
                    final t5.f_2 node = tokens.get(tk);
                    skip: {
                        // only text nodes are matched
                        if (!node.a()) {

                            final t5.h_2 textNode = (t5.h_2) node;
                            final Pattern pattern = content.a;
                            Matcher matcher;
                            boolean greedyMatch;
                            String str;
                            int offset;
                            int delNum;
                            // A greedy pattern matches across node boundaries against the whole
                            // text, unless this is the last node. In that case it falls back to
                            // matching within the node.
                            if (greedy && tk != tokens.size() - 1) {

                                // greedy pattern: match against the whole text and glue the covered nodes
                                matcher = pattern.matcher(text);
                                // The region starts at pos, so text before this node is never
                                // matched again.
                                matcher.region(pos, textLength);
                                if (!matcher.find()) {

                                    // No match anywhere after pos, so this pattern is done for
                                    // every remaining node.
                                    break;
                                }

                                int innerStartIndex = matcher.start();
                                if (hasLookbehind) {

                                    // Group 1 is the lookbehind prefix. It is skipped so the token
                                    // starts after it.
                                    innerStartIndex += matcher.group(1).length();
                                }
                                // End of the whole match, lookbehind included. For example, start
                                // 5 and length 3 give 8.
                                final int innerEndIndex = matcher.group(0).length() + matcher.start();
                                final int size = tokens.size();
                                // startFrom keeps the offset of the first node the match reaches.
                                int startFrom = pos;
                                int k;
                                // tk moves forward past nodes that end at or before the match
                                // start. The nodes from tk up to k are then merged into str.
                                for (k = tk; k < size; k++) {

                                    if (pos >= innerEndIndex) {

                                        // stop at a token node
                                        if (tokens.get(k).a()) {

                                            break;
                                        }
                                        // stop after a greedy token node
                                        final t5.f_2 prevNode = tokens.get(k - 1);
                                        if (prevNode.a() && ((t5.g_2) prevNode).e) {

                                            break;
                                        }
                                    }
                                    pos += tokens.get(k).b();
                                    if (innerStartIndex >= pos) {

                                        tk++;
                                        startFrom = pos;
                                    }
                                }

                                // A match starting at an existing token is dropped. pos is reset
                                // so the advance at the loop end steps over that token.
                                if (tokens.get(tk).a()) {

                                    pos = startFrom;
                                    break skip;
                                }
                                // For example, text nodes "ab" and "cd" from offset 0 with a match
                                // over "bc" give str "abcd" and delNum 2.
                                str = text.substring(startFrom, pos);
                                delNum = k - tk;
                                greedyMatch = true;
                                // The matcher reports positions in the whole text; adding this
                                // offset makes them positions within str.
                                offset = -startFrom;
                                // pos goes back to the first merged node's start, and the prefix
                                // step below advances from there.
                                pos = startFrom;
                            } else {

                                // A non-greedy pattern sees only this node's text, so its match
                                // never crosses nodes.
                                str = textNode.a;
                                matcher = pattern.matcher(str);
                                // Positions from this matcher are already within str.
                                offset = 0;
                                // A non-greedy match replaces exactly the one node it was found
                                // in.
                                delNum = 1;
                                greedyMatch = false;
                            }

                            // A greedy match was already found above, so only a non-greedy pattern
                            // searches here.
                            if (!greedyMatch && !matcher.find()) {

                                // In one-shot mode a miss ends the scan for this pattern.
                                // Otherwise the next node is tried.
                                if (oneShot) {

                                    break;
                                }
                            } else {

                                if (hasLookbehind) {

                                    final String innerGroup = matcher.group(1);
                                    // When group 1 did not take part in the match, the lookbehind
                                    // counts as 0 characters.
                                    lookbehindLength = innerGroup != null ? innerGroup.length() : 0;
                                }

                                // For example, str "x = 10;" with match "10" at 4 and no
                                // lookbehind gives from 4 and to 6. The node becomes "x = ", a
                                // token "10", and ";".
                                final int from = matcher.start() + offset + lookbehindLength;
                                final String match;
                                if (lookbehindLength > 0) {

                                    match = matcher.group().substring(lookbehindLength);
                                } else {

                                    match = matcher.group();
                                }
                                final int to = match.length() + from;
                                // replace the matched nodes
                                for (int lCtr = 0; lCtr < delNum; lCtr++) {

                                    // Each removal at tk shifts the following nodes down, so the
                                    // same index removes all delNum nodes.
                                    tokens.remove(tk);
                                }

                                // Text before the match stays a plain node. pos is advanced past
                                // it so it again marks the start of node tk, the token.
                                if (from != 0) {

                                    final String before = str.substring(0, from);
                                    pos = before.length() + pos;
                                    // The prefix node takes slot tk, and tk moves on to the slot
                                    // of the new token.
                                    tokens.add(tk, new t5.h_2(before));
                                    tk++;
                                }
                                final t5.e_2 inside = content.e;
                                final boolean hasInsideContent = inside != null;
                                // An inner grammar tokenizes only the matched text, recursively.
                                // Without one, the token holds a single plain node.
                                final List<t5.f_2> children = hasInsideContent ? tokenize(inside, match) : Collections.singletonList(new t5.h_2(match));
                                final int afterIndex = tk + 1;
                                final int tokenIndex = tk;
                                // The new token carries token.a, content.d, the matched text, the
                                // greedy flag and whether an inner grammar ran.
                                tokens.add(tokenIndex, new t5.g_2(token.a,
                                                                  children,
                                                                  content.d,
                                                                  match,
                                                                  greedy,
                                                                  hasInsideContent));
                                // The remainder after the match becomes the next node and is
                                // scanned in a later iteration.
                                if (to < str.length()) {

                                    tokens.add(afterIndex, new t5.h_2(str.substring(to)));
                                }

                                // When several nodes were merged, the earlier grammar tokens are
                                // re-run once from the new token over the rebuilt nodes.
                                if (delNum != 1) {

                                    // oneShot is true here, so each earlier pattern stops after
                                    // its first match or miss.
                                    matchGrammar(text, tokens, grammar, tokenIndex, pos, true, token);
                                }

                                if (oneShot) {

                                    break;
                                }
                                // tk points back at the new token, so the advance below moves pos
                                // past it to the remainder.
                                tk = tokenIndex;
                            }
                        }
                    }
                    // Runs after a skipped token node, a miss or a new token. It keeps pos at the
                    // start of the next node tk visits.
                    pos += tokens.get(tk).b();
                }
            }
        }
    }

    /**
     * Like newGroup, the patterns are copied, so the returned t5.i_2 has a list of its own.
     */
    public static t5.i_2 newGrammar(String name, t5.d_2... patterns) {

        final ArrayList<t5.d_2> list = new ArrayList<t5.d_2>(patterns.length);
        if (patterns.length > 0) {
            Collections.addAll(list, patterns);
        }
        return new t5.i_2(name, list);
    }

    /**
     * The list starts as one plain node holding the whole text and is split in place.
     */
    public static ArrayList<t5.f_2> tokenize(t5.e_2 grammar, String text) {

        // Create a simple list structure which initially holds the whole text as plain-text node
        final ArrayList<t5.f_2> tokens = new ArrayList<t5.f_2>(3);
        tokens.add(new t5.h_2(text));
        // Node 0, offset 0 and no limit apply every token of the grammar.
        matchGrammar(text, tokens, grammar, 0, 0, false, null);

        return tokens;
    }

    /**
     * Gets grammar by language
     *
     * @param language The language to get grammar for
     * @return The grammar for the specified language, or null if not found
     */
    public t5.e_2 getGrammar(String language) {

        // Aliases are mapped first, so cache keys are canonical names. For example, "html", "xml",
        // "svg" and "mathml" share the "markup" entry.
        final GrammarLocatorImpl loc = (GrammarLocatorImpl) target;
        // resolve language aliases
        switch (language) {
            case "dotnet":
                language = "csharp";
                break;
            case "mathml":
            case "svg":
            case "xml":
            case "html":
                language = "markup";
                break;
            case "js":
                language = "javascript";
                break;
            case "jsonp":
                language = "json";
                break;
            default:
                break;
        }

        t5.e_2 grammar = (t5.e_2) loc.grammars.get(language);
        if (grammar != null) {

            // NULL_GRAMMAR marks an earlier failed load, so a missing language is not reloaded on
            // every call.
            if (GrammarLocatorImpl.NULL_GRAMMAR == grammar) {

                // Callers see null both for a cached miss and for a language that failed to load.
                grammar = null;
            }
        } else {

            // Only a language with no cache entry is loaded, so each language is loaded at most
            // once.
            grammar = GrammarLocatorImpl.loadGrammar(this, language);
            if (grammar == null) {

                // we couldn't find the language
                loc.grammars.put(language, GrammarLocatorImpl.NULL_GRAMMAR);
            } else {

                // load the grammars this one depends on
                loc.grammars.put(language, grammar);
                // The grammar is cached before its dependencies load, so a dependency that asks
                // for this language again finds the entry instead of recursing.
                if (language.equals("markup")) {

                    // The return values are discarded; these calls only load the dependent
                    // grammars into the cache.
                    getGrammar("css");
                    getGrammar("javascript");
                } else if (language.equals("css")) {

                    // Through css, loading markup also brings in css-extras, besides css and
                    // javascript.
                    getGrammar("css-extras");
                }
            }
        }

        return grammar;
    }

    /**
     * Creates a plain pattern
     *
     * @param pattern Pattern
     * @return Grammar Pattern
     */
    public static t5.d_2 simplePattern(Pattern pattern) {

        // No lookbehind, not greedy, no alias and no inner grammar.
        return new t5.d_2(pattern, false, false, null, null);
    }

    /**
     * Creates a greedy pattern
     *
     * @param pattern Pattern
     * @param lookBehind If to check back
     * @return GrammarPattern
     */
    public static t5.d_2 inlinePattern(Pattern pattern, boolean lookBehind) {

        // Greedy is always true; lookbehind is up to the caller.
        return new t5.d_2(pattern, lookBehind, true, null, null);
    }

    /**
     * Creates a pattern with an alias
     *
     * @param pattern Pattern
     * @param lookBehind If to check back
     * @param greedy If to go through complete text
     * @param alias Alias
     * @return Grammar Pattern
     */
    public static t5.d_2 aliasPattern(Pattern pattern, boolean lookBehind, boolean greedy, String alias) {

        // The alias comes with the caller's lookbehind and greedy flags, and there is no inner
        // grammar.
        return new t5.d_2(pattern, lookBehind, greedy, alias, null);
    }

    /**
     * Creates a pattern with an alias and an inner grammar
     *
     * @param pattern Pattern
     * @param lookBehind If to check back
     * @param greedy If to go through complete text
     * @param alias Alias
     * @param inside Grammar to search
     * @return Grammar Pattern
     */
    public static t5.d_2 aliasGrammarPattern(Pattern pattern, boolean lookBehind, boolean greedy, String alias, t5.e_2 inside) {

        // The only factory that sets an inner grammar, which matchGrammar runs through tokenize on
        // each match.
        return new t5.d_2(pattern, lookBehind, greedy, alias, inside);
    }

    /**
     * Creates a pattern with lookbehind
     *
     * @param pattern Pattern
     * @return Grammar Pattern
     */
    public static t5.d_2 greedyPattern(Pattern pattern) {

        // Despite the name, greedy is false here; only lookbehind is set.
        return new t5.d_2(pattern, true, false, null, null);
    }
}
