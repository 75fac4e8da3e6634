package com.lorretor.android.network.authorization;

import com.lorretor.android.network.Request;

/**
 * Adds whatever a request needs to be authorized (params, headers) to it.
 */
public interface Authorization {

    /**
     * Changes the request in place.
     */
    void authorize(Request request);
}
