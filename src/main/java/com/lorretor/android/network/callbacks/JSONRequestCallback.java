package com.lorretor.android.network.callbacks;

import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used by any request type when the result is expect to be a JSONObject.
 */
public abstract class JSONRequestCallback implements RequestCallback<JSONRequestCallback>,
        RequestResponse<JSONObject>{

    JSONObject mResponse;

    private Throwable mParseError;

    /**
     * When our request is completed this method will be called.
     * @param jsonRequestCallback Provides the JSONObject created from the returned data. This will be null
     *                            if the request failed.
     * @param exception The exception thrown on failure.
     * @param error The error message.
     */
    @Override
    public void done(JSONRequestCallback jsonRequestCallback, Throwable exception, String error) {
        // A null callback means the request failed, so the other two arguments are only read on
        // that branch; a recorded parse error fails too.
        if(jsonRequestCallback != null && jsonRequestCallback.mParseError == null){
            onSuccess(jsonRequestCallback.getData());
        }else if(jsonRequestCallback != null){
            onFailure(jsonRequestCallback.mParseError, jsonRequestCallback.mParseError.getMessage());
        }else{
            onFailure(exception, error);
        }
    }

    /**
     * When a response is received this method will be called. Here we create a JSONObject from the
     * received data, following the path from {@link #pathToData()} if one is given.
     * @param response Received from the request.
     * @return Object that will be used for processing.
     */
    @Override
    public RequestResponse process(String response) {
        String[] valuePath = pathToData();
        // With a path, the response may have an object or an array at its root, so the object
        // parse is tried first and the array parse is the fallback.
        if(valuePath.length > 0){
            Object jsonObject = null;

            try{
                //Try to create a JSONObject.
                jsonObject = new JSONObject(response);
            }catch(Throwable e){
                try{
                    //If not JSONObject then try JSONArray.
                    jsonObject = new JSONArray(response);
                }catch(JSONException exception){
                    exception.printStackTrace();
                }
            }

            //Crawl down json tree until we reach the end.
            for(int i = 0; i < valuePath.length; i++){
                // Object nodes are stepped into by key and array nodes by index, so "items", "0"
                // reaches the first element of items. A failed step leaves the node unchanged and
                // the walk goes on from there.
                if(jsonObject instanceof JSONObject){
                    try {
                        jsonObject = ((JSONObject) jsonObject).get(valuePath[i]);
                    }catch(JSONException exception){
                        exception.printStackTrace();
                    }
                }else if(jsonObject instanceof JSONArray){
                    try {
                        jsonObject = ((JSONArray) jsonObject).get(Integer.parseInt(valuePath[i]));
                    }catch(JSONException exception){
                        exception.printStackTrace();
                    }
                }
            }

            // Only an object at the end of the path is kept; otherwise mResponse keeps its earlier
            // value, which may be null.
            if(jsonObject instanceof JSONObject) {
                mResponse = (JSONObject) jsonObject;
            }
        }else{
            // Without a path the whole response must be an object; a parse failure is recorded
            // and reported through onFailure.
            try {
                mResponse = new JSONObject(response);
                mParseError = null;
            }catch(Throwable e){
                mParseError = e;
            }
        }

        return this;
    }

    /**
     * Executed when we fail to create a JSONObject or JSONArray from returned data.
     * @param exception The exception thrown.
     * @param error The error message.
     */
    public abstract void onFailure(Throwable exception, String error);

    /**
     * Executed when we successfully create a JSONObject.
     * @param data The JSONObject created from the response.
     */
    public abstract void onSuccess(JSONObject data);

    /**
     * Used to specify a path down the JSON tree.
     * @return The path.
     */
    @Override
    public String[] pathToData(){
        // An empty path means the response itself is the object.
        return new String[0];
    }

    @Override
    public JSONObject getData() {
        return mResponse;
    }

    /**
     * A simple JSON callback.
     */
    public static class BaseJSONCallback extends JSONRequestCallback{

        @Override
        public void onFailure(Throwable exception, String error) {}

        @Override
        public void onSuccess(JSONObject data) {}
    }
}
