package chat;

/**
 * Language codes (ISO 639-1) in which the first-start "introduce yourself" request may be asked.
 * MainActivity checks the first 80 entries; a device language that is not listed falls back to "en".
 */
public final class LanguageCodes {
    /**
     * All 80 entries are two-letter lowercase codes. Both "nb" and "no" are listed, so either code
     * a Norwegian device reports matches.
     */
    public static final String[] codes = {
            "af", "am", "ar", "az", "be", "bg", "bn", "bs", "ca", "cs",
            "cy", "da", "de", "el", "en", "es", "et", "eu", "fa", "fi",
            "fr", "ga", "gl", "gu", "he", "hi", "hr", "hu", "hy", "id",
            "is", "it", "ja", "ka", "kk", "km", "kn", "ko", "ky", "lo",
            "lt", "lv", "mk", "ml", "mn", "mr", "ms", "my", "nb", "ne",
            "nl", "no", "pa", "pl", "pt", "ro", "ru", "si", "sk", "sl",
            "sq", "sr", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk",
            "ur", "uz", "vi", "zh", "zu", "lb", "mt", "so", "tg", "yo"
    };

    private LanguageCodes() {
    }
}
