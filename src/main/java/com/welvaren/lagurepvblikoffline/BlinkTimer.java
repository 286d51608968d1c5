package com.welvaren.lagurepvblikoffline;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running is set: runnable runs the task and
 * posts itself again.
 */
public class BlinkTimer {

    final Handler handler = new Handler();
    final long interval = 500L;
    volatile boolean running;
    final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
