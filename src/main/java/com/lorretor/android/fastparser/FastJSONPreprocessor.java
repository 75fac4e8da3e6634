package com.lorretor.android.fastparser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.network.RequestResponse;

/**
 * Parses a response body with fastjson; T is what the body holds at pathToData(), a JSONObject or
 * a JSONArray. A body that is not JSON throws, so the request fails instead of delivering.
 */
public class FastJSONPreprocessor<T> implements RequestResponse<T> {

    private T mData;

    @Override
    public T getData() {
        return mData;
    }

    /**
     * Empty: the whole body is the data.
     */
    @Override
    public String[] pathToData() {
        // process() calls this, so an override here selects the data inside the body.
        return new String[0];
    }

    /**
     * Each step of the path is a key in an object or an index in an array; a step that does not
     * exist gives null data.
     */
    @Override
    @SuppressWarnings("unchecked")
    public RequestResponse process(String body) {
        Object node = JSON.parse(body);
        for (String step : pathToData()) {
            if (node instanceof JSONObject) {
                node = ((JSONObject) node).get(step);
            } else if (node instanceof JSONArray) {
                // On an array the step must be a decimal index, or parseInt throws.
                int index = Integer.parseInt(step);
                JSONArray array = (JSONArray) node;
                // An index past the end gives null, as a missing key does.
                node = index < array.size() ? array.get(index) : null;
            } else {
                // A value or null cannot be stepped into, so every later step stays null.
                node = null;
            }
        }
        // Unchecked: a path that leads to another type fails only where getData() is used as T.
        mData = (T) node;
        return this;
    }
}
