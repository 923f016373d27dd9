package com.fentera.ringtonesmobilelegendnew;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop; the screens use it
 * to blink the current time while playback is paused.
 */
public final class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * The tick reposts itself after running, so the task runs at once and then every 500 ms on the
     * main thread.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; does nothing when already blinking. */
    public void start() {
        // This guard stops a second chain of ticks, which would double the rate.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // This drops the pending tick. Calling it when not blinking does nothing harmful.
        handler.removeCallbacks(tick);
    }
}
