/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): the
 * database thread that runs queued requests one at a time. quit stops it and drops what is still
 * queued; the next request starts a new one.
 */
package com.activeandroid.manager;

import com.activeandroid.runtime.DBRequest;
import com.activeandroid.util.AALog;

public final class DBManagerRuntime extends Thread {
    private static DBManagerRuntime sRuntime;

    private final DBRequestQueue mQueue = new DBRequestQueue();
    private volatile boolean mQuit;

    private DBManagerRuntime() {
        super("DBManagerRuntime");
        setDaemon(true);
    }

    static synchronized DBRequestQueue getQueue() {
        if (sRuntime == null) {
            sRuntime = new DBManagerRuntime();
            sRuntime.start();
        }
        return sRuntime.mQueue;
    }

    public static synchronized void quit() {
        if (sRuntime == null) return;
        sRuntime.mQuit = true;
        sRuntime.mQueue.clear();
        sRuntime.interrupt();
        sRuntime = null;
    }

    @Override
    public void run() {
        while (!mQuit) {
            DBRequest request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                AALog.d("Running " + request.getInfo().getName());
                request.run();
            } catch (Throwable t) {
                AALog.e("Failed: " + request.getInfo().getName(), t);
            }
        }
    }
}
