/*
 * Repeats a step on the main thread every 500 ms: start() schedules the first run half a second
 * later, each run schedules the next, and stop() removes the pending one.
 */
package com.norsatra.gambia.radio;

import android.os.Handler;
import android.os.Looper;

/** Runs a step on the main thread every half second from start() until stop(); blinks the paused time. */
public class BlinkController {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable step) {
        tick = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first means a second start() restarts the wait instead of running two chains of
        // ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
