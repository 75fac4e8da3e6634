/*
 * Builds one exercise entry of a workout plan from a fastjson object, keeping the raw
 * comma-separated per-set strings for reps, weight, time and distance and expanding each into a
 * list with one entry per set. The constructor reads the scalar fields first, then the alternate
 * exercises, rep max percentages and field names, and only then derives the per-set lists. That
 * order matters because the weight list depends on the percentages, the rep max exercise id and
 * count, and the current user's rep maxes. exerciseSummary turns the derived lists into one line
 * of text, choosing which parts to show from the fields list.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class PlanWorkoutBlockExercise implements  Serializable {

    /**
     * Ids default to 0, and the constructor also leaves 0 when a key is missing or not numeric.
     */
    protected Long planWorkoutBlockExerciseId = 0l;
    protected Long exerciseId = 0l;
    protected Long planWorkoutId = 0l;

    protected Integer sortOrder = 0;

    /**
     * Raw per-set text such as "8,8,6" or "8-10", read from the keys "sets_string", "reps_string",
     * "weight", "time" and "distance".
     */
    protected String setsString = "";
    protected String repsString = "";
    protected String weightsString = "";
    protected String timesString = "";
    protected String distancesString = "";

    /**
     * sets fixes the length of every derived per-set list built in the constructor.
     */
    protected Integer sets = 0;
    protected Integer hours = 0;
    protected Integer minutes = 0;
    protected Integer seconds = 0;
    protected Integer rest = 0;

    protected Long repMaxExerciseId = 0l;

    protected String name = "";
    protected String notes ="";
    /**
     * Kept as text and parsed only in getRepMaxWeight, where an unparsable count becomes -1.
     */
    protected String repMaxCount = "";

    protected String defaultDistanceUnitType = "";
    protected ArrayList<AltExercise> alternateExercises = new ArrayList<>();


    /**
     * Percentages are matched to sets by index, so the entry at index 0 applies to the first set.
     */
    protected ArrayList<Integer> repMaxPercentages = new ArrayList<>();
    /**
     * Names such as "reps", "weight", "time" and "distance" decide which parts exerciseSummary
     * prints.
     */
    protected ArrayList<String> fields = new ArrayList<>();

    /**
     * These derived lists are built once in the constructor, and no setter rebuilds them.
     */
    protected List<Integer> repNumbers = new ArrayList<>();
    protected List<String> repStrings = new ArrayList<>();


    protected List<Double> weightNumbers = new ArrayList<>();
    protected List<Integer> timeNumbers = new ArrayList<>();
    protected List<Double> distanceNumbers = new ArrayList<>();

    protected Boolean isSeries = false;

    /**
     * Not read from JSON; it starts at NONE and changes only through setSupersetState.
     */
    private BlockCellState supersetState = BlockCellState.NONE;

    public enum BlockCellState {
        NONE,
        FIRST,
        MEMBER,
        LAST
    }

    public PlanWorkoutBlockExercise(JSONObject json) {
        planWorkoutBlockExerciseId = new Double(NumberUtils.toDouble("" + json.get("id"), 0)).longValue();
        exerciseId = new Double(NumberUtils.toDouble("" + json.get("exercise_id"), 0)).longValue();
        planWorkoutId = new Double(NumberUtils.toDouble("" + json.get("plan_workout_id"), 0)).longValue();
        repMaxExerciseId = new Double(NumberUtils.toDouble("" + json.get("rep_max_exercise_id"), 0)).longValue();

        // Unlike the other numbers, this one is parsed with toInt, so a value of "3.0" fails to
        // parse and gives 0.
        sortOrder = new Double(NumberUtils.toInt("" + json.get("sort_order"), 0)).intValue();

        sets = new Double(NumberUtils.toDouble("" + json.get("sets"), 0)).intValue();
        hours = new Double(NumberUtils.toDouble("" + json.get("hours"), 0)).intValue();
        minutes = new Double(NumberUtils.toDouble("" + json.get("minutes"), 0)).intValue();
        seconds = new Double(NumberUtils.toDouble("" + json.get("seconds"), 0)).intValue();
        rest = new Double(NumberUtils.toDouble("" + json.get("rest"), 0)).intValue();

        // Strings are replaced only when the key is present and non-null, so the "" defaults
        // remain and the later splitting never sees null.
        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }

        if (json.getString("sets_string") != null) {
            this.setsString = json.getString("sets_string");
        }

        if (json.getString("reps_string") != null) {
            this.repsString = json.getString("reps_string");
        }

        if (json.getString("weight") != null) {
            this.weightsString = json.getString("weight");
        }

        if (json.getString("time") != null) {
            this.timesString = json.getString("time");
        }

        if (json.getString("distance") != null) {
            this.distancesString = json.getString("distance");
        }


        if (json.getString("notes") != null) {
            this.notes = json.getString("notes");
        }

        if (json.getString("rep_max_count") != null) {
            this.repMaxCount = json.getString("rep_max_count");
        }

        if (json.getString("distance_measurement") != null) {
            this.defaultDistanceUnitType = json.getString("distance_measurement");
        }

        if (json.getJSONArray("alternate_exercises") != null) {
            this.alternateExercises = new ArrayList<>();
            JSONArray altEx = json.getJSONArray("alternate_exercises");
            for(int i = 0; i < altEx.size(); i++) {
                JSONObject altExerciseJson = altEx.getJSONObject(i);
                AltExercise altExercise = new AltExercise(altExerciseJson);
                alternateExercises.add(altExercise);
            }
        }

        if (json.getJSONArray("rep_max_percentages") != null) {
            this.repMaxPercentages = new ArrayList<>();
            JSONArray repMaxPct = json.getJSONArray("rep_max_percentages");
            for (int i = 0; i < repMaxPct.size(); i++) {
                Integer pct = repMaxPct.getInteger(i);
                this.repMaxPercentages.add(pct);
            }
        }

        if (json.getJSONArray("fields") != null) {
            this.fields = new ArrayList<>();
            JSONArray fields = json.getJSONArray("fields");
            for (int i = 0; i < fields.size(); i++) {
                String field = fields.getString(i);
                this.fields.add(field);
            }
        }

        // is_series is copied only when present, so a missing key keeps false.
        if (json.getBoolean("is_series") != null) {
            this.isSeries = json.getBoolean("is_series");
        }

        // Alternates take on the parent's sort order here, and setSortOrder keeps them in step
        // later.
        for (int i = 0; i < alternateExercises.size(); i++) {
            AltExercise altExercise = alternateExercises.get(i); altExercise.setSortOrder(sortOrder);
        }

        // These calls must come after the percentages, the rep max id and the rep max count are
        // parsed, because generateWeightNumbers reads all of them.
        repNumbers = generateIntegerNumbers(repsString, sets);
        repStrings = generateFieldStrings(repsString, sets);

        weightNumbers = generateWeightNumbers(weightsString, sets);
        timeNumbers = generateIntegerNumbers(timesString, sets);
        distanceNumbers = generateDoubleNumbers(distancesString, sets);

    }

    public Long getPlanWorkoutBlockExerciseId() {
        return planWorkoutBlockExerciseId;
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public Long getPlanWorkoutId() {
        return planWorkoutId;
    }

    public Long getRepMaxExerciseId() {
        return repMaxExerciseId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public Integer getSets() {
        return sets;
    }

    public Integer getHours() {
        return hours;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public Integer getRest() {
        return rest;
    }

    public String getName() {
        return name;
    }
    public String getSetsString() {
        return setsString;
    }
    public String getRepsString() {
        return repsString;
    }
    public List<Double> getWeightNumbers() {
        return weightNumbers;
    }
    public List<Integer> getTimeNumbers() {
        return timeNumbers;
    }
    public List<Double> getDistanceNumbers() {
        return distanceNumbers;
    }
    public String getWeightsString() {
        return weightsString;
    }
    public String getTimesString() {
        return timesString;
    }
    public String getDistancesString() {
        return distancesString;
    }
    public String getNotes() {
        return notes;
    }
    public String getRepMaxCount() {
        return repMaxCount;
    }
    public String getDefaultDistanceUnitType() {
        return defaultDistanceUnitType;
    }
    public List<AltExercise> getAlternateExercises() {
        return alternateExercises;
    }
    public List<Integer> getRepMaxPercentages() {
        return repMaxPercentages;
    }
    public List<String> getFields() {
        return fields;
    }
    public List<Integer> getRepNumbers() {
        return repNumbers;
    }
    public List<String> getRepStrings() {
        return repStrings;
    }
    public Boolean getIsSeries() {
        return isSeries;
    }

    public BlockCellState supersetState() {
        return this.supersetState;
    }

    /**
     * Returns the stored state, so the call can be used inline.
     */
    public BlockCellState setSupersetState(BlockCellState state) {
        supersetState = state;
        return supersetState;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
        for (AltExercise altExercise : this.alternateExercises) {
            altExercise.setSortOrder(sortOrder);
        }
    }

    /**
     * Takes the lower bound of a range and 0 for anything unparsable: "3-5" gives 3, "x" gives 0,
     * and "-5" splits to an empty first part, which gives 0. The argument must be non-null because
     * indexOf is called on it directly.
     */
    public static Integer extractSetsNumber(String setsString) {
        if (setsString.indexOf("-") >= 0) {
            String[] components = setsString.split("-");
            return NumberUtils.toInt(components.length > 0 ? components[0] : "", 0);
        }
        return NumberUtils.toInt("" + setsString, 0);
    }

    /**
     * Turns per-set text into one integer per set. For example, "8,8-10, 6" with 4 sets gives [8,
     * 8, 6, 8]: the range keeps 8, the space is trimmed, and the fourth set reuses the first
     * value. A null or empty string yields sets zeros, and 0 sets yields an empty list.
     */
    public static List<Integer> generateIntegerNumbers(String substring, Integer sets) {
        if (substring == null) {
            substring = "";
        }

        List<Integer> list = new ArrayList<Integer>();
        // String.split drops trailing empty items, so "8,8," gives two items, and the extra sets
        // fall back to the first value.
        List<String> repsArray = Arrays.asList(substring.split(","));
        // Only a single empty item is replaced with "0". An input like ",8" keeps an empty first
        // item, which fails to parse and is stored as 0.
        if (repsArray.size() == 1) {
            if (repsArray.get(0).length() == 0) {
                repsArray = new ArrayList<>(Arrays.asList("0"));
            }
        }

        for (int byCount = 0; byCount < sets; byCount++) {
            // sets beyond the listed values reuse the first one
            String rawRep = repsArray.get(0);
            if (byCount < repsArray.size()) {
                rawRep = repsArray.get(byCount);
            }
            // Trimming lets "8, 10" parse the same as "8,10".
            rawRep = rawRep.trim();

            if (rawRep.equals("-1")) {
                rawRep = "0";
            }

            // ranges like "8-10" use their lower bound
            if (rawRep.indexOf("-") >= 0) {
                String[] components = rawRep.split("-");
                rawRep = components.length > 0 ? components[0] : "";
            }

            int rep = 0;
            // Any text that does not parse becomes 0, so the list always ends up with exactly sets
            // entries.
            try {
                rep = Integer.parseInt(rawRep);
                list.add(rep);
            } catch (Exception e) {
                list.add(0);
            }
        }

        return list;
    }

    /**
     * Works like generateIntegerNumbers but keeps decimals. For example, "22.5,25" with 3 sets
     * gives [22.5, 25.0, 22.5].
     */
    public static List<Double> generateDoubleNumbers(String substring, Integer sets) {
        if (substring == null) {
            substring = "";
        }

        List<Double> list = new ArrayList<Double>();
        List<String> repsArray = Arrays.asList(substring.split(","));
        if (repsArray.size() == 1) {
            if (repsArray.get(0).length() == 0) {
                repsArray = new ArrayList<>(Arrays.asList("0"));
            }
        }

        for (int byCount = 0; byCount < sets; byCount++) {
            String rawRep = repsArray.get(0);
            if (byCount < repsArray.size()) {
                rawRep = repsArray.get(byCount);
            }
            rawRep = rawRep.trim();

            if (rawRep.equals("-1")) {
                rawRep = "0";
            }

            if (rawRep.indexOf("-") >= 0) {
                String[] components = rawRep.split("-");
                rawRep = components.length > 0 ? components[0] : "";
            }

            double rep = 0;
            try {
                rep = Double.parseDouble(rawRep);
                list.add(rep);
            } catch (Exception e) {
                list.add(0.0);
            }
        }

        return list;
    }

    /**
     * Keeps each set's text untouched apart from trimming, so ranges survive for display. For
     * example, "8-10,6" with 3 sets gives ["8-10", "6", "8-10"], and an empty input gives "0" for
     * every set.
     */
    public static List<String> generateFieldStrings(String substring, Integer sets) {
        if (substring == null) {
            substring = "";
        }

        List<String> list = new ArrayList<String>();
        List<String> repsArray = Arrays.asList(substring.split(","));
        if (repsArray.size() == 1) {
            if (repsArray.get(0).length() == 0) {
                repsArray = new ArrayList<>(Arrays.asList("0"));
            }
        }

        for (int byCount = 0; byCount < sets; byCount++) {
            String rawRep = repsArray.get(0);
            if (byCount < repsArray.size()) {
                rawRep = repsArray.get(byCount);
            }
            rawRep = rawRep.trim();

            list.add(rawRep);
        }

        return list;
    }

    /**
     * A percentage at index i overrides the listed weight only when a rep max is found. For
     * example, with a rep max of 200, percentages [70, 80], weight "100" and 3 sets, the result is
     * [140.0, 160.0, 100.0]. With no matching rep max, every set uses the parsed weights.
     */
    public List<Double> generateWeightNumbers(String weightsString, Integer sets) {
        List<Double> originalWeights = generateDoubleNumbers(weightsString, sets);
        List<Double> adjustedWeights = new ArrayList<>();

        Integer repMaxWeight = getRepMaxWeight();

        for (int i = 0; i < sets; i++) {
            // a known rep max turns the percentage into an absolute weight
            if (repMaxPercentages.size() > i && repMaxWeight > 0) {
                Integer percentage = repMaxPercentages.get(i);
                adjustedWeights.add((double) repMaxWeight * ((double) percentage / 100.0));

            } else {
                if (i < originalWeights.size()) {
                    adjustedWeights.add(originalWeights.get(i));
                } else {
                    adjustedWeights.add(new Double(NumberUtils.toDouble(weightsString)));
                }
            }
        }

        return adjustedWeights;
    }

    /**
     * Returns 0 when there are no percentages, when the user has no rep max list, or when nothing
     * matches. A match needs the same exercise id as repMaxExerciseId and a rep count equal to
     * repMaxCount. The first match wins, and its weight is truncated to an int. It reads the
     * current user when called, so the weights built in the constructor reflect the user's data at
     * construction time.
     */
    public Integer getRepMaxWeight()  {
        Integer repMaxWeight = 0;
        if (repMaxPercentages.size() < 1) return repMaxWeight;

        List<User.UserRepMax> repMaxes = User.currentUser().getRepMaxes();
        if (repMaxes == null) return repMaxWeight;

        for (User.UserRepMax repMax : repMaxes) {
            if (repMax.exerciseId.equals(repMaxExerciseId)) {
                if (repMaxCount != null) {
                    // An unparsable repMaxCount becomes -1 here, so it can match only a rep max
                    // stored with -1 reps.
                    if (repMax.reps.equals(new Double(NumberUtils.toDouble(repMaxCount, -1)).longValue())) {
                        repMaxWeight = repMax.weight.intValue();
                        break;
                    }
                }
            }
        }

        return repMaxWeight;
    }

    /**
     * Produces text like "3 sets: 8 x W, 8 x W, 6", where W is the converted weight text. The
     * plural is chosen from the sets number, while the count printed comes from setsString, so the
     * two can differ.
     */
    public String exerciseSummary() {

        String setsWord = "set";
        if (sets > 1) setsWord = "sets";

        String sum = "" + setsString + " " + setsWord + ": ";

        List<String> setStrings = new ArrayList<>();

        for (int i = 0; i < sets; i++) {

            List<String> components = new ArrayList<>();
            if (this.fields.contains("reps")) {
                // Reps are shown as the raw per-set text, so a range like "8-10" prints as
                // written.
                if (repStrings != null && i < repStrings.size()) {
                    components.add(repStrings.get(i));
                }
            }

            if (this.fields.contains("weight")) {
                Double weight = 0.0;
                if (i < weightNumbers.size()) {
                    weight = weightNumbers.get(i);
                    // Zero weights are left out, so a set with no weight prints only its other
                    // parts.
                    if (weight > 0) {
                        components.add(MetricConversionStrategy.displayWeightValue(weight) + " " + MetricConversionStrategy.displayWeightUnit(weight));
                    }
                }
            }

            if (this.fields.contains("time")) {
                // timeNumbers and distanceNumbers were built with one entry per set and are never
                // rebuilt, so indexing by i stays in range.
                if (timeNumbers.size() > 0) {
                    Integer time = timeNumbers.get(i);
                    // Zero times are omitted, but distance below is added even when it is zero.
                    if (time > 0) {
                        components.add(DateUtils.getTimeString(new Double(time)));
                    }
                }
            }

            if (this.fields.contains("distance")) {
                if (distanceNumbers.size() > 0) {
                    components.add(MetricConversionStrategy.displayDistanceValue(distanceNumbers.get(i), this.defaultDistanceUnitType) + " " + MetricConversionStrategy.displayDistanceUnit(this.defaultDistanceUnitType));
                }
            }

            // Parts are joined with " x ", and a set with no parts adds an empty string between
            // the commas.
            String setString = StringUtils.join(components, " x ");
            setStrings.add(setString);
        }

        sum += StringUtils.join(setStrings, ", ");
        return sum;
    }

}
