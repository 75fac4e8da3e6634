package com.jallafen.android.common.objects.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.formstrategies.CalorieStrategy;
import com.jallafen.android.common.formstrategies.PointCalculationStrategy;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.workoutForm.CurrentWorkoutForm;
import com.jallafen.backend.BackendServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.jdeferred.Promise;
import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules of a workout being logged: totals, points and calories, the shared current form's
 * timer, and the JSON posted to the backend. Exercises come from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkoutFormRulesTest {

    private static BackendServer server;

    private Exercise bench;
    private Exercise running;
    private Exercise pushUp;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void loadExercises() throws Exception {
        bench = exercise("barbell-bench-press");
        running = exercise("running");
        pushUp = exercise("push-up");
    }

    /**
     * Returns null if the request is rejected or still pending after 10 s. A bad slug then shows
     * up later as a NullPointerException.
     */
    private static Exercise exercise(String slug) throws Exception {
        Promise promise = Exercise.show(slug, null, Api.HTTPCachePolicy.Ignore);
        long end = System.currentTimeMillis() + 10000;
        while (promise.isPending() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        final Object[] value = new Object[1];
        // Registered after the wait, which still works because done fires at once on an already
        // resolved promise.
        promise.done(result -> value[0] = ((Api.ApiResponse) result).getResult());
        return (Exercise) value[0];
    }

    /** Bench 10 x 100 lb and a 600 s mile run, both started; push-ups in a second block, not started. */
    private UserWorkoutFormObject loggedForm() {
        // Only the day of this date is submitted; 18:30 is dropped, as the workout_date assertion
        // shows.
        UserWorkoutFormObject form = new UserWorkoutFormObject(2L, new DateTime(2020, 3, 5, 18, 30), "Custom Workout");
        form.addExercises(Arrays.asList(bench, running), new HashMap<>());
        // Blocks compare by their header alone, so the second one gets a name of its own.
        UserWorkoutBlockForm finisher = new UserWorkoutBlockForm();
        finisher.setName("Finisher");
        // Added before the push-ups so that they go into this block rather than the first.
        form.getBlocks().add(finisher);
        form.addExercises(Collections.singletonList(pushUp), new HashMap<>());

        UserWorkoutBlockExerciseForm benchForm = form.getBlocks().get(0).getExercises().get(0);
        benchForm.setDidStartExercise(true);
        // The exercise form already holds one set form, which is filled in here.
        benchForm.getSetForms().get(0).setRepNumber(10);
        benchForm.getSetForms().get(0).setWeight(100);

        UserWorkoutBlockExerciseForm runForm = form.getBlocks().get(0).getExercises().get(1);
        runForm.setDidStartExercise(true);
        runForm.getSetForms().get(0).setTime(600);
        // 5280 ft is one mile.
        runForm.getSetForms().get(0).setDistance(5280);
        return form;
    }

    @Test
    public void totalsOfTheWorkoutAndTheSharedTimer() {
        UserWorkoutFormObject form = loggedForm();
        // The point, calorie and total getters are read only after this call.
        form.calculateTotals();

        // Bench (level 2): 0.3 x 100 + 5 + 2 x 3 over 50 lb, times 10 reps = 410, plus 12 per exercise.
        UserWorkoutBlockExerciseForm benchForm = form.getBlocks().get(0).getExercises().get(0);
        assertEquals(422, benchForm.getTotalPoints());
        // 60 s per weighted set + 10 reps x 3 s = 1.5 min at 8 kcal a minute.
        assertEquals(12, benchForm.getTotalCalories());
        // Run (level 1): 0.0026 x 5280 ft x 8.8 ft/s = 121, plus 12; 10 minutes at 8 kcal.
        UserWorkoutBlockExerciseForm runForm = form.getBlocks().get(0).getExercises().get(1);
        assertEquals(133, runForm.getTotalPoints());
        assertEquals(80, runForm.getTotalCalories());
        // The workout: 25 + both exercises + 12 for the push-ups that were never started.
        assertEquals(25 + 422 + 133 + 12, form.getPoints());
        // Reps times weight: 10 x 100 = 1000. The run has no weight.
        assertEquals(1000.0, form.getWeight(), 0.001);
        // 12 + 80; the never-started push-ups add no calories.
        assertEquals(92, form.getCalories());
        assertEquals(5280.0, form.getDistance(), 0.001);

        // Setting the total time moves the logging start by the change and tells the listeners.
        final int[] updates = new int[1];
        CurrentWorkoutForm.setWorkoutForm(form);
        CurrentWorkoutForm.addListener(() -> updates[0]++);
        form.setTotalTime(300000);
        form.setStartLoggingTime(1000000);
        // 250000 is 50000 below the total, so the start moves 50000 later: 1000000 becomes
        // 1050000. The listener fires once.
        CurrentWorkoutForm.getInstance().onValueChanged(250000, "time_set");
        assertEquals(1050000, form.getStartLoggingTime());
        assertEquals(250000, form.getTotalWorkoutTime());
        assertEquals(1, updates[0]);
        // Clears the shared form so it cannot carry into other tests.
        CurrentWorkoutForm.clear();
        assertNull(CurrentWorkoutForm.getWorkoutForm());
    }

    @Test
    public void submissionKeepsOnlyCompletedExercises() {
        UserWorkoutFormObject form = loggedForm();
        // The push-ups were never started.
        assertEquals(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.NOT_STARTED,
                form.getBlocks().get(1).getExercises().get(0).formStatus());
        // A started exercise with an empty set is still in progress.
        UserWorkoutBlockExerciseForm plank = new UserWorkoutBlockExerciseForm(bench, new HashMap<>());
        plank.setDidStartExercise(true);
        form.getBlocks().get(0).getExercises().add(plank);
        assertEquals(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.IN_PROGRESS, plank.formStatus());

        form.removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED);
        // 95500 ms is submitted as 95 s, truncated rather than rounded.
        form.setTotalTime(95500);
        form.setBodyWeight(84);
        form.setNotes("Felt strong");
        JSONObject workout = form.getSubmissionJson().getJSONObject("workout");

        // The push-ups' block emptied out and is gone; the unfinished bench entry too.
        JSONArray blocks = workout.getJSONArray("blocks_attributes");
        assertEquals(1, blocks.size());
        JSONArray exercises = blocks.getJSONObject(0).getJSONArray("exercises_attributes");
        // The bench and the run; the push-ups and the in-progress entry are gone.
        assertEquals(2, exercises.size());
        assertEquals("normal", blocks.getJSONObject(0).getString("block_type"));
        JSONObject benchSet = exercises.getJSONObject(0).getJSONArray("workout_exercise_sets_attributes").getJSONObject(0);
        assertEquals(10, benchSet.getIntValue("reps"));
        assertEquals(100.0, benchSet.getDoubleValue("weight"), 0.001);
        // The run's fields, in this order.
        assertEquals(Arrays.asList("time", "distance"), exercises.getJSONObject(1).getJSONArray("fields"));

        // The date goes as UTC midnight of the chosen day, time in seconds; unset mood and buddies as null.
        assertEquals(1583366400L, workout.getLongValue("workout_date"));
        assertEquals(95, workout.getLongValue("total_workout_time"));
        assertEquals("Custom Workout", workout.getString("name"));
        assertEquals("Felt strong", workout.getString("notes"));
        assertEquals(84.0, workout.getDoubleValue("body_weight"), 0.001);
        assertTrue(workout.getBooleanValue("completed"));
        assertTrue(workout.containsKey("mood") && workout.get("mood") == null);
        assertTrue(workout.containsKey("buddys") && workout.get("buddys") == null);
        assertEquals(Long.valueOf(2), workout.getLong("user_id"));
    }

    @Test
    public void pointAndCalorieRules() {
        // Reps only: level 0 earns 0.5 a rep and 10 more per full 20 reps; 45 reps give 42.5, rounded up.
        UserWorkoutBlockExerciseSetForm reps = set(Collections.singletonList("reps"), 45, 0, 0, 0);
        // 22.5 + 20 = 42.5, which gives 43.
        assertEquals(43, PointCalculationStrategy.getTotalPointsForExerciseSetForm(reps, 0L));
        // Levels past the tables use their last entry: 10 a rep at level 9.
        assertEquals(10 * 45 + 20, PointCalculationStrategy.getTotalPointsForExerciseSetForm(reps, 9L));
        // Distance without time: 0.01136 a foot at level 0.
        UserWorkoutBlockExerciseSetForm walk = set(Arrays.asList("time", "distance"), 0, 0, 0, 1000);
        // 1000 x 0.01136 = 11.36 gives 11, so points round to the nearest whole number, halves up.
        assertEquals(11, PointCalculationStrategy.getTotalPointsForExerciseSetForm(walk, 0L));
        // Time only: 0.05 a second at level 1 plus 10 a minute; 90 s give 4.5 + 15.
        UserWorkoutBlockExerciseSetForm hold = set(Collections.singletonList("time"), 0, 0, 90, 0);
        // 4.5 + 15 = 19.5, which gives 20.
        assertEquals(20, PointCalculationStrategy.getTotalPointsForExerciseSetForm(hold, 1L));

        // Calories count each set under its first positive field: time, distance, weight, then reps.
        UserWorkoutBlockExerciseForm form = new UserWorkoutBlockExerciseForm(pushUp, new HashMap<>());
        // The default set is removed so only the three sets below count.
        form.getSetForms().clear();
        form.getSetForms().add(set(form.getFields(), 20, 0, 0, 0));
        form.getSetForms().add(set(form.getFields(), 0, 0, 0, 5280));
        form.getSetForms().add(set(form.getFields(), 0, 0, 120, 5280));
        // 30 + 20 x 2 s, 600 s for the mile at 10 minutes a mile, then 120 s.
        assertEquals((70 + 600 + 120) / 60.0, CalorieStrategy.getTotalTimeToCompletionForExerciseForm(form), 0.0001);
        // 790 s is 13.17 min, at 8 kcal a minute 105.3, giving 105.
        assertEquals(105, CalorieStrategy.getCaloriesForExerciseForm(form));
        // Filling in sets does not mark the exercise as started.
        assertFalse(form.didStartExercise());
    }

    private static UserWorkoutBlockExerciseSetForm set(java.util.List<String> fields, int reps, double weight, double time, double distance) {
        UserWorkoutBlockExerciseSetForm set = new UserWorkoutBlockExerciseSetForm();
        // A copy, so the set never shares the field list it was given.
        set.setFields(new java.util.ArrayList<>(fields));
        set.setRepNumber(reps);
        set.setWeight(weight);
        set.setTime(time);
        set.setDistance(distance);
        return set;
    }
}
