/*
 * Repeats an action on the main looper every 500 ms: start posts a self-reposting tick, each tick
 * runs the action and schedules the next one, and stop removes whatever tick is pending.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every 500 ms between {@link #start()} and {@link #stop()},
 * for example to make a view blink.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;

    /**
     * Runs the action first and then reposts itself, so the series lasts until its callbacks are
     * removed; the first run comes one interval after start, not at once.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /** Starts the ticks; a second start does not add a second series. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
