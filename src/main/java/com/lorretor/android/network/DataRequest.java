/*
 * Builds one HTTP request and hands it to a Request driven by a RequestExecutor. Callers set a
 * URL, which may carry a verb prefix such as "POST:/items", add params, headers and a body, then
 * call get, post, put, delete or execute. execute copies everything into the Request, applies the
 * shared DataRequestConfiguration unless incognito, and dispatches. Static state holds the
 * configuration, a fallback base URL and the registered executor classes, and it affects every
 * request created afterwards.
 */
package com.lorretor.android.network;

import android.util.Log;

import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.network.authorization.Authorization;
import com.lorretor.android.network.executor.RequestExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class represents a request for data. A request consists of a URL 
 * and any parameters, headers, body and HTTP method type.
 * 
 */
public class DataRequest implements DataRequestInterface{
    /**
     * Read only through getLast, so only the newest registration takes effect; earlier entries
     * stay in the list unused.
     */
    private static final LinkedList<Class> sAvailableExecutors = new LinkedList<Class>();
    /**
     * params and headers accumulate for the life of this instance and are passed to the Request on
     * every execute. A repeated key keeps its last value.
     */
    private final Map<String,String> params = new HashMap<String, String>();
    private final Map<String,String> headers = new HashMap<String, String>();
    public static final DataRequest NULL_REQUEST = new NullRequest();
    /**
     * Full URL as built by setUrl; empty until setUrl is called.
     */
    private String mURL = "";
    private String mBody;
    /**
     * Verb taken from a URL prefix in setUrl. It is null when the URL had no prefix, and then
     * getMethod reports GET.
     */
    private String mMethod;
    private boolean mIncognito;

    static DataRequestConfiguration sConfig;
    
    Request mRequest;

    /**
     * Sets the DataRequestConfiguration used by all DataRequests.
     *
     * @param config
     *            the DataRequestConfiguration to use for data requests
     */
    public static void setConfig(DataRequestConfiguration config) {
        sConfig = config;
    }

    /**
     * Created lazily on first use, so settings fall back to a default configuration when setConfig
     * was never called.
     */
    public static synchronized DataRequestConfiguration getConfig() {
        if(sConfig == null){
            sConfig = new DataRequestConfiguration();
        }
        return sConfig;
    }

    /**
     * Returns a formatted URL based on the given relative path and the base URL.
     *
     * @param relativePath
     *            the URL of the src to be retrieved
     * @return the url of the src to be retrieved
     */
    public static String formatURL(String relativePath) {
        // A verb prefix is removed up to the first colon, so "POST:/users" becomes "/users".
        // Unlike setUrl, this discards the verb.
        if(relativePath.startsWith("GET") || relativePath.startsWith("POST") || relativePath.startsWith("PUT") || relativePath.startsWith("DELETE")){
            int indexOfColon = relativePath.indexOf(":");
            relativePath = relativePath.substring(indexOfColon+1, relativePath.length());
        }

        // The configured base URL wins; API_BASE_URL is only the fallback.
        String temp = new String(getConfig().getBaseURL() != null ? getConfig().getBaseURL() : API_BASE_URL);

        // The path is appended to the base unless the base is empty or the path contains "http" or
        // "www", in which case the path is used alone. The test is a substring search, so a
        // relative path with "www" anywhere in it is also used alone.
        if(temp.length() > 0 && !relativePath.contains("http") && !relativePath.contains("www")){
            temp = temp + relativePath;
        } else {
            temp = relativePath;
        }

        return temp;
    }

    static String API_BASE_URL = "";
    public static void setGlobalBaseUrl(String url){
        // null is stored as an empty string, so this field never puts null into a concatenated
        // URL.
        API_BASE_URL = url == null ?   "" : url;
        API_BASE_URL = new String(API_BASE_URL);
    }

    /**
     * Instantiates a new data request using the default executor.
     */
    public DataRequest() {
        // getExecutor returns null when no class is registered and VolleyExecutor cannot be
        // loaded.
        mRequest = new Request();
        mRequest.setExecutor(getExecutor());
    }

    public DataRequest(RequestExecutor executor){
        mRequest = new Request();
        mRequest.setExecutor(executor);
    }

    public DataRequest(String url, RequestExecutor executor){
        // setUrl touches only mURL and mMethod, so it does not need mRequest to exist yet.
        setUrl(url);
        mRequest = new Request();
        mRequest.setExecutor(executor);
    }

    public void addParam(String key, String value){
        this.params.put(key, value);
    }

    public void addParams(Map<String, String> map){
        this.params.putAll(map);
    }

    /**
     * Adds a header to this request.
     *
     * @param key
     *            the ID for the header as known by the server
     * @param value
     *            the value of the header
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addHeaders(Map<String, String> map){
        headers.putAll(map);
    }

    public void withBody(String body){
        mBody = body;
    }

    public String getBody(){
        return mBody;
    }
    
    public String getBaseURL(){
        String base = getConfig().getBaseURL();
        if(base == null) return new String(API_BASE_URL);
        return base;
    }

    public String getURL() {
        return mURL;
    }

    @Override
    public void setUrl(String relativePath) {
        // Parses the prefix the same way as formatURL but keeps the text before the colon in
        // mMethod. For example, "PUT:/items/3" makes execute(RequestCallback) send a PUT.
        if(relativePath.startsWith("GET") || relativePath.startsWith("POST") || relativePath.startsWith("PUT") || relativePath.startsWith("DELETE")){
            int indexOfColon = relativePath.indexOf(":");
            mMethod = relativePath.substring(0, indexOfColon);
            relativePath = relativePath.substring(indexOfColon+1, relativePath.length());
        }

        mURL = new String(getBaseURL());

        if(mURL.length() > 0 && !relativePath.contains("http") && !relativePath.contains("www")){
            mURL = mURL + relativePath;
        } else {
            mURL = relativePath;
        }
    }

    @Override
    public void setSlowConnectionCallback(RequestTimerCallback callback){
        mRequest.setTimerCallback(callback);
    }

    @Override
    public DataRequestInterface addPreprocessor(RequestResponse processor){
        mRequest.setPreprocessor(processor);
        return this;
    }

    @Override
    public DataRequestInterface setExecutor(RequestExecutor executor){
        mRequest.setExecutor(executor);
        return this;
    }

    @Override
    public DataRequestInterface setAuthorization(Authorization auth){
        // The authorization is applied to the Request immediately, not at execute time.
        auth.authorize(mRequest);
        return this;
    }

    @Override
    public DataRequestInterface setContentType(String method) {
        mRequest.setContentType(method);
        return this;
    }

    public Request getRequest(){
        return mRequest;
    }
    
    public void get(RequestCallback rs) {
        execute(rs, (String) null, Request.GET_METHOD);
    }

    public void post(RequestCallback rs){
        post(rs, mBody);
    }

    public void post(RequestCallback rs, String body) {
        execute(rs, body, Request.POST_METHOD);
    }
    
    public void put(RequestCallback rs, String body) {
        execute(rs, body, Request.PUT_METHOD);
    }
    
    public void delete(RequestCallback rs) {
        execute(rs, (String) null, Request.DELETE_METHOD);
    }

    public void execute(RequestCallback callback, String body, int methodType) {
        execute(callback, null, body, methodType);
    }

    public void execute(final RequestCallback callback, RequestTimerCallback rtc, String body, int methodType) {
        // A callback that is also a RequestResponse replaces any preprocessor set earlier.
        if(callback instanceof RequestResponse){
            addPreprocessor((RequestResponse) callback);
        }

        // Incognito requests skip both the configured header authorization and the configured
        // timeout. A configured timeout of 0 leaves the Request's own timeout unchanged.
        if(!isIncognito()) {
            if (DataRequest.getConfig().getHeaderAuthorization() != null) {
                DataRequest.getConfig().getHeaderAuthorization().authorize(mRequest);
            }

            if (DataRequest.getConfig().getTimeout() != 0) {
                mRequest.setTimeOut(getConfig().getTimeout());
            }
        }

        // The platform header is sent in both an underscore and a hyphen spelling. Because headers
        // is a map, repeated execute calls overwrite these entries rather than duplicating them.
        addHeader("PLATFORM_NAME", "android");
        addHeader("PLATFORM-NAME", "android");

        // The wrapper logs completion with "-" before forwarding the result. With a null callback,
        // the response is neither logged nor delivered.
        mRequest.addParams(params)
                .addHeader(headers)
                .setUrl(getURL())
                .withBody(body)
                .setTimerCallback(rtc)
                .setCallback(new RequestCallback() {
                    @Override
                    public void done(RequestResponse response, Throwable throwable, String urlReq) {
                        if(callback != null){
                            logRequest(mRequest, "-", "");
                            callback.done(response, throwable, urlReq);
                        }
                    }
                })
                .setMethodType(methodType)
                .execute();

        // The start line is logged only after the Request has been handed to its executor.
        logRequest(mRequest, "+", "");
    }

    public void execute(RequestCallback callback) {
        // Uses the stored body and the verb from the URL prefix, defaulting to GET.
        execute(callback, mBody, getMethod());
    }

    public int getMethod() {
        if (mMethod != null) {
            if (mMethod.startsWith("POST")) {
                return Request.POST_METHOD;
            } else if (mMethod.startsWith("PUT")) {
                return Request.PUT_METHOD;
            } else if (mMethod.startsWith("DELETE")) {
                return Request.DELETE_METHOD;
            }
        }

        return Request.GET_METHOD;
    }

    @Override
    public boolean isIncognito() {
        return mIncognito;
    }

    /**
     * Setting the DataRequest to incognito will cause it to run without
     * the header authorization and timeout of the configuration being applied.
     *
     */
    @Override
    public void setIsIncognito(boolean val) {
        mIncognito = val;
    }

    /**
     * Adds an executor class; the most recently added one is used
     * as the default executor for all requests.
     */
    public static void addExecutorClass(Class handler){
        sAvailableExecutors.add(handler);
    }

    public static DataRequestInterface makeRequest(String path){
        return DataRequestFactory.newDataRequest(path, getExecutor());
    }

    public static DataRequestInterface makeRequest(int resId, Object... args){
        return DataRequestFactory.newDataRequest(DataRequest.formatURL(GlobalContext.getContext().getString(resId, args)), getExecutor());
    }

    /**
     * Creates a new executor instance on each call. If the chosen class is missing or cannot be
     * instantiated, the error is printed and null is returned.
     */
    private static RequestExecutor getExecutor(){
        RequestExecutor executor = null;
        Class handlerClass = null;

        // If the app explicitly set the handler class then use that one.
        // Otherwise, if it's possible to create a VolleyExecutor instantiate one
        if( !sAvailableExecutors.isEmpty() ){
            handlerClass = sAvailableExecutors.getLast();
        } else {
            try {
                handlerClass = Class.forName("com.lorretor.android.volley.VolleyExecutor");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // if a class was found, instantiate it
        if( handlerClass != null){
            try {
                executor = (RequestExecutor) handlerClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return executor;
    }

    private void logRequest(Request req, String pre, String post){
        String url = Util.formatURL(req.getUrl().toString(), req.getRequestParams());
        // mMethod prints as null when the URL carried no verb prefix, even though the request is
        // still sent with the method passed to execute.
        Log.i("DataRequest", "=== " +pre+ " " + mMethod + " " + url + " " + post);
    }
}
