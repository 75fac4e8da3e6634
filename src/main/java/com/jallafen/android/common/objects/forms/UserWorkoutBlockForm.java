/*
 * Holds one workout block (name, time, rounds and block type) together with its ordered list of
 * exercise forms. A block is built from either a plan block or a user block, with each exercise's
 * details looked up by id. Callers can append exercises, keep only forms with a given completion
 * status, fill in difficulty levels, align view counts, build a one-line summary and produce JSON
 * with nested exercise JSON. clone deep-copies the block, including its exercises, by
 * serialization.
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Defaults give an empty "normal" block with zero time and rounds, so blockSummary on a fresh form
 * returns "".
 */
public class UserWorkoutBlockForm implements Serializable {
	protected Long time = 0L;
	protected Long rounds = 0L;
	protected String name = "";
	protected String blockType = "normal";
	protected List<UserWorkoutBlockExerciseForm> exercises = new ArrayList<>();

	public UserWorkoutBlockForm() {
	}

	public UserWorkoutBlockForm(PlanWorkoutBlock fromBlock, List<Exercise> exercises, Map<Long, UserWorkoutBlockExercise> previousWorkouts) {
		time = fromBlock.getTime();
		rounds = fromBlock.getRounds();
		name = fromBlock.getName();
		blockType = fromBlock.getBlockType();

		// Indexes the details by id so each block exercise needs one lookup. With duplicate ids
		// the last one wins. An id missing from the list hands null details to the exercise form
		// constructor.
		Map<Long, Exercise> allExercisesMap = new HashMap<>();
		for (Exercise exercise : exercises) {
			allExercisesMap.put(exercise.getExerciseId(), exercise);
		}
		this.exercises = new ArrayList<>();
		// Exercise forms are created in the block's own order, which blockStates later uses for
		// FIRST and LAST.
		for (PlanWorkoutBlockExercise planBlockEx : fromBlock.getExercises()) {
			Exercise exdetails = allExercisesMap.get(planBlockEx.getExerciseId());
			UserWorkoutBlockExerciseForm wbef = new UserWorkoutBlockExerciseForm(planBlockEx, exdetails, previousWorkouts);
			this.exercises.add(wbef);
		}
	}

	public UserWorkoutBlockForm(UserWorkoutBlock fromBlock, List<Exercise> exercises, Map<Long, UserWorkoutBlockExercise> previousWorkouts) {
		time = fromBlock.getTime();
		rounds = fromBlock.getRounds();
		name = fromBlock.getName();
		blockType = fromBlock.getBlockType();

		// Same id lookup as the plan constructor, here applied to a user block's saved exercises.
		Map<Long, Exercise> allExercisesMap = new HashMap<>();
		for (Exercise exercise : exercises) {
			allExercisesMap.put(exercise.getExerciseId(), exercise);
		}
		this.exercises = new ArrayList<>();
		for (UserWorkoutBlockExercise planBlockEx : fromBlock.getExercises()) {
			Exercise exdetails = allExercisesMap.get(planBlockEx.getExerciseId());
			UserWorkoutBlockExerciseForm wbef = new UserWorkoutBlockExerciseForm(planBlockEx, exdetails, previousWorkouts);
			this.exercises.add(wbef);
		}
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public Long getRounds() {
		return rounds;
	}

	public void setRounds(Long rounds) {
		this.rounds = rounds;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBlockType() {
		return blockType;
	}

	public void setBlockType(String blockType) {
		this.blockType = blockType;
	}

	/**
	 * Returns the live list, so changes made by the caller change this block and its JSON.
	 */
	public List<UserWorkoutBlockExerciseForm> getExercises() {
		return exercises;
	}

	/**
	 * The set removes duplicates across main and alternate exercises. Because it is a HashSet, the
	 * order of the returned list is not defined.
	 */
	public List<Long> allExerciseIds() {
		HashSet<Long> allids = new HashSet<Long>();
		for (UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm : exercises) {
			allids.add(userWorkoutBlockExerciseForm.getExerciseId());
			for (AltExercise altEx : userWorkoutBlockExerciseForm.getAllAlternateExercises()) {
				allids.add(altEx.getExerciseId());
			}
		}
		return new ArrayList<Long>(allids);
	}
	
	/**
	 * Matches by identity (==), so an equal but distinct copy gets neither FIRST nor LAST. A
	 * one-exercise block gets both. An empty list throws IndexOutOfBoundsException from get(0).
	 */
	public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(UserWorkoutBlockExerciseForm exercise) {
		EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);
		
		if (exercises != null && exercise == exercises.get(0)) {
			states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);
		}
		
		if (exercises != null && exercise == exercises.get(exercises.size()-1)) {
			states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);
		}

		return states;
	}

	public void addExercises(List<Exercise> newExercises, Map<Long, UserWorkoutBlockExercise> previousWorkouts) {
		for (Exercise exercise : newExercises) {
			UserWorkoutBlockExerciseForm wbef = new UserWorkoutBlockExerciseForm(exercise, previousWorkouts);
			// New exercises go to the end of the list with the difficulty level copied straight
			// from the Exercise.
			wbef.difficultyLevelId = exercise.getDifficultyLevelId();
			exercises.add(wbef);
		}
	}

	/**
	 * Matches are collected first and removed afterwards, because removing while iterating the
	 * same list would throw ConcurrentModificationException.
	 */
	public void removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus status) {
		List<UserWorkoutBlockExerciseForm> removeThese = new ArrayList<>();
		for (UserWorkoutBlockExerciseForm exform : exercises) {
			if (!(exform.formStatus() == status)) {
				removeThese.add(exform);
			}
		}
		exercises.removeAll(removeThese);
	}

	public void fillExercises(Map<Long, Exercise> allExercisesMap) {
		for (UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm : exercises) {
			// allExercisesMap must hold every exercise id in the block, or the lookup returns null
			// and the chained call throws.
			userWorkoutBlockExerciseForm.difficultyLevelId = allExercisesMap.get(userWorkoutBlockExerciseForm.getExerciseId()).getDifficultyLevelId();
		}
	}

	/**
	 * Two passes: the first finds the largest count, the second writes it to every exercise.
	 * Counts 1, 3 and 2 all become 3. The running value starts at 0, so an empty list changes
	 * nothing.
	 */
	public void updateBlockViewCounts() {
		Integer blockviewcount = 0;
		for (UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm : exercises) {
			blockviewcount = Math.max(blockviewcount, userWorkoutBlockExerciseForm.getBlockViewCount());
		}
		for (UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm : exercises) {
			userWorkoutBlockExerciseForm.setBlockViewCount(blockviewcount);
		}
	}

	/**
	 * For example, name "Morning Conditioning" with rounds 3 and time 60 gives "Morning Conditi…:
	 * 3 rds @ " plus getTimerTime(60000) plus "ea". With one round it uses "rd" and no "ea". With
	 * only time set it gives "Max circuits for ..." instead. With neither set it returns just the
	 * name, with no colon. rounds and time are unboxed, so null values throw.
	 */
	public String blockSummary() {

		String cleanname = name;
		if (cleanname != null && cleanname.length() > 15) {
			cleanname = cleanname.substring(0, 15) + "…";
		}

		String summary = "";

		if (cleanname != null && cleanname.length() > 0) {
			summary += cleanname;
			if (rounds > 0 || time > 0) {
				summary += ": ";
			}
		}

		String timestring = DateUtils.getTimerTime(time * 1000L);
		String roundsInterval = "";
		String roundsString = "";
		if (rounds == 1) {
			roundsString = "rd";
		} else {
			roundsString = "rds";
		}
		if (rounds > 1) {
			roundsInterval = "ea";
		}

		if (rounds > 0 && time > 0) {
			summary += rounds + " " + roundsString + " @ " + timestring + roundsInterval;
		} else if (rounds > 0) {
			summary += rounds + " " + roundsString;
		} else if (time > 0) {
			summary += "Max circuits for " + timestring;
		}

		return summary;
	}

	/**
	 * Only the block's own fields are compared; two blocks with different exercise lists can still
	 * be equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final UserWorkoutBlockForm that = (UserWorkoutBlockForm) o;

		if (time != null ? !time.equals(that.time) : that.time != null) return false;
		if (rounds != null ? !rounds.equals(that.rounds) : that.rounds != null) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		return !(blockType != null ? !blockType.equals(that.blockType) : that.blockType != null);

	}

	/**
	 * The exercise forms are deep-copied along with the block, so editing the copy leaves the
	 * original untouched. Failure is logged and null is returned.
	 */
	@Override
	public UserWorkoutBlockForm clone() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);   // serialize this form
			// read it back as a deep copy
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			return (UserWorkoutBlockForm) ois.readObject();
		} catch (Exception e) {
			Log.e("", "" + e.getMessage());
			Log.e("", "" + Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Exercises are nested under "exercises_attributes" in list order, each from its own toJSON.
	 * An empty block still sends an empty array.
	 */
	public JSON toJSON() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("rounds", rounds);
		json.put("time", time);
		json.put("block_type", blockType);
		json.put("exercises_attributes", new JSONArray());
		for (UserWorkoutBlockExerciseForm formexercise : exercises) {
			((JSONArray) json.get("exercises_attributes")).add(formexercise.toJSON());
		}
		return json;
	}
}
