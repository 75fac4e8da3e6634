/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): the
 * requests waiting for the database thread, highest priority first, then in the order added.
 */
package com.activeandroid.manager;

import com.activeandroid.runtime.DBRequest;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class DBRequestQueue {
    private final PriorityBlockingQueue<Entry> mEntries = new PriorityBlockingQueue<>();
    private final AtomicLong mSequence = new AtomicLong();

    DBRequestQueue() {
    }

    public void add(DBRequest request) {
        mEntries.add(new Entry(request, mSequence.getAndIncrement()));
    }

    DBRequest take() throws InterruptedException {
        return mEntries.take().mRequest;
    }

    void clear() {
        mEntries.clear();
    }

    private static final class Entry implements Comparable<Entry> {
        final DBRequest mRequest;
        final long mSequence;

        Entry(DBRequest request, long sequence) {
            mRequest = request;
            mSequence = sequence;
        }

        @Override
        public int compareTo(Entry other) {
            int byPriority = Integer.compare(other.mRequest.getInfo().getPriority(), mRequest.getInfo().getPriority());
            return byPriority != 0 ? byPriority : Long.compare(mSequence, other.mSequence);
        }
    }
}
