package com.lorretor.android.network;

import com.lorretor.android.network.executor.RequestExecutor;

/**
 * A DataRequest that never runs: executing it sends nothing and calls no callback.
 */
public class NullRequest extends DataRequest {

    public NullRequest() {
        // A null executor is enough, because the empty execute below never uses one.
        super((RequestExecutor) null);
    }

    @Override
    public void execute(RequestCallback callback, RequestTimerCallback rtc, String body, int methodType) {
    }
}
