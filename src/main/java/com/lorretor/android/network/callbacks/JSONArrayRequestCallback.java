package com.lorretor.android.network.callbacks;

import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used by any request type when the result is expect to be a JSONArray.
 */
public abstract class JSONArrayRequestCallback implements RequestCallback<JSONArrayRequestCallback>,
        RequestResponse<JSONArray>{

    JSONArray mResponse;

    private Throwable mParseError;

    @Override
    public void done(JSONArrayRequestCallback jsonArrayRequestCallback, Throwable exception, String error) {
        // A null argument or a recorded parse error is the failure signal; exception and error
        // only matter on the null branch.
        if(jsonArrayRequestCallback != null && jsonArrayRequestCallback.mParseError == null){
            onSuccess(jsonArrayRequestCallback.getData());
        }else if(jsonArrayRequestCallback != null){
            onFailure(jsonArrayRequestCallback.mParseError, jsonArrayRequestCallback.mParseError.getMessage());
        }else{
            onFailure(exception, error);
        }
    }

    @Override
    public RequestResponse process(String response) {
        String[] valuePath = pathToData();
        // With a path, the response may be an object or an array at its root, so both are tried
        // before walking down.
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
                // Each step of the path is a key when the current node is an object and an index
                // when it is an array; "2" picks the third element. A step that fails leaves the
                // node where it was.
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

            // If the path does not end on an array, mResponse keeps whatever it held before.
            if(jsonObject instanceof JSONArray) {
                mResponse = (JSONArray) jsonObject;
            }
        }else{
            // Without a path the whole response must be an array; a parse failure is recorded
            // and reported through onFailure.
            try {
                mResponse = new JSONArray(response);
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
     * Executed when we successfully create a JSONArray.
     * @param data The JSONArray found by parsing the response.
     */
    public abstract void onSuccess(JSONArray data);

    /**
     * Used to specify a path down the JSON tree to the JSONArray.
     * @return The path.
     */
    @Override
    public String[] pathToData(){
        // An empty path means the response itself is the array.
        return new String[0];
    }

    @Override
    public JSONArray getData() {
        return mResponse;
    }

    /**
     * A simple JSONArray callback.
     */
    public static class BaseJSONArrayCallback extends JSONArrayRequestCallback{

        @Override
        public void onFailure(Throwable exception, String error) {}

        @Override
        public void onSuccess(JSONArray data) {}
    }
}
