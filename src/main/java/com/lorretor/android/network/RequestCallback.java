package com.lorretor.android.network;

/**
 * Told once when a request ends: with the processed response on success, or with a null response,
 * the error and an error message (for HTTP errors, the response body) on failure.
 */
public interface RequestCallback<T extends RequestResponse> {

    /**
     * response is null on failure, so check error before using it.
     */
    void done(T response, Throwable error, String message);
}
