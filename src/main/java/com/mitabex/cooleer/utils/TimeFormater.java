/*
 * Formats dates with fixed US-locale patterns, making a fresh SimpleDateFormat on each call, and
 * turns elapsed seconds into a minutes and seconds label.
 */
package com.mitabex.cooleer.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormater {

    public static String formatHM(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    public static String formatYMDHM(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    public static String formatYMD_HMS(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    /**
     * Elapsed recording time as "mm:ss".
     */
    public static String showRecordingTimeFormat(int seconds) {
        // Minutes are not capped at 59: 3725 seconds gives 62:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
