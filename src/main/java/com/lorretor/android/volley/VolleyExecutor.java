/*
 * Sends the network layer's Request objects through a Volley RequestQueue that is created on first
 * use, and routes each result back to the request's callback. execute builds the queue from the
 * first request's context, using the HttpStack if one was given. It then evicts the cached entry
 * for the URL and wraps success and error listeners that call the callback and then cleanup.
 * Finally it queues a Volley request with a retry policy and an optional tag. The queue and policy
 * belong to the executor, so DEFAULT_EXECUTOR shares them across all its callers, and the cancel
 * methods filter that same queue.
 */
package com.lorretor.android.volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueue.RequestFilter;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;
import com.lorretor.android.network.Request;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.network.Util;
import com.lorretor.android.network.executor.RequestExecutor;

public class VolleyExecutor implements RequestExecutor {

    // timeout in ms
    int MY_SOCKET_TIMEOUT_MS = 15000;

    private RequestQueue mQueue;
    private HttpStack mClientStack;
    private RetryPolicy mRetryPolicy;

    public static final VolleyExecutor DEFAULT_EXECUTOR = new VolleyExecutor();

    public VolleyExecutor() {
        // Initial timeout 15000 ms, one retry, backoff multiplier 1. execute turns this into a
        // DefaultRetryPolicy per request, so the single retry waits 15000 + 15000*1 = 30000 ms.
        this.mRetryPolicy = new FuzzDefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                1, 1f);
    }
    public VolleyExecutor(HttpStack stack) {
        this.mClientStack = stack;
        this.mRetryPolicy = new FuzzDefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                1, 1f);
    }

    @SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
    public void execute(final Request request) {
        // An empty tag leaves the Volley request untagged, so only cancelRequests() or
        // cancelRequest can cancel it.
        this.execute(request, "");
    }

    public void execute(final Request request, final String TAG) {
        // The queue is built once, with the first request's context, and reused afterwards; a
        // later request's context has no effect on it.
        if(mQueue == null) {
            if(mClientStack == null) {
                mQueue = Volley.newRequestQueue(request.getContext());
            } else {
                mQueue = Volley.newRequestQueue(request.getContext(), mClientStack);
            }
        }

        RequestQueue queue = mQueue;

        String url = request.getUrl();
        // Drops any cached entry stored under the request's URL, taken before GET params are
        // appended, so the queued request is not answered from that entry.
        queue.getCache().remove(request.getUrl());

        Listener<String> rListener = new Listener<String>() {

            public void onResponse(String response) {
                RequestCallback callback = request.getCallback();
                if(callback != null) {
                    // With a preprocessor this is the very object that parseNetworkResponse gave its
                    // headers and processed; without one it is a pass-through holding the string.
                    RequestResponse responseObject = request.getPreproccesor(response);
                    callback.done(responseObject, null, null);
                }
                request.cleanup();
            }

        };

        ErrorListener erListener = new ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                RequestCallback callback = request.getCallback();
                String errorMessage = "";
                // networkResponse is null when no response arrived, for example on a timeout, and
                // the catch then leaves errorMessage empty. The bytes are decoded with the
                // platform default charset.
                try {
                    // The error body is in the network response data, not in the error object
                    errorMessage = new String(error.networkResponse.data);
                } catch (Throwable e) {
                    // Do nothing
                }
                if(callback != null) {
                    callback.done(null, error, errorMessage);
                }
                request.cleanup();
            }
        };

        com.android.volley.Request sr;
        int method = request.getMethodType();

        // A GET's params go into the URL
        if(method == Request.GET_METHOD) {
            url = Util.formatURL(url, request.getRequestParams());
        }

        sr = VolleyRequestHelper.generateRequest(method, url, rListener, erListener, request);

        // Apply Retry Policy to Request.
        if(mRetryPolicy instanceof FuzzDefaultRetryPolicy) {
            // DefaultRetryPolicy tracks its current timeout and retry count as it retries, so a
            // fresh one per request keeps one request's retries from changing the next. A custom
            // policy from setRetryPolicy is instead shared as is by every request.
            FuzzDefaultRetryPolicy policy = (FuzzDefaultRetryPolicy)mRetryPolicy;
            sr.setRetryPolicy(new DefaultRetryPolicy(policy.getInitialTimeoutMs(),
                    policy.getMaxNumRetries(), policy.getBackoffMultiplier()));
        } else {
            sr.setRetryPolicy(mRetryPolicy);
        }

        // Null and the empty string both mean no tag.
        if(TAG != null && !TAG.equals("")) {
            sr.setTag(TAG);
        }

        queue.add(sr);
    }

    public void cancelRequests() {
        // Matches every queued request. mQueue is only created in execute, so at least one execute
        // must have run first.
        mQueue.cancelAll(new RequestFilter() {

            public boolean apply(com.android.volley.Request<?> volleyRequest) {
                return true;
            }

        });
    }

    public void cancelRequest(final Request request) {
        mQueue.cancelAll(new RequestFilter() {

            public boolean apply(com.android.volley.Request<?> volleyRequest) {
                // Rebuilds the URL with params appended, the way execute does for GET, and
                // compares it with the queued URL ignoring case.
                String url1 = Util.formatURL(request.getUrl(), request.getRequestParams());
                String url2 = volleyRequest.getUrl();
                return url1.equalsIgnoreCase(url2);
            }

        });
    }

    public void cancelRequests(String TAG) {
        // A String tag goes through the Object overload and is matched with equals.
        this.cancelRequestsByObjectTag(TAG);
    }

    public void cancelRequestsByObjectTag(final Object TAG) {
        mQueue.cancelAll(new RequestFilter() {

            public boolean apply(com.android.volley.Request<?> volleyRequest) {
                Object tagObj = volleyRequest.getTag();
                // Untagged requests, such as those from the single-argument execute, never match.
                if(tagObj != null) {
                    return tagObj.equals(TAG);
                } else {
                    return false;
                }
            }

        });
    }

    /**
     * Allows for a custom retry policy to be set.
     */
    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.mRetryPolicy = retryPolicy;
    }

    public RequestQueue getQueue() {
        return mQueue;
    }
}
