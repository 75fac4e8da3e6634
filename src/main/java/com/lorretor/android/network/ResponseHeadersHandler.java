package com.lorretor.android.network;

import java.util.Map;

/**
 * A request callback that also wants the response headers, given before the body is processed.
 */
public interface ResponseHeadersHandler {

    /**
     * One value per header name, so repeated headers cannot all appear.
     */
    void onHeadersAvailable(Map<String, String> headers);
}
