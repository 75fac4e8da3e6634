/*
 * Parses an exercise from API JSON into fields with non-null defaults, and fetches exercises from
 * the /exercises endpoint, either as a list or one at a time. The constructor reads each key
 * through fastjson's typed getters, which give null for a missing key, and overwrites a default
 * only when a value is present. The two static requests wrap the Api callback in a jdeferred
 * Deferred. An error rejects the promise. Otherwise the parsed Exercise or list is stored as the
 * response's result, and the response itself resolves the promise, so callers read the result from
 * the resolved ApiResponse.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Exercise from the /exercises API. The summary list carries only some keys, so every field has a
 * non-null default and the lists start empty.
 */
public class Exercise implements Serializable {
    /**
     * Each default holds until the constructor finds a non-null value for its key, so getters that
     * unbox, such as getRating and getReps, still get a value when a key is missing.
     */
    protected Long exerciseId = 0L;
    protected String name = "";
    protected String slug = "";
    protected String otherNames = "";
    protected Long primaryMuscleGroupId = null;
    protected String difficultyLevel = "";
    protected Long difficultyLevelId = 0L;
    protected Integer averageRepTime = 0;
    protected Integer rating = 0;
    protected String thumbnail = "";
    protected String videoEmbedUrl = "";
    protected String link = "";
    protected Boolean reps = false;
    protected Boolean weight = false;
    protected Boolean time = false;
    protected Boolean distance = false;
    /**
     * Replaced in the constructor by stringList, which yields an empty list when the key is
     * absent.
     */
    protected List<String> types = new ArrayList<>();
    protected List<String> steps = new ArrayList<>();
    protected List<String> tips = new ArrayList<>();
    protected List<String> variations = new ArrayList<>();
    protected List<String> muscleGroups = new ArrayList<>();

    public Exercise(JSONObject json) {
        if (json.getLong("id") != null) exerciseId = json.getLong("id");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("slug") != null) slug = json.getString("slug");
        if (json.getString("other_names") != null) otherNames = json.getString("other_names");
        // Left null when absent, so the group screens can drop exercises without a muscle group.
        if (json.getLong("primary_muscle_group_id") != null) primaryMuscleGroupId = json.getLong("primary_muscle_group_id");
        if (json.getString("difficulty_level") != null) difficultyLevel = json.getString("difficulty_level");
        if (json.getLong("difficulty_level_id") != null) difficultyLevelId = json.getLong("difficulty_level_id");
        if (json.getInteger("average_rep_time") != null) averageRepTime = json.getInteger("average_rep_time");
        if (json.getInteger("rating") != null) rating = json.getInteger("rating");
        if (json.getString("thumbnail") != null) thumbnail = json.getString("thumbnail");
        if (json.getString("video_embed_url") != null) videoEmbedUrl = json.getString("video_embed_url");
        if (json.getString("link") != null) link = json.getString("link");
        if (json.getBoolean("reps") != null) reps = json.getBoolean("reps");
        if (json.getBoolean("weight") != null) weight = json.getBoolean("weight");
        if (json.getBoolean("time") != null) time = json.getBoolean("time");
        if (json.getBoolean("distance") != null) distance = json.getBoolean("distance");

        types = stringList(json.getJSONArray("types"));
        steps = stringList(json.getJSONArray("steps"));
        tips = stringList(json.getJSONArray("tips"));
        variations = stringList(json.getJSONArray("variations"));
        muscleGroups = stringList(json.getJSONArray("muscle_groups"));
    }

    /**
     * Copies each element through getString, in order; a null array gives a new empty list rather
     * than null, so callers can iterate without checks.
     */
    static List<String> stringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public Long getExerciseId() { return exerciseId; }
    public String getName() { return name; }
    public String getSlug() { return slug; }
    public String getOtherNames() { return otherNames; }
    public Long getPrimaryMuscleGroupId() { return primaryMuscleGroupId; }
    public String getDifficultyLevel() { return difficultyLevel; }
    public Long getDifficultyLevelId() { return difficultyLevelId; }
    public Integer getAverageRepTime() { return averageRepTime; }
    public int getRating() { return rating; }
    public String getThumbnail() { return thumbnail; }
    public String getVideoEmbedUrl() { return videoEmbedUrl; }
    public boolean getReps() { return reps; }
    public boolean getWeight() { return weight; }
    public boolean getTime() { return time; }
    public boolean getDistance() { return distance; }
    public List<String> getTypes() { return types; }
    public List<String> getSteps() { return steps; }
    public List<String> getTips() { return tips; }
    public List<String> getVariations() { return variations; }
    public List<String> getMuscleGroups() { return muscleGroups; }

    public String getLink() { return link; }

    /**
     * Each type is followed by " / ", so ["Strength", "Cardio"] gives "Strength / Cardio / ", ready
     * to have the difficulty appended.
     */
    public String getTypeString() {
        String s = "";
        for (String type : types) {
            // Empty types give an empty string, with no trailing separator.
            s += type + " / ";
        }
        return s;
    }

    /**
     * Types and difficulty joined by " / ", e.g. "Strength / Beginner".
     */
    public String exerciseSummary() {
        // Copied so that adding the difficulty does not change the exercise's own types list.
        List<String> parts = new ArrayList<>(types);
        // A blank difficulty is left out, so ["Strength"] with "" gives "Strength", and no types
        // with "Beginner" gives just "Beginner".
        if (difficultyLevel != null && difficultyLevel.length() > 0) {
            parts.add(difficultyLevel);
        }
        return Joiner.on(" / ").join(parts);
    }

    // Static methods
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        // The base URL is read from the app's string resources on every call.
        String url = Application.getInstance().getString(R.string.api_base_url) + "/exercises";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                // Rejection carries the Api's Throwable unchanged, so failure handlers see the
                // original error.
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The body must be a JSON array here, or the cast fails; Api.jsonArrayToList
                    // builds the Exercise list that callers read as the response's result.
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), Exercise.class));
                    deferred.resolve(response);
                }
            }
        });
        // Returned at once; the promise settles later, when the Api callback runs.
        return deferred.promise();
    }

    /**
     * Takes a numeric id or a slug; both address the same resource.
     */
    public static Promise show(Object exerciseIdOrSlug, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        // Api.get is handed an empty map rather than null when no params are given.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // The id or slug is appended in its string form, so 42 gives "/exercises/42" and "push-up"
        // gives "/exercises/push-up".
        String url = Application.getInstance().getString(R.string.api_base_url) + "/exercises/" + exerciseIdOrSlug;
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // A single object, parsed with the same defaults as list items; the response,
                    // not the Exercise, resolves the promise.
                    response.setResult(new Exercise((JSONObject) response.getJson()));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }
}
