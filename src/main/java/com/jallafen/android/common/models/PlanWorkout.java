/*
 * Models one plan workout parsed from JSON and fetches a single one from the API. The constructor
 * copies present keys over their defaults and builds a PlanWorkoutBlock for each "blocks" entry.
 * getHasSpecialBlocks and allExerciseIds then read those blocks. show wraps the Api GET in a
 * jdeferred promise that resolves with the ApiResponse whose result is the parsed PlanWorkout.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * One workout of a plan, with its blocks of exercises. The group id is the plan week it belongs
 * to.
 */
public class PlanWorkout implements Serializable {
    protected Long planWorkoutId = 0L;
    protected Long planId = 0L;
    protected Long groupId = 0L;
    protected String name = "";
    protected String workoutDescription = "";
    /**
     * Left null when the JSON has no "has_special_blocks". That null is what makes
     * getHasSpecialBlocks fall back to inspecting the blocks.
     */
    protected Boolean hasSpecialBlocks = null;
    protected List<PlanWorkoutBlock> blocks = new ArrayList<>();

    public PlanWorkout(JSONObject json) {
        if (json.getLong("id") != null) planWorkoutId = json.getLong("id");
        if (json.getLong("workout_plan_id") != null) planId = json.getLong("workout_plan_id");
        if (json.getLong("group_id") != null) groupId = json.getLong("group_id");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("workout_description") != null) workoutDescription = json.getString("workout_description");
        if (json.getBoolean("has_special_blocks") != null) hasSpecialBlocks = json.getBoolean("has_special_blocks");

        JSONArray blocksArray = json.getJSONArray("blocks");
        if (blocksArray != null) {
            for (int i = 0; i < blocksArray.size(); i++) {
                // Each entry must be a JSON object. Without a "blocks" array the list stays empty,
                // never null.
                blocks.add(new PlanWorkoutBlock(blocksArray.getJSONObject(i)));
            }
        }
    }

    public Long getPlanWorkoutId() { return planWorkoutId; }

    public Long getPlanId() { return planId; }

    public Long getGroupId() { return groupId; }

    public String getName() { return name; }

    public String getWorkoutDescription() { return workoutDescription; }

    public List<PlanWorkoutBlock> getBlocks() { return blocks; }

    /**
     * As the server says, or else worked out from the blocks with the workout form's rule.
     */
    public Boolean getHasSpecialBlocks() {
        if (hasSpecialBlocks != null) return hasSpecialBlocks;
        // Stops at the first block with a non-empty type or summary. For example, a block with
        // type "", name "" and rounds 3 has summary "3 rds" and makes this true. No blocks gives
        // false.
        for (PlanWorkoutBlock block : blocks) {
            if (PlanWorkoutBlock.isSpecial(block.getBlockType(), block.blockSummary())) return true;
        }
        return false;
    }

    /**
     * The ids of every exercise and alternate exercise, each once, in workout order.
     */
    public List<Long> allExerciseIds() {
        // LinkedHashSet drops repeats but keeps first-seen order. Exercise 5 with alternates 9 and
        // 5, followed by exercise 9, gives [5, 9].
        Set<Long> ids = new LinkedHashSet<>();
        for (PlanWorkoutBlock block : blocks) {
            for (PlanWorkoutBlockExercise exercise : block.getExercises()) {
                ids.add(exercise.getExerciseId());
                for (AltExercise alternate : exercise.getAlternateExercises()) {
                    ids.add(alternate.getExerciseId());
                }
            }
        }
        return new ArrayList<>(ids);
    }

    // Static methods
    public static Promise show(Long planWorkoutId, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        // A null params map becomes an empty one before the request.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // This path is under "/plans/workouts/", not under "/workout-plans".
        String url = Application.getInstance().getString(R.string.api_base_url) + "/plans/workouts/" + planWorkoutId;
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The body must be a single JSON object.
                    response.setResult(new PlanWorkout((JSONObject) response.getJson()));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }
}
