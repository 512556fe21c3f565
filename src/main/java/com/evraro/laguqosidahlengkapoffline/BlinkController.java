package com.evraro.laguqosidahlengkapoffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second while started: it blinks the paused player's time. */
public class BlinkController {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable beat;

    public BlinkController(final Runnable tick) {
        beat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /** Starting again restarts the beat; it never adds a second one. */
    public void start() {
        handler.removeCallbacks(beat);
        handler.postDelayed(beat, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(beat);
    }
}
