/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): the name
 * and priority of a request for the database thread.
 */
package com.activeandroid.runtime;

public final class DBRequestInfo {
    private final String mName;
    private final int mPriority;

    private DBRequestInfo(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    public static DBRequestInfo create(String name, int priority) {
        return new DBRequestInfo(name, priority);
    }

    public static DBRequestInfo createFetch() {
        return new DBRequestInfo("fetch", DBRequest.PRIORITY_NORMAL);
    }

    public String getName() {
        return mName;
    }

    public int getPriority() {
        return mPriority;
    }
}
