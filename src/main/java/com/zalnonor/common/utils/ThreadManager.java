/*
 * A lazily created singleton owning one scheduled pool of two core threads from
 * PriorityThreadFactory. Every execute and schedule call shares these threads, so long tasks delay
 * the others. The threads are daemons and run at background priority.
 */
package com.zalnonor.common.utils;

import android.os.Process;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's background threads: one shared pool for one-off, delayed and repeated work.
 */
public class ThreadManager {
    private static ThreadManager instance;
    /**
     * A ScheduledThreadPoolExecutor keeps its core size of 2, so queued work waits instead of
     * starting more threads.
     */
    private final ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(2, new PriorityThreadFactory("ZalnoNorThread", Process.THREAD_PRIORITY_BACKGROUND));

    public static synchronized ThreadManager getThreadManagerInstance() {
        if (instance == null)
            instance = new ThreadManager();
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void schedule(Runnable runnable, long delay, TimeUnit unit) {
        executor.schedule(runnable, delay, unit);
    }

    /**
     * Runs the task after delay, then again each delay after the previous run ends.
     */
    public void scheduleWithFixedDelay(Runnable runnable, long delay, TimeUnit unit) {
        // For example, a delay of 5 s and runs of 2 s start at 5, 12 and 19 s.
        executor.scheduleWithFixedDelay(runnable, delay, delay, unit);
    }

    /**
     * Names its daemon threads name-1, name-2, ... and runs them at the given Process priority.
     */
    public static class PriorityThreadFactory implements ThreadFactory {
        private final String name;
        private final int priority;
        private final AtomicInteger count = new AtomicInteger();

        public PriorityThreadFactory(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        @Override
        public Thread newThread(final Runnable runnable) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Set inside the new thread, because setThreadPriority without a thread id
                    // applies to the calling thread.
                    Process.setThreadPriority(priority);
                    runnable.run();
                }
            }, name + "-" + count.incrementAndGet());
            // Daemon threads do not keep the process's VM alive for pending work.
            thread.setDaemon(true);
            return thread;
        }
    }
}
