package com.jallafen.android.common.responses;

import com.alibaba.fastjson.JSON;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.network.Request;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback of the app's requests: the parsed answer goes to onResponse when it is a T (a
 * JSONObject or JSONArray), anything else to onFailure; onCompleted follows either way.
 */
public abstract class AppRequestCallback<T> implements RequestCallback<RequestResponse> {
    private static final String TAG = "AppRequestCallback";

    public abstract void onResponse(T response);

    public void onCompleted() {
    }

    public void onFailure(Throwable error, String errorMessage) {
        // By default a failure is only logged.
        FZLog.d(TAG, getFailureMessage(error, errorMessage));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void done(RequestResponse response, Throwable error, String message) {
        try {
            Object data = response == null ? null : response.getData();
            // An answer that is not a T goes to onFailure with its text as the message.
            // getFailureMessage can then pull a server message out of it when that text is a JSON
            // object.
            if (response != null && getResponseClass().isInstance(data)) {
                onResponse((T) data);
            } else if (response != null) {
                // Null data arrives as the message "null", which falls through to the generic
                // text.
                onFailure(new IllegalStateException("Unexpected answer"), String.valueOf(data));
            } else {
                onFailure(error, message);
            }
        } finally {
            // Because it sits in finally, onCompleted runs even when onResponse or onFailure
            // throws; the exception still propagates afterwards.
            onCompleted();
        }
    }

    /**
     * The text to show for a failure: the server's own message when its answer says one, else
     * what kind of failure it was.
     */
    public String getFailureMessage(Throwable error, String errorMessage) {
        // Only text that looks like a JSON object is parsed; anything else is judged by the kind
        // of error.
        if (StringUtils.stringNotNullOrEmpty(errorMessage) && errorMessage.trim().startsWith("{")) {
            try {
                return AppResponseHelper.getErrorMessage(JSON.parseObject(errorMessage));
            } catch (Throwable ignored) {
                // not JSON after all
            }
        }
        if (error instanceof NoConnectionError || error instanceof Request.NoNetworkConnection) {
            return Application.getResourceString(R.string.response_error_no_network);
        }
        if (error instanceof TimeoutError) {
            return Application.getResourceString(R.string.response_error_timeout);
        }
        return Application.getResourceString(R.string.response_error_generic);
    }

    /**
     * T as the subclass gives it, e.g. JSONObject for new AppRequestCallback<JSONObject>() {...};
     * Object when it can't be told.
     */
    private Class<?> getResponseClass() {
        Class<?> type = getClass();
        // Walks up to the direct subclass of AppRequestCallback, where T is written. For B extends
        // A, A extends AppRequestCallback<JSONObject>, it stops at A and finds JSONObject.
        while (type.getSuperclass() != AppRequestCallback.class) {
            type = type.getSuperclass();
        }
        Type generic = type.getGenericSuperclass();
        if (generic instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) generic).getActualTypeArguments()[0];
            // If T is a type variable of a generic subclass, or a parameterized type such as
            // List<String>, the result is Object, and every answer goes to onResponse.
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return Object.class;
    }
}
