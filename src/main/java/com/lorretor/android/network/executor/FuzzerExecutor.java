package com.lorretor.android.network.executor;

import com.lorretor.android.network.Request;
import com.lorretor.android.network.RequestResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class FuzzerExecutor implements RequestExecutor {

    private HashMap<Call, Response> mAPIs = new HashMap<>();

    private Random mRandom1 = new Random();
    private Random mRandom2 = new Random();

    /**
     * The timeout is drawn once and given to every request this executor runs.
     */
    private long mTimeOut = mRandom1.nextLong();
    private FuzzStrategy mFuzzStrategy;

    protected boolean mFuzzerOn;

    private long nextTimeOut(){
        return mTimeOut;
    }

    @Override
    public void execute(Request request) {
        request.setTimeOut(nextTimeOut());

        Call call = new Call(request.getUrl());

        // Responses are cached by url through Call, so a url is read from disk only the first time
        // it is requested.
        Response response = mAPIs.get(call);

        if(response == null){
            response = APILoader.loadFromDisk(request.getUrl());
            mAPIs.put(call, response);
        }

        // Fuzzing changes the cached response object itself, so its effects remain for later calls
        // to the same url.
        if(mFuzzerOn){
            fuzzResponse(response);
        }

        // The success path hands on the request's preprocessor after it has processed the raw
        // string, as VolleyRequest does, with no exception or message.
        if(response.isSuccessful()){
            RequestResponse responseObject = request.getPreproccesor(response.getResponse());
            responseObject.process(response.getResponse());
            request.getCallback().done(responseObject, null, null);
        }else{
            request.getCallback().done(null, response.getException(), response.getErrorMessage());
        }
    }

    @Override
    public void cancelRequest(Request request) {
    }

    @Override
    public void cancelRequests() {
    }

    private void fuzzResponse(Response response){
        if(mFuzzStrategy != null){
            mFuzzStrategy.fuzzResponse(response);
        }
    }

    /**
     * When {@link FuzzerExecutor} is away of a response, this FuzzStrategy will allow it to mutate
     * the response.
     */
    public interface FuzzStrategy {

        /**
         * Fuzz the response in some manner.
         * @param response The response to fuzz.
         */
        public void fuzzResponse(Response response);
    }

    /**
     * Allows us to set the fuzzing strategy to be used when processing a response.
     * @param fuzzStrategy
     */
    public void setFuzzStrategy(FuzzStrategy fuzzStrategy){
        mFuzzStrategy = fuzzStrategy;
    }

    /**
     * Stores a response for a call.
     */
    protected static class Response{

        ArrayList<String> errors;
        String body;

        /**
         * By default the Response has a response.
         * @return The response.
         */
        public String getResponse(){
            return body;
        }

        /**
         * Will return a default exception.
         * @return The exception.
         */
        public Throwable getException(){
            // A new exception is made on each call, so two calls never return the same instance.
            return new RuntimeException("An Error Occurred");
        }

        /**
         * Will return a default error message.
         * @return The error message.
         */
        public String getErrorMessage(){
            return "An Error Occurred.";
        }

        /**
         * Returns true by default.
         * @return True for Executor to know a successful response was received from the server.
         */
        public boolean isSuccessful(){
            return true;
        }
    }

    /**
     * Serves as the ID for equals and hash code that is needed to compare or store
     * two separate calls to our server. These two separate calls should both be found
     * in the HashMap even if they are two different objects because they have the
     * same url.
     */
    protected static class Call{

        private final String url;

        public Call(String url){
            this.url = url;
        }

        @Override
        public boolean equals(Object o){
            if(this == o){
                return true;
            }
            if(!(o instanceof Call)){
                return false;
            }
            String otherUrl = ((Call) o).url;
            // Equality depends only on the url, with null urls equal to each other, to match
            // hashCode.
            return url == null ? otherUrl == null : url.equals(otherUrl);
        }

        @Override
        public int hashCode(){
            return url == null ? 0 : url.hashCode();
        }
    }
}
