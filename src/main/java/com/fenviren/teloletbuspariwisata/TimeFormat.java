/*
 * Renders millisecond durations as minutes and seconds.
 */
package com.fenviren.teloletbuspariwisata;

public final class TimeFormat {

    private TimeFormat() {
    }

    // milliseconds as "m:ss"
    public static String format(int ms) {
        // Truncates: 65432 ms gives 65 s, which is "1:05". Minutes never roll over into hours.
        int seconds = ms / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
