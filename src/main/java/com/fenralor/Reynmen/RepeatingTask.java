package com.fenralor.Reynmen;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread again and again, every {@link #intervalMillis}, for as long as {@link #running}
 * is set. The owner starts it by posting {@link #runnable} to {@link #handler} and setting {@link #running}.
 */
public class RepeatingTask {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    public RepeatingTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after each run, so clearing running stops further posts, though a run
                // already posted still happens once. The 500 ms gap counts from the end of one
                // run.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
