/*
 * Scores one logged set from its recorded fields and the user's level.
 * getTotalPointsForExerciseSetForm picks scoring helpers by which fields the set holds, adds their
 * results and rounds the sum. Each helper reads a per-level rate from a table through
 * getMultiplier and multiplies by the rep count when there is more than one rep.
 */
package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

public class PointCalculationStrategy {
    /*
        Calculate points based on weight, distance, time, and level of user.
        Different exercise types have different points per field.
    */

    private static Number[] POINTS_PER_LB = {
            0.05f,
            0.1f,
            0.3f,
            0.6f,
            1.0f
    };

    /**
     * Like every rate table here, this one holds five entries indexed by levels 0 to 4, rising
     * with level; higher levels reuse the last entry.
     */
    private static Number[] POINTS_PER_REP = {
            0.5f,
            1.0f,
            3.0f,
            6.0f,
            10.0f
    };

    private static Number[] POINTS_PER_FOOT_DISTANCE_ONLY = {
            0.01136f,
            0.02272f,
            0.03788f,
            0.09470f,
            0.18939f
    };

    private static Number[] POINTS_PER_SECOND = {
            0.0167f,
            0.05f,
            0.1f,
            0.167f,
            0.417f
    };

    private static Number[] POINTS_PER_FOOT = {
            0.0013f,
            0.0026f,
            0.0043f,
            0.01076f,
            0.0215f
    };

    /**
     * level must be non-null and not negative, because getMultiplier unboxes it and uses it as an
     * array index.
     */
    public static long getTotalPointsForExerciseSetForm(UserWorkoutBlockExerciseSetForm workoutBlockExerciseSetForm, Long level) {
        double pointScore = 0.0d;
        Boolean successful = true;

        // Reps-only scoring applies only when reps is the sole field. Any other mix goes through
        // the branches below, whose points add up.
        if (successful && workoutBlockExerciseSetForm.getFields().size() == 1 && workoutBlockExerciseSetForm.getFields().contains("reps")) {
            // reps only
            pointScore += pointsForReps(workoutBlockExerciseSetForm.getRepNumber(), level);
        } else {
            // weight
            if (successful && workoutBlockExerciseSetForm.getFields().contains("weight")) {
                pointScore += pointsForWeight(workoutBlockExerciseSetForm.getWeight(), workoutBlockExerciseSetForm.getRepNumber(), level);
            }

            // distance
            if (successful && workoutBlockExerciseSetForm.getFields().contains("distance") && (!workoutBlockExerciseSetForm.getFields().contains("time") || workoutBlockExerciseSetForm.getTime() < 1)) {
                // A time strictly between 0 and 1 takes both this branch and the combined one
                // below. There it truncates to 0 seconds, so the combined branch adds nothing.
                pointScore += pointsForDistance(workoutBlockExerciseSetForm.getDistance(), workoutBlockExerciseSetForm.getRepNumber(), level);
            }

            // time
            if (successful && !workoutBlockExerciseSetForm.getFields().contains("distance") && workoutBlockExerciseSetForm.getFields().contains("time")) {

                pointScore += pointsForTime(new Double(workoutBlockExerciseSetForm.getTime()).intValue(), workoutBlockExerciseSetForm.getRepNumber(), level);
            }

            // distance and time
            if (successful && (workoutBlockExerciseSetForm.getFields().contains("distance") && workoutBlockExerciseSetForm.getFields().contains("time")) && workoutBlockExerciseSetForm.getTime() > 0) {
                pointScore += pointsForTime(new Double(workoutBlockExerciseSetForm.getTime()).intValue(), workoutBlockExerciseSetForm.getDistance(), workoutBlockExerciseSetForm.getRepNumber(), level);
            }
        }

        if (successful) {
            return Math.round(pointScore);
        } else {
            return 0;
        }
    }

    private static double pointsForReps(Integer repNumber, Long level) {
        // Each whole block of 20 reps adds 10 points through integer division. For example, level
        // 1 with 25 reps gives 1.0 * 25 + 1 * 10 = 35.
        double pointScoreForReps = getMultiplier(POINTS_PER_REP, level) * repNumber + (repNumber / 20) * 10;
        return pointScoreForReps;
    }

    private static double pointsForWeight(Double weight, Integer repNumber, Long level) {
        // For example, level 2 with 100 lb and 5 reps gives 0.3 * 100 = 30, plus a bonus of 5 +
        // (50 / 25) * 3 = 11, for 41. Times 5 reps, that is about 205.
        double pointScoreForWeight = getMultiplier(POINTS_PER_LB, level) * weight;
        // Bonus points for weights over 50 lbs
        if (weight > 50) {
            pointScoreForWeight += 5 + ((weight - 50) / 25) * 3;
        }

        //Multiply by Reps
        if (repNumber > 1) {
            // Zero or one rep leaves the score unchanged rather than zeroing it; the other helpers
            // follow the same rule.
            pointScoreForWeight *= repNumber;
        }

        return pointScoreForWeight;
    }

    private static double pointsForDistance(Double distance, Integer repNumber, Long level) {
        // For example, level 0 over one mile (5280 ft) gives 0.01136 * 5280, roughly 60 points.
        double pointScoreForDistance = getMultiplier(POINTS_PER_FOOT_DISTANCE_ONLY, level) * distance;

        if (repNumber > 1) {
            pointScoreForDistance *= repNumber;
        }

        return pointScoreForDistance;
    }

    private static double pointsForTime(Integer time, Integer repNumber, Long level) {
        // Adds 10 points per minute on top of the per-second rate. For example, level 0 for 120 s
        // gives 0.0167 * 120 + 20, about 22.
        double pointScoreForTime = getMultiplier(POINTS_PER_SECOND, level) * time + (time / 60.0) * 10;

        if (repNumber > 1) {
            pointScoreForTime *= repNumber;
        }

        return pointScoreForTime;
    }

    private static double pointsForTime(Integer time, Double distance, Integer repNumber, Long level) {
        double pointScoreForTime = 0;
        double speed = 0;
        // Speed is in feet per second, so the score grows with distance squared over time. A zero
        // time leaves speed at 0, and the score is then 0.
        if (time > 0) {
            speed = distance / time;
        }

        // For example, level 4 over 1000 ft in 100 s gives speed 10, so 0.0215 * 1000 * 10, about
        // 215.
        pointScoreForTime = getMultiplier(POINTS_PER_FOOT, level) * distance * speed;

        if (repNumber > 1) {
            pointScoreForTime *= repNumber;
        }

        return pointScoreForTime;
    }

    private static double getMultiplier(Number[] pointMapping, Long level) {
        // Levels above the table use the highest entry
        Long safeMappedLevel = level;
        // For example, level 7 against a five-entry table maps to index 4.
        if (level >= pointMapping.length) safeMappedLevel = new Long(pointMapping.length - 1);
        return pointMapping[safeMappedLevel.intValue()].doubleValue();
    }
}
