/*
 * Formats durations as minutes and seconds. Negative input gives 00:00, and minutes are not
 * capped, so 3600000 gives 60:00.
 */
package com.iflytek.common.util;

import java.util.Locale;

public class TimeFormatUtil {
    // Milliseconds as "mm:ss", e.g. 65400 -> "01:05".
    public static String formatTime(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
