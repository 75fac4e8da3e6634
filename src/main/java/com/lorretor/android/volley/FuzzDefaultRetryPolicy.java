package com.lorretor.android.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * A DefaultRetryPolicy that also tells the values it was made with, so each request can get a
 * fresh policy with the same settings (a policy counts its retries and grows its timeout).
 */
public class FuzzDefaultRetryPolicy extends DefaultRetryPolicy {

    /**
     * These are the construction values. The base class's own current timeout and retry count
     * change as retries happen.
     */
    private final int mInitialTimeoutMs;
    private final int mMaxNumRetries;

    public FuzzDefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        mInitialTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
    }

    /**
     * The timeout given at construction, not the one grown by backoff.
     */
    public int getInitialTimeoutMs() {
        return mInitialTimeoutMs;
    }

    public int getMaxNumRetries() {
        return mMaxNumRetries;
    }
}
