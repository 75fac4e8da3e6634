package com.lorretor.android.network;

/**
 * Turns a response body into data: process() is given the body, getData() returns the result.
 */
public interface RequestResponse<T> {

    T getData();

    /**
     * Keys (or array indexes) leading from the root of the body to the data; empty for the root.
     */
    String[] pathToData();

    /**
     * FastJSONPreprocessor returns itself here, with getData set from body.
     */
    RequestResponse process(String body);
}
