package com.welvaren.lagurepvblikoffline;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, for example 75000 as "1:15".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(final int milliseconds) {
        final int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
