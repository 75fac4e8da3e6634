/*
 * Describes one HTTP request built through chained setters (URL, method, headers, form parameters,
 * multipart parts, body, tag and callback) and hands itself to a RequestExecutor to run. execute
 * checks connectivity first. With no network it reports a NoNetworkConnection to the callback and
 * cleans the request up; otherwise the executor runs it. When a timer callback is set, a shared
 * single-thread scheduler fires a slow-connection handler after the callback's delay, and
 * getCallback wraps the user callback so completion reaches that handler first.
 */
package com.lorretor.android.network;

import android.app.Application;
import android.content.Context;

import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.network.executor.RequestExecutor;
import com.lorretor.android.util.NetworkUtils;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Request {
    /**
     * One scheduler shared by every request, created on first use by instantiateExecutor.
     */
    static ScheduledExecutorService sSlowConnectionExecutor;
    SlowConnectionHandler mSlowConnectionHandler;
    protected String link;
    protected RequestCallback mCallback;
    RequestCallback mWrappedCallback;
    RequestTimerCallback mTimerCallback;
    protected String mBody;
    protected Object mTag;
    protected Map<String,String> mHeaders;
    protected Map<String, String> mRequestParams;
    protected int id;
    public static final int GET_METHOD = 0, POST_METHOD = 1, PUT_METHOD = 2, DELETE_METHOD = 3;
    /**
     * Requests default to POST with a form-urlencoded content type.
     */
    protected int methodType = POST_METHOD;
    protected RequestExecutor mRequestExecutor;
    protected String contentType = "application/x-www-form-urlencoded";
    /**
     * Filled by addPart and withBody; it is created with the request, so additions need no null
     * check.
     */
    protected ArrayList<MultipartObject> fileList = new ArrayList<>();
    /**
     * Milliseconds, 15000 by default; in this class it is only read back through getTimeOut.
     */
    long mTimeOut = 15000;
    private RequestResponse preprocessor;

    public Request setUrl(String url){
        link = url;
        return this;
    }

    public Request setExecutor(RequestExecutor executor){
        mRequestExecutor = executor;
        return this;
    }

    //Used to initialize the library, I.E. invocation of GlobalContext.initialize(...)
    public static void setApplicationContext(Application application){
        GlobalContext.initialize(application);
    }

    //Get the applications context
    public static Context getApplicationContext() {
        return GlobalContext.getContext();
    }

    //Convenience method to get a context from the GlobalContext
    public Context getContext(){
        return GlobalContext.getContext();
    }

    /**
     * A null executor turns the request into a silent no-op, and no callback fires. With a timer
     * callback, the slow-connection handler is scheduled before execution starts, so its delay is
     * measured from the start of the request, e.g. a 3000 ms setting fires it 3 s after this call.
     */
    private void requestWorker(RequestExecutor executor){
        if(executor == null){
            return;
        }
        else if (mTimerCallback != null){
            instantiateExecutor();
            mSlowConnectionHandler = new SlowConnectionHandler(sSlowConnectionExecutor, mTimerCallback);
            sSlowConnectionExecutor.schedule(mSlowConnectionHandler, mTimerCallback.getSlowConnectionTimeInMilliseconds(), TimeUnit.MILLISECONDS);
        }
        mRequestExecutor = executor;
        mRequestExecutor.execute(this);
    }

    /**
     * Creates the shared scheduler the first time a timed request runs.
     */
    private void instantiateExecutor() {
        if (sSlowConnectionExecutor == null){
            synchronized (this){
                if (sSlowConnectionExecutor == null){
                    sSlowConnectionExecutor = Executors.newSingleThreadScheduledExecutor();
                }
            }
        }
    }

    public String getBody(){
        return mBody;
    }

    public String getContentType(){
        return contentType;
    }
    /**
     * A null argument keeps the current content type.
     */
    public Request setContentType(String contentType){
        if (contentType != null){
            this.contentType = contentType;
        }
        return this;
    }

    public void setTimeOut(long mills){
        mTimeOut = mills;
    }
    public long getTimeOut(){
        return mTimeOut;
    }
    /**
     * Cancels only when an executor has been set.
     */
    public void cancel(Context context){
        if(mRequestExecutor != null){
            mRequestExecutor.cancelRequest(this);
        }

    }

    public Request setCallback(RequestCallback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * A callback with a zero or negative delay is ignored, so any earlier timer callback stays in
     * place.
     */
    public Request setTimerCallback(RequestTimerCallback slowConnectionCallback){
        if (slowConnectionCallback != null && slowConnectionCallback.getSlowConnectionTimeInMilliseconds() > 0){
            mTimerCallback = slowConnectionCallback;
        }
        return this;
    }

    /**
     * Without a connection the callback receives a NoNetworkConnection and cleanup drops the
     * callback and executor; with no callback nothing is reported. A NullPointerException is
     * rethrown, and when the global context is missing its cause is set to say that initialize was
     * not called.
     */
    public void execute(){
        try {
            if (NetworkUtils.haveNetworkConnection(getContext())) {
                requestWorker(mRequestExecutor);
            } else{
                if(mCallback != null){
                    mCallback.done(null, new NoNetworkConnection("No Network"), "No Network");
                    cleanup();
                }
            }
        }catch(NullPointerException e){
            if(GlobalContext.getContext() == null){
                e.initCause(new NullPointerException("GlobalContext.initialize(...) was not called/Or was passed a null Context"));
                throw e;
            }
            else{
                throw e;
            }
        }

    }


    public int getId() {
        return id;
    }

    public Request setId(int id) {
        this.id = id;
        return this;
    }

    public Request setTag(Object tag){
        mTag = tag;
        return this;
    }

    public Object getTag(){
        return mTag;
    }

    /**
     * Drops the parameters and executor but keeps the URL, headers, body and parts.
     */
    public void clear(){
        mRequestParams = null;
        mRequestExecutor = null;

    }

    public Request setMethodType(int method){
        methodType = method;
        return this;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public Request addHeader(String key, String value){
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
        mHeaders.put(key, value);
        return this;
    }

    public Request addHeader(Map<String, String> headers){
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
        mHeaders.putAll(headers);
        return this;
    }



    public Request addParams(String key, String value){
        if(mRequestParams == null){
            mRequestParams = new HashMap<String,String>();
        }
        mRequestParams.put(key, value);
        return this;
    }

    public Request addParams(Map<String,String> params){
        if(mRequestParams == null){
            mRequestParams = new HashMap<String,String>();
        }
        mRequestParams.putAll(params);
        return this;
    }

    public void addPart(String name, String text) {
        addPart(name, text, false);
    }

    public void addPart(String name, String text, boolean isFile) {
        if (StringUtils.stringNotNullOrEmpty(name,text)) {
            MultipartObject part = new MultipartObject(name, text, isFile);
            fileList.add(part);
        }
    }

    /**
     * The body is stored twice: as mBody and as a non-file part named "Text" in the part list.
     */
    public Request withBody(String val){
        if (StringUtils.stringNotNullOrEmpty(val)){
            MultipartObject obj = new MultipartObject("Text", val, false);
            if (fileList != null) {
                fileList.add(obj);
            }
            mBody = val;
        }
        return this;
    }
    public ArrayList<MultipartObject> getFileList(){
        return fileList;
    }
    public int getMethodType(){
        return methodType;
    }
    public boolean hasHeaders(){
        return mHeaders != null;
    }

    public String getUrl(){
        return link;
    }
    public Map<String,String> getHeaders(){
        return mHeaders;
    }
    public Map<String,String> getRequestParams(){
        return mRequestParams;
    }


    /**
     * With a timer callback, each call builds a new wrapper that tells the slow-connection handler
     * the request finished and then delegates to mCallback as it stands at completion time. The
     * handler it uses is only assigned once requestWorker has scheduled it. Without a timer
     * callback the plain callback is returned.
     */
    public RequestCallback getCallback(){

            if (mTimerCallback != null) {
                mWrappedCallback = new RequestCallback() {
                    @Override
                    public void done(RequestResponse response, Throwable error, String manualError) {
                        mSlowConnectionHandler.requestCompleted();
                        mCallback.done(response, error, manualError);
                    }
                };
            }
        return mWrappedCallback == null ? mCallback : mWrappedCallback;
    }

    /**
     * After this, execute does nothing until a new executor is set, because requestWorker returns
     * on a null executor.
     */
    public void cleanup() {
        preprocessor = null;
        mCallback = null;
        clear();
    }

    public Request setPreprocessor(RequestResponse preprocess) {
        preprocessor = preprocess;
        return this;
    }

    /**
     * Without a preprocessor, returns a pass-through response that yields data, reports an empty
     * path and returns itself from process. Otherwise the stored preprocessor is returned and data
     * is ignored.
     */
    public <T>RequestResponse getPreproccesor(final T data){
        if(preprocessor == null){
            return new RequestResponse<T>() {
                @Override
                public T getData() {
                    return data;
                }

                @Override
                public String[] pathToData() {
                    return new String[0];
                }

                @Override
                public RequestResponse process(String fromJsonArray) {
                    return this;//Do nothing
                }
            };
        }
        else{
            return preprocessor;
        }
    }

    /**
     * Error handed to the callback when execute finds no network connection.
     */
    public static class NoNetworkConnection extends Exception{

        public NoNetworkConnection(){

        }

        public NoNetworkConnection(String message) {
            super(message);
        }
    }
}
