/*
 * Repeats an action on the main looper's queue. start() clears any pending tick and schedules one
 * after INTERVAL_MILLIS, each tick runs the action and then reschedules itself, and stop() removes
 * the pending tick so the chain ends.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.os.Handler;
import android.os.Looper;

/** Runs an action every half second on the main thread, from start() until stop(). */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposting this same Runnable keeps at most one tick pending, which
                // removeCallbacks(tick) can then cancel.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking, or restarts it when it runs already. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
