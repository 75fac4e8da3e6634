/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): work run
 * on the database thread. Higher priorities run first; equal ones in the order they were queued.
 */
package com.activeandroid.runtime;

public abstract class DBRequest implements Runnable {
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_HIGH = 1;

    private final DBRequestInfo mInfo;

    public DBRequest() {
        this(DBRequestInfo.create("request", PRIORITY_NORMAL));
    }

    public DBRequest(DBRequestInfo info) {
        mInfo = info;
    }

    public DBRequestInfo getInfo() {
        return mInfo;
    }

    @Override
    public abstract void run();
}
