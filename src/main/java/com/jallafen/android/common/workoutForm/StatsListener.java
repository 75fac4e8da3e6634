package com.jallafen.android.common.workoutForm;

/**
 * Told by CurrentWorkoutForm to recompute the shown totals of the workout being logged.
 */
public interface StatsListener {
    /**
     * No values are passed; the listener recomputes the totals itself.
     */
    void updateLogStats();
}
