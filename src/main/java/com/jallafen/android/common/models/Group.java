/*
 * Parses a community group from API JSON and lists groups from the /groups endpoint. The
 * constructor keeps each field's default unless fastjson returns a non-null value for its key.
 * Index wraps the Api callback in a jdeferred Deferred, rejecting with the Api's error, or
 * resolving with the response after setting its result to the parsed list.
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
 * Community group from the /groups API; also a recipient of questions sent from AskFragment.
 */
public class Group implements Serializable {
    protected Long groupId = 0L;
    protected String name = "";
    protected String description = "";
    protected String imageUrl = "";
    /**
     * Read from the "premium" key; it stays false when the key is absent, so getIsPremium can
     * unbox it.
     */
    protected Boolean isPremium = false;

    public Group(JSONObject json) {
        if (json.getLong("id") != null) groupId = json.getLong("id");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("description") != null) description = json.getString("description");
        if (json.getString("image_url") != null) imageUrl = json.getString("image_url");
        if (json.getBoolean("premium") != null) isPremium = json.getBoolean("premium");
    }

    public Long getGroupId() { return groupId; }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public String getImageUrl() { return imageUrl; }

    public boolean getIsPremium() { return isPremium; }

    // Static methods
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        // Settled from the Api callback, which may run after index has returned.
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/groups";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The body is cast to a JSON array, and Api.jsonArrayToList builds the Group
                    // list that callers read as the response's result.
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), Group.class));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }
}
