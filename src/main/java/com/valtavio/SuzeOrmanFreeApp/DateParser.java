/*
 * Turns feed date text into a Date by trimming it and trying four strict US-locale patterns in
 * order, returning the first that consumes the whole string.
 */
package com.valtavio.SuzeOrmanFreeApp;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds: RFC-822 dates ("Mon, 01 Jan 2024 10:00:00 +0000", with or
 * without the weekday and the seconds).
 */
public class DateParser {

    /**
     * Ordered from most to least complete; the patterns differ only in whether they expect the
     * weekday and the seconds field.
     */
    private static final String[] RFC822_PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm Z",
    };

    private DateParser() {
    }

    /**
     * Returns the date text names, or null when it is null or in none of the accepted forms.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        return parseWith(RFC822_PATTERNS, text.trim());
    }

    /** Tries each pattern in turn; a pattern matches only when it reads the whole text. */
    private static Date parseWith(String[] patterns, String text) {
        for (String pattern : patterns) {
            // A new formatter for each attempt, since SimpleDateFormat keeps parse state and is
            // not thread-safe; the US locale lets English day and month names be read whatever the
            // device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields, such as a 32nd day, instead of rolling
            // them into the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
