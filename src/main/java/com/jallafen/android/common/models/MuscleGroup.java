/*
 * Reads muscle groups from JSON and fetches their list from the API. The constructor copies each
 * key that is present and keeps the field's default otherwise. index wraps the callback-based Api
 * GET in a jdeferred promise. That promise resolves with the ApiResponse, whose result is the
 * parsed list, or rejects with the request error.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Muscle group from the API; its id is what Exercise.getPrimaryMuscleGroupId refers to.
 */
public class MuscleGroup implements Serializable {
    /**
     * Stays 0 when the JSON has no "id". No field here is ever null, since each is assigned only
     * from a non-null JSON value.
     */
    protected Long muscleGroupId = 0L;
    protected String name = "";
    protected String commonName = "";

    public MuscleGroup(JSONObject json) {
        if (json.getLong("id") != null) muscleGroupId = json.getLong("id");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("common_name") != null) commonName = json.getString("common_name");
    }

    public Long getMuscleGroupId() { return muscleGroupId; }

    public String getName() { return name; }

    public String getCommonName() { return commonName; }

    // Static methods
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/muscle_groups";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The body must be a JSON array. The result is replaced by the list that
                    // Api.jsonArrayToList builds from it for MuscleGroup.class.
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), MuscleGroup.class));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }
}
