package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * One block (warm-up, superset, circuit, ...) of a plan workout. Time is in seconds; a block type
 * of "" is a plain block.
 */
public class PlanWorkoutBlock implements Serializable {
    protected Long time = 0L;
    protected Long rounds = 0L;
    protected String name = "";
    protected String blockType = "";
    protected List<PlanWorkoutBlockExercise> exercises = new ArrayList<>();

    public PlanWorkoutBlock(JSONObject json) {
        if (json.getLong("time") != null) time = json.getLong("time");
        if (json.getLong("rounds") != null) rounds = json.getLong("rounds");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("block_type") != null) blockType = json.getString("block_type");

        JSONArray exercisesArray = json.getJSONArray("exercises");
        if (exercisesArray != null) {
            for (int i = 0; i < exercisesArray.size(); i++) {
                exercises.add(new PlanWorkoutBlockExercise(exercisesArray.getJSONObject(i)));
            }
        }
    }

    public Long getTime() { return time; }

    public Long getRounds() { return rounds; }

    public String getName() { return name; }

    public String getBlockType() { return blockType; }

    public List<PlanWorkoutBlockExercise> getExercises() { return exercises; }

    public String blockSummary() {
        return blockSummary(name, rounds, time);
    }

    public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(PlanWorkoutBlockExercise exercise) {
        return blockStates(exercises, exercise);
    }

    /**
     * Name (cut to 15 characters) and the rounds/time rule, e.g. "Circuit 1: 3 rds @ 1:00ea", "1 rd"
     * or "Max circuits for 1:00"; only the name when both are zero.
     */
    static String blockSummary(String name, Long rounds, Long time) {
        String summary = "";
        if (name != null && name.length() > 15) {
            // The cut keeps 15 characters and adds an ellipsis, so "Superset Challenge Day"
            // becomes "Superset Challe…".
            name = name.substring(0, 15) + "…";
        }
        if (name != null && name.length() > 0) {
            summary += name;
            // The colon is added only when a rounds or time part follows it.
            if (rounds > 0 || time > 0) {
                summary += ": ";
            }
        }

        // getTimerTime takes milliseconds while time is in seconds, so 60 becomes 60000 and shows
        // as "1:00".
        String timeString = DateUtils.getTimerTime(time * 1000L);
        String roundsString = rounds == 1 ? "rd" : "rds";
        // The "ea" suffix is added only for more than one round. Three rounds of 60 seconds give
        // "3 rds @ 1:00ea", and one round gives "1 rd @ 1:00".
        String roundsInterval = rounds > 1 ? "ea" : "";

        if (rounds > 0 && time > 0) {
            summary += rounds + " " + roundsString + " @ " + timeString + roundsInterval;
        } else if (rounds > 0) {
            summary += rounds + " " + roundsString;
        } else if (time > 0) {
            summary += "Max circuits for " + timeString;
        }
        return summary;
    }

    /**
     * Every exercise is a MEMBER; the first (by identity) is also FIRST, the last also LAST.
     */
    static <T> EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(List<T> exercises, T exercise) {
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);
        // Compared by identity, not equals. A list of one gives MEMBER, FIRST and LAST, and an
        // empty list gives only MEMBER.
        if (exercises.size() > 0 && exercise == exercises.get(0)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        }
        if (exercises.size() > 0 && exercise == exercises.get(exercises.size() - 1)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);
        }
        return states;
    }

    /**
     * The rule the workout form uses: a workout has special blocks when a block has a type or a
     * summary to show.
     */
    static boolean isSpecial(String blockType, String blockSummary) {
        // Both arguments must be non-null. The fields passed here default to "" and are never set
        // from a JSON null.
        return blockType.length() > 0 || blockSummary.length() > 0;
    }
}
