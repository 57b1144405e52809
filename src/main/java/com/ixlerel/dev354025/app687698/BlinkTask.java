package com.ixlerel.dev354025.app687698;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given runnable on the main thread every {@link #INTERVAL_MS} between start() and
 * stop(), e.g. to blink the time label while playback is paused.
 */
public class BlinkTask {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTask(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts blinking at once; a second start does not run it twice as often. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
