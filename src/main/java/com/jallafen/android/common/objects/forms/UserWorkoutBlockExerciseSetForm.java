/*
 * Holds the values of one logged exercise set (reps, weight, time, distance and its unit) and
 * turns them into summary strings, JSON and a points total. It is built empty, from a Bundle
 * through PowerInflater.loadBundle followed by a per-rep weight derivation, or from a stored
 * UserWorkoutBlockExerciseSet. The fields list decides which measures the summary methods include.
 * currentDistanceUnitType is shared state: the summary, extraction and display methods read it,
 * and the switch methods cycle it. clone makes a deep copy by writing the object to a byte stream
 * and reading it back.
 */
package com.jallafen.android.common.objects.forms;

import android.os.Bundle;
import android.util.Log;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.formstrategies.PointCalculationStrategy;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Joiner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serializable is what clone relies on, so every object reachable from these fields must be
 * serializable as well, or clone logs the exception and returns null.
 */
@Ignore
public class UserWorkoutBlockExerciseSetForm implements Serializable {
	@PIArg
	private double total_weight;
	@PIArg
	private double time;
	@PIArg
	private double distance;

	private String id;
	/**
	 * setRepNumber does not touch repDisplay. setSummary prints repNumber while suggestionSummary
	 * prints repDisplay, so callers changing reps should set both.
	 */
	private Integer repNumber = 0;
	private String repDisplay = "0";
	private double weight;
	private long hours;
	private long minutes;
	private long secs;
	private int number;
	
	private long points;
	private boolean isPr;
	private boolean isSr;
	private boolean didLogTime = false;
	private Long exerciseSetNum;
	private Long exerciseSetRestTime;
	private UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus mStatus = UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.NOT_STARTED;

	/**
	 * Holds entries such as "reps", "weight", "time" and "distance", which pick the segments the
	 * summary methods emit. An empty list gives an empty summary.
	 */
	private List<String> fields = new ArrayList<>();

	/**
	 * The switch and extraction methods only recognise "miles", "yards" and "feet". Any other
	 * value is left unchanged by the switch methods and makes extraction return the parsed number
	 * unscaled.
	 */
	private String currentDistanceUnitType = "miles";

	public UserWorkoutBlockExerciseSetForm() {
	}

	public UserWorkoutBlockExerciseSetForm(Bundle bundle) {
		PowerInflater.loadBundle(this, bundle);
		// Dividing by 1 when there are no reps keeps weight equal to total_weight instead of
		// producing infinity or NaN. For example, total_weight 100 with 5 reps gives 20, and with
		// 0 reps gives 100.
		weight = total_weight / (repNumber == 0 ? 1 : repNumber);
	}

	public UserWorkoutBlockExerciseSetForm(UserWorkoutBlockExerciseSet fromExSet) {
		repNumber = fromExSet.getReps().intValue();
		repDisplay = "" + repNumber;
		weight = fromExSet.getWeight();
		time = fromExSet.getTime().longValue();
		distance = fromExSet.getDistance();
		// Converts the model's index into a set number counting from 1, so index 0 becomes set 1.
		exerciseSetNum = fromExSet.getIndex() + 1L;
		currentDistanceUnitType = fromExSet.getDistanceMeasurement();
		points = 0L;
		fields = fromExSet.getFields();
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public Integer getRepNumber() {
		return repNumber;
	}

	public String getRepDisplay() {
		return repDisplay;
	}

	public void setRepNumber(Integer repNumber) {
		this.repNumber = repNumber;
	}

	public void setRepDisplay(String dis) {
		repDisplay = dis;
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public double getDistance() {
		// Rounding happens only on read, half-up to two places. The stored distance keeps full
		// precision, and that unrounded value is what the summaries, JSON and equals use. new
		// BigDecimal(double) takes the exact binary value, so 2.675 reads back as 2.67, not 2.68.
		BigDecimal bd = new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}

	public long getPoints() {
		return points;
	}

	public boolean isPr() {
		return isPr;
	}

	public boolean isSr() {
		return isSr;
	}
	
	public boolean getDidLogTime() {
		return didLogTime;
	}
	
	public void setDidLogTime(boolean didLogTime) {
		this.didLogTime = didLogTime;
	}

	public void setId(String iden) {
		id = iden;
	}

	public String getId() {
		return id;
	}

	public void setExerciseSetNum(Long i) {
		exerciseSetNum = i;
	}

	public Long getExerciseSetNum() {
		return exerciseSetNum;
	}

	public Long getExerciseSetRestTime() {
		return exerciseSetRestTime;
	}

	public void setExerciseSetRestTime(Long time) {
		exerciseSetRestTime = time;
	}
	public List<String> getFields() {
		return fields;
	}
	
	public void setFields(List<String> f) {
		fields = f;
	}

	public void setCurrentDistanceUnitType(String currentDistanceUnitType) {
		this.currentDistanceUnitType = currentDistanceUnitType;
	}
	public String getCurrentDistanceUnitType() {
		return currentDistanceUnitType;
	}

	/**
	 * repDisplay, fields, currentDistanceUnitType and exerciseSetRestTime take no part in the
	 * comparison, so two forms that differ only in those count as equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final UserWorkoutBlockExerciseSetForm that = (UserWorkoutBlockExerciseSetForm) o;

		if (exerciseSetNum != null ? !exerciseSetNum.equals(that.exerciseSetNum) : that.exerciseSetNum != null) return false;
		if (Double.compare(that.distance, distance) != 0) return false;
		if (hours != that.hours) return false;
		if (isPr != that.isPr) return false;
		if (isSr != that.isSr) return false;
		if (minutes != that.minutes) return false;
		if (didLogTime != that.didLogTime) return false;
		if (number != that.number) return false;
		if (points != that.points) return false;
		if (repNumber != null ? !repNumber.equals(that.repNumber) : that.repNumber != null) return false;
		if (secs != that.secs) return false;
		if (Double.compare(that.time, time) != 0) return false;
		if (Double.compare(that.total_weight, total_weight) != 0) return false;
		if (weight != that.weight) return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		return mStatus == that.mStatus;

	}

	/**
	 * Only uses fields that equals also compares, so any two forms that are equal get the same
	 * hash.
	 */
	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + repNumber;
		long temp;
		temp = Double.doubleToLongBits(weight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(total_weight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(time);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (hours ^ (hours >>> 32));
		result = 31 * result + (int) (minutes ^ (minutes >>> 32));
		result = 31 * result + (int) (secs ^ (secs >>> 32));
		result = 31 * result + number;
		temp = Double.doubleToLongBits(distance);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (points ^ (points >>> 32));
		result = 31 * result + (isPr ? 1 : 0);
		result = 31 * result + (isSr ? 1 : 0);

		return result;
	}

	/**
	 * Emits segments in the fixed order reps, weight, time, distance, joined by " x ". Zero values
	 * are kept here, unlike in suggestionSummary. For example, fields [reps, weight] with 10 reps
	 * gives "10 x " followed by the formatted weight and unit.
	 */
	public String setSummary() {
		List<String> segments = new ArrayList<>();
		if (fields.contains("reps")) {
			segments.add("" + repNumber);
		}
		if (fields.contains("weight")) {
			String weightstr = MetricConversionStrategy.displayWeightValue(weight) + " " + MetricConversionStrategy.displayWeightUnit(weight);
			segments.add(weightstr);
		}
		if (fields.contains("time")) {
			segments.add(DateUtils.getTimeString(time));
		}
		if (fields.contains("distance")) {
			String displayvalue = MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType);
			String displayunit = MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType);
			String string = displayvalue + " " + displayunit;
			segments.add(string);
		}
		return StringUtils.join(segments, " x ");
	}

	/**
	 * Adds a measure only when it is listed in fields and its value is positive. Reps are shown
	 * through repDisplay, not repNumber.
	 */
	public String suggestionSummary() {
		List<String> values = new ArrayList<>();
		if (fields.contains("reps") && repNumber != null && repNumber > 0) {
			values.add(repDisplay);
		}
		if (fields.contains("weight") && weight > 0) {
			values.add(MetricConversionStrategy.displayWeightValue(weight) + " " + MetricConversionStrategy.displayWeightUnit(weight));
		}
		if (fields.contains("time") && time > 0) {
			Double d = new Double(time);
			values.add(DateUtils.getTimeString(d));
		}
		if (fields.contains("distance") && distance > 0) {
			values.add(MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType) + " " + MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType));
		}

		// Drops empty strings and nulls coming from the formatters. Guava's Joiner throws
		// NullPointerException on null elements, and empty strings would leave a dangling " x ".
		values.removeAll(Arrays.asList("", null));

		return Joiner.on(" x ").join(values);
	}

	/**
	 * Compares raw stored values exactly, so a distance of 3.141 does not match 3.14 even though
	 * getDistance shows both as 3.14. A null repNumber or null fields on this side skips that
	 * check. suggestion must be non-null.
	 */
	public Boolean isEqualToSuggestion(UserWorkoutBlockExerciseSetForm suggestion) {
		if (repNumber != null && !repNumber.equals(suggestion.repNumber)) {
			return false;
		}
		if (weight != suggestion.weight) {
			return false;
		}
		if (time != suggestion.time) {
			return false;
		}
		if (distance != suggestion.distance) {
			return false;
		}
		if (fields != null && !fields.equals(suggestion.fields)) {
			return false;
		}
		return true;
	}

	/**
	 * The choice between metric and imperial is made from UserInfoCache.usesMetric on every call,
	 * so the same text can convert differently if that setting changes.
	 */
	public Double extractFromDisplayDistance(String displayValue) {
		if (UserInfoCache.usesMetric()) {
			return extractFromDisplayDistanceMetric(displayValue);
		} else {
			return extractFromDisplayDistanceImperial(displayValue);
		}
	}

	/**
	 * Commas are stripped before parsing, so "1,250.5" parses as 1250.5. Text that fails to parse,
	 * including null, leaves the value at 0.0 because the exception is swallowed. The number is
	 * then multiplied by the MetricConversionStrategy factor chosen by the current unit.
	 */
	public Double extractFromDisplayDistanceMetric(String displayValue) {
		Double value = 0.0;
		try {
			value = Double.valueOf(displayValue.replaceAll(",", ""));
		} catch (Exception e) {
		}
		if (currentDistanceUnitType.equals("miles")) {
			value = value * MetricConversionStrategy.ConversionStrategy_FtInKm;
		} else if (currentDistanceUnitType.equals("yards")) {
			value = value * MetricConversionStrategy.ConversionStrategy_FtInM;
		} else if (currentDistanceUnitType.equals("feet")) {
			value = value * MetricConversionStrategy.ConversionStrategy_FtInM;
		}
		return value;
	}

	public Double extractFromDisplayDistanceImperial(String displayValue) {
		Double value = 0.0;
		try {
			value = Double.valueOf(displayValue.replaceAll(",", ""));
		} catch (Exception e) {
		}
		// Feet entries come back unchanged; miles and yards are multiplied by their
		// MetricConversionStrategy factors.
		if (currentDistanceUnitType.equals("miles")) {
			value = value * MetricConversionStrategy.ConversionStrategy_FtInMi;
		} else if (currentDistanceUnitType.equals("yards")) {
			value = value * MetricConversionStrategy.ConversionStrategy_FtInYd;
		} else if (currentDistanceUnitType.equals("feet")) {
			value = value * 1;
		}
		return value;
	}

	public void switchCurrentDistanceUnitType() {
		if (UserInfoCache.usesMetric()) {
			switchCurrentDistanceUnitTypeMetric();
		} else {
			switchCurrentDistanceUnitTypeImperial();
		}
	}

	/**
	 * In metric mode the cycle is miles to feet to miles. Yards goes to miles and is never reached
	 * again from this cycle.
	 */
	public void switchCurrentDistanceUnitTypeMetric() {
		if (currentDistanceUnitType.equals("miles")) {
			currentDistanceUnitType = "feet";
		} else if (currentDistanceUnitType.equals("yards")) {
			currentDistanceUnitType = "miles";
		} else if (currentDistanceUnitType.equals("feet")) {
			currentDistanceUnitType = "miles";
		}
	}

	/**
	 * In imperial mode the cycle is miles to yards to feet and back to miles. Three calls return
	 * to the starting unit.
	 */
	public void switchCurrentDistanceUnitTypeImperial() {
		if (currentDistanceUnitType.equals("miles")) {
			currentDistanceUnitType = "yards";
		} else if (currentDistanceUnitType.equals("yards")) {
			currentDistanceUnitType = "feet";
		} else if (currentDistanceUnitType.equals("feet")) {
			currentDistanceUnitType = "miles";
		}
	}

	public String displayDistanceValue() {
		return MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType);
	}

	public String displayDistanceUnit() {
		return MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType);
	}

	/**
	 * points stays 0 from the model constructor until this runs. equals and hashCode include
	 * points, so recalculating can change equality.
	 */
	public void calculateTotals(Long planExerciseId) {
		points = PointCalculationStrategy.getTotalPointsForExerciseSetForm(this, planExerciseId);
	}

	/**
	 * Serialization round-trip gives a deep copy without Object.clone, so Cloneable is not needed.
	 * Any failure is logged and null is returned, so callers must check for null.
	 */
	@Override
	public UserWorkoutBlockExerciseSetForm clone() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);   // serialize this form
			// read it back as a deep copy
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			return (UserWorkoutBlockExerciseSetForm) ois.readObject();
		} catch (Exception e) {
			Log.e("", "" + e.getMessage());
			Log.e("", "" + Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Sends the per-rep weight, not total_weight, and the unrounded distance, with the unit under
	 * "distance_measurement". id, fields and points are not included.
	 */
	public JSON toJSON() {
		JSONObject json = new JSONObject();
		json.put("reps", repNumber);
		json.put("weight", weight);
		json.put("distance", distance);
		json.put("time", time);
		json.put("distance_measurement", currentDistanceUnitType);
		return json;
	}
}
