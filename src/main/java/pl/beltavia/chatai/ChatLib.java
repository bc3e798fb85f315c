/*
 * Declares native entry points backed by the library ChatApp loads statically.
 */
package pl.beltavia.chatai;

import android.content.Context;

public abstract class ChatLib {
    public native static String get(int keyType);

    public native static String getHash(long seed);

    public native static void init(Context ctx);
}
