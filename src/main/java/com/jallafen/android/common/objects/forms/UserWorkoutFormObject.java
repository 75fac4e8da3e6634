/*
 * Holds an editable workout log: a list of block forms, each with exercise forms, plus the
 * workout-level fields sent to the API. A form is built in one of three ways: from a plan workout
 * template, from an already logged workout, or empty with only a user, date and name. Callers then
 * change blocks and exercises, prune them, and call calculateTotals, which fills the weight,
 * calories, points and distance fields. getSubmissionJson turns the form into the request body. A
 * separate start timestamp drives a running timer, and clone makes a deep copy through Java
 * serialization.
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.AppObject;
import com.lorretor.android.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Workout time is kept in milliseconds in the time field and converted to seconds only when the
 * JSON is built. mood uses -1 to mean "not set".
 */
@Ignore
public class UserWorkoutFormObject extends AppObject {

    private ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<UserWorkoutBlockForm>();
    protected ArrayList<Long> buddys = new ArrayList<Long>();
    private Long userId;
    private long userWorkoutId;
    private String notes;
    private LocalDate workoutDate;
    private long gymId;
    private long mood = -1;
    private DateTime loggedAt;
    protected String timeZone;
    private long calories;
    private double weight;
    private long points;
    private double bodyWeight;
    private boolean favorite = false;
    private long workout_plan_id;
    private long plan_workout_id;
    private long userPlanId;
    private long time;
    private Boolean hasSpecialBlocks = false;
    private boolean isCompleted = false;
    private boolean isChanged = false;
    private double distance;
    private long mStartLoggingTime = 0;

    /**
     * Builds a new, unsaved log from a plan template. userWorkoutId stays 0, and userPlanId stays
     * 0 unless an active user plan holds this plan workout.
     */
    public UserWorkoutFormObject(PlanWorkout planWorkout, List<Exercise> fullExercises, Map<Long, UserWorkoutBlockExercise> mapUserWorkoutBlockExercises, Long userId, DateTime logDate) {
        // Both date fields come from logDate: workoutDate is its calendar day, and loggedAt is
        // that day at the device's current time of day.
        populateWorkoutDateFromLocalDate(logDate);
        populateLoggedAtFromLocalDate(logDate);

        // AppObject and PlanWorkout
        this.userId = userId;
        this.plan_workout_id = planWorkout.getPlanWorkoutId();
        this.workout_plan_id = planWorkout.getPlanId();
        this.name = planWorkout.getName();
        // Stores the device's default time zone ID, which is sent as time_zone.
        this.timeZone = Calendar.getInstance().getTimeZone().getID();
        this.favorite = false;

        //UserPlan Id if the plan is active that the workout is in
        UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(this.plan_workout_id);
        if (userPlan!=null && userPlan.getIsActive()){
            this.userPlanId = userPlan.getUserPlanId();
        }

        // Blocks
        ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<UserWorkoutBlockForm>();
        // Once a block sets hasSpecialBlocks to true, later blocks skip the check, so their type
        // and summary strings are never read.
        for (PlanWorkoutBlock planWorkoutBlock : planWorkout.getBlocks()) {
            UserWorkoutBlockForm tempBlockObject = new UserWorkoutBlockForm(planWorkoutBlock, fullExercises, mapUserWorkoutBlockExercises);
            blocks.add(tempBlockObject);

            //Check if any block has the special block lables to display in the workout view controller
            if (!hasSpecialBlocks) {
                hasSpecialBlocks = tempBlockObject.getBlockType().length() > 0 || tempBlockObject.blockSummary().length() > 0;
            }
        }

        this.blocks = blocks;
    }

    /**
     * Rebuilds a form from a logged workout, copying its totals and metadata. The plan link is
     * checked again, so userPlanId is set only if that plan is active now.
     */
    public UserWorkoutFormObject(UserWorkout workout, List<Exercise> fullExercises, Map<Long, UserWorkoutBlockExercise> mapUserWorkoutBlockExercises) {
        // AppObject and UserWorkout
        this.userId = workout.getUserId();
        this.userWorkoutId = workout.getUserWorkoutId();
        this.workout_plan_id = workout.getWorkoutPlanId();
        this.plan_workout_id = workout.getPlanWorkoutId();
        // The model stores total time in seconds, so it is scaled to milliseconds; for example,
        // 1800 s becomes 1,800,000 ms.
        this.time = workout.getTotalTime()*1000L;
        this.calories = workout.getTotalCalories();
        this.points = workout.getTotalPoints();
        this.distance = workout.getTotalDistance();
        this.weight = workout.getTotalWeight();
        this.gymId = workout.getGymId();
        this.mood = workout.getMood();
        this.name = workout.getName();
        this.notes = workout.getNotes();
        this.buddys = workout.getBuddys();
        this.workoutDate = workout.getWorkoutDate();
        this.loggedAt = workout.getLoggedAt();
        this.timeZone = workout.getTimeZone();
        this.favorite = workout.getFavorite();

        //UserPlan Id if the plan is active that the workout is in
        UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(this.plan_workout_id);
        if (userPlan!=null) {
            if (userPlan.getIsActive()) {
                this.userPlanId = userPlan.getUserPlanId();
            }
        }

        // Blocks
        ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<UserWorkoutBlockForm>();
        for (UserWorkoutBlock userWorkoutBlock : workout.getBlocks()) {
            UserWorkoutBlockForm tempBlockObject = new UserWorkoutBlockForm(userWorkoutBlock, fullExercises, mapUserWorkoutBlockExercises);
            blocks.add(tempBlockObject);

            //Check if any block has the special block lables to display in the workout view controller
            if (!hasSpecialBlocks) {
                hasSpecialBlocks = tempBlockObject.getBlockType().length() > 0 || tempBlockObject.blockSummary().length() > 0;
            }
        }

        this.blocks = blocks;

    }

    /**
     * Minimal form with no blocks, no plan IDs and zeroed totals. Exercises can be added later
     * through addExercises.
     */
    public UserWorkoutFormObject(Long userId, DateTime logDate, String workoutName) {
        populateWorkoutDateFromLocalDate(logDate);
        populateLoggedAtFromLocalDate(logDate);

        this.userId = userId;
        this.timeZone = Calendar.getInstance().getTimeZone().getID();
        this.name = workoutName;
    }

    /**
     * Marks the form completed as a side effect, then returns an object of the form {"workout":
     * {...}}. workoutDate and loggedAt must be non-null, because both are dereferenced here.
     */
    public JSONObject getSubmissionJson() {  //This returns a json object of the logged workout to be sent to the API

        this.isCompleted = true;
        // Takes UTC midnight of the calendar day, in seconds, so the day sent does not depend on
        // the device zone.
        Long utcTime = workoutDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000;

        JSONObject parameters = new JSONObject();
        // addToDictionary skips null values only. Primitive fields such as userPlanId and
        // plan_workout_id are boxed and therefore always sent, as 0 when unset.
        addToDictionary(parameters, "user_id", this.userId);
        addToDictionary(parameters, "via_logger", true);
        addToDictionary(parameters, "completed", this.isCompleted);
        addToDictionary(parameters, "name", this.name);
        addToDictionary(parameters, "notes", this.notes);
        addToDictionary(parameters, "workout_date", utcTime);
        addToDictionary(parameters, "logged_at", this.loggedAt.getMillis()/1000);
        addToDictionary(parameters, "time_zone", this.timeZone);
        addToDictionary(parameters, "provider", "android");
        addToDictionary(parameters, "user_plan_id", this.userPlanId);
        addToDictionary(parameters, "plan_workout_id", this.plan_workout_id);
        addToDictionary(parameters, "body_weight", bodyWeight);
        // Converts milliseconds back to whole seconds; for example, 90,500 ms becomes 90.
        addToDictionary(parameters, "total_workout_time", this.time / 1000);
        addToDictionary(parameters, "favorite", this.favorite);


        // The key is first written as null and is overwritten only for a non-negative value. The
        // field defaults to 0, so a form without a gym still sends 0.
        parameters.put("gym_id", null);
        if (gymId>=0) {
            addToDictionary(parameters, "gym_id", this.gymId);
        }

        // The default of -1 makes mood stay null unless a real value was set.
        parameters.put("mood", null);
        if (mood>=0) {
            addToDictionary(parameters, "mood", this.mood);
        }

        // An empty or null buddy list leaves buddys as null rather than an empty array.
        parameters.put("buddys", null);
        if (buddys!=null && buddys.size()>0) {
            JSONArray buddysJSONArray = new JSONArray();
            for (int i=0; i<buddys.size(); i++) {
                buddysJSONArray.add(buddys.get(i));
            }
            parameters.put("buddys", buddysJSONArray);
        }

        JSONArray blocksJSONArray = new JSONArray();
        // The array is put into parameters before it is filled. That works because the same array
        // object is filled afterwards.
        parameters.put("blocks_attributes", blocksJSONArray);
        for (UserWorkoutBlockForm block : blocks) {
            blocksJSONArray.add(block.toJSON());
        }

        JSONObject json = new JSONObject();
        json.put("workout", parameters);

        return json;
    }

    /**
     * Prunes exercises inside every block, then drops any block left with no exercises, so the
     * block list never holds empty blocks after this call.
     */
    public void removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus requiredStatus) {
        for (UserWorkoutBlockForm block : blocks) {
            block.removeExerciseFormsWithStatusOtherThan(requiredStatus);
        }

        removeEmptyBlocks();
    }

    public void removeEmptyBlocks() {
        // Empty blocks are collected first and removed afterwards, so the list is not changed
        // while the loop walks it.
        List<UserWorkoutBlockForm> emptyBlocks = new ArrayList<UserWorkoutBlockForm>();
        for (UserWorkoutBlockForm block : blocks) {
            if (block.exercises.size()<1) {
                emptyBlocks.add(block);
            }
        }

        blocks.removeAll(emptyBlocks);
    }

    /**
     * A set counts as empty when, for each of reps, weight, time and distance, that field is
     * either not tracked or not positive. For example, a set tracking reps and weight with reps 0
     * and weight 20 is kept, while reps 0 and weight 0 removes it.
     */
    private void removeExerciseSetFormsWithNoActivity(UserWorkoutBlockExerciseForm exercise) {
        int exerciseSetsCount = exercise.getSetForms().size();
        ArrayList<UserWorkoutBlockExerciseSetForm> emptySets = new ArrayList<UserWorkoutBlockExerciseSetForm>();
        for (int exerciseSetIndex=0; exerciseSetIndex<exerciseSetsCount; exerciseSetIndex++) {
            UserWorkoutBlockExerciseSetForm exerciseSet = exercise.getSetForms().get(exerciseSetIndex);

            if ((!exerciseSet.getFields().contains("reps") || exerciseSet.getRepNumber() <= 0) &&
                    (!exerciseSet.getFields().contains("weight") || !(exerciseSet.getWeight() > 0)) &&
                    (!exerciseSet.getFields().contains("time") || !(exerciseSet.getTime() > 0)) &&
                    (!exerciseSet.getFields().contains("distance") || !(exerciseSet.getDistance() > 0))) {
                emptySets.add(exerciseSet);
            }
        }

        exercise.getSetForms().removeAll(emptySets);
    }

    /**
     * Recomputes every total from scratch by asking each exercise to recompute its own totals
     * first. Points start from a base of 25, so a form with no exercises still reports 25.
     */
    public void calculateTotals() {
        weight = 0;
        calories = 0;
        points = 25;
        distance = 0;
        for (UserWorkoutBlockForm workoutBlock : blocks) {
            for (UserWorkoutBlockExerciseForm workoutBlockExercise : workoutBlock.exercises) {
                workoutBlockExercise.calculateTotals();
                this.weight += workoutBlockExercise.getTotalWeight();
                // The cast drops any fractional part per exercise before summing; for example,
                // 10.7 and 5.6 add up to 15, not 16.
                this.calories += (long) workoutBlockExercise.getTotalCalories();
                this.points += workoutBlockExercise.getTotalPoints();
                this.distance += workoutBlockExercise.getDistance();
            }
        }
    }

    public void setTotalTime(long time) {
        this.time = time;
    }

    public double getDistance() {
        return distance;
    }

    public long getTotalWorkoutTime() {
        return time;
    }

    public long getCalories() {
        return calories;
    }

    public double getWeight() {
        return weight;
    }

    public long getPoints() {
        return points;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Also reports true when blocks is null, or when every block has a null or empty exercise
     * list.
     */
    public boolean isEmpty() {
        if (blocks != null) {
            for (UserWorkoutBlockForm block : blocks) {
                if (block.getExercises() != null && block.getExercises().size() > 0)
                    return false;
            }
        }

        return true;
    }

    public double getBodyWeight() {
        return this.bodyWeight;
    }

    public void setBodyWeight(long bodyWeight) {
        this.bodyWeight = bodyWeight;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        return StringUtils.stringSanitize(this.notes);
    }

    public LocalDate getWorkoutDate() {
        return workoutDate;
    }

    public List<UserWorkoutBlockForm> getBlocks() {
        return blocks;
    }

    public Boolean getHasSpecialBlocks() {
        return hasSpecialBlocks;
    }

    /**
     * Time that the user started logging. If no start time is set, it is computed on the first call
     * as (System.currentTimeMillis() - total workout time) and kept from then on.
     * @return The time that logging started.
     */
    public long getStartLoggingTime() {
        // Zero works as the "not started" marker. With total time 600,000 ms, the start is placed
        // ten minutes before now, so the elapsed time resumes where it stopped.
        if (mStartLoggingTime == 0) {
            mStartLoggingTime = System.currentTimeMillis() - getTotalWorkoutTime();
        }
        return mStartLoggingTime;
    }

    /**
     * Sets the time that the user started recording the workout.
     */
    public void startLoggingTime() {
        mStartLoggingTime = System.currentTimeMillis();
    }

    public void setStartLoggingTime(long time) {
        mStartLoggingTime = time;
    }

    /**
     * Clearing to zero makes the next getStartLoggingTime call derive a fresh start from the
     * stored total time.
     */
    public void stopLoggingTime() {
        mStartLoggingTime = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserWorkoutFormObject that = (UserWorkoutFormObject) o;

        // Equality depends only on the inherited id; blocks and totals are ignored, so two unsaved
        // forms with null ids compare equal.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    public Long getWorkoutPlanId() {
        return workout_plan_id;
    }

    public Long getPlanWorkoutId() {
        return plan_workout_id;
    }

    public long getUserWorkoutId() {
        return userWorkoutId;
    }

    public void setUserWorkoutId(long userWorkoutId) {
        this.userWorkoutId = userWorkoutId;
    }

    public Long getUserId() {
        return userId;
    }



    /**
     * A HashSet removes IDs that appear in more than one block, so the returned order is not tied
     * to block order.
     */
    public List<Long> allExerciseIds() {
        HashSet<Long> allExercises = new HashSet<>();

        for (UserWorkoutBlockForm block : blocks) {
            List<Long> blockExerciseIds = block.allExerciseIds();
            allExercises.addAll(blockExerciseIds);
        }

        ArrayList<Long> uniqueExerciseIds = new ArrayList<>(allExercises);
        return uniqueExerciseIds;
    }

    /**
     * Creates a block first if none exists, so exercises always go into the last block. Totals are
     * then recomputed to include the new exercises.
     */
    public void addExercises(List<Exercise> exercises, Map<Long,UserWorkoutBlockExercise> mapUserWorkoutBlockExercises) {
        if (blocks.size()<1) {
            UserWorkoutBlockForm block = new UserWorkoutBlockForm();
            blocks.add(block);
        }
        UserWorkoutBlockForm lastblock = blocks.get(blocks.size() - 1);
        lastblock.addExercises(exercises, mapUserWorkoutBlockExercises);
        calculateTotals();
    }

    public void fillExercises(Map<Long,Exercise> fullExercises) {
        for (UserWorkoutBlockForm block : blocks) {
            block.fillExercises(fullExercises);
        }
    }

    /**
     * Resets the special-block flag and evaluates it again after each block refreshes its view
     * counts. Call this after edits change block contents.
     */
    public void updateBlockState() {
        hasSpecialBlocks = false;
        for (UserWorkoutBlockForm block : blocks) {
            block.updateBlockViewCounts();
            if (!hasSpecialBlocks) {
                hasSpecialBlocks = block.getBlockType().length() > 0 || block.blockSummary().length() > 0;
            }
        }
    }

    public void populateWorkoutDateFromLocalDate(DateTime date) {
        workoutDate = date.toLocalDate();
    }

    // We populate loggedAt with the user selected date, but the time equals the current time on the device
    public void populateLoggedAtFromLocalDate(DateTime date) {
        // Start of the chosen day in the device's default zone, plus the milliseconds elapsed
        // today. For example, at 14:30 now, 52,200,000 ms are added.
        Long dateStartOfDayMSEpoch = date.toLocalDate().toDateTimeAtStartOfDay().getMillis();
        Integer msSinceMidnightEpoch = DateTime.now().millisOfDay().get();

        this.loggedAt = new DateTime(dateStartOfDayMSEpoch + msSinceMidnightEpoch);
    }


    /**
     * Deep copy made by serializing and deserializing the whole object graph. Every field
     * reachable from it, blocks included, must be Serializable. On any exception the error is
     * logged and null is returned, so callers must check the result.
     */
    @Override
    public UserWorkoutFormObject clone() {

        try {
            // Write the object out to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);

            // Make an input stream from the byte array and read a copy of the object back in.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            UserWorkoutFormObject clonedForm = (UserWorkoutFormObject) in.readObject();

            return clonedForm;

        } catch (Exception e) {
            Log.e("", "" + e.getMessage());
            Log.e("", "" + Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * Only null values are skipped; false, 0 and empty strings are still written.
     */
    private void addToDictionary(JSONObject dic, String key, Object obj) {
        if (obj != null)
            dic.put(key, obj);
    }
}
