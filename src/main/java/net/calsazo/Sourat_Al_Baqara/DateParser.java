/*
 * Turns a track's date text into a Date by trying fixed patterns in order and returning the first
 * that parses, or the epoch when none does.
 */
package net.calsazo.Sourat_Al_Baqara;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the date text of a track (a feed's pubDate, an ISO date or a bare year).
 */
public final class DateParser {
    /** RSS (RFC 822) forms first, then ISO 8601 forms, then a bare year. */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm zzz",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss zzz",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy",
    };

    private DateParser() {
    }

    /**
     * Never returns null: text that fits none of the forms (or no text) gives the epoch,
     * new Date(0).
     */
    public static Date parse(String text) {
        if (text != null) {
            final String trimmed = text.trim();
            for (String pattern : PATTERNS) {
                // A new formatter is made for each pattern and call because SimpleDateFormat is
                // not thread-safe; Locale.US keeps day and month names in English whatever the
                // device language.
                final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // UTC applies to forms without a zone: "2019-03-05" gives midnight UTC, and "1999"
                // gives 1 January 1999 UTC.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over into the next year.
                format.setLenient(false);
                try {
                    return format.parse(trimmed);
                } catch (ParseException e) {
                    // Try the next form.
                }
            }
        }
        return new Date(0);
    }
}
