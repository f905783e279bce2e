/*
 * Turns milliseconds into a clock-style string for the player's labels. The hour field is dropped
 * under one hour, and Locale.US keeps the digits ASCII.
 */
package net.calsazo.Sourat_Al_Baqara;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(int ms) {
        // Fractions of a second are cut off. For example, 3,725,999 ms gives 3725 s, which is 1 h,
        // 2 min and 5 s, so the result is "1:02:05".
        final int totalSeconds = ms / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
