package com.fenralor.Reynmen;

import java.util.Locale;

/**
 * Formats track times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param seconds a time in seconds
     * @return "m:ss", or "h:mm:ss" from one hour on
     */
    public static String format(int seconds) {
        // For example, 59 gives "0:59" and 3725 gives "1:02:05". Minutes are only padded when
        // there are hours.
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
