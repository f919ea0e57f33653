/*
 * Static formatting for player times and download progress. formatTime and formatDuration reduce
 * their input to whole seconds and share formatSeconds. The progress methods fill caller-supplied
 * format templates with Android's short file-size strings, and toProgressUnits scales byte counts
 * for progress bars.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times ("m:ss", or "h:mm:ss" from an hour on) and download progress texts.
 */
public class TimeFormatter {

    /** Bytes in one progress unit: progress bars count kibibytes. */
    private static final long BYTES_PER_PROGRESS_UNIT = 1024L;

    private TimeFormatter() {
    }

    /**
     * Formats a time given in milliseconds, for example 65000 as "1:05" and 3723000 as "1:02:03".
     */
    public static String formatTime(int millis) {
        // Integer division drops the fraction, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000L);
    }

    /**
     * Formats a duration given in seconds, in the same form as formatTime.
     */
    public static String formatDuration(int seconds) {
        return formatSeconds(seconds);
    }

    /**
     * Fills template (two placeholders, read then total) with the two byte counts as short file
     * sizes, for example "Downloading 1.2 MB of 3.4 MB".
     */
    public static String formatProgress(Context context, long read, long total, String template) {
        return String.format(template,
                Formatter.formatShortFileSize(context, read),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills template (one placeholder) with the bytes read as a short file size.
     */
    public static String formatProgress(Context context, long read, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, read));
    }

    /**
     * Converts a byte count to progress bar units (kibibytes), so large files fit in an int.
     */
    public static int toProgressUnits(long bytes) {
        // The division truncates: 5,000,000 bytes gives 4882 units, and anything under 1024 bytes
        // gives 0.
        return (int) (bytes / BYTES_PER_PROGRESS_UNIT);
    }

    private static String formatSeconds(long totalSeconds) {
        // For 3723 s this gives hours 1, minutes 62 % 60 = 2 and seconds 3. The % 60 on minutes
        // only matters once hours are shown.
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
