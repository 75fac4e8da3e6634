/*
 * Runs each model's requests against a local BackendServer that is started once for the class,
 * signing in before every test with UserTest's login and settle helpers. Each request returns a
 * jdeferred Promise. The result helper waits for it, asserts that it resolved and unwraps the
 * ApiResponse, and the test casts that to the model type it expects. Rejection checks instead
 * inspect the value or state that settle leaves. The tests cover reads, creates, updates, deletes
 * and a callback-based message send.
 */
package com.jallafen.android.common.models;

import static com.jallafen.android.common.models.UserTest.login;
import static com.jallafen.android.common.models.UserTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;
import com.jallafen.backend.BackendServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.multiple.MultipleResults;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each model's requests against the backend stand-in, signed in as the seeded user (id 2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelsApiTest {

    /**
     * Shared by every test in the class: it is started in startServer and stopped in stopServer,
     * so tests must not stop it themselves.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts before any @Before runs, so the sign-in in signIn already has a server to talk
        // to.
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        // Signs in again before each test so every request runs as the seeded account; settle only
        // asserts the login left pending, not that it resolved.
        settle(login("user@example.com", "password1"));
    }

    /**
     * Precondition: the promise must resolve with an Api.ApiResponse; a rejection fails the
     * assertion below, and any other resolved type fails the cast.
     */
    private static Object result(Promise promise) throws Exception {
        Object value = settle(promise);
        // The message carries the rejected value, so a failing request shows its error rather than
        // a bare assertion failure.
        assertTrue("rejected: " + value, promise.isResolved());
        return ((Api.ApiResponse) value).getResult();
    }

    /**
     * Pairs alternate key and value, e.g. params("per", 1, "q[s]", "x") gives {per=1, q[s]=x};
     * keys must be Strings, a repeated key keeps its last value, and an odd count throws at
     * pairs[i + 1].
     */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void exercisesAndMuscleGroups() throws Exception {
        List<Exercise> all = (List<Exercise>) result(Exercise.index(params("summary", "true", "fetch_all", "true"), Api.HTTPCachePolicy.Ignore));
        // Looked up by slug here and by numeric id in the missing-exercise check below, so show is
        // exercised with both kinds of key.
        Exercise bench = (Exercise) result(Exercise.show("barbell-bench-press", null, Api.HTTPCachePolicy.Ignore));
        List<MuscleGroup> groups = (List<MuscleGroup>) result(MuscleGroup.index(null, Api.HTTPCachePolicy.Ignore));

        assertEquals(9, all.size());
        assertEquals(Long.valueOf(1), bench.getExerciseId());
        assertTrue(bench.getReps() && bench.getWeight() && !bench.getTime());
        assertEquals(3, bench.getSteps().size());
        // Compares only the text after the last " / " in the summary; adding 3 skips the separator
        // itself.
        assertEquals("Intermediate", bench.exerciseSummary().substring(bench.exerciseSummary().lastIndexOf(" / ") + 3));
        assertEquals("Chest", groups.get(0).getCommonName());

        // An unknown exercise rejects with the failure type the screens expect.
        Promise missing = Exercise.show(9999L, null, Api.HTTPCachePolicy.Ignore);
        // settle returns the rejected value when the promise rejects, so the failure type can be
        // checked directly.
        assertTrue(settle(missing) instanceof Api.ApiErrorResponse);
    }

    @Test
    public void plansAndPlanWorkouts() throws Exception {
        List<Plan> plans = (List<Plan>) result(Plan.index(params("fetch_all", "true", "summary_only", "true"), Api.HTTPCachePolicy.Ignore));
        Plan plan = (Plan) result(Plan.show("beginner-strength", null, Api.HTTPCachePolicy.Ignore));
        PlanWorkout workout = (PlanWorkout) result(PlanWorkout.show(1L, null, Api.HTTPCachePolicy.Ignore));

        assertEquals(3, plans.size());
        assertEquals("3", plan.getRecommendedDaysPerWeek());
        assertFalse(plan.getWorkouts().isEmpty());
        assertEquals(Long.valueOf(1), workout.getPlanId());
        assertEquals(2, workout.getBlocks().size());
        assertEquals(2, workout.getBlocks().get(1).getExercises().size());
        // Compared as an ordered List, so the ids must come back in exactly this order.
        assertEquals(Arrays.asList(2L, 1L, 7L), workout.allExerciseIds());
        assertEquals("Main: 1 rd", workout.getBlocks().get(1).blockSummary());

        // The missing plans are fetched as the with_ids index that UserPlan reads back from the cache.
        MultipleResults downloaded = (MultipleResults) settle(Plan.downloadMissingPlans(Arrays.asList(1L, 2L)));
        assertEquals(1, downloaded.size());
        // Rebuilds the request the download made, the api_base_url resource plus "/workout-plans"
        // with the ids joined by commas, and expects Api to hold a cached answer for it.
        assertNotNull(Api.getInstance().get(Application.getInstance().getString(com.jallafen.android.common.R.string.api_base_url) + "/workout-plans", params("with_ids", "1,2")));
        // The same ids again yield no results, since the earlier download left nothing missing to
        // fetch.
        assertEquals(0, ((MultipleResults) settle(Plan.downloadMissingPlans(Arrays.asList(1L, 2L)))).size());
    }

    @Test
    public void workoutsAreCreatedUpdatedAndListed() throws Exception {
        // Nests blocks_attributes, then exercises_attributes, then
        // workout_exercise_sets_attributes, and sends workout_date and logged_at in epoch seconds.
        JSONObject submission = JSON.parseObject("{\"workout\":{\"user_id\":2,\"name\":\"Push day\",\"notes\":\"\","
                + "\"workout_date\":1700006400,\"logged_at\":1700010000,\"time_zone\":\"Europe/Oslo\",\"total_workout_time\":1800,"
                + "\"mood\":3,\"gym_id\":null,\"buddys\":[1],\"blocks_attributes\":[{\"name\":\"Main\",\"rounds\":3,\"time\":60,\"block_type\":\"circuit\","
                + "\"exercises_attributes\":[{\"exercise_id\":1,\"rest\":90,\"fields\":[\"reps\",\"weight\"],"
                + "\"workout_exercise_sets_attributes\":[{\"reps\":8,\"weight\":40},{\"reps\":6,\"weight\":50}]}]}]}}");
        UserWorkout created = (UserWorkout) result(UserWorkout.create(submission));

        assertTrue(created.getUserWorkoutId() > 0);
        assertEquals("2023-11-15", created.getWorkoutDate().toString());
        // The mood of 3 in the submission reads back under this name.
        assertEquals("Pretty Great", created.moodName());
        assertEquals(Arrays.asList(1L), created.getBuddys());
        UserWorkoutBlock block = created.getBlocks().get(0);
        UserWorkoutBlockExercise exercise = block.getExercises().get(0);
        assertTrue(created.getHasSpecialBlocks());
        assertEquals(Arrays.asList(1L), created.allExerciseIds());
        assertEquals(2, exercise.getSets().size());
        // The second set has index 1, so set indices are zero-based in submission order.
        assertEquals(Long.valueOf(1), exercise.getSets().get(1).getIndex());
        // 8 reps plus 6 reps across the two sets give 14.
        assertEquals(14, exercise.getTotalReps());
        // The block's only exercise is both its first and its last cell.
        assertTrue(block.blockStates(exercise).containsAll(Arrays.asList(
                PlanWorkoutBlockExercise.BlockCellState.FIRST, PlanWorkoutBlockExercise.BlockCellState.LAST)));

        // Reuses the created submission with just the notes changed, so the update sends the same
        // blocks and sets again.
        submission.getJSONObject("workout").put("notes", "felt strong");
        UserWorkout updated = (UserWorkout) result(UserWorkout.update(created.getUserWorkoutId(), submission));
        UserWorkout shown = (UserWorkout) result(UserWorkout.show(created.getUserWorkoutId(), params("all_fields", true), Api.HTTPCachePolicy.Ignore));
        List<UserWorkout> listed = (List<UserWorkout>) result(UserWorkout.index(params("with_ids", "" + created.getUserWorkoutId()), Api.HTTPCachePolicy.Ignore));
        // With one row per page and newest workout date first, the single row returned should
        // belong to the workout just created.
        List<UserWorkoutBlockExercise> history = (List<UserWorkoutBlockExercise>) result(UserWorkoutBlockExercise.index(2L,
                params("exercise_id", 1L, "per", 1, "q[s]", "workout_workout_date desc"), Api.HTTPCachePolicy.Ignore));

        assertEquals("felt strong", updated.getNotes());
        assertEquals("felt strong", shown.getNotes());
        assertEquals(1, listed.size());
        assertEquals(1, history.size());
        assertEquals(Long.valueOf(created.getUserWorkoutId()), history.get(0).getWorkoutId());
    }

    @Test
    public void favoritesAreCreatedListedAndDeleted() throws Exception {
        // Favorited by slug; the check below expects it to resolve to the bench press's numeric id
        // 1.
        Favorite favorite = (Favorite) result(Favorite.create(params("favorite_type", "exercise", "favorite_id", "barbell-bench-press")));
        List<Favorite> listed = (List<Favorite>) result(Favorite.index(params("type", "exercise", "fetch_all", "true"), Api.HTTPCachePolicy.Ignore));

        assertEquals(Long.valueOf(1), favorite.getFavoriteableId());
        // The new favorite is expected to be the last entry of the list.
        assertEquals(favorite.getFavoriteId(), listed.get(listed.size() - 1).getFavoriteId());

        // Passing the delete through result asserts that it resolved.
        result(Favorite.delete(favorite.getFavoriteId()));
        List<Favorite> after = (List<Favorite>) result(Favorite.index(params("type", "exercise", "fetch_all", "true"), Api.HTTPCachePolicy.Ignore));
        assertEquals(listed.size() - 1, after.size());
        // Deleting it again fails, so the screens can put their star back.
        assertTrue(settle(Favorite.delete(favorite.getFavoriteId())) instanceof Throwable);
    }

    @Test
    public void deletesThatFailReject() throws Exception {
        // Ids the stand-in doesn't know fail, so the screens keep the conversation and the plan.
        Promise conversation = Conversation.delete(9999L);
        // The settled value is ignored; the promise's own state is checked instead.
        settle(conversation);
        assertTrue(conversation.isRejected());
        Promise userPlan = UserPlan.delete(9999L);
        settle(userPlan);
        assertTrue(userPlan.isRejected());
    }

    @Test
    public void groupsAndMessages() throws Exception {
        // Expects the seeded public groups to list this one first.
        List<Group> groups = (List<Group>) result(Group.index(params("fetch_all", "true", "public", "true"), Api.HTTPCachePolicy.Ignore));
        assertEquals("Morning Lifters", groups.get(0).getName());

        // answer[0] holds the error and answer[1] the conversation, letting the anonymous callback
        // hand both back to the test.
        final Object[] answer = new Object[2];
        Message.createMessage(1L, "On my way", new Api.ApiCallback<Conversation, String>() {
            public void onBegan() { }
            public void onCached(Conversation object) { }
            public void onResolved(String error, Conversation object) {
                answer[0] = error;
                answer[1] = object;
            }
        });
        // createMessage reports through a callback rather than a promise, so this repeats settle's
        // wait: idle the main looper, where Api answers, until either slot is set or 10 s pass.
        long end = System.currentTimeMillis() + 10000;
        while (answer[1] == null && answer[0] == null && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A null error means the send succeeded, so answer[1] is expected to hold the
        // conversation.
        assertNull(answer[0]);
        List<Message> messages = ((Conversation) answer[1]).getMessages();
        assertEquals("On my way", messages.get(messages.size() - 1).getBody());
        // The new message's sender is the account signIn logged in as.
        assertEquals(Long.valueOf(2), messages.get(messages.size() - 1).getSenderId());
    }
}
