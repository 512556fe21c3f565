package com.evraro.laguqosidahlengkapoffline;

import java.util.Locale;

/** Shows a track's position or length. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as whole minutes and seconds, "m:ss": 83000 gives "1:23". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
