/*
 * Models one block of a logged workout parsed from JSON. The constructor copies present keys over
 * defaults and builds a UserWorkoutBlockExercise per "exercises" entry. blockSummary and
 * blockStates hand these fields to the static helpers in PlanWorkoutBlock, so logged and plan
 * blocks share one summary format and one first/last marking rule.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * One block of a logged workout; the same header as a PlanWorkoutBlock, with logged exercises.
 */
public class UserWorkoutBlock implements Serializable {
    protected Long time = 0L;
    protected Long rounds = 0L;
    protected String name = "";
    protected String blockType = "";
    protected List<UserWorkoutBlockExercise> exercises = new ArrayList<>();

    public UserWorkoutBlock(JSONObject json) {
        if (json.getLong("time") != null) time = json.getLong("time");
        if (json.getLong("rounds") != null) rounds = json.getLong("rounds");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("block_type") != null) blockType = json.getString("block_type");

        JSONArray exercisesArray = json.getJSONArray("exercises");
        if (exercisesArray != null) {
            for (int i = 0; i < exercisesArray.size(); i++) {
                // Each entry must be a JSON object. Without the array, exercises stays empty.
                exercises.add(new UserWorkoutBlockExercise(exercisesArray.getJSONObject(i)));
            }
        }
    }

    public Long getTime() { return time; }

    public Long getRounds() { return rounds; }

    public String getName() { return name; }

    public String getBlockType() { return blockType; }

    public List<UserWorkoutBlockExercise> getExercises() { return exercises; }

    public String blockSummary() {
        return PlanWorkoutBlock.blockSummary(name, rounds, time);
    }

    public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(UserWorkoutBlockExercise exercise) {
        // Matched by identity, so pass an instance taken from getExercises. With three exercises,
        // the first is marked FIRST and the third LAST; a lone exercise gets both.
        return PlanWorkoutBlock.blockStates(exercises, exercise);
    }
}
