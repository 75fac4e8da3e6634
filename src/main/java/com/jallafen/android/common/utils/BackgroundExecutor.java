/*
 * Queues runnables on a shared pool of two daemon threads. Work beyond two running tasks waits in
 * the pool's queue and starts in the order it was submitted.
 */
package com.jallafen.android.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work off the main thread on a small shared pool of background threads.
 */
public class BackgroundExecutor {

    private static final AtomicInteger sThreadCount = new AtomicInteger();

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // Daemon threads don't keep the JVM alive, and the numbered names tell pool threads
            // apart in traces.
            Thread thread = new Thread(runnable, "BackgroundExecutor-" + sThreadCount.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    });

    public static void processOnBackground(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
