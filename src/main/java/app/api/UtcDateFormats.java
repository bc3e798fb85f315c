package app.api;

import b5.q_2;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class UtcDateFormats implements q_2 {

    /** Shared "yyyy-MM-dd HH:mm:ss" format in UTC. */
    public static final SimpleDateFormat utcDateFormat;

    static {
        // A SimpleDateFormat is not thread-safe; callers sharing this instance must not format or
        // parse concurrently.
        utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Pinning UTC keeps output independent of the device time zone.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
