package com.bralara.lagu.malaysia.lengkap;

import java.util.Locale;

/** Clock text for track positions and durations. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, for example 65000 as "1:05". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
