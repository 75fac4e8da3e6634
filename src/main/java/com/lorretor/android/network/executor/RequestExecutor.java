package com.lorretor.android.network.executor;

import com.lorretor.android.network.Request;

/**
 * Sends requests and reports each result to the request's callback.
 */
public interface RequestExecutor {

    void execute(Request request);

    void cancelRequest(Request request);

    /**
     * Unlike cancelRequest, takes no request and applies to every request.
     */
    void cancelRequests();
}
