/*
 * Estimates the minutes needed to finish an exercise from its sets and converts them to calories
 * at 8 per minute.
 */
package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

public class CalorieStrategy {

  private static final int TIME_PER_SET_WEIGHT = 60;
  private static final int TIME_PER_SET_REPS_ONLY = 30;

  public static int getCaloriesForExerciseForm(UserWorkoutBlockExerciseForm exerciseForm) {
    double time = getTotalTimeToCompletionForExerciseForm(exerciseForm) * 8;
    return (int) Math.round(time);
  }

  public static double getTotalTimeToCompletionForExerciseForm(
      UserWorkoutBlockExerciseForm exerciseForm) {
    double totalTime = 0.0;

    Integer averageRepTime = exerciseForm.getExerciseAverageRepTime();

    // Each set counts once, by the first of time, distance, weight or reps that is positive; a set
    // with none of them adds nothing. averageRepTime must be non-null whenever a weight or reps
    // set is reached, because it is unboxed there.
    for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()) {
      if (setForm.getTime() > 0) {
        totalTime += setForm.getTime();
      } else if (setForm.getDistance() > 0) {
        // Assumes a pace of 10 minutes per mile.
        totalTime += (setForm.getDistance() / MetricConversionStrategy.ConversionStrategy_FtInMi) * 600.0;
      } else if (setForm.getWeight() > 0) {
        totalTime += TIME_PER_SET_WEIGHT + (averageRepTime * setForm.getRepNumber());
      } else if (setForm.getRepNumber() > 0) {
        totalTime += TIME_PER_SET_REPS_ONLY + (averageRepTime * setForm.getRepNumber());
      }
    }

    // Converts seconds to minutes. For example, a 10560 ft set (1200 s) plus 10 weighted reps at 3
    // s each (60 + 30 = 90 s) totals 1290 s. That is 21.5 minutes, or 172 calories.
    return totalTime / 60.0;
  }

}
