/*
 * Models one set of a workout exercise: reps, weight, time in seconds, distance with its unit, and
 * record flags. workout_exercise_id links each set to its parent exercise, which loads its sets by
 * that column. setSummary turns one set into a short display string.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserWorkoutExerciseSetObject extends AppObject {

	@Column private int reps;
	@Column private double weight;
	@Column private long total_points;
	@Column private double total_weight;
	@Column private long time;
	@Column private double distance;
	@Column private String distance_measurement;
	@Column private int difficulty;
	@Column private long workout_exercise_id;
	@Column private boolean pr;
	@Column private boolean sr;

	public UserWorkoutExerciseSetObject() {}

	public UserWorkoutExerciseSetObject(JSONObject json) {
		super(json);
	}

	public int getReps() {
		return reps;
	}

	public double getWeight() {
		return weight;
	}

	public long getTime() {
		return time;
	}

	public long getTotal_points() {
		return total_points;
	}

	public double getTotal_weight() {
		return total_weight;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public long getWorkout_exercise_id() {
		return workout_exercise_id;
	}

	public double getDistance() {
		return distance;
	}

	public String getDistance_measurement() {
		return distance_measurement;
	}

	public boolean isPr() {
		return pr;
	}

	public boolean isSr() {
		return sr;
	}

	/**
	 * Builds the parts in a fixed order (reps, weight, time, distance) and adds only positive
	 * values. They are joined with " x ", so 10 reps at weight 20 gives "10 x " followed by the
	 * formatted weight and its unit.
	 */
	public String setSummary() {
		List summary = new ArrayList<>();

		// Reps are shown as a bare number with no unit word, unlike the exercise-level summary.
		if (reps > 0) summary.add("" + reps);
		if (weight > 0) {
			String str = MetricConversionStrategy.displayWeightValue(weight) + " " +
					MetricConversionStrategy.displayWeightUnit(weight);
			summary.add(str);
		}
		if (time > 0) {
			// Time is stored in seconds, and this long overload is given milliseconds, so 90
			// seconds is passed as 90000.
			String timeStr = DateUtils.getTimeString((time * 1000));
			summary.add(timeStr);
		}
		if (distance > 0) {
			String str = MetricConversionStrategy.displayDistanceValue(distance, distance_measurement) + " " +
					MetricConversionStrategy.displayDistanceUnit(distance_measurement);
			summary.add(str);
		}
		return StringUtils.join(summary, " x ");
	}
}
