/*
 * Keeps headers as two parallel lists, where key i belongs with value i, and copies every pair
 * onto a request when authorize is called. Every method is synchronized on the instance, so edits
 * and authorize calls from different threads do not interleave.
 */
package com.lorretor.android.network.authorization;

import com.lorretor.android.network.Request;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Headers added to every authorized request, kept in the order they were first added; adding a
 * key again replaces its value in place.
 */
public class HeaderAuthorization implements Authorization, Serializable {

    /**
     * mKeys and mValues must stay the same length and stay aligned by index, so each method
     * changes both lists or neither.
     */
    private final ArrayList<String> mKeys = new ArrayList<>();
    private final ArrayList<String> mValues = new ArrayList<>();

    public HeaderAuthorization() {
    }

    public synchronized HeaderAuthorization addHeader(String key, String value) {
        int index = mKeys.indexOf(key);
        if (index < 0) {
            mKeys.add(key);
            mValues.add(value);
        } else {
            // An existing key keeps its place: adding a, then b, then a again leaves the order a,
            // b, with the new value for a.
            mValues.set(index, value);
        }
        return this;
    }

    public synchronized HeaderAuthorization removeHeader(String key) {
        int index = mKeys.indexOf(key);
        if (index >= 0) {
            mKeys.remove(index);
            mValues.remove(index);
        }
        return this;
    }

    public synchronized boolean has(String key) {
        return mKeys.contains(key);
    }

    public synchronized int size() {
        return mKeys.size();
    }

    public synchronized String getKeyAt(int index) {
        return mKeys.get(index);
    }

    public synchronized String getValueAt(int index) {
        return mValues.get(index);
    }

    @Override
    public synchronized void authorize(Request request) {
        for (int i = 0; i < mKeys.size(); i++) {
            request.addHeader(mKeys.get(i), mValues.get(i));
        }
    }
}
