/*
 * Turns one plan exercise into per-set display data, built either by copying a
 * PlanWorkoutBlockExercise or by reading a loosely typed map. Both constructors first store the
 * raw sets, reps, weight, time and distance strings and the set count. They then expand those
 * strings into one list per field, with one entry per set. The field lists use the
 * PlanWorkoutBlockExercise static helpers, and the weight list uses the local generator.
 * exerciseSummary later reads those lists, together with the enabled field names in fields, to
 * build a one-line text such as "3 sets: 10 x 50.0, 10 x 50.0, 8 x 50.0".
 */
package com.jallafen.android.common.models;

import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class AltExercise implements Serializable
{
    private Long exerciseId;

    /**
     * Raw strings as received; setsString is also printed verbatim at the head of exerciseSummary.
     */
    private String setsString;
    private String repsString;
    private String weightsString;
    private String timesString;
    private String distancesString;

    private Integer sets;
    private Integer rest;
    private Integer sortOrder;

    private String name;
    private String label;
    private String notes;
    private String defaultDistanceUnitType;
    private List<String> fields;

    /**
     * Per-set values indexed by set number, replaced in both constructors by lists sized from
     * sets.
     */
    protected List<Integer> repNumbers = new ArrayList<Integer>();
    protected List<String> repStrings = new ArrayList<String>();
    protected List<Double> weightNumbers = new ArrayList<Double>();
    protected List<Integer> timeNumbers = new ArrayList<Integer>();
    protected List<Double> distanceNumbers = new ArrayList<Double>();

    /**
     * Copies every scalar straight from the plan exercise, but always sets the label to "Default"
     * rather than copying one.
     */
    public AltExercise(PlanWorkoutBlockExercise ex) {
        exerciseId = ex.exerciseId;

        setsString = ex.setsString;
        repsString = ex.repsString;
        weightsString = ex.weightsString;
        timesString = ex.timesString;
        distancesString = ex.distancesString;

        sets = ex.sets;
        rest = ex.rest;
        sortOrder = ex.sortOrder;

        name = ex.name;
        label = "Default";
        setsString = ex.setsString;
        repsString = ex.repsString;
        notes = ex.notes;
        defaultDistanceUnitType = ex.defaultDistanceUnitType;

        fields = ex.fields;

        // Built last because every helper needs both the copied string and the set count.
        repNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(repsString, sets);
        repStrings = PlanWorkoutBlockExercise.generateFieldStrings(repsString, sets);
        weightNumbers = generateWeightNumbers(weightsString, sets);
        timeNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(timesString, sets);
        distanceNumbers = PlanWorkoutBlockExercise.generateDoubleNumbers(distancesString, sets);
    }

    /**
     * Accepts untyped values: numbers go through string conversion and parsing, while name, label,
     * notes and distanceMeasurement are cast to String directly.
     */
    public AltExercise(Map<String, Object> exMap) {
        // Concatenating with "" turns a missing key into the text "null", which NumberUtils cannot
        // parse, so the 0 default applies; the same holds for rest and sortOrder.
        exerciseId = NumberUtils.toLong("" + exMap.get("id"), 0L);
        sets = PlanWorkoutBlockExercise.extractSetsNumber("" + exMap.get("sets"));
        rest = NumberUtils.toInt("" + exMap.get("rest"), 0);
        sortOrder = NumberUtils.toInt("" + exMap.get("sortOrder"), 0);

        if (exMap.containsKey("name")) {
            name = (String) exMap.get("name");
        }
        if (exMap.containsKey("label")) {
            label = (String) exMap.get("label");
        }
        if (exMap.containsKey("notes")) {
            notes = (String) exMap.get("notes");
        }
        if (exMap.containsKey("sets")) {
            setsString = "" + exMap.get("sets");
        }
        if (exMap.containsKey("reps")) {
            repsString = "" + exMap.get("reps");
        }
        if (exMap.containsKey("weight")) {
            weightsString = "" + exMap.get("weight");
        }
        if (exMap.containsKey("time")) {
            timesString = "" + exMap.get("time");
        }
        if (exMap.containsKey("distances")) {
            distancesString = "" + exMap.get("distances");
        }
        if (exMap.containsKey("distanceMeasurement")) {
            defaultDistanceUnitType = (String) exMap.get("distanceMeasurement");
        }
        if (exMap.containsKey("fields")) {
            fields = (List<String>) exMap.get("fields");
        }

        // Default is sometimes -1 or null to represent when not set, so set it to 0
        if (repsString == null || repsString.equals("-1")) {
            repsString = "0";
        }

        // Runs after the reps normalisation above, so the reps lists see "0" rather than null or
        // "-1".
        repNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(repsString, sets);
        repStrings = PlanWorkoutBlockExercise.generateFieldStrings(repsString, sets);
        weightNumbers = generateWeightNumbers(weightsString, sets);
        timeNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(timesString, sets);
        distanceNumbers = PlanWorkoutBlockExercise.generateDoubleNumbers(distancesString, sets);
    }

    public Long getExerciseId() { return exerciseId; }

    public Integer getSets() { return sets; }

    public Integer getRest() { return rest; }

    public Integer getSortOrder() { return sortOrder; }

    public String getName() { return name; }

    public String getLabel() { return label; }

    public String getNotes() { return notes; }

    public List<String> getRepStrings() { return repStrings; }

    public List<Integer> getRepNumbers() { return repNumbers; }

    public List<Double> getWeightNumbers() { return weightNumbers; }

    public List<Integer> getTimeNumbers() { return timeNumbers; }

    public List<Double> getDistanceNumbers() { return distanceNumbers; }

    public String getDefaultDistanceUnitType() { return defaultDistanceUnitType; }

    public List<String> getFields() { return fields; }

    public void setSortOrder(Integer order) { sortOrder = order; }

    /**
     * Parses the whole weight string once for each set, so a single value is repeated. For
     * example, "45" with sets 3 gives [45.0, 45.0, 45.0]; a null or unparseable string gives 0.0
     * per set.
     */
    private List<Double> generateWeightNumbers(String weightString, Integer sets) {
        List<Double> weights = new ArrayList<>();
        for (int i = 0; i < sets; i++) {
            weights.add(new Double(NumberUtils.toDouble(weightString)));
        }
        return weights;
    }

    /**
     * Builds "<setsString> set(s): " and then one entry per set joined by ", ". Each entry joins
     * the enabled fields with " x ", in the fixed order reps, weight, time, distance.
     */
    public String exerciseSummary() {
        String setLabel = "set";
        // Plural only above one, so sets of 0 or 1 both read "set".
        if (sets > 1) {
            setLabel = "sets";
        }
        
        String summary = setsString + " " + setLabel + ": ";

        // The local sets and fields shadow the members, which is why the loop bound and the
        // contains checks use this.
        List<String> sets = new ArrayList<>();

        for (int i = 0; i < this.sets; i++) {
            String set = "";

            List<String> fields = new ArrayList<>();

            // Each size check skips a field whose list is shorter than the set count instead of
            // indexing past its end.
            if (this.fields.contains("reps") && repStrings.size() > i) {
                fields.add(repStrings.get(i));
            }

            if (this.fields.contains("weight") && weightNumbers.size() > i) {
                fields.add(weightNumbers.get(i) + "");
            }

            if (this.fields.contains("time") && timeNumbers.size() > i) {
                fields.add(DateUtils.getTimeString(timeNumbers.get(i)));
            }

            if (this.fields.contains("distance") && distanceNumbers.size() > i) {
                fields.add(MetricConversionStrategy.displayDistanceValue(distanceNumbers.get(i), defaultDistanceUnitType) + " " + MetricConversionStrategy.displayDistanceUnit(defaultDistanceUnitType));
            }

            // A set with no enabled fields adds nothing, so no empty entry appears between commas.
            if (fields.size() > 0) {
                set += Joiner.on(" x ").join(fields);
                sets.add(set);
            }
        }

        summary += Joiner.on(", ").join(sets);

        return summary;
    }
}
