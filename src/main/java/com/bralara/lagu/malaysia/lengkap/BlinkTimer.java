package com.bralara.lagu.malaysia.lengkap;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public BlinkTimer(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /** Starts ticking; a running timer starts its period afresh. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
