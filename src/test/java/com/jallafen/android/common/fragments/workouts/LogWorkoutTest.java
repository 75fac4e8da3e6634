/*
 * Walks through logging workouts under Robolectric, from sign-in on the splash screen to the
 * workout stored by a BackendServer, which is reset between tests and stopped after them. Each
 * test builds a MainActivity with startLogging or openLogFromHome, then picks a type and fills set
 * tiles on the exercise pages. It finishes with the bottom bar, then reads the result back through
 * api or from the offline and in-progress caches. Most helpers read the current content fragment
 * of the field main. They run the main looper by hand with idle or waitFor, since network answers
 * and timers are only delivered there.
 */
package com.jallafen.android.common.fragments.workouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.fragments.plans.PlanWorkoutFragment;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.TimerView;
import com.jallafen.android.common.views.log.LogExcerciseSetTileView;
import com.jallafen.android.common.views.log.LogExerciseSetCellView;
import com.jallafen.android.common.views.log.LogExerciseView;
import com.jallafen.android.common.views.log.LogWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutEditExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutEditNameCellView;
import com.jallafen.android.common.views.workouts.ClientSelectorClientCellView;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.backend.BackendServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Logging a workout from the app's start against the backend stand-in: the bottom bar's Log opens
 * the type chooser, and each test follows one way through the log screens to the stored workout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp")
public class LogWorkoutTest {

    private static BackendServer server;

    /**
     * Replaced each time openLogFromHome builds a new MainActivity; every helper that reads
     * screens reads this one.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() throws Exception {
        // The server is reset for each test, but the two workout caches are shared app state, so
        // they are cleared too.
        server.reset();
        // Without this, a workout kept by an earlier test would trigger the saved-workout prompt
        // when Custom Workout is chosen.
        InProgressWorkoutFormCache.getSharedInstance().erase();
        OfflineWorkoutsCache.getSharedInstance().getData().clear();
    }

    @Test
    public void aCustomWorkoutIsLoggedWithItsSetsBlockAndNotes() throws Exception {
        startLogging("user@example.com", "password1");
        customWorkout();
        LogWorkoutFragment log = (LogWorkoutFragment) content();

        // Add opens the exercise picker, whose Done hands the chosen ids back to this screen.
        menu(R.id.add);
        // Add puts the exercise picker in the content view, and the test then pops it rather than
        // picking in it.
        assertTrue(content() instanceof ExerciseHomeFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        // Calls the log screen's selection callback as the picker's Done would, with ids 1 and 9
        // as a comma-separated string.
        log.selected("add", "exercises", "1,9");
        // The picker's ids give these two names, in the order they were passed.
        waitFor("the two exercises", () -> exerciseNames().equals(Arrays.asList("Barbell Bench Press", "Running")));

        // Bench: 10 reps at 100 kg (the user counts in kilograms) typed into its tiles, then the
        // rest timer runs out.
        openExercise("Barbell Bench Press");
        LogExerciseSetCellView set = setCell(currentPage(), 0);
        enter(tile(set, "Reps"), R.id.repsFieldView, "10");
        enter(tile(set, "Weight"), R.id.weightFieldView, "100");
        TimerView rest = (TimerView) set.findViewById(R.id.restTimerView);
        // The timer is switched to count down from 2. The looper is then advanced 3 seconds, past
        // its end, so the finished alert appears.
        rest.setCountingUp(false, 2);
        rest.start();
        // idleFor moves the looper's clock as well, so timer posts within that time run without
        // real waiting.
        idle(Duration.ofSeconds(3));
        assertEquals(main.getString(R.string.rest_timer_finished_message), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Next page: the run, 10 minutes over one kilometre.
        bottomBar().performClick();
        idle(Duration.ofSeconds(1));
        LogExerciseSetCellView runSet = setCell(currentPage(), 0);
        LogExcerciseSetTileView time = tile(runSet, "Time");
        ((DSEditText) time.findViewById(R.id.minutesFieldView)).setInputText("10");
        enter(time, R.id.secondsFieldView, "0");
        enter(tile(runSet, "Distance"), R.id.distanceFieldView, "1");
        // On the last page the bottom bar returns to the log screen, as the assertion below
        // checks.
        bottomBar().performClick();
        idle();
        assertTrue(content() instanceof LogWorkoutFragment);

        // Edit: drag the run above the bench, group both into a superset of 3 rounds, and rename.
        menu(R.id.edit);
        LogWorkoutEditFragment edit = (LogWorkoutEditFragment) content();
        ListView editList = (ListView) edit.getView().findViewById(R.id.listView);
        waitFor("the rows to edit", () -> findAll(editList, LogWorkoutEditExerciseCellView.class).size() == 2);
        // The run's handle is dragged onto the bench row's place, and the list is then polled
        // until the new order appears.
        drag(editList, editRow(editList, "Running"), editRow(editList, "Barbell Bench Press"));
        waitFor("the new order", () -> editRowNames(editList).equals(Arrays.asList("Running", "Barbell Bench Press")));
        // The row radio buttons mark the rows to group; both rows are marked before Create is
        // pressed.
        editRow(editList, "Running").findViewById(R.id.radioButtonTriggerView).performClick();
        editRow(editList, "Barbell Bench Press").findViewById(R.id.radioButtonTriggerView).performClick();
        edit.getView().findViewById(R.id.createButtonView).performClick();
        // 400 ms of looper time lets the grouping's delayed posts run before the block is opened
        // for editing.
        idle(Duration.ofMillis(400));
        edit.getView().findViewById(R.id.editButtonView).performClick();
        idle();
        LogWorkoutBlockEditFragment block = (LogWorkoutBlockEditFragment) content();
        // Grouping two exercises gives a block whose type radio reads superset.
        assertTrue(((RadioButton) block.getView().findViewById(R.id.radioButtonSupersetView)).isChecked());
        ((EditText) block.getView().findViewById(R.id.roundsFieldView)).setText("3");
        menu(R.id.done);
        // Back on the edit screen (its view made anew), the name is typed last.
        ListView rows = (ListView) content().getView().findViewById(R.id.listView);
        ((EditText) findAll(rows, LogWorkoutEditNameCellView.class).get(0).findViewById(R.id.textEditView)).setText("Push and run");
        menu(R.id.done);
        assertTrue(content() instanceof LogWorkoutFragment);

        // Notes and body weight.
        menu(R.id.notes);
        View notes = content().getView();
        ((EditText) notes.findViewById(R.id.notes)).setText("Felt strong");
        ((DSEditText) notes.findViewById(R.id.lbsInput)).setInputText("84");
        // Back with unsaved notes asks first and stays on them; Cancel goes on editing.
        main.onBackPressed();
        idle();
        assertEquals(main.getString(R.string.alert_unfinished_changes), alertMessage());
        assertTrue(content() instanceof NotesFragment);
        // The neutral button cancels the alert and keeps the screen, as the next assertion checks.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(content() instanceof NotesFragment);
        // Done on the notes screen keeps the notes and body weight for the log.
        menu(R.id.done);

        // Log posts the workout; the details screen opens on the stored one.
        bottomBar().performClick();
        waitFor("the logged workout", () -> content() instanceof UserWorkoutFragment);
        // The details screen gets the stored workout's id as its userWorkoutId argument, which is
        // used to read it back.
        long id = content().getArguments().getLong("userWorkoutId");
        JSONObject stored = api("GET", "/workouts/" + id);
        assertEquals("Push and run", stored.getString("name"));
        assertEquals("Felt strong", stored.getString("notes"));
        assertEquals(84, stored.getIntValue("body_weight"));
        JSONArray blocks = stored.getJSONArray("blocks");
        assertEquals(1, blocks.size());
        assertEquals("superset", blocks.getJSONObject(0).getString("block_type"));
        assertEquals(3, blocks.getJSONObject(0).getIntValue("rounds"));
        JSONArray exercises = blocks.getJSONObject(0).getJSONArray("exercises");
        // Exercise 9 comes first because the run was dragged above the bench.
        assertEquals(9, exercises.getJSONObject(0).getIntValue("exercise_id"));
        JSONObject benchSet = exercises.getJSONObject(1).getJSONArray("workout_exercise_sets").getJSONObject(0);
        assertEquals(10, benchSet.getIntValue("reps"));
        // Weights are kept in pounds.
        assertEquals(220.46, benchSet.getDoubleValue("weight"), 0.01);
        JSONObject runSetStored = exercises.getJSONObject(0).getJSONArray("workout_exercise_sets").getJSONObject(0);
        assertEquals(600, runSetStored.getIntValue("time"));
        // Distances are kept in feet.
        assertEquals(3280.84, runSetStored.getDoubleValue("distance"), 0.01);
        // The stand-in's totals: 10 x 100 kg lifted, a kilometre run.
        assertEquals(2204.6, stored.getDoubleValue("total_weight"), 0.1);
        assertEquals(3280.84, stored.getDoubleValue("total_distance"), 0.01);
        assertTrue(stored.getLongValue("total_points") > 0);
        // Logging clears the in-progress form, so no workout is offered for resuming afterwards.
        assertNull(InProgressWorkoutFormCache.getSharedInstance().getData());
    }

    @Test
    public void aScheduledWorkoutIsLoggedAndARecentOneAgain() throws Exception {
        startLogging("user@example.com", "password1");
        // The plan runs on all seven weekdays from today, so a workout is scheduled whatever day
        // the test runs.
        api("POST", "/user_plans", "{\"user_plan\":{\"workout_plan_id\":1,\"initial_plan_workout_id\":1,"
                + "\"workout_days\":[\"monday\",\"tuesday\",\"wednesday\",\"thursday\",\"friday\",\"saturday\",\"sunday\"],"
                + "\"started_at\":\"" + org.joda.time.LocalDate.now() + "\"}}");
        // The chooser is opened again so it sees today's scheduled workout.
        openLogFromHome();
        waitFor("the scheduled row", () -> typeRow("Scheduled Workout") != null
                && "Select a scheduled workout".equals(((TextView) typeRow("Scheduled Workout").findViewById(R.id.descriptionTextView)).getText().toString()));
        chooseType("Scheduled Workout");
        ListView scheduled = listOf(content());
        waitFor("today's workout", () -> !findAll(scheduled, ItemView.class).isEmpty());
        // The first scheduled workout's button opens the plan workout screen, where the bottom
        // bar's Log starts logging it.
        findAll(scheduled, ItemView.class).get(0).findViewById(R.id.itemButtonView).performClick();
        idle();
        assertTrue(content() instanceof PlanWorkoutFragment);
        waitFor("the plan workout's Log", () -> bottomBar().getVisibility() == View.VISIBLE);
        bottomBar().performClick();
        idle();
        LogWorkoutFragment log = (LogWorkoutFragment) content();
        // The plan workout has more than one exercise; their names are kept to compare with the
        // recent workout's.
        waitFor("the plan's exercises", () -> exerciseNames().size() > 1);
        List<String> planned = exerciseNames();
        completeEveryExercise(log);
        bottomBar().performClick();
        waitFor("the logged workout", () -> content() instanceof UserWorkoutFragment);
        JSONObject logged = api("GET", "/workouts/" + content().getArguments().getLong("userWorkoutId"));
        // The logged workout keeps the id of the plan workout it came from.
        assertEquals(1, logged.getIntValue("plan_workout_id"));

        // The recent list offers it again; logging it again makes a second workout.
        openLogFromHome();
        chooseType("Recent Workout");
        ListView recent = listOf(content());
        waitFor("the recent workout", () -> !findAll(recent, ItemView.class).isEmpty());
        findAll(recent, ItemView.class).get(0).findViewById(R.id.itemButtonView).performClick();
        idle();
        // The recent workout loads the same exercises in the same order as the plan workout logged
        // above.
        waitFor("its exercises", () -> exerciseNames().equals(planned));
        bottomBar().performClick();
        // A new id shows that a second workout was stored rather than the first one being opened
        // again.
        waitFor("the second workout", () -> content() instanceof UserWorkoutFragment
                && content().getArguments().getLong("userWorkoutId") != logged.getLongValue("id"));
        assertEquals(logged.getString("name"), api("GET", "/workouts/" + content().getArguments().getLong("userWorkoutId")).getString("name"));
    }

    @Test
    public void aWorkoutLeftMidWayIsOfferedAgainAndResumesWithItsSets() throws Exception {
        startLogging("user@example.com", "password1");
        customWorkout();
        ((LogWorkoutFragment) content()).selected("add", "exercises", "2");
        waitFor("the exercise", () -> exerciseNames().equals(Arrays.asList("Push-Up")));
        openExercise("Push-Up");
        enter(tile(setCell(currentPage(), 0), "Reps"), R.id.repsFieldView, "15");
        // The bottom bar returns from the exercise page to the log screen, where Back asks about
        // the unfinished workout.
        bottomBar().performClick();
        idle();

        // Back asks whether to keep the workout; Yes keeps it for later.
        main.onBackPressed();
        idle();
        // Yes keeps the form in the in-progress cache instead of dropping it.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(InProgressWorkoutFormCache.getSharedInstance().getData());

        openLogFromHome();
        chooseType("Custom Workout");
        // Choosing Custom Workout while a form is kept shows the saved-workout prompt; yes resumes
        // that form.
        assertEquals(main.getString(R.string.saved_workout_message), alertMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the resumed exercise", () -> exerciseNames().equals(Arrays.asList("Push-Up")));
        openExercise("Push-Up");
        DSEditText reps = (DSEditText) tile(setCell(currentPage(), 0), "Reps").findViewById(R.id.repsFieldView);
        // The resumed form keeps the reps entered before leaving.
        assertEquals("15", reps.getInputText());
    }

    @Test
    public void nothingCompletedCannotBeLoggedAndAnEmptySetIsFlagged() throws Exception {
        startLogging("user@example.com", "password1");
        customWorkout();
        ((LogWorkoutFragment) content()).selected("add", "exercises", "1");
        waitFor("the exercise", () -> exerciseNames().equals(Arrays.asList("Barbell Bench Press")));

        // No set has been filled, so Log shows an alert with this title and message instead of
        // posting.
        bottomBar().performClick();
        idle();
        assertEquals("You haven't completed any exercises.", alertMessage());
        assertEquals("Unable to log workout", alertTitle());

        // Editing the sets: a set whose every tile is switched off cannot be left.
        openExercise("Barbell Bench Press");
        menu(R.id.edit);
        LogExerciseSetCellView set = setCell(currentPage(), 0);
        // Tapping a tile's overlay switches it off; with both reps and weight off, the set has no
        // fields left.
        tile(set, "Reps").findViewById(R.id.overlayView).performClick();
        tile(set, "Weight").findViewById(R.id.overlayView).performClick();
        idle();
        bottomBar().performClick();
        idle();
        // The bottom bar refuses to leave a set with no tile on and shows this alert title.
        assertEquals("Empty Set Detected", alertTitle());
    }

    @Test
    public void offlineTheWorkoutWaitsInTheOfflineCache() throws Exception {
        startLogging("user@example.com", "password1");
        customWorkout();
        ((LogWorkoutFragment) content()).selected("add", "exercises", "2");
        waitFor("the exercise", () -> exerciseNames().equals(Arrays.asList("Push-Up")));
        openExercise("Push-Up");
        enter(tile(setCell(currentPage(), 0), "Reps"), R.id.repsFieldView, "20");
        bottomBar().performClick();
        idle();

        // With the server stopped and no active network, Log queues the workout instead of posting
        // it.
        server.stop();
        try {
            // A null active network makes the device look offline to code that checks
            // connectivity.
            shadowOf(main.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
            bottomBar().performClick();
            idle();
            assertEquals(main.getString(R.string.alert_offline_message), alertMessage());
            List<UserWorkoutFormObject> queued = OfflineWorkoutsCache.getSharedInstance().getData();
            // Exactly one workout is queued, named after the workout type, and the in-progress
            // form is cleared.
            assertEquals(1, queued.size());
            assertEquals("Custom Workout", queued.get(0).getName());
            assertNull(InProgressWorkoutFormCache.getSharedInstance().getData());
        } finally {
            // The server is started again even when an assertion fails, so later tests and
            // stopServer have one to use.
            server = BackendServer.start();
        }
    }

    @Test
    public void aTrainerPicksAClientWhoIsRememberedAsRecent() throws Exception {
        startLogging("trainer@example.com", "trainer123");
        // For a trainer, the Log button opens the client chooser first, not the type chooser.
        assertTrue(content() instanceof ClientSelectorFragment);
        ListView clients = listOf(content());
        waitFor("the clients", () -> !findAll(clients, ClientSelectorClientCellView.class).isEmpty());
        ClientSelectorClientCellView riley = null;
        // Names are matched in lower case; if several match, the last one in the list is kept.
        for (ClientSelectorClientCellView cell : findAll(clients, ClientSelectorClientCellView.class)) {
            if (((TextView) cell.findViewById(R.id.nameLabelView)).getText().toString().toLowerCase().contains("riley")) {
                riley = cell;
            }
        }
        assertNotNull(riley);
        riley.findViewById(R.id.itemButtonView).performClick();
        idle();

        assertTrue(content() instanceof LogWorkoutTypesFragment);
        // The chosen client's id is passed to the type chooser as a Long argument.
        assertEquals(3L, content().getArguments().getSerializable("userId"));
        // The id is added to the recent clients stored in preferences as a JSON-like list; this is
        // a substring check.
        assertTrue(StaticPrefs.getString("RECENT_CLIENT_IDS_KEY", "[]").contains("3"));
        // The client's mnemonic view appears once the client's data has loaded on the type
        // chooser.
        waitFor("the client's mnemonic", () -> content().getView().findViewById(R.id.userMnemonicView).getVisibility() == View.VISIBLE);
    }

    //==============================================================================================
    // Steps
    //==============================================================================================

    /** Signs in from the launcher and taps the dashboard's Log. */
    private void startLogging(String email, String password) throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        // The login button reveals the email and password fields filled next.
        splash.findViewById(R.id.login).performClick();
        idle();
        ((EditText) splash.findViewById(R.id.email)).setText(email);
        ((EditText) splash.findViewById(R.id.password)).setText(password);
        splash.findViewById(R.id.loginsignup).performClick();
        // The sign-in answer is handled on the looper, so the splash screen is polled until it
        // records an activity start.
        waitFor("MainActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The recorded start is consumed but not run; openLogFromHome builds the MainActivity
        // itself.
        shadowOf(splash).getNextStartedActivity();
        openLogFromHome();
    }

    /** Opens the app on its home screen, signed in, and taps the bottom bar's Log. */
    private void openLogFromHome() throws Exception {
        // A new MainActivity is built each time. The field is replaced, so every later helper
        // reads this activity's screens.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The bottom bar is shown only after the home screen has loaded, so it is polled before
        // the tap.
        waitFor("the bottom bar's Log", () -> bottomBar().getVisibility() == View.VISIBLE);
        bottomBar().performClick();
        idle();
    }

    private void chooseType(String title) throws Exception {
        // The list is scrolled to its end first, where the last rows sit below the date picker.
        waitFor("the types", () -> typeRow("Custom Workout") != null);
        ListView types = listOf(content());
        // Selection moves to the last row, count − 1, so rows below the date picker get views.
        types.setSelection(types.getAdapter().getCount() - 1);
        idle();
        // If the row is still not shown, the list goes back to the top, where earlier rows have
        // views.
        if (typeRow(title) == null) {
            types.setSelection(0);
        }
        waitFor(title, () -> typeRow(title) != null);
        typeRow(title).findViewById(R.id.itemButtonView).performClick();
        idle();
    }

    /** Starts a custom workout and waits for its empty list. */
    private void customWorkout() throws Exception {
        chooseType("Custom Workout");
        waitFor("the empty workout", () -> content().getView().findViewById(R.id.emptyHintView).getVisibility() == View.VISIBLE);
    }

    private ItemView typeRow(String title) {
        Fragment types = content();
        // Null is returned while another screen is shown or the view is not yet made, so waitFor
        // can poll this freely.
        if (!(types instanceof LogWorkoutTypesFragment) || types.getView() == null) {
            return null;
        }
        for (ItemView row : findAll(types.getView(), ItemView.class)) {
            // Rows are matched on the title in their data, not on their shown text.
            if (row.getData() != null && title.equals(row.getData().get("title"))) {
                return row;
            }
        }
        return null;
    }

    private List<String> exerciseNames() {
        List<String> names = new ArrayList<>();
        // Outside the log screen the list is empty, so waitFor can poll this on any screen.
        if (content() instanceof LogWorkoutFragment && content().getView() != null) {
            for (LogWorkoutBlockExerciseCellView row : findAll(content().getView(), LogWorkoutBlockExerciseCellView.class)) {
                names.add(((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
            }
        }
        return names;
    }

    /** Taps the exercise's row and waits for its page's rows. */
    private void openExercise(String name) {
        exerciseRow(name).findViewById(R.id.itemButtonView).performClick();
        // 200 ms of looper time lets the exercise screen and its pager lay out their pages.
        idle(Duration.ofMillis(200));
    }

    private LogWorkoutBlockExerciseCellView exerciseRow(String name) {
        for (LogWorkoutBlockExerciseCellView row : findAll(content().getView(), LogWorkoutBlockExerciseCellView.class)) {
            if (name.equals(((TextView) row.findViewById(R.id.nameTextView)).getText().toString())) {
                return row;
            }
        }
        // A missing row fails the test with the name instead of a null later on.
        throw new AssertionError("no row " + name);
    }

    /** Fills every set of every exercise with reps, opening each exercise in turn. */
    private void completeEveryExercise(LogWorkoutFragment log) throws Exception {
        // The names are read once, before the loop, while the log screen is shown; each pass
        // returns to it.
        for (String name : exerciseNames()) {
            openExercise(name);
            LogExerciseView page = currentPage();
            for (LogExerciseSetCellView set : findAll(page, LogExerciseSetCellView.class)) {
                // The first tile is made anew by the grid's adapter. Its first field is filled
                // with 30, and a focus-out then stores the value as leaving the field would.
                LogExcerciseSetTileView first = (LogExcerciseSetTileView) ((GridView) set.findViewById(R.id.gridView)).getAdapter().getView(0, null, null);
                DSEditText field = findAll(first, DSEditText.class).get(0);
                field.setInputText("30");
                ((View.OnFocusChangeListener) first).onFocusChange(field.getInputEditText(), false);
            }
            idle(Duration.ofMillis(300));
            // Popping the back stack returns to the log screen, so the next row can be found.
            main.getSupportFragmentManager().popBackStackImmediate();
            idle();
        }
    }

    private LogExerciseView currentPage() {
        LogExerciseFragment fragment = (LogExerciseFragment) content();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) fragment.getView().findViewById(R.id.viewPager);
        // The page shown starts where the pager has scrolled to; nothing draws here, so the
        // pager's scrolling is stepped by hand.
        for (int tries = 0; tries < 50; tries++) {
            // Each pass moves the pager's scroller a step and runs 50 ms of looper time, up to 50
            // passes.
            pager.computeScroll();
            for (LogExerciseView page : findAll(pager, LogExerciseView.class)) {
                // The page whose left edge equals the pager's scroll offset is the one fully
                // shown; a zero width means layout has not happened yet.
                if (page.getLeft() == pager.getScrollX() && pager.getWidth() > 0) {
                    return page;
                }
            }
            idle(Duration.ofMillis(50));
        }
        // If no page lines up in time, the message names the page the pager meant to show.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private static LogExerciseSetCellView setCell(LogExerciseView page, int index) {
        ListView list = (ListView) page.findViewById(R.id.listView);
        List<LogExerciseSetCellView> sets = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are made anew by the adapter without a recycled view, so sets off screen are
            // found too. Only set cells are counted, so index 0 is the first set even after a
            // header row.
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof LogExerciseSetCellView) {
                sets.add((LogExerciseSetCellView) row);
            }
        }
        return sets.get(index);
    }

    /** The set's tile titled title ("Reps", "Weight", "Time", "Distance"). */
    private static LogExcerciseSetTileView tile(LogExerciseSetCellView set, String title) {
        GridView grid = (GridView) set.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each tile is made anew by the grid's adapter and matched on the title in its data.
            LogExcerciseSetTileView tile = (LogExcerciseSetTileView) grid.getAdapter().getView(i, null, grid);
            if (title.equals(tile.getData().get("title"))) {
                return tile;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** Types into the tile's field and leaves it, as focus moving on does. */
    private static void enter(LogExcerciseSetTileView tile, int fieldId, String text) {
        DSEditText field = (DSEditText) tile.findViewById(fieldId);
        field.setInputText(text);
        ((View.OnFocusChangeListener) tile).onFocusChange(field.getInputEditText(), false);
        // 300 ms of looper time lets posted updates from the stored value run.
        idle(Duration.ofMillis(300));
    }

    private static LogWorkoutEditExerciseCellView editRow(ListView list, String name) {
        for (LogWorkoutEditExerciseCellView row : findAll(list, LogWorkoutEditExerciseCellView.class)) {
            if (name.equals(((TextView) row.findViewById(R.id.nameTextView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> editRowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (LogWorkoutEditExerciseCellView row : findAll(list, LogWorkoutEditExerciseCellView.class)) {
            names.add(((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }

    /** Drags the row by its handle onto the place of the target row. */
    private static void drag(ListView list, View row, View target) {
        View handle = row.findViewById(R.id.dragButtonView);
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        // Both rectangles are moved into the list's coordinates, so the touch points line up with
        // the list's own events.
        list.offsetDescendantRectToMyCoords(handle, rect);
        Rect to = new Rect();
        target.getDrawingRect(to);
        list.offsetDescendantRectToMyCoords(target, to);
        long now = SystemClock.uptimeMillis();
        // x stays at the handle's centre; only y moves, from the handle to the target.
        float x = rect.centerX();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, rect.centerY(), 0));
        // The drop point is 2 pixels inside the target row's top edge, so it falls on that row and
        // not on the one above.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, to.top + 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, to.top + 2, 0));
        idle();
    }

    private void menu(int id) {
        idle();
        // performIdentifierAction returns false when no item handles the id, and the failure
        // message then names the resource.
        assertTrue(main.getResources().getResourceEntryName(id), shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0));
        // 200 ms of looper time lets the screen change started by the menu item finish.
        idle(Duration.ofMillis(200));
    }

    private View bottomBar() {
        return main.findViewById(R.id.bottomBarButton);
    }

    private Fragment content() {
        // The screen shown is the fragment in the ContentView container.
        return main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
    }

    private static ListView listOf(Fragment fragment) {
        View list = fragment.getView().findViewById(R.id.listView);
        // Some screens use a StickyListHeadersListView, whose inner ListView is unwrapped so
        // callers always get a ListView.
        return list instanceof ListView ? (ListView) list
                : ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) list).getWrappedList();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet; otherwise the latest alert's message.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void answer(int which) {
        // The button's click also closes the dialog; the looper then runs its follow-up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Calls the stand-in as the signed-in app does, with the token the app keeps. */
    private static JSONObject api(String method, String path, String... body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.API_BASE + path).openConnection();
        connection.setRequestMethod(method);
        // The token is the signed-in user's cached auth_token, so requests act as that user.
        connection.setRequestProperty("API-TOKEN", com.jallafen.android.common.caches.UserInfoCache.getSharedInstance().getData().getAuth_token());
        // Only the first body argument is sent, and only when one is given; a GET passes none.
        if (body.length > 0) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body[0].getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, so a failed call fails the test.
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void idle() {
        // Runs every task on the main looper that is already due, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration duration) {
        // Moves the main looper's clock forward by the duration, running tasks that become due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper, where the network answers arrive, until the condition holds. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of real time. Each pass runs 20 ms of looper time and then
        // sleeps 10 ms so network threads can answer.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Walks the tree depth first, with the root itself included if it matches, so results come in
     * layout order.
     */
    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
