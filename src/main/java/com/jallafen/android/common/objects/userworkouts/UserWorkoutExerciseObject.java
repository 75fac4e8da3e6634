/*
 * Models one exercise inside a logged workout: persisted totals, timing and flags, plus the sets
 * done for it. When JSON is parsed, the static handler turns the "workout_exercise_sets" array
 * into set objects and queues them for background saving. Otherwise workoutExerciseSetObjects
 * loads the sets by their workout_exercise_id and caches them in the same field. exerciseSummary
 * walks those sets to build one display line of reps, weight, time and distance. compareTo orders
 * exercises by sort_order.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.ListUtils;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldHandler;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserWorkoutExerciseObject extends AppObject {

	@Column
	private long exercise_id;
	@Column
	private long time;
	@Column
	private double distance;

	@Column private String difficulty;
	@Column private String ex_type;
	@Column private long sort_order;
	@Column private long rest;
	@Column private boolean superset;
	@Column private long workout_id;
	@Column private long total_points;
	@Column private double total_weight;
	@Column private int total_reps;
	@Column private long total_time;
	@Column private int total_calories;
	@Column private String notes;

	/**
	 * Not a column. It is filled either by the parse handler below or lazily by
	 * workoutExerciseSetObjects, and later calls reuse whatever it holds.
	 */
	private List<UserWorkoutExerciseSetObject> workout_exercise_sets;

    static {
        // Registered once per class load, so it applies to every parse of this type. The sets are
        // queued with addAllInBackground before the list is returned, so the object in memory and
        // the stored rows come from the same parsed list.
        ClassFieldMap.putHandler(UserWorkoutExerciseObject.class, "workout_exercise_sets", new FieldHandler<JSONArray, List<UserWorkoutExerciseSetObject>>() {
            @Override
            public List<UserWorkoutExerciseSetObject> handleData(JSONArray jsonData) {
                List<UserWorkoutExerciseSetObject> list = ListUtils.getListFromJson(UserWorkoutExerciseSetObject.class, jsonData,
                        new ArrayList<UserWorkoutExerciseSetObject>());
                SingleDBManager.getSharedInstance().addAllInBackground(list);
                return list;
            }
        });
    }
	public List<UserWorkoutExerciseSetObject> workoutExerciseSetObjects() {
		// Only a null field triggers the query. A list that is already set, even an empty one, is
		// returned as is, so sets loaded from JSON are never replaced by a database read.
		if (workout_exercise_sets == null) {
			workout_exercise_sets = getManyFromCurrentUid(UserWorkoutExerciseSetObject.class, "workout_exercise_id");
		}
		return workout_exercise_sets;
	}

	@Column private boolean pr;
	@Column private boolean sr;
	@Column private int hours;
	@Column private int minutes;
	@Column private int seconds;
	@Column private long created_at;
	@Column private long updated_at;
	@Column private ArrayList<String> fields;

	public UserWorkoutExerciseObject() {
	}

    public UserWorkoutExerciseObject(JSONObject json) {
        processJson(json);
    }

    @Override
    public int compareTo(AppObject appObject) {
        // Two exercises are ordered by sort_order, so 2 sorts before 5. Against any other
        // AppObject the superclass ordering is used, so mixed lists still have a defined
        // comparison.
        if (appObject instanceof UserWorkoutExerciseObject) {
            return Long.valueOf(sort_order).compareTo(((UserWorkoutExerciseObject) appObject).sort_order);
        } else {
            return super.compareTo(appObject);
        }
    }

	public long getExercise_id() {
		return exercise_id;
	}

	public long getTime() {
		return time;
	}

	public double getDistance() {
		return distance;
	}

	public String getDifficulty() {
		return difficulty;
	}

	public long getSort_order() {
		return sort_order;
	}

	public long getRest() {
		return rest;
	}

	public boolean isSuperSet() {
		return superset;
	}

	public long getWorkout_id() {
		return workout_id;
	}

	public long getTotal_points() {
		return total_points;
	}

	public double getTotal_weight() {
		return total_weight;
	}

	public int getTotal_reps() {
		return total_reps;
	}

	public long getTotal_time() {
		return total_time;
	}

	public int getTotal_calories() {
		return total_calories;
	}

	public String getNotes() {
		return notes;
	}


    @Override
    public String getName() {
        // Returns the name inherited from AppObject; this class declares no name column of its
        // own.
        return name;
    }

    public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}

	public boolean isPr() {
		return pr;
	}

	public boolean isSr() {
		return sr;
	}

	public ArrayList<String> getFields() {
		return fields;
	}

	public long getCreated_at() {
		return created_at;
	}

	public long getUpdated_at() {
		return updated_at;
	}

	public String exerciseSummary() {
		// The accumulators are boxed, so each += unboxes, adds and reboxes. The totals start at
		// zero, which means a set list with no sets adds nothing to the summary.
		Integer totalReps = 0;
		Double totalWeight = 0.0;
		Double totalTime = 0.0;
		Double totalDistance = 0.0;
		String measurement = "";

		// This guard calls the lazy loader. The loop below calls it again and gets the cached list
		// unless the load gave null, in which case this branch has already returned.
		if (workoutExerciseSetObjects() == null) {
			return "";
		}

		for (UserWorkoutExerciseSetObject set : workoutExerciseSetObjects()) {
			// Overwritten on every pass, so the combined distance is formatted in the last set's
			// unit.
			measurement = set.getDistance_measurement();

			Integer reps = set.getReps();
			Double weight = set.getWeight();
			// Adding 0.0 widens the long seconds value to a double so it fits the Double
			// accumulator.
			Double time = set.getTime() + 0.0;
			Double distance = set.getDistance();

			// sets without reps still count once
			Integer multiplier = reps > 0 ? reps : 1;
			// Reps are summed raw, but weight, time and distance are scaled by the multiplier. For
			// example, sets (10 reps, 20 weight) and (0 reps, 30 s) give 10 reps, 200 weight and
			// 30 s.
			totalReps += reps;
			totalWeight += multiplier * weight;
			totalTime += multiplier * time;
			totalDistance += multiplier * distance;
		}

		List<String> summary = new ArrayList<>();

		if (totalReps > 0) {
			String str = "" + totalReps;
			// Exactly one rep uses the singular "rep"; any larger count uses "reps".
			str += " " + (totalReps > 1 ? "reps" : "rep");
			summary.add(str);
		}
		if (totalWeight > 0) {
			String str = MetricConversionStrategy.displayWeightValue(totalWeight) + " " +
					MetricConversionStrategy.displayWeightUnit(totalWeight);
			summary.add(str);
		}
		if (totalTime > 0) {
			// The total time is in seconds; getTimeString's Double overload scales it to
			// milliseconds, as setSummary does by hand before calling the long one.
			String str = DateUtils.getTimeString(totalTime);
			summary.add(str);
		}
		// Only positive totals produce a part, so an exercise with nothing logged gives an empty
		// list to join.
		if (totalDistance > 0) {
			String str = MetricConversionStrategy.displayDistanceValue(totalDistance, measurement) + " " + MetricConversionStrategy.displayDistanceUnit(measurement);
			summary.add(str);
		}
		// Parts are separated by a single space, for example "10 reps 200 kg", using whatever unit
		// MetricConversionStrategy reports.
		return StringUtils.join(summary, " ");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// AppObject's equality must hold first; only then are this class's columns and the set
		// list compared.
		if (!super.equals(o)) return false;

		UserWorkoutExerciseObject that = (UserWorkoutExerciseObject) o;

		if (exercise_id != that.exercise_id) return false;
		if (time != that.time) return false;
		if (distance != that.distance) return false;
		if (sort_order != that.sort_order) return false;
		if (rest != that.rest) return false;
		if (superset != that.superset) return false;
		if (workout_id != that.workout_id) return false;
		if (total_points != that.total_points) return false;
		if (total_weight != that.total_weight) return false;
		if (total_reps != that.total_reps) return false;
		if (total_time != that.total_time) return false;
		if (total_calories != that.total_calories) return false;
		if (pr != that.pr) return false;
		if (sr != that.sr) return false;
		if (hours != that.hours) return false;
		if (minutes != that.minutes) return false;
		if (seconds != that.seconds) return false;
		if (created_at != that.created_at) return false;
		if (updated_at != that.updated_at) return false;
		if (difficulty != null ? !difficulty.equals(that.difficulty) : that.difficulty != null)
			return false;
		if (notes != null ? !notes.equals(that.notes) : that.notes != null) return false;
		if (fields != null ? !fields.equals(that.fields) : that.fields != null) return false;
		// The set list takes part in equality. A loaded list can therefore make two otherwise
		// equal exercises unequal.
		return workout_exercise_sets != null ? workout_exercise_sets.equals(that.workout_exercise_sets) : that.workout_exercise_sets == null;

	}

	@Override
	public int hashCode() {
		// Hashes the columns compared in equals but leaves out the set list. This is allowed
		// because equals only adds conditions, so equal objects still get equal hashes.
		int result = super.hashCode();
		result = 31 * result + (int) (exercise_id ^ (exercise_id >>> 32));
		result = 31 * result + (int) (time ^ (time >>> 32));
		long temp;
		temp = Double.doubleToLongBits(distance);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (difficulty != null ? difficulty.hashCode() : 0);
		result = 31 * result + (int) (sort_order ^ (sort_order >>> 32));
		result = 31 * result + (int) (rest ^ (rest >>> 32));
		result = 31 * result + (superset ? 1 : 0);
		result = 31 * result + (int) (workout_id ^ (workout_id >>> 32));
		result = 31 * result + (int) (total_points ^ (total_points >>> 32));
		temp = Double.doubleToLongBits(total_weight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + total_reps;
		result = 31 * result + (int) (total_time ^ (total_time >>> 32));
		result = 31 * result + total_calories;
		result = 31 * result + (notes != null ? notes.hashCode() : 0);
		result = 31 * result + hours;
		result = 31 * result + minutes;
		result = 31 * result + seconds;
		result = 31 * result + (pr ? 1 : 0);
		result = 31 * result + (sr ? 1 : 0);
		result = 31 * result + (int) (created_at ^ (created_at >>> 32));
		result = 31 * result + (int) (updated_at ^ (updated_at >>> 32));
		result = 31 * result + (fields != null ? fields.hashCode() : 0);
		return result;
	}
}
