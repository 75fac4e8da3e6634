package com.jallafen.android.common.database;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Waits for the database thread and the main looper in the store tests.
 */
public final class DBThread {

    private DBThread() {
    }

    /**
     * Waits until the database thread has run everything queued so far; returns that thread.
     */
    public static Thread drain() throws InterruptedException {
        // Queued behind everything already waiting, this request runs last and records the thread
        // it ran on.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Thread> thread = new AtomicReference<>();
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                thread.set(Thread.currentThread());
                done.countDown();
            }
        });
        // Fails after five seconds rather than hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return thread.get();
    }

    /**
     * Runs the main looper until the condition holds.
     */
    public static void awaitMain(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("not in time", System.currentTimeMillis() < end);
            // Idling the looper delivers callbacks posted from the database thread; the sleep
            // gives that thread time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
