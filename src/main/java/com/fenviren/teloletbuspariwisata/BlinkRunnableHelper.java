/*
 * Calls tick on the main thread every 500 ms until stop. The first tick comes one interval after
 * start. start clears any pending loop first, so calling it twice restarts the timing instead of
 * doubling the rate.
 */
package com.fenviren.teloletbuspariwisata;

import android.os.Handler;
import android.os.Looper;

// runs a tick every half second (the screens blink the current time while paused)
public class BlinkRunnableHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkRunnableHelper(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
