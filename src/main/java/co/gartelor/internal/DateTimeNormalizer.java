package co.gartelor.internal;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class DateTimeNormalizer {
    public static final Regex ISO_TIMESTAMP_PATTERN = new Regex("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?Z$");

    // Joins the whole-second part with the fraction cut or padded to three digits; null when the input does not match
    public static String normalizeTimestamp(String str) {
        Object result;
        Object value;
        try {
            // matchEntire requires the whole string, including the trailing Z, so offsets or
            // missing Z give null.
            MatchResult match = ISO_TIMESTAMP_PATTERN.matchEntire(str);
            if (match == null) {
                value = null;
            } else {
                String seconds = match.getGroupValues().get(1);
                // A missing fraction becomes "000". For example, "5" becomes "500" and "123456"
                // becomes "123".
                String millis = (String) StringsKt.take(String.valueOf(match.getGroupValues().get(2)) + "000", 3);
                value = seconds + "." + millis + "Z";
            }
            result = value;
        } catch (Throwable runCatching) {
            // Any thrown failure is turned into null, the same as a non-match.
            result = null;
        }
        return (String) result;
    }
}
