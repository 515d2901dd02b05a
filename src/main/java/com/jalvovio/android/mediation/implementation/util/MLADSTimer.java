package com.jalvovio.android.mediation.implementation.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown that can be paused and resumed. When the time runs out it sets the full interval
 * again, stays stopped and runs the callback on the main thread.
 */
public class MLADSTimer
{
    private final Handler   handler = new Handler(Looper.getMainLooper());
    private final long      intervalMillis;
    private final Runnable  onTimeOut;

    private long    remainingMillis;
    private long    resumedAtMillis;
    private boolean isRunning;

    public MLADSTimer(int seconds, Runnable onTimeOut)
    {
        this.intervalMillis = seconds * 1000L;
        this.remainingMillis = intervalMillis;
        this.onTimeOut = onTimeOut;
    }

    /**
     * Starts or continues the countdown. A call while it runs changes nothing.
     */
    public synchronized void resume()
    {
        if (isRunning)
        {
            return;
        }

        isRunning = true;
        resumedAtMillis = SystemClock.uptimeMillis();
        handler.postDelayed(timeOut, remainingMillis);
    }

    /**
     * Stops the countdown and keeps the time left.
     */
    public synchronized void pause()
    {
        if (!isRunning)
        {
            return;
        }

        handler.removeCallbacks(timeOut);
        remainingMillis -= SystemClock.uptimeMillis() - resumedAtMillis;
        isRunning = false;
    }

    /**
     * Cancels the countdown and sets the full interval again.
     */
    public synchronized void stop()
    {
        handler.removeCallbacks(timeOut);
        remainingMillis = intervalMillis;
        isRunning = false;
    }

    private final Runnable timeOut = this::runOut;

    private void runOut()
    {
        stop();
        onTimeOut.run();
    }
}
