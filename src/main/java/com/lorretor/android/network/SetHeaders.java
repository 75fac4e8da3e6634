package com.lorretor.android.network;

import java.util.HashMap;

/**
 * A response object that is given the response headers before it processes the body.
 */
public interface SetHeaders {

    /**
     * A HashMap: one value per header name, and header order is not kept.
     */
    void setHeaders(HashMap<String, String> headers);
}
