package io.rollout.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the task at most once per interval; the first call schedules it, later calls within that
 * window are dropped.
 */
public class Debouncer {

    public Debouncer(final int milliseconds,final Runnable task, final ScheduledExecutorService scheduledExecutorService) {
        this.executor = scheduledExecutorService;
        this.intervalMillis = milliseconds;
        this.task = task;
    }

    public void Invoke() {
        long time = System.currentTimeMillis();

        // Calls made before the already scheduled run is due are ignored, and so are calls after
        // the executor was shut down with the instance that owns it.
        if (time < nextAllowedTime || executor.isShutdown()) {
            return;
        }

        // With interval 500, a call at 1000 runs the task at 1500.
        nextAllowedTime = time + intervalMillis;
        executor.schedule(task, intervalMillis, TimeUnit.MILLISECONDS);

    }

    private long nextAllowedTime = 0;
    private int intervalMillis;
    private Runnable task;
    private final ScheduledExecutorService executor;

}
