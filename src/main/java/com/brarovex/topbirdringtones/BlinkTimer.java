/*
 * Runs the given tick on the main thread every 500 ms between start and stop. Each run reposts the
 * same Runnable, so removing that one pending post in stop ends the whole chain.
 */
package com.brarovex.topbirdringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, to make a view blink.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;
    private boolean started;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // The next tick is posted only after this one returns, so the 500 ms gap is
                // counted from the end of each tick.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /** Starts the ticks; does nothing when they already run. */
    public void start() {
        if (!started) {
            started = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(loop);
    }
}
