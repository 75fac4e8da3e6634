/*
 * Checks the exercise-form arithmetic against worked numbers: points from
 * PointCalculationStrategy, calories and time from CalorieStrategy, unit display from
 * MetricConversionStrategy, and suggestion rows from UserWorkoutExerciseDescriptionStrategy. Forms
 * are built from the BENCH exercise JSON. A map of earlier logged exercises, keyed by exercise id,
 * feeds the suggestions. The unit flag lives in the shared UserInfoCache singleton, so any test
 * that switches to metric relies on tearDown to put imperial back for the next test.
 */
package com.jallafen.android.common.formstrategies;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormStrategiesTest {

    /**
     * Lenient fastjson syntax, with unquoted keys and single quotes. Id 7 is the key the
     * suggestion test files earlier sets under, and average_rep_time 3 is the seconds per rep that
     * the calorie sums use.
     */
    private static final String BENCH = "{id:7, name:'Bench Press', reps:true, weight:true, average_rep_time:3, difficulty_level_id:0}";

    @After
    public void tearDown() {
        // The flag outlives the test in the singleton, so without this reset a metric test would
        // turn every later "lbs" expectation into kg.
        setMetric(false);
    }

    private static void setMetric(boolean metric) {
        // The guest info held in memory; nothing is written.
        UserInfoCache.getSharedInstance().getData().setUsesMetric(metric);
    }

    /**
     * The fields list decides which values score and count, and its order matters too, since
     * calories go by the first field only.
     */
    private static UserWorkoutBlockExerciseSetForm set(int reps, double weight, double time, double distance, String... fields) {
        UserWorkoutBlockExerciseSetForm set = new UserWorkoutBlockExerciseSetForm();
        set.setFields(Arrays.asList(fields));
        set.setRepNumber(reps);
        set.setWeight(weight);
        set.setTime(time);
        set.setDistance(distance);
        return set;
    }

    /**
     * The level picks the row of the points table; 0 is used for the basic cases.
     */
    private static long points(UserWorkoutBlockExerciseSetForm set, long level) {
        return PointCalculationStrategy.getTotalPointsForExerciseSetForm(set, level);
    }

    @Test
    public void loggedExerciseGetsPointsCaloriesAndMetricSummary() {
        Exercise bench = new Exercise(JSON.parseObject(BENCH));
        UserWorkoutBlockExerciseForm form = new UserWorkoutBlockExerciseForm(bench, new HashMap<Long, UserWorkoutBlockExercise>());
        // A fresh form already holds a first set form to fill in.
        UserWorkoutBlockExerciseSetForm set = form.getSetForms().get(0);
        set.setRepNumber(10);
        set.setWeight(100);
        // The form is marked started before calculateTotals runs.
        form.setDidStartExercise(true);

        form.calculateTotals();

        // 60 s per weighted set plus 10 reps of 3 s is 1.5 min, at 8 calories a minute.
        assertEquals(12, form.getTotalCalories());
        // (0.05 * 100 + 5 + 2 * 3) per rep times 10 reps, on the base of 12.
        assertEquals(12 + 160, form.getTotalPoints());
        // Total weight is reps times weight: 10 × 100 = 1000.
        assertEquals(1000.0, form.getTotalWeight(), 0.001);
        assertEquals("10 x 100 lbs", set.setSummary());
        setMetric(true);
        // The same set is formatted again after the switch, so setSummary reads the unit flag at
        // call time: 100 lb / 2.2046 ≈ 45.36 kg.
        assertEquals("10 x 45.36 kg", set.setSummary());
    }

    @Test
    public void pointsFollowTheTrackedFieldsAndTheLevel() {
        // Reps only: 0.5 a rep plus 10 for each full 20 reps, rounded half up.
        assertEquals(43, points(set(45, 0, 0, 0, "reps"), 0));
        // Levels past the table use its last entry.
        assertEquals(points(set(10, 0, 0, 0, "reps"), 4), points(set(10, 0, 0, 0, "reps"), 9));
        // Time: per second plus 10 a minute, times the reps.
        assertEquals(11, points(set(0, 0, 60, 0, "time"), 0));
        // Three reps of the 60 s set: 3 × 11 = 33.
        assertEquals(33, points(set(3, 0, 60, 0, "reps", "time"), 0));
        // Distance without time: per foot.
        assertEquals(60, points(set(0, 0, 0, 5280, "distance"), 0));
        // Distance with time scores speed: 0.0013 * 5280 ft * 8.8 ft/s.
        assertEquals(60, points(set(0, 0, 600, 5280, "distance", "time"), 0));
        // Light weight earns no bonus and counts once for a single rep.
        assertEquals(2, points(set(1, 40, 0, 0, "reps", "weight"), 0));
        // An empty time set scores nothing; there is no base for a lone set.
        assertEquals(0, points(set(0, 0, 0, 0, "time"), 0));
    }

    @Test
    public void caloriesCountEachSetByItsFirstField() {
        Exercise bench = new Exercise(JSON.parseObject(BENCH));
        UserWorkoutBlockExerciseForm form = new UserWorkoutBlockExerciseForm(bench, new HashMap<Long, UserWorkoutBlockExercise>());
        // Clears the set forms the constructor made, so only the four below are counted.
        form.getSetForms().clear();
        form.getSetForms().add(set(10, 0, 0, 0, "reps"));          // 30 s + 10 reps * 3 s
        form.getSetForms().add(set(10, 50, 0, 0, "reps", "weight")); // 60 s + 30 s
        form.getSetForms().add(set(0, 0, 0, 5280, "distance"));     // a mile at 10 min
        form.getSetForms().add(set(10, 50, 120, 0, "time"));         // time wins: 120 s
        // 60 + 90 + 600 + 120 = 870 s, or 14.5 minutes.
        assertEquals((60 + 90 + 600 + 120) / 60.0, CalorieStrategy.getTotalTimeToCompletionForExerciseForm(form), 0.0001);
        // 14.5 minutes at 8 calories a minute gives 116.
        assertEquals(116, CalorieStrategy.getCaloriesForExerciseForm(form));
    }

    @Test
    public void distancesAndWeightsConvertForTheUsersUnits() {
        // Distances are held in feet: 5280 ft shows as 1 mile and 300 ft as 100 yards.
        assertEquals("1", MetricConversionStrategy.displayDistanceValue(5280.0, "miles"));
        assertEquals("mi", MetricConversionStrategy.displayDistanceUnit("miles"));
        assertEquals("100", MetricConversionStrategy.displayDistanceValue(300.0, "yards"));
        assertEquals("lb", MetricConversionStrategy.displayWeightUnit(1.0));
        assertEquals(1.0, MetricConversionStrategy.getWeightIncrementValue(), 0);
        assertEquals(0.0, MetricConversionStrategy.displayDistanceValueImperial(100.0, "laps"), 0);

        setMetric(true);
        // Metric turns the same stored feet into kilometres or metres: 5280 ft ≈ 1.61 km, and 300
        // ft = 91.44 m.
        assertEquals("1.61", MetricConversionStrategy.displayDistanceValue(5280.0, "miles"));
        assertEquals("km", MetricConversionStrategy.displayDistanceUnit("miles"));
        assertEquals("91.44", MetricConversionStrategy.displayDistanceValue(300.0, "yards"));
        assertEquals("m", MetricConversionStrategy.displayDistanceUnit("feet"));
        assertEquals("kg", MetricConversionStrategy.displayWeightUnit(1.0));
        // A weight entered as 10 kg comes back as 22.046 in pounds by the factor 2.2046. The
        // increment below is that factor too: one kilogram step expressed in pounds.
        assertEquals(22.046, MetricConversionStrategy.convertDisplayWeightNumber(10.0), 0.001);
        assertEquals(2.2046, MetricConversionStrategy.getWeightIncrementValue(), 0.0001);
    }

    @Test
    public void suggestionsComeFromTheLastTimeAndThePlanTargets() {
        Exercise bench = new Exercise(JSON.parseObject(BENCH));
        Map<Long, UserWorkoutBlockExercise> previous = new HashMap<>();
        UserWorkoutBlockExerciseForm fresh = new UserWorkoutBlockExerciseForm(bench, previous);
        // With no earlier entry for id 7, the summary falls back to this text.
        assertEquals("No Suggestions", UserWorkoutExerciseDescriptionStrategy.suggestionSummary(fresh));

        previous.put(7L, new UserWorkoutBlockExercise(JSON.parseObject("{exercise_id:7, fields:['reps','weight'],"
                + " workout_exercise_sets:[{reps:10, weight:100}, {reps:8, weight:110}]}")));
        // The map is filled after the first form is built, and only forms made afterwards, like
        // this one, see the entry.
        UserWorkoutBlockExerciseForm again = new UserWorkoutBlockExerciseForm(bench, previous);
        assertEquals(2, again.getSuggestions().size());
        // The summary gives the set count and the first and last sets joined by "to".
        assertEquals("2 sets, 10 x 100 lbs to 8 x 110 lbs", UserWorkoutExerciseDescriptionStrategy.suggestionSummary(again));

        // The plan sets the number of sets and the reps; a weight it leaves open comes from the
        // same set last time, and past the last set from the last one.
        PlanWorkoutBlockExercise plan = new PlanWorkoutBlockExercise(JSON.parseObject("{id:1, exercise_id:7, name:'Bench Press',"
                + " sets:3, sets_string:'3', reps_string:'12', weight:'0', fields:['reps','weight']}"));
        UserWorkoutBlockExerciseForm planned = new UserWorkoutBlockExerciseForm(plan, bench, previous);
        assertEquals(3, planned.getSuggestions().size());
        // Set 1 takes 12 reps from the plan and 100 lbs from the first earlier set.
        assertEquals("12 x 100 lbs", planned.getSuggestions().get(0).suggestionSummary());
        // Set 3 goes past the two earlier sets and takes the last one's 110 lbs.
        assertEquals("12 x 110 lbs", planned.getSuggestions().get(2).suggestionSummary());

        // With every suggested set alike the row says so once.
        PlanWorkoutBlockExercise heavy = new PlanWorkoutBlockExercise(JSON.parseObject("{id:2, exercise_id:7, name:'Bench Press',"
                + " sets:2, sets_string:'2', reps_string:'5', weight:'150', fields:['reps','weight']}"));
        // An empty map leaves only the plan's own values: 5 reps of 150 lbs per set.
        assertEquals("2 sets of 5 x 150 lbs", UserWorkoutExerciseDescriptionStrategy.suggestionSummary(
                new UserWorkoutBlockExerciseForm(heavy, bench, Collections.<Long, UserWorkoutBlockExercise>emptyMap())));
    }

    @Test
    public void aTargetOfOnlyADashReadsAsZero() {
        // A lone dash yields one zero per requested count.
        assertEquals(Arrays.asList(0, 0), PlanWorkoutBlockExercise.generateIntegerNumbers("-", 2));
        assertEquals(Arrays.asList(0.0), PlanWorkoutBlockExercise.generateDoubleNumbers("-", 1));
        assertEquals(Integer.valueOf(0), PlanWorkoutBlockExercise.extractSetsNumber("-"));
    }
}
