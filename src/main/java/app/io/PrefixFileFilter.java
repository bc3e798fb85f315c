/*
 * Filename filter accepting names that start with the prefix and a dot: prefix chat accepts
 * chat.json but not chats.json.
 */
package app.io;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFileFilter implements FilenameFilter {

    public final String prefix;

    public PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith(prefix + ".");
    }
}
