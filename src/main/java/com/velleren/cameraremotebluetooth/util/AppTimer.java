/*
 * Repeats a tick through one Handler by having a single Runnable post itself again after each
 * TimerTick, so ticks are spaced an interval after the previous tick returns.
 */
package com.velleren.cameraremotebluetooth.util;

import android.os.Handler;

/**
 * Calls TimerEvents.TimerTick every interval milliseconds, from Start until Stop, on the thread
 * whose Looper made the timer.
 */
public class AppTimer {

    /**
     * Handler() binds to the constructing thread's Looper, so the timer must be made on a thread
     * that has one.
     */
    private final Handler mHandler = new Handler();
    private final long mInterval;
    private final TimerEvents mEvents;
    private boolean mRunning = false;

    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            mEvents.TimerTick();
            // This second check ends the chain when TimerTick itself calls Stop.
            if (mRunning) {
                mHandler.postDelayed(this, mInterval);
            }
        }
    };

    public AppTimer(long interval, TimerEvents events) {
        mInterval = interval;
        mEvents = events;
    }

    public void Start() {
        // Removing any pending tick first means a repeated Start never leaves two chains posting.
        Stop();
        mRunning = true;
        mHandler.postDelayed(mTickRunnable, mInterval);
    }

    public void Stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTickRunnable);
    }

    public interface TimerEvents {
        void TimerTick();
    }
}
