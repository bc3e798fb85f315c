package app.chat;

import java.util.UUID;

/**
 * Random ids: the device password and the fallback hardware id.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generate() {
        // A random version 4 UUID of 36 characters with hyphens, new on every call.
        return UUID.randomUUID().toString();
    }
}
