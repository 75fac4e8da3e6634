/*
 * Sends JSON requests over OkHttp and delivers each result to a callback on the Handler's thread
 * through postResponse, which wraps any error in ApiErrorResponse. GET requests also read and
 * write the disk Cache, and the cache policy decides whether the caller gets the cached copy, the
 * network result, or the cached copy as a fallback. Both clients share an interceptor that adds
 * headers and the login token and broadcasts a message on 401. The short-timeout client is picked
 * for some URLs that are already cached. Cache.getInstance(Context) must have run before get, and
 * the first getInstance call needs a thread with a Looper.
 */
package com.jallafen.android.common.services;

import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.crashlytics.android.Crashlytics;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.caches.UserInfoCache;
import com.lorretor.android.util.FZLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class Api {

    private static final String TAG = "Api";

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static Api instance;
    /**
     * Bound to the looper of the thread that first calls getInstance; every callback runs on that
     * thread.
     */
    private Handler handler;
    /**
     * Used by post, put, delete and by every get that networkManagerForUrl does not route to the
     * short client.
     */
    private OkHttpClient patientClient;
    /**
     * Two-second limits on every phase, so a cached URL fails fast and, under PriorityFresh, falls
     * back to its cached copy.
     */
    private OkHttpClient rapidBailOutClient;
    /**
     * Triggered through Messenger whenever any response through either client has status 401.
     */
    public final static String MESSAGE_API_RECEIVED_RESPONSE_401 = "services::api::received::response::401";

    /**
     * PriorityCache answers from the cache at once and still refreshes it from the network without
     * calling back again. PriorityFresh asks the network and uses the cache only on a transport
     * failure. Ignore answers only from the network. Exclusive answers only from the cache and
     * reports an error when nothing is stored. XOR uses the cache when present, otherwise the
     * network.
     */
    public enum HTTPCachePolicy {
        PriorityCache,
        PriorityFresh,
        Ignore,
        Exclusive,
        XOR,
    }

    public interface ApiCallback<OBJECT_CLASS, ERROR_CLASS> {
        void onBegan();
        void onCached(OBJECT_CLASS object);
        void onResolved(ERROR_CLASS e, OBJECT_CLASS object);
    }
    /**
     * e is null on success, otherwise an ApiErrorResponse; after a transport failure the response
     * has status 0 and null JSON.
     */
    public interface ApiResolvedCallback { void onResolved(Throwable e, ApiResponse response); }
    /**
     * Carries the status of a non-2xx response and the body's "message"; postResponse hands it
     * over as the cause of an ApiErrorResponse.
     */
    public class ApiException extends Exception {
        Integer code;
        public ApiException(Integer code, String s) {
            super(s);
            this.code = code;
        }
        public Integer getCode() { return code; }
    }
    /** What every failed request reports: its cause is the transport, parse or HTTP error. */
    public static class ApiErrorResponse extends Exception {
        public ApiErrorResponse(Throwable cause) { super(cause.getMessage(), cause); }
    }
    public static class ApiResponse<T> {
        Integer statusCode;
        JSON json;
        T result;
        public ApiResponse(Integer statusCode, JSON json) {
            // Removes null-valued keys from json in place before it is stored; a null json is
            // accepted and left alone.
            Api.stripNulls(json);
            this.statusCode = statusCode;
            this.json = json;
        }
        public Integer getStatusCode() {
            return this.statusCode;
        }
        public JSON getJson() { return this.json; }
        public T getResult() {
            return this.result;
        }
        public void setResult(T obj) {
            this.result = obj;
        }
    }

    /**
     * Synchronized so that concurrent first calls create one instance and one Handler.
     */
    public static synchronized Api getInstance() {
        if (Api.instance == null) {
            Api.instance = new Api();
            Log.i(TAG, "Api");
        }

        return Api.instance;
    }

    private Api() {
        this.handler = new Handler();
        this.patientClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).addNetworkInterceptor(new ApiInterceptor()).build();
        this.rapidBailOutClient = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS).addNetworkInterceptor(new ApiInterceptor()).build();
    }

    /**
     * Resolves the request from the cache and/or the network according to the cache policy.
     * Successful network responses are stored in the cache.
     */
    public void get(final String endpoint, final Map q, final HTTPCachePolicy policy, final ApiResolvedCallback callback) {

        String url = endpoint;

        // The full URL with its query is what the cache is keyed on.
        if (q != null && !q.isEmpty()) {
            url = endpoint + "?" + QueryString.createQueryString(q);
        }

        // Check cache for this URL
        final JSON json = Cache.getInstance().getJson(url);

        // Exclusive with nothing cached reports an error and makes no network call.
        if (json == null && policy == HTTPCachePolicy.Exclusive) {
            this.postResponse(new Error("404 not found"), null, callback);

            return;
        }

        // A cached copy under Exclusive or XOR is answered as status 200 with no network call.
        if (json != null && policy == HTTPCachePolicy.Exclusive) {

            this.postResponse(null, new ApiResponse(200, json), callback);

            return;
        } else if (json != null && policy == HTTPCachePolicy.XOR) {

            this.postResponse(null, new ApiResponse(200, json), callback);

            return;
        }

        // Tells the network callbacks whether the caller already got the cached copy; if so they
        // only refresh the cache and stay silent.
        final Boolean hasReturned;

        if (json != null && policy == HTTPCachePolicy.PriorityCache) {

            hasReturned = true;

            this.postResponse(null, new ApiResponse(200, json), callback);

        } else {

            hasReturned = false;

        }

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // Receives endpoint and q separately and rebuilds the same URL to check the cache.
        final OkHttpClient networkManager = this.networkManagerForUrl(endpoint, q);
        final String internalUrl = url;

        networkManager.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // PriorityCache already answered, so a network failure is not reported.
                if (hasReturned == true) {
                    return;
                }

                // Only a transport failure falls back to the cache; an HTTP error response under
                // PriorityFresh is reported as an error.
                if (json != null && policy == HTTPCachePolicy.PriorityFresh) {

                    ApiResponse response = new ApiResponse(200, json);

                    Api.this.postResponse(null, response, callback);

                    return;
                }

                // Status 0 marks that no response arrived.
                Api.this.postResponse(e, new ApiResponse(0, null), callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    String res = response.body().string();

                    // Only the first 100 characters of the body are logged.
                    String resD = (res == null) ? "null" : org.apache.commons.lang3.StringUtils.substring(res, 0, 100);

                    Log.i(TAG, resD);
                    Crashlytics.log(resD);

                    // A body that is not JSON, or parses to a value that is not a JSON object or
                    // array, throws and ends up in the catch below.
                    JSON json = (JSON) JSON.parse(res);

                    Integer statusCode = response.code();

                    ApiException e;

                    // Any status outside 200–299, e.g. 404, becomes an ApiException carrying the
                    // body's "message" or "".
                    if (statusCode < 200 || statusCode > 299) {

                        String message = Api.extractErrorMessage(json);

                        e = new ApiException(statusCode, message);

                    } else {
                        e = null;
                    }

                    // Only 2xx bodies are cached, and this happens before the hasReturned check,
                    // so PriorityCache still refreshes the stored copy.
                    if (e == null) {

                        Map<String, Serializable> u = new HashMap<String, Serializable>();

                        u.put("url", internalUrl);

                        Cache.getInstance().putJson(internalUrl, json, u);
                    }

                    if (hasReturned == true) {
                        return;
                    }

                    ApiResponse cbArgs = new ApiResponse(statusCode, json);

                    Api.this.postResponse(e, cbArgs, callback);

                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                    Log.e(TAG, "" + e.getStackTrace());
                    Crashlytics.log("" + e.getMessage());
                    Crashlytics.log("" + e.getStackTrace());

                    if (hasReturned == true) {
                        return;
                    }

                    // A read or parse failure is reported with the real status code and null JSON.
                    Api.this.postResponse(e, new ApiResponse(response.code(), null), callback);
                }
            }

        });

    }

    /**
     * Synchronous cache lookup only, no network call; returns null when nothing is stored for the
     * URL.
     */
    public JSON get(final String endpoint, final Map q) {

        String url = endpoint;

        if (q != null && !q.isEmpty()) {
            url = endpoint + "?" + QueryString.createQueryString(q);
        }

        JSON json = Cache.getInstance().getJson(url);

        return json;
    }

    public void post(final String endpoint, Object p, final ApiResolvedCallback callback) {
        // WriteMapNullValue keeps map entries whose value is null as JSON nulls in the body.
        final RequestBody body = RequestBody.create(JSON_TYPE, JSON.toJSONString(p,
                SerializerFeature.WriteMapNullValue));

        Request request = new Request.Builder()
                .url(endpoint)
                .post(body)
                .build();

        // Writes skip the cache entirely and always use the patient client.
        patientClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Api.this.postResponse(e, new ApiResponse(0, null), callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    String res = response.body().string();

                    String resD = (res == null) ? "null" : org.apache.commons.lang3.StringUtils.substring(res, 0, 100);

                    Log.i(TAG, resD);
                    Crashlytics.log(resD);

                    JSON json = (JSON) JSON.parse(res);

                    Integer statusCode = response.code();

                    ApiException e;

                    if (statusCode < 200 || statusCode > 299) {

                        String message = Api.extractErrorMessage(json);

                        e = new ApiException(statusCode, message);

                    } else {
                        e = null;
                    }

                    ApiResponse cbArgs = new ApiResponse(statusCode, json);

                    Api.this.postResponse(e, cbArgs, callback);

                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                    Log.e(TAG, "" + e.getStackTrace());
                    Crashlytics.log("" + e.getMessage());
                    Crashlytics.log("" + e.getStackTrace());

                    // A read or parse failure is reported with the real status code and null JSON.
                    Api.this.postResponse(e, new ApiResponse(response.code(), null), callback);
                }
            }
        });
    }

    /**
     * Same flow as post, sent as PUT.
     */
    public void put(final String endpoint, Object p, final ApiResolvedCallback callback) {
        final RequestBody body = RequestBody.create(JSON_TYPE, JSON.toJSONString(p,
                SerializerFeature.WriteMapNullValue));

        Request request = new Request.Builder()
                .url(endpoint)
                .put(body)
                .build();

        patientClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Api.this.postResponse(e, new ApiResponse(0, null), callback);
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {

                    String res = response.body().string();

                    String resD = (res == null) ? "null" : org.apache.commons.lang3.StringUtils.substring(res, 0, 100);

                    Log.i(TAG, resD);
                    Crashlytics.log(resD);

                    JSON json = (JSON) JSON.parse(res);

                    Integer statusCode = response.code();

                    ApiException e;

                    if (statusCode < 200 || statusCode > 299) {

                        String message = Api.extractErrorMessage(json);

                        e = new ApiException(statusCode, message);

                    } else {
                        e = null;
                    }

                    ApiResponse cbArgs = new ApiResponse(statusCode, json);

                    Api.this.postResponse(e, cbArgs, callback);

                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                    Log.e(TAG, "" + e.getStackTrace());
                    Crashlytics.log("" + e.getMessage());
                    Crashlytics.log("" + e.getStackTrace());

                    Api.this.postResponse(e, new ApiResponse(response.code(), null), callback);
                }
            }
        });
    }

    public void delete(final String endpoint, final ApiResolvedCallback callback) {

        // DELETE carries no body.
        Request request = new Request.Builder()
                .url(endpoint)
                .delete()
                .build();

        patientClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Api.this.postResponse(e, new ApiResponse(0, null), callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String res = response.body().string();

                    String resD = (res == null) ? "null" : org.apache.commons.lang3.StringUtils.substring(res, 0, 100);

                    Log.i(TAG, resD);
                    Crashlytics.log(resD);

                    JSON json = (JSON) JSON.parse(res);

                    Integer statusCode = response
                            .code();

                    ApiException e;

                    if (statusCode < 200 || statusCode > 299) {

                        String message = Api.extractErrorMessage(json);

                        e = new ApiException(statusCode, message);
                    } else {
                        e = null;
                    }

                    ApiResponse cbArgs = new ApiResponse(statusCode, json);

                    Api.this.postResponse(e, cbArgs, callback);

                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                    Log.e(TAG, "" + e.getStackTrace());
                    Crashlytics.log("" + e.getMessage());
                    Crashlytics.log("" + e.getStackTrace());

                    Api.this.postResponse(e, new ApiResponse(response
                            .code(), null), callback);
                }
            }
        });
    }

    // Cached plan/exercise/workout/favorite requests use the short-timeout client
    @SuppressWarnings({"rawtypes"})
    public OkHttpClient networkManagerForUrl(final String url, final Map q) {

        // Only for these paths and only when that exact URL with its query is cached does the
        // short client win; e.g. a cached ".../plans/7" gets it, while ".../users/7" always gets
        // the patient client.
        if (url.contains("/plans/") || url.contains("/exercises/") || url.contains("/workouts/") || url.contains("/favorites") || url.contains("/workout_exercises")) {

            String internalUrl;

            if (q != null && !q.isEmpty()) {
                internalUrl = url + "?" + QueryString.createQueryString(q);
            } else {
                internalUrl = url;
            }

            Boolean cacheExists = Cache.getInstance().contains(internalUrl);

            if (cacheExists) {
                return this.rapidBailOutClient;
            }

        }

        return this.patientClient;
    }

    /**
     * Registered as a network interceptor on both clients, so its headers land on the request that
     * is actually sent.
     */
    class ApiInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request.Builder builder = chain.request().newBuilder();

            builder.header("Accept", "application/json");
            builder.header("PLATFORM-NAME", "android");
            builder.header("SUPPORTS-CALENDAR", "true");

            // The token header is sent only when logged in and the token is not empty.
            if (UserInfoCache.isLoggedIn()) {
                String authToken = UserInfoCache.getSharedInstance().getData().getAuth_token();
                if (StringUtils.isNotEmpty(authToken)) {
                    builder.header("API-TOKEN", authToken);
                }
            }

            Request r = builder.build();

            Log.i(TAG, "+ " + r.method() + " " + r.url());
            Crashlytics.log("+ " + r.method() + " " + r.url());

            Response response = chain.proceed(r);

            Log.i(TAG, "- " + r.method() + " " + r.url() + " " + response.code());
            Crashlytics.log("- " + r.method() + " " + r.url() + " " + response.code());

            // The 401 response is still returned unchanged to the caller; the message is just a
            // side signal.
            if (response.code() == 401) {
                Messenger.getInstance().trigger(MESSAGE_API_RECEIVED_RESPONSE_401);
            }

            return response;
        }

    }

    /**
     * Callbacks always run on the handler's thread; an error that is not already an
     * ApiErrorResponse is wrapped in one, keeping the original as its cause.
     */
    public void postResponse(final Throwable e, final ApiResponse cbArgs, final ApiResolvedCallback callback) {
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                callback.onResolved(e == null || e instanceof ApiErrorResponse ? e : new ApiErrorResponse(e), cbArgs);
            }
        });
    }

    /**
     * Each element is passed to a public constructor of objectClass that takes a JSONObject; an
     * element whose construction fails is handed to FZLog.eThrow.
     */
    public static <OBJECT_CLASS> List<OBJECT_CLASS> jsonArrayToList(JSONArray array, Class<OBJECT_CLASS> objectClass) {
        List<OBJECT_CLASS> list = new ArrayList<>();
        for (int i = 0; i < array.size(); ++i) {
            try {
                OBJECT_CLASS instance = objectClass.getConstructor(JSONObject.class).newInstance(array.get(i));
                list.add(instance);
            } catch (Exception e) {
                FZLog.eThrow(TAG, e);
            }
        }

        return list;
    }

    /**
     * Recurses through nested arrays and objects, removing object keys whose value is null; null
     * elements inside arrays are kept.
     */
    static public void stripNulls(Object aObjectFromFastJSON) {
        if (aObjectFromFastJSON instanceof JSONArray) {

            for (Object o : ((JSONArray) aObjectFromFastJSON)) {
                stripNulls(o);
            }

        } else if (aObjectFromFastJSON instanceof JSONObject) {
            JSONObject obj = (JSONObject) aObjectFromFastJSON;
            // The keys are copied first so removing entries does not disturb the loop over the key
            // set.
            Set<String> keySet = new HashSet<String>(obj.keySet());
            for (String a : keySet) {
                Object o = obj.get(a);
                if (o == null) {
                    obj.remove(a);
                } else {
                    stripNulls(o);
                }
            }
        }
    }

    /**
     * Used for pulling an error message from JSON. Defaults to empty string if not found.
     *
     * @param json
     * @return
     */
    public static String extractErrorMessage(JSON json) {
        if(json == null) {
            return "";
        }

        // A top-level array has no message field, so it yields "".
        if(!(json instanceof JSONObject)) {
            return "";
        }

        JSONObject jsonObject = (JSONObject) json;

        String message = jsonObject.getString("message");

        if(message == null) {
            return "";
        } else {
            return jsonObject.getString("message");
        }
    }
}
