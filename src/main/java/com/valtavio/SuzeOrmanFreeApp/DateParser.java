package com.valtavio.SuzeOrmanFreeApp;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds: RFC-822 dates ("Mon, 01 Jan 2024 10:00:00 +0000", with or
 * without the weekday and the seconds) and ISO-8601 dates ("2024-01-01T10:00:00Z", with or
 * without fractions of a second, or a date alone).
 */
public class DateParser {

    private static final String[] RFC822_PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm Z",
    };

    private static final String[] ISO_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Returns the date text names, or null when it is null or in none of the accepted forms.
     * ISO dates without a zone are read in the default time zone.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        Date date = parseWith(RFC822_PATTERNS, trimmed);
        if (date == null) {
            date = parseWith(ISO_PATTERNS, normalizeIsoZone(trimmed));
        }
        return date;
    }

    /** Tries each pattern in turn; a pattern matches only when it reads the whole text. */
    private static Date parseWith(String[] patterns, String text) {
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Rewrites an ISO zone ("Z" or "+01:00") in the RFC-822 form ("+0000", "+0100") that the
     * 'Z' pattern letter reads.
     */
    private static String normalizeIsoZone(String text) {
        if (text.endsWith("Z")) {
            return text.substring(0, text.length() - 1) + "+0000";
        }
        int length = text.length();
        if (length > 6 && text.indexOf('T') > 0 && text.charAt(length - 3) == ':'
                && (text.charAt(length - 6) == '+' || text.charAt(length - 6) == '-')) {
            return text.substring(0, length - 3) + text.substring(length - 2);
        }
        return text;
    }
}
