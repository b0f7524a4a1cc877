/*
 * Repeats a tick on the main looper every 500 ms. start schedules the loop once, and each run
 * posts itself again until stop removes it.
 */
package com.mivorio.dev137436.app256721;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second until stopped. */
public class BlinkController {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The running flag keeps repeated start calls from queueing a second loop, which would double
     * the tick rate.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
