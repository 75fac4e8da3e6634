/*
 * Holds the two ids of a favorite and wraps the /favorites endpoint: listing, creating by POST and
 * deleting by id. Each request returns a jdeferred promise that is rejected with the Api's error
 * or resolved with the ApiResponse. Index and create first store the parsed Favorites as the
 * response's result, while delete resolves with the response alone.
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
 * A user's favorite exercise or workout. The favoriteable id is the id of the exercise or workout;
 * the favorite id is the one to delete it by.
 */
public class Favorite implements Serializable {
    /**
     * Both stay 0 when their key is absent, and in the no-argument constructor.
     */
    protected Long favoriteId = 0L;
    protected Long favoriteableId = 0L;

    /**
     * An empty favorite, shown while the real one is being created.
     */
    public Favorite() {
    }

    public Favorite(JSONObject json) {
        // Key names differ from field names: the server's "id" maps to favoriteId.
        if (json.getLong("id") != null) favoriteId = json.getLong("id");
        if (json.getLong("favoriteable_id") != null) favoriteableId = json.getLong("favoriteable_id");
    }

    public Long getFavoriteId() { return favoriteId; }

    public Long getFavoriteableId() { return favoriteableId; }

    // Static methods
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/favorites";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The array body becomes a list of Favorite objects, set as the response's
                    // result.
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), Favorite.class));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * The params go out as the body: "favorite_type" (exercise or workout) and "favorite_id".
     */
    public static Promise create(Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/favorites";
        // Unlike index, post takes no cache policy.
        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The created favorite is parsed from the reply, giving the favorite id that a
                    // later delete needs.
                    response.setResult(new Favorite((JSONObject) response.getJson()));
                    deferred.resolve(response);
                }
            }
        });
        // Settles when the post callback runs.
        return deferred.promise();
    }

    public static Promise delete(Long favoriteId) {
        final Deferred deferred = new DeferredObject();

        // The id is appended in its string form, so 15 gives "/favorites/15".
        String url = Application.getInstance().getString(R.string.api_base_url) + "/favorites/" + favoriteId;
        Api.getInstance().delete(url, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // No result is set; on success callers get only the raw response.
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }
}
