/*
 * Builds and sends JSON HTTP requests through one lazily created, shared VolleyExecutor backed by
 * FuzzyCookieMonster's client. A RequestHelper supplies the base URL, endpoint and query
 * parameters, and fills in the DataRequest. execute joins the URL, adds standard headers, an
 * optional API token and a FastJSON preprocessor, then runs the request with the caller's
 * callback. Each request's timeout is set both on its DataRequest and on the executor's retry
 * policy, so the shared policy holds whatever the latest request set. clearExecutor drops the
 * executor so the next call builds a new one.
 */
package com.jallafen.android.common.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.HttpClientStack;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.volley.VolleyExecutor;

public class AppRequest {
    /**
     * Milliseconds: 120000 and 30000; the default below is 15000.
     */
    public static int LONGEST_TIMEOUT = 1000*60*2;
    public static int LONG_TIMEOUT = 1000*30;

    private static int sDEFAULT_TIMEOUT = 1000*15;
    private static VolleyExecutor mExecutor;
    private static String TAG = "AppRequest";

    public static final String POST = "POST:";
    public static final String GET = "GET:";
    public static final String PUT = "PUT:";
    public static final String DELETE = "DELETE:";

    /**
     * Resets the retry policy to the default timeout on every call; DefaultRetryPolicy(timeout, 0,
     * 1) means no retries.
     */
    public static VolleyExecutor getExecutor(){
        if( mExecutor == null ){
            mExecutor = new VolleyExecutor( new HttpClientStack( FuzzyCookieMonster.getClient()) );
        }
        mExecutor.setRetryPolicy(new DefaultRetryPolicy(sDEFAULT_TIMEOUT, 0, 1));
        return mExecutor;
    }

    public static void clearExecutor(){
        mExecutor = null;
    }

    /**
     * getExecutor first applies the default policy and guarantees mExecutor is non-null, then the
     * next line replaces the policy with the requested timeout.
     */
    static DataRequest getRequest(int timeout) {
        DataRequest request = new DataRequest(getExecutor());
        mExecutor.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1));
        request.getRequest().setTimeOut(timeout);

        return request;
    }

    private static DataRequest getRequest(String url, boolean withAuthToken, int timeout) {
        DataRequest request = getRequest(timeout);

        request.setUrl(url);
        request.setContentType("application/json; charset=utf-8");

        // The token is added only when asked for, logged in and non-empty; otherwise the request
        // goes out without it.
        if( withAuthToken && UserInfoCache.isLoggedIn() ) {
            String auth_token = UserInfoCache.getSharedInstance().getData().getAuth_token();
            if( StringUtils.stringNotNullOrEmpty(auth_token) ) {
                request.addHeader("API-TOKEN", auth_token);
            }
        }

        request.addHeader("Accept", "application/json");
        request.addHeader("PLATFORM-NAME", "android");

        request.addPreprocessor(new FastJSONPreprocessor<>());

        return request;
    }

    public static void execute(RequestHelper requestHelper, boolean withAuthToken, RequestCallback requestCallback, String append, Object...customObjects) {
        execute(requestHelper, withAuthToken, requestCallback, append, sDEFAULT_TIMEOUT, customObjects);
    }

    /**
     * timeout is unboxed when passed on, so a null value throws NullPointerException; the helper's
     * build runs after the standard setup, receiving customObjects.
     */
    public static void execute(RequestHelper requestHelper, boolean withAuthToken, RequestCallback requestCallback, String append, Integer timeout, Object...customObjects) {
        String url = getHelperUrl(requestHelper, append);

        DataRequest request = getRequest(url, withAuthToken, timeout);
        requestHelper.build(request, customObjects);

        request.execute(requestCallback);
    }

    public static void execute(String url, boolean withAuthToken, RequestCallback requestCallback) {
        DataRequest request = getRequest(url, withAuthToken, sDEFAULT_TIMEOUT);

        request.execute(requestCallback);
    }

    /**
     * Base "B" with endpoint "e" gives "B/e"; an empty or null endpoint leaves "B" unchanged.
     */
    public static String getHelperUrl(RequestHelper requestHelper, String append){
        String baseUrl = requestHelper.getUrl();

        String urlAppend = requestHelper.getEndpoint(append);
        if( StringUtils.stringNotNullOrEmpty(urlAppend)) {
            baseUrl += "/" + urlAppend;
        }

        return baseUrl;
    }

    public static String getFullHelperUrl(RequestHelper requestHelper, String append, Object...customObjects){
        String baseUrl = getHelperUrl(requestHelper, append);

        // Adds "?" and the query string only when getParams returns a non-empty map, so no params
        // means the URL from getHelperUrl as is.
        if( requestHelper.getParams(customObjects) != null && requestHelper.getParams(customObjects).values().size() > 0 ) {
            String qs = QueryString.createQueryString(requestHelper.getParams(customObjects));
            baseUrl += "?" + qs;
        }

        return baseUrl;
    }

    //region Aliases
    public static void getBadges(RequestCallback requestCallback, Object... customObjects) {
        // Badges go without the token and exercises with it; both use an empty append.
        execute(RequestHelper.BADGES, false, requestCallback, "", customObjects);
    }

    public static void getExercises(RequestCallback requestCallback, Object... customObjects) {
        execute(RequestHelper.EXERCISES, true, requestCallback, "", customObjects);
    }

    //endregion Aliases
}
