package com.ixlerel.dev354025.app687698;

import java.util.Locale;

/**
 * Formats playback positions for the players' time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour on, e.g. 65000 gives "1:05" and 3725000
     * gives "1:02:05". Negative values (an unknown position) give "0:00".
     */
    public static String format(long milliseconds) {
        long seconds = Math.max(milliseconds, 0) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
