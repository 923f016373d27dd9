package com.fentera.ringtonesmobilelegendnew;

import java.util.Locale;

/**
 * Formats a track position or duration for the player's time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour up; 0 and below give "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
