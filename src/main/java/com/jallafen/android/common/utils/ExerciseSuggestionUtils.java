package com.jallafen.android.common.utils;

import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suggested set values for an exercise about to be logged, as the map that
 * UserWorkoutBlockExerciseForm turns into suggested sets: "sets" (Integer) and one list per field
 * with an entry per set, "reps" (Integer), "weights" (Double, pounds), "times" (Integer, seconds)
 * and "distances" (Double, feet).
 */
public class ExerciseSuggestionUtils {

    /**
     * The sets the user logged the last time; no suggestion without a last time.
     */
    public static Map<String, Object> suggestedValues(UserWorkoutBlockExercise lastExercise) {
        if (lastExercise == null || lastExercise.getSets() == null) {
            // Without a last time the map has no "sets" key at all.
            return new HashMap<>();
        }
        // With no targets, every value comes from the last time. An empty list of sets gives
        // "sets" 0 and empty lists.
        return suggestedValues(lastExercise, lastExercise.getSets().size(), null, null, null, null);
    }

    /**
     * The plan's sets, each field at the plan's target; a field the plan leaves at zero takes the
     * value the user logged for that set the last time.
     */
    public static Map<String, Object> suggestedValues(UserWorkoutBlockExercise lastExercise, PlanWorkoutBlockExercise planExercise) {
        // A plan without a positive set count falls back to the last time alone.
        if (planExercise == null || planExercise.getSets() == null || planExercise.getSets() < 1) {
            return suggestedValues(lastExercise);
        }
        return suggestedValues(lastExercise, planExercise.getSets(), planExercise.getRepNumbers(),
                planExercise.getWeightNumbers(), planExercise.getTimeNumbers(), planExercise.getDistanceNumbers());
    }

    /**
     * As for a plan entry, with the targets of the alternate exercise.
     */
    public static Map<String, Object> suggestedValues(UserWorkoutBlockExercise lastExercise, AltExercise altExercise) {
        if (altExercise == null || altExercise.getSets() == null || altExercise.getSets() < 1) {
            return suggestedValues(lastExercise);
        }
        return suggestedValues(lastExercise, altExercise.getSets(), altExercise.getRepNumbers(),
                altExercise.getWeightNumbers(), altExercise.getTimeNumbers(), altExercise.getDistanceNumbers());
    }

    /**
     * Plan of 4 sets with reps [12, 0] and last reps 10, 8, 6 gives 12, 8, 6, 6. Set 1 falls back
     * because its target is 0, and sets 2 and 3 because the target list is too short. Set 3 reuses
     * the last set.
     */
    private static Map<String, Object> suggestedValues(UserWorkoutBlockExercise lastExercise, int sets,
                                                       List<Integer> targetReps, List<Double> targetWeights,
                                                       List<Integer> targetTimes, List<Double> targetDistances) {
        List<UserWorkoutBlockExerciseSet> lastSets = lastExercise != null && lastExercise.getSets() != null
                ? lastExercise.getSets() : new ArrayList<UserWorkoutBlockExerciseSet>();

        List<Integer> reps = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        List<Integer> times = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (int i = 0; i < sets; i++) {
            // Set i of the last time; past its last set, its last set stands in.
            UserWorkoutBlockExerciseSet last = lastSets.isEmpty() ? null : lastSets.get(Math.min(i, lastSets.size() - 1));

            Integer rep = valueAt(targetReps, i);
            // The reps and time getters return boxed values, so they are null-checked; weight and
            // distance come back as primitives and need no check.
            if ((rep == null || rep <= 0) && last != null && last.getReps() != null) {
                rep = last.getReps();
            }
            Double weight = valueAt(targetWeights, i);
            if ((weight == null || weight <= 0) && last != null) {
                weight = last.getWeight();
            }
            Integer time = valueAt(targetTimes, i);
            if ((time == null || time <= 0) && last != null && last.getTime() != null) {
                time = last.getTime().intValue();
            }
            Double distance = valueAt(targetDistances, i);
            if ((distance == null || distance <= 0) && last != null) {
                distance = last.getDistance();
            }

            // A field with neither a target nor a last value becomes 0, so every list has exactly
            // "sets" entries.
            reps.add(rep != null ? rep : 0);
            weights.add(weight != null ? weight : 0.0);
            times.add(time != null ? time : 0);
            distances.add(distance != null ? distance : 0.0);
        }

        Map<String, Object> values = new HashMap<>();
        values.put("sets", sets);
        values.put("reps", reps);
        values.put("weights", weights);
        values.put("times", times);
        values.put("distances", distances);
        return values;
    }

    private static <T> T valueAt(List<T> list, int index) {
        // A missing or shorter target list gives null, which makes those sets fall back to the
        // last time.
        return list != null && index < list.size() ? list.get(index) : null;
    }
}
