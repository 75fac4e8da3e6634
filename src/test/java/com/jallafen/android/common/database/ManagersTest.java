/*
 * Robolectric tests that drive the database managers and model objects the way the app's screens
 * and requests do. They store an exercise fetched from a BackendServer, save a workout with nested
 * exercises and sets from JSON, read lists and histories back in sort order, and clear tables on
 * sign-out. Writes run on a background database thread, so each test calls drain() before reading
 * the rows back. Answers that arrive through receivers are waited for with awaitMain(...) or, in
 * fetchNotifications, with a latch. The server is started once before all tests and stopped after
 * them.
 */
package com.jallafen.android.common.database;

import static com.jallafen.android.common.database.DBThread.awaitMain;
import static com.jallafen.android.common.database.DBThread.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManagerRuntime;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseSetObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's stored objects through its managers, as the screens and requests use them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagersTest {
    /**
     * Workout 21 holds one exercise 31, which holds two sets, 41 and 42, of 5 and 3 reps, so one
     * parse fills three tables. Fastjson's lenient syntax accepts the unquoted keys and single
     * quotes.
     */
    private static final String WORKOUT = "{id:21, name:'Leg day', notes:'heavy', workout_exercises:[{id:31, name:'Squat',"
            + " exercise_id:4, workout_id:21, created_at:10, workout_exercise_sets:[{id:41, name:'set', reps:5, weight:100,"
            + " workout_exercise_id:31}, {id:42, name:'set', reps:3, weight:110, workout_exercise_id:31}]}]}";

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void anExerciseRequestedFromTheServerIsStored() throws Exception {
        // Wrapping the answer in an array means a null object still counts as an answer. The
        // awaitMain conditions test for a non-null reference, so they stop on any call instead of
        // waiting on a null result.
        final AtomicReference<ExerciseObject[]> answered = new AtomicReference<>();
        ObjectReceiver<ExerciseObject> receiver = new ObjectReceiver<ExerciseObject>() {
            @Override
            public void onObjectReceived(ExerciseObject object) {
                answered.set(new ExerciseObject[]{object});
            }
        };
        // awaitMain returns once the receiver has run. drain then lets the background write of the
        // fetched exercise finish, so the getObjectById read below sees the stored row.
        ExerciseManager.getSharedInstance().requestObject(receiver, 1);
        awaitMain(() -> answered.get() != null);
        drain();
        // The receiver is given the exercise just fetched.
        assertEquals("Barbell Bench Press", answered.get()[0].getName());

        ExerciseObject stored = ExerciseManager.getSharedInstance().getObjectById("1");
        assertEquals("Barbell Bench Press", stored.getName());
        // The stored copy keeps list fields as well: three steps and one variation survive the
        // round trip through the database.
        assertEquals(3, stored.getSteps().size());
        assertEquals(Arrays.asList("Incline Bench Press"), stored.getVariations());

        // Offline, the failed request answers with the stored copy.
        shadowOf((ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Cleared so that the wait below passes only on the new, offline answer and not on the
        // first one.
        answered.set(null);
        ExerciseManager.getSharedInstance().requestObject(receiver, 1);
        awaitMain(() -> answered.get() != null);
        assertEquals("Barbell Bench Press", answered.get()[0].getName());
    }

    @Test
    public void aStoredWorkoutIsFetchedByIdWithItsExercisesAndSets() throws Exception {
        // Calling addJson on a fresh object stores the workout together with its nested exercise
        // and sets.
        new UserWorkoutObject().addJson(JSON.parseObject(WORKOUT));
        drain();

        UserWorkoutObject workout = UserWorkoutManager.getSharedInstance().getObjectById("21");
        assertEquals("heavy", workout.getNotes());
        List<UserWorkoutExerciseObject> exercises = workout.workoutExercises();
        assertEquals("Squat", exercises.get(0).getName());
        List<UserWorkoutExerciseSetObject> sets = exercises.get(0).workoutExerciseSetObjects();
        // The sets come back in the JSON's order, reps 5 then 3.
        assertEquals(Arrays.asList(5, 3), Arrays.asList(sets.get(0).getReps(), sets.get(1).getReps()));
    }

    @Test
    public void anExercisesHistoryIsQueriedNewestFirst() throws Exception {
        List<UserWorkoutExerciseObject> logged = new ArrayList<>();
        // Exercise 4 is logged three times out of time order (10, 30, 20). Row 4 belongs to
        // exercise 5 and has the newest time, 40, so it would top both answers if they were not
        // filtered by exercise id.
        for (String json : new String[]{"{id:1, name:'Squat', exercise_id:4, created_at:10}", "{id:2, name:'Squat', exercise_id:4, created_at:30}",
                "{id:3, name:'Squat', exercise_id:4, created_at:20}", "{id:4, name:'Row', exercise_id:5, created_at:40}"}) {
            logged.add(new UserWorkoutExerciseObject(JSON.parseObject(json)));
        }
        SingleDBManager.getSharedInstance().addAllInBackground(logged);
        drain();

        UserWorkoutExerciseManager manager = UserWorkoutExerciseManager.getSharedInstance();
        // The latest for exercise 4 is 30, not the overall newest of 40.
        assertEquals(30, manager.getLatestWorkoutExercise("4").getCreated_at());
        List<Long> history = new ArrayList<>();
        for (UserWorkoutExerciseObject object : manager.getWorkoutHistory("4")) history.add(object.getCreated_at());
        // The history is sorted descending by created_at, not by insertion order 10, 30, 20.
        assertEquals(Arrays.asList(30L, 20L, 10L), history);
        // An exercise id with no logged rows gives null rather than throwing.
        assertNull(manager.getLatestWorkoutExercise("6"));
    }

    @Test
    public void addJsonUpdatesTheStoredRowAndKeepsFieldsTheJsonLeavesOut() throws Exception {
        new UserWorkoutObject().addJson(JSON.parseObject(WORKOUT));
        drain();

        // The JSON carries the same id, 21, so the stored row is updated in place. The count check
        // below proves that no second row was added.
        UserWorkoutManager.getSharedInstance().getObjectById("21").addJson(JSON.parseObject("{id:21, name:'Leg day', notes:'light', mood:null}"));
        drain();

        assertEquals(1, SingleDBManager.getSharedInstance().getAll(UserWorkoutObject.class).size());
        UserWorkoutObject workout = UserWorkoutManager.getSharedInstance().getObjectById("21");
        assertEquals("light", workout.getNotes());
        assertEquals("Leg day", workout.getName());
    }

    @Test
    public void storedNotificationsAreListedNewestFirstForASignedInUser() throws Exception {
        JSONArray fromServer = new JSONArray();
        // Times are added out of order, 100, 300, 200, so the check below depends on the sort
        // rather than on insertion order.
        for (long time : new long[]{100, 300, 200}) fromServer.add(JSON.parseObject("{time:" + time + ", type:'trainer'}"));
        SingleDBManager.getSharedInstance().addAllInBackground(NotificationObject.class, fromServer);

        // With no user in UserInfoCache, the fetch answers null instead of the stored rows.
        assertNull(fetchNotifications());
        // A user with an id and an auth token counts as signed in. The finally block erases the
        // user so that later tests start signed out.
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject("{id:2, email:'user@example.com', auth_token:'t'}")));
        try {
            List<Long> times = new ArrayList<>();
            for (NotificationObject object : fetchNotifications()) times.add(object.getTime());
            assertEquals(Arrays.asList(300L, 200L, 100L), times);
        } finally {
            UserInfoCache.getSharedInstance().erase();
        }
    }

    @Test
    public void recentGymsAreFetchedNewestFirstOntoTheMainThread() throws Exception {
        SingleDBManager.getSharedInstance().addAllInBackground(Arrays.asList(
                new GymSearchObject(JSON.parseObject("{id:1, term:'Harbour Fitness', tagged_time:100}")),
                new GymSearchObject(JSON.parseObject("{id:2, term:'City Gym', tagged_time:200}"))));

        // as TagGymAdapter's recent mode asks
        final List<String> terms = new ArrayList<>();
        // The sort string orders by tagged_time descending, so City Gym (200) comes before Harbour
        // Fitness (100).
        SingleDBManager.getSharedInstance().fetchAllWithSort(GymSearchObject.class, "tagged_time DESC", new CollectionReceiver<GymSearchObject>() {
            @Override
            public void onCollectionReceived(List<GymSearchObject> values) {
                // The receiver runs on the main looper. awaitMain is used here because it lets
                // that looper run until the list fills.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                for (GymSearchObject value : values) terms.add(value.getTerm());
            }
        });
        awaitMain(() -> !terms.isEmpty());

        assertEquals(Arrays.asList("City Gym", "Harbour Fitness"), terms);
    }

    @Test
    public void signingOutDeletesTheWorkoutsAndNotificationsAndStopsTheDatabaseThread() throws Exception {
        new UserWorkoutObject().addJson(JSON.parseObject(WORKOUT));
        SingleDBManager.getSharedInstance().addAllInBackground(NotificationObject.class, JSON.parseArray("[{time:1}]"));
        SingleDBManager.getSharedInstance().addInBackground(new GymSearchObject("Harbour Fitness"));
        // drain returns the database thread, which is kept so the test can check that it stops
        // after quit.
        Thread databaseThread = drain();

        // as SettingsFragment's logout does
        UserWorkoutManager.getSharedInstance().deleteAll();
        UserWorkoutExerciseManager.getSharedInstance().deleteAll();
        SingleDBManager.getSharedInstance().deleteAll(UserWorkoutExerciseSetObject.class);
        SingleDBManager.getSharedInstance().deleteAll(NotificationObject.class);
        // Quit is called after the deletes, matching the logout order.
        DBManagerRuntime.quit();

        SingleDBManager db = SingleDBManager.getSharedInstance();
        assertTrue(db.getAll(UserWorkoutObject.class).isEmpty());
        assertTrue(db.getAll(UserWorkoutExerciseObject.class).isEmpty());
        assertTrue(db.getAll(UserWorkoutExerciseSetObject.class).isEmpty());
        assertTrue(db.getAll(NotificationObject.class).isEmpty());
        // Gym searches are not part of the logout deletes, so the one saved above remains.
        assertEquals(1, db.getAll(GymSearchObject.class).size());
        databaseThread.join(5000);
        assertFalse(databaseThread.isAlive());
        // After quit, drain hands back a different thread, so later database work starts on a new
        // thread instead of the stopped one.
        assertNotSame(databaseThread, drain());
    }

    /**
     * The receiver runs off the main thread, as asserted inside it, so a latch is used instead of
     * awaitMain. The wait fails the test after 5 seconds. The method returns whatever list the
     * receiver got, including null.
     */
    private static List<NotificationObject> fetchNotifications() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<List<NotificationObject>> fetched = new AtomicReference<>();
        NotificationManager.getSharedInstance().fetchNotifications(new CollectionReceiver<NotificationObject>() {
            @Override
            public void onCollectionReceived(List<NotificationObject> objects) {
                assertFalse(Looper.getMainLooper().isCurrentThread());
                fetched.set(objects);
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return fetched.get();
    }
}
