package com.lorretor.android.network;

import com.lorretor.android.network.executor.RequestExecutor;

public class DataRequestFactory {

    /**
     * A DataRequest for path (relative to the base URL, optionally "METHOD:"-prefixed) run by
     * executor; without a path, the DataRequest.NULL_REQUEST that does nothing.
     */
    public static DataRequestInterface newDataRequest(String path, RequestExecutor executor) {
        // Only null selects the null request. An empty path still gives a real DataRequest.
        if (path == null) {
            return DataRequest.NULL_REQUEST;
        }
        return new DataRequest(path, executor);
    }
}
