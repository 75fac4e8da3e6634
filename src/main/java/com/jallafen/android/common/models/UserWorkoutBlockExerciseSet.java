/*
 * Builds one logged set from a server JSON object and turns it into display text. Each value
 * starts at a default and is replaced only when its key is present and non-null, so a partial
 * answer still gives a usable set. The fields list decides what setSummary shows: a value appears
 * only if its name is in that list and the value is above zero.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One logged set of a workout exercise. Time is in seconds; the index is the set's position in
 * its exercise, counted from 0.
 */
public class UserWorkoutBlockExerciseSet implements Serializable {
    /**
     * The public constructor never reads this, so it stays 0 unless the three-argument constructor
     * sets it.
     */
    protected Long index = 0L;
    protected Integer reps = 0;
    protected Double weight = 0.0;
    protected Long time = 0L;
    protected Double distance = 0.0;
    protected String distanceMeasurement = "miles";
    protected Boolean pr = false;
    protected Boolean sr = false;
    protected Long totalPoints = 0L;
    /**
     * With an empty list setSummary returns an empty string, because every value is gated on its
     * name being in this list.
     */
    protected List<String> fields = new ArrayList<>();

    public UserWorkoutBlockExerciseSet(JSONObject json) {
        if (json.getInteger("reps") != null) reps = json.getInteger("reps");
        if (json.getDouble("weight") != null) weight = json.getDouble("weight");
        if (json.getLong("time") != null) time = json.getLong("time");
        if (json.getDouble("distance") != null) distance = json.getDouble("distance");
        if (json.getString("distance_measurement") != null) distanceMeasurement = json.getString("distance_measurement");
        if (json.getBoolean("pr") != null) pr = json.getBoolean("pr");
        if (json.getBoolean("sr") != null) sr = json.getBoolean("sr");
        if (json.getLong("total_points") != null) totalPoints = json.getLong("total_points");
        // An explicit "fields" array, even an empty one, is kept by the three-argument constructor
        // instead of the exercise's fields.
        if (json.getJSONArray("fields") != null) fields = Exercise.stringList(json.getJSONArray("fields"));
    }

    /**
     * The exercise gives each set its position and, when the set names no fields of its own, the
     * exercise's fields.
     */
    UserWorkoutBlockExerciseSet(JSONObject json, long index, List<String> exerciseFields) {
        this(json);
        this.index = index;
        // The exercise's list is copied rather than shared, so editing this set's fields leaves
        // the exercise's list untouched.
        if (json.getJSONArray("fields") == null) fields = new ArrayList<>(exerciseFields);
    }

    public Long getIndex() { return index; }
    public Integer getReps() { return reps; }
    public double getWeight() { return weight; }
    public Long getTime() { return time; }
    public double getDistance() { return distance; }
    public String getDistanceMeasurement() { return distanceMeasurement; }
    public boolean getPr() { return pr; }
    public boolean getSr() { return sr; }
    public Long getTotalPoints() { return totalPoints; }
    public List<String> getFields() { return fields; }

    /**
     * The values of the tracked fields joined by " x ", e.g. "10 x 50 lb"; values of zero are left
     * out.
     */
    public String setSummary() {
        List<String> parts = new ArrayList<>();
        // Parts keep the order reps, weight, time, distance. For example, fields [reps, weight]
        // with 10 reps and weight 0 give just "10", with no separator.
        if (fields.contains("reps") && reps > 0) {
            parts.add("" + reps);
        }
        if (fields.contains("weight") && weight > 0) {
            parts.add(MetricConversionStrategy.displayWeightValue(weight) + " " + MetricConversionStrategy.displayWeightUnit(weight));
        }
        if (fields.contains("time") && time > 0) {
            parts.add(DateUtils.getTimeString(time.doubleValue()));
        }
        if (fields.contains("distance") && distance > 0) {
            // The set's own distanceMeasurement is passed to both the value helper and the unit
            // helper.
            parts.add(MetricConversionStrategy.displayDistanceValue(distance, distanceMeasurement) + " " + MetricConversionStrategy.displayDistanceUnit(distanceMeasurement));
        }
        return Joiner.on(" x ").join(parts);
    }

    public String pointsSummary() {
        return pointsSummary(totalPoints);
    }

    /**
     * "1,500 pts"; 0 and 1 take the singular, e.g. "1 pt".
     */
    static String pointsSummary(long points) {
        // Digits are grouped with US commas whatever the device locale, and any count not above 1,
        // negatives included, takes "pt".
        return NumberFormat.getNumberInstance(Locale.US).format(points) + " " + (points > 1 ? "pts" : "pt");
    }
}
