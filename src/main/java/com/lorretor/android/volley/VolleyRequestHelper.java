package com.lorretor.android.volley;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.lorretor.android.network.Request;

public class VolleyRequestHelper {

    /**
     * The Volley request for request. Request's method numbers (GET_METHOD 0, POST_METHOD 1,
     * PUT_METHOD 2, DELETE_METHOD 3) are Volley's Request.Method numbers, so they pass through.
     */
    public static com.android.volley.Request generateRequest(int method, String url, Listener<String> listener,
            ErrorListener errorListener, Request request) {
        // The method number is handed to Volley as it is, so a number outside 0 to 3 is not caught
        // here.
        return new VolleyRequest(method, url, listener, errorListener, request);
    }
}
