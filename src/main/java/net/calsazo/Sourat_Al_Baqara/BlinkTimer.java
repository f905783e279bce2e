/*
 * Repeatedly runs a callback on the main thread: start() posts a self-reposting Runnable to a
 * Handler on the main Looper, and stop() removes it, so ticks stop until the next start().
 */
package net.calsazo.Sourat_Al_Baqara;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens
 * use it to make the current time flash while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Runs the tick first and then posts itself again, so ticks keep coming every INTERVAL_MS
     * until removeCallbacks drops the pending post.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking now; a timer already running starts over, so it never ticks twice. */
    public void start() {
        handler.removeCallbacks(repeater);
        handler.post(repeater);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
