/*
 * Converts java.util.Date to and from JSON strings for Gson, always through the single UTC format
 * held in utcDateFormat. That one SimpleDateFormat is shared by every instance and by any code
 * reading the public field. SimpleDateFormat keeps mutable state, so both methods lock on the
 * shared object while they use it.
 */
package app.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class UtcDateFormats implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /** Shared "yyyy-MM-dd HH:mm:ss" format in UTC. */
    public static final SimpleDateFormat utcDateFormat;

    static {
        utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Without this the device's default zone would apply; with it, a Date at 12:00 UTC is
        // written with time 12:00:00 even on a device set to UTC+2.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Gson adapter of the API's Date fields. */
    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        synchronized (utcDateFormat) {
            return new JsonPrimitive(utcDateFormat.format(date));
        }
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        synchronized (utcDateFormat) {
            try {
                return utcDateFormat.parse(json.getAsString());
            } catch (ParseException e) {
                // Wrapping the ParseException lets Gson report a malformed value such as abc as a
                // JSON parse error.
                throw new JsonParseException(e);
            }
        }
    }
}
