/*
 * Combines several delimiter processors that share one character into a single processor and picks
 * among them by run length. addProcessor keeps the list ordered from largest to smallest minimum
 * length. findProcessor's first hit at or below the requested length is therefore the largest
 * minimum that fits, and compare and process both delegate to that pick.
 */
package delimiter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import node.Node;
import processor.DelimiterProcessor;

//
// Holds the delimiter processors for one delimiter char and picks one by delimiter length.
//
public final class DelimiterProcessors implements DelimiterProcessor {
    public final char delimiter;
    /**
     * Ordered by descending getMinLength, with no two equal. It must hold at least one processor
     * before compare, process or findProcessor run, since the fallback calls getFirst, which
     * throws NoSuchElementException on an empty list.
     */
    public final LinkedList processors = new LinkedList();
    /**
     * Smallest minimum length in the list. It is updated only when a processor is appended at the
     * tail, which is always the smallest.
     */
    public int minLength = 0;

    public DelimiterProcessors(char delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public char getOpening() {
        return delimiter;
    }

    @Override
    public char getClosing() {
        return delimiter;
    }

    @Override
    public int getMinLength() {
        return minLength;
    }

    //
    // Keeps the processors sorted by descending minimum length.
    public void addProcessor(DelimiterProcessor n) {
        int nl = n.getMinLength();
        boolean found = false;

        ListIterator it = processors.listIterator();
        while (it.hasNext()) {
            int l = ((DelimiterProcessor)it.next()).getMinLength();

            if(nl < l)
                continue;
            if(nl == l)
                throw new IllegalArgumentException("Cannot add two delimiter processors for char '" + delimiter + "' and minimum length " + nl);

            // Insert before
            it.previous();
            // For existing minimums [3, 1] and a new minimum of 2: 3 is skipped and 1 is smaller,
            // so previous() steps back over 1 and add inserts before it, giving [3, 2, 1].
            it.add(n);
            found = true;
            break;
        }

        // Reaching here means every existing minimum is larger or the list is empty, so the new
        // processor goes last and becomes the overall minimum.
        if(found == false) {
            processors.add(n);
            minLength = nl;
        }
    }

    @Override
    public int compare(DelimiterRun opener, DelimiterRun closer) {
        // Picks by the opener's run length, while process picks by delimitersUsed.
        return findProcessor(opener.length).compare(opener, closer);
    }

    //
    // Find a processor by remaining length.
    public DelimiterProcessor findProcessor(int len) {
        // If len is below every minimum, e.g. 0 with [3, 2, 1], the loop finds nothing and the
        // first, largest-minimum processor is returned.
        Iterator it = processors.iterator();
        while (it.hasNext()) {
            DelimiterProcessor n = (DelimiterProcessor)it.next();

            int l = n.getMinLength();
            // With minimums [3, 2, 1] and len 2, the 3 is skipped and the processor with minimum 2
            // is returned.
            if(l > len)
                continue;
            return n;
        }
        // Fall back to the first processor if nothing is found
        return (DelimiterProcessor)processors.getFirst();
    }

    @Override
    public void process(Node opener, Node closer, int delimitersUsed) {
        findProcessor(delimitersUsed).process(opener, closer, delimitersUsed);
    }

}
