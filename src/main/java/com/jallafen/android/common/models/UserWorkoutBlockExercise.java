/*
 * Models one logged exercise with its sets and totals, parsed from JSON, and fetches a user's
 * exercise history. The constructor copies present keys over defaults and reads the "fields" list.
 * It then builds one UserWorkoutBlockExerciseSet per "workout_exercise_sets" entry, handing each
 * set its position and that list. The summary methods turn the sets and totals into display
 * strings, using MetricConversionStrategy and DateUtils for units and times. index wraps the Api
 * GET in a jdeferred promise.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * One exercise as logged in a workout block, with its sets and totals. Also the entry of a user's
 * exercise history, where the workout id leads back to the workout.
 */
public class UserWorkoutBlockExercise implements Serializable {
    /**
     * Boxed fields start non-null and are only replaced by non-null JSON values, so the primitive
     * getters do not unbox a parsed null.
     */
    protected Long exerciseId = 0L;
    protected Long workoutId = 0L;
    protected String name = "";
    protected String notes = "";
    protected Long rest = 0L;
    protected List<String> fields = new ArrayList<>();
    protected List<UserWorkoutBlockExerciseSet> sets = new ArrayList<>();
    protected Long totalCalories = 0L;
    protected Long totalPoints = 0L;
    protected Integer totalReps = 0;
    protected Long totalTime = 0L;
    protected Double totalDistance = 0.0;
    protected Double totalWeight = 0.0;

    public UserWorkoutBlockExercise(JSONObject json) {
        if (json.getLong("exercise_id") != null) exerciseId = json.getLong("exercise_id");
        if (json.getLong("workout_id") != null) workoutId = json.getLong("workout_id");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("notes") != null) notes = json.getString("notes");
        if (json.getLong("rest") != null) rest = json.getLong("rest");
        if (json.getLong("total_calories") != null) totalCalories = json.getLong("total_calories");
        if (json.getLong("total_points") != null) totalPoints = json.getLong("total_points");
        if (json.getInteger("total_reps") != null) totalReps = json.getInteger("total_reps");
        if (json.getLong("total_time") != null) totalTime = json.getLong("total_time");
        if (json.getDouble("total_distance") != null) totalDistance = json.getDouble("total_distance");
        if (json.getDouble("total_weight") != null) totalWeight = json.getDouble("total_weight");
        // Must run before the sets loop. Each set receives this list object, so assigning fields
        // afterwards would leave the sets holding the earlier empty list.
        fields = Exercise.stringList(json.getJSONArray("fields"));

        JSONArray setsArray = json.getJSONArray("workout_exercise_sets");
        if (setsArray != null) {
            for (int i = 0; i < setsArray.size(); i++) {
                // The zero-based index i and the shared fields list are passed to each set.
                sets.add(new UserWorkoutBlockExerciseSet(setsArray.getJSONObject(i), i, fields));
            }
        }
    }

    public Long getExerciseId() { return exerciseId; }
    public Long getWorkoutId() { return workoutId; }
    public String getName() { return name; }
    public String getNotes() { return notes; }
    public long getRest() { return rest; }
    public List<String> getFields() { return fields; }
    public List<UserWorkoutBlockExerciseSet> getSets() { return sets; }
    public Long getTotalCalories() { return totalCalories; }
    public long getTotalPoints() { return totalPoints; }
    public int getTotalReps() { return totalReps; }
    public long getTotalTime() { return totalTime; }
    public double getTotalDistance() { return totalDistance; }
    public double getTotalWeight() { return totalWeight; }

    /**
     * "3 sets: 10 x 50 lb, 8 x 55 lb, 6 x 60 lb".
     */
    public String exerciseSummary() {
        List<String> setSummaries = new ArrayList<>();
        for (UserWorkoutBlockExerciseSet set : sets) {
            setSummaries.add(set.setSummary());
        }
        // Set summaries are joined in set order. "sets" is used only above one, so one set gives
        // "1 set: ..." and no sets give "0 set: ".
        return sets.size() + " " + (sets.size() > 1 ? "sets" : "set") + ": " + Joiner.on(", ").join(setSummaries);
    }

    /**
     * The totals that are above zero, e.g. "24 reps 1,320 lb"; the distance unit is the last set's.
     */
    public String exerciseTotalsSummary() {
        // With no sets, the distance unit falls back to "miles".
        String measurement = sets.size() > 0 ? sets.get(sets.size() - 1).getDistanceMeasurement() : "miles";
        List<String> parts = new ArrayList<>();
        // Each total is added only when above zero, in the order reps, weight, time, distance. All
        // zero gives the empty string.
        if (totalReps > 0) {
            parts.add(totalReps + " " + (totalReps > 1 ? "reps" : "rep"));
        }
        if (totalWeight > 0) {
            parts.add(MetricConversionStrategy.displayWeightValue(totalWeight) + " " + MetricConversionStrategy.displayWeightUnit(totalWeight));
        }
        if (totalTime > 0) {
            parts.add(DateUtils.getTimeString(totalTime.doubleValue()));
        }
        if (totalDistance > 0) {
            parts.add(MetricConversionStrategy.displayDistanceValue(totalDistance, measurement) + " " + MetricConversionStrategy.displayDistanceUnit(measurement));
        }
        return Joiner.on(" ").join(parts);
    }

    public String caloriesSummary() {
        // Locale.US fixes the digit grouping, so 1320 gives "1,320 Calories" whatever the device
        // locale.
        return NumberFormat.getNumberInstance(Locale.US).format(totalCalories) + " Calories";
    }

    public String pointsSummary() {
        // Uses the same points format as a single set.
        return UserWorkoutBlockExerciseSet.pointsSummary(totalPoints);
    }

    // Static methods

    /**
     * The exercise history of a user, filtered and sorted by the params ("exercise_id", "per",
     * "q[s]").
     */
    public static Promise index(Long userId, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        // Scoped to one user, so userId 7 gives "/users/7/workout_exercises". The params are
        // passed through as given.
        String url = Application.getInstance().getString(R.string.api_base_url) + "/users/" + userId + "/workout_exercises";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The body must be a JSON array, which is turned into a List of
                    // UserWorkoutBlockExercise, each with its parsed sets.
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), UserWorkoutBlockExercise.class));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }
}
