/*
 * Walks the exercise library screens under Robolectric against a local BackendServer that is
 * started once for the class and reset before each test, followed by a fresh sign-in, so each test
 * begins on a signed-in MainActivity held in main. Tests open screens by link, tap rows by their
 * text through ListScreens, press action bar items and wait for asynchronous loads with waitFor.
 * Changes such as favorites are verified on the server by reading the favorites list with
 * getArray. The helpers pop the back stack, rebuild the options menu to read an action's enabled
 * state, tick a row's checkbox in a picking list and read section titles from the details adapter.
 */
package com.jallafen.android.common.fragments.exercises;

import static com.jallafen.android.common.fragments.AppScreens.alertMessage;
import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.AppScreens.getArray;
import static com.jallafen.android.common.fragments.AppScreens.idle;
import static com.jallafen.android.common.fragments.AppScreens.open;
import static com.jallafen.android.common.fragments.AppScreens.pressAction;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitFor;
import static com.jallafen.android.common.fragments.ListScreens.actionTitle;
import static com.jallafen.android.common.fragments.ListScreens.names;
import static com.jallafen.android.common.fragments.ListScreens.rows;
import static com.jallafen.android.common.fragments.ListScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.exercise.ExerciseDetailsAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.ListScreens;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.services.Cache;
import com.jallafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The exercise library from the app's start against the backend stand-in: muscle groups, all
 * exercises and their search, an exercise's page and its favorite, the user's recent exercises and
 * history, and picking exercises for a workout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp")
public class ExerciseLibraryTest {

    /**
     * Shared by every test in the class; signInAsUser resets it before each one.
     */
    private static BackendServer server;

    /**
     * The signed-in activity for the current test, replaced before each test.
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
    public void signInAsUser() throws Exception {
        server.reset();
        // Signing in after the reset means the seeded account is back and no favorites or logged
        // workouts remain from earlier tests.
        main = signIn("user@example.com", "password1");
    }

    @Test
    public void groupsSearchAndAnExercisesPageWithItsFavorite() throws Exception {
        Fragment home = open(main, "${web}/exercises", "Exercises", true);
        // Eight rows: three fixed entries ahead of the five muscle groups, in the order asserted
        // below.
        waitFor("the muscle groups", () -> names(home).size() == 8);
        assertEquals(Arrays.asList("Favorites", "Recent", "All Exercises", "Back", "Chest", "Core", "Legs", "Shoulders"), names(home));

        tap(home, "Chest");
        Fragment chest = content(main);
        assertTrue(chest instanceof ExerciseGroupFragment);
        waitFor("the chest exercises", () -> names(chest).size() == 2);
        assertTrue(names(chest).containsAll(Arrays.asList("Barbell Bench Press", "Push-Up")));
        back();

        tap(home, "All Exercises");
        ExerciseAllFragment all = (ExerciseAllFragment) content(main);
        waitFor("every exercise", () -> names(all).size() == 9);
        // Search goes straight through the fragment's query callback; the text is upper case, yet
        // Overhead Press matches, so matching ignores case.
        all.onQueryTextChange("PRESS");
        waitFor("the search", () -> names(all).size() == 3);
        // Other names count too (the push-up is also a press-up); shortest name first.
        assertEquals(Arrays.asList("Push-Up", "Overhead Press", "Barbell Bench Press"), names(all));

        tap(all, "Barbell Bench Press");
        ExerciseFragment page = (ExerciseFragment) content(main);
        waitFor("the exercise", () -> page.getView().findViewById(R.id.contentPanelView).getVisibility() == View.VISIBLE);
        ExpandableListAdapter details = ((ExpandableListView) page.getView().findViewById(R.id.listView)).getExpandableListAdapter();
        assertTrue(details instanceof ExerciseDetailsAdapter);
        // Each group of the details adapter is a string resource id that groups() resolves, so
        // these are the section titles.
        assertEquals(Arrays.asList("Steps", "Tips", "Variations"), groups(details));
        assertEquals("Lie on the bench with your eyes under the bar.", details.getChild(0, 0));
        assertEquals("Keep your feet flat.", details.getChild(1, 0));
        String shown = ListScreens.text(page.getView());
        assertTrue(shown, shown.contains("Chest") && shown.contains("Shoulders"));
        WebView video = findAll(page.getView(), WebView.class).get(0);
        // shadowOf records the URL the WebView was asked to load without loading anything, so the
        // video page on the web base can be checked.
        assertEquals(BackendServer.WEB_BASE + "/exercises/barbell-bench-press/video", shadowOf(video).getLastLoadedUrl());

        // Starred, it is among the favorites; unstarred, it is gone.
        pressAction(main, R.id.star);
        // The star press is checked on the server: favoriteIds reads exercise favorites, and id 1
        // is the exercise just starred.
        waitFor("the favorite", () -> favoriteIds().equals(Arrays.asList(1L)));
        back();
        // Two pops leave the exercise page and the all-exercises list, returning to the home
        // fragment still held in home.
        back();
        tap(home, "Favorites");
        Fragment favorites = content(main);
        waitFor("the favorites", () -> names(favorites).contains("Barbell Bench Press"));
        tap(favorites, "Barbell Bench Press");
        // The star action's title becomes the unfavorite string once the page knows the exercise
        // is starred.
        waitFor("the starred exercise", () -> main.getString(R.string.unfavorite).equals(actionTitle(main, R.id.star)));
        pressAction(main, R.id.star);
        waitFor("the favorite removed", () -> favoriteIds().isEmpty());

        // A link with the exercise's slug opens its page.
        ExerciseFragment linked = (ExerciseFragment) open(main, "wtcom://exercises/back-squat", "Exercises", true);
        waitFor("the linked exercise", () -> "Back Squat".equals(main.getActionBar().getTitle()));
        assertTrue(ListScreens.text(linked.getView()).contains("Back Squat"));
        // A favorite of that exercise shows starred on its linked page.
        ListScreens.post("/favorites", "{\"favorite_type\":\"exercise\",\"favorite_id\":5}");
        Cache.getInstance().reset();
        open(main, "wtcom://exercises/back-squat", "Exercises", true);
        waitFor("the starred linked exercise", () -> main.getString(R.string.unfavorite).equals(actionTitle(main, R.id.star)));
    }

    @Test
    public void starringOfflineAsksToGoOnline() throws Exception {
        open(main, "${web}/exercises/1", "Exercises", true);
        // The star action exists only once the exercise has loaded, so its title is polled until
        // it is non-null.
        waitFor("the exercise", () -> actionTitle(main, R.id.star) != null);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app counts itself offline; the press then shows the alert,
        // and the empty favorites confirm nothing was sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pressAction(main, R.id.star);
        assertEquals("You must be online to favorite or unfavorite an exercise", alertMessage());
        assertTrue(favoriteIds().isEmpty());
    }

    @Test
    public void aLoggedExerciseIsRecentWithItsHistory() throws Exception {
        // Logged directly on the server with two sets of exercise 1, so that exercise shows among
        // the recent ones, with its notes and sets in its history.
        ListScreens.post("/workouts", "{\"workout\":{\"name\":\"Chest day\",\"blocks_attributes\":[{\"exercises_attributes\":[{\"exercise_id\":1,"
                + "\"notes\":\"Felt strong\",\"workout_exercise_sets_attributes\":[{\"reps\":10,\"weight\":60},{\"reps\":8,\"weight\":70}]}]}]}}");

        Fragment home = open(main, "${web}/exercises", "Exercises", true);
        waitFor("the groups", () -> names(home).size() == 8);
        tap(home, "Recent");
        Fragment recent = content(main);
        assertTrue(recent instanceof ExerciseRecentFragment);
        waitFor("the recent exercise", () -> names(recent).equals(Arrays.asList("Barbell Bench Press")));

        tap(recent, "Barbell Bench Press");
        waitFor("the history action", () -> actionTitle(main, R.id.history) != null);
        pressAction(main, R.id.history);
        Fragment history = content(main);
        assertTrue(history instanceof ExerciseHistoryFragment);
        // More than three rows means the sets have arrived with the other rows; joining them lets
        // a single contains check cover them all.
        waitFor("the history", () -> rows(history).size() > 3);
        String all = String.join("\n", rows(history));
        assertTrue(all, all.contains("Felt strong"));
        // One row per set, each with its points: 10 + 60 and 8 + 56.
        assertTrue(all, all.contains("+70 pts") && all.contains("+64 pts"));
    }

    @Test
    public void twoPickedExercisesGoBackToTheWorkout() throws Exception {
        // A custom workout's log screen, from the bottom bar's Log.
        waitFor("the bottom bar's Log", () -> main.findViewById(R.id.bottomBarButton).getVisibility() == View.VISIBLE);
        // The Log button in the bottom bar is shown only once the signed-in home screen is ready.
        main.findViewById(R.id.bottomBarButton).performClick();
        idle();
        Fragment types = content(main);
        waitFor("the workout types", () -> names(types).contains("Custom Workout"));
        tap(types, "Custom Workout");
        // Add is there at once but stays disabled (a press does nothing) until the screen's form has loaded.
        waitFor("the log screen's Add", () -> content(main) instanceof LogWorkoutFragment && actionEnabled(R.id.add));
        // Add opens the exercise picker as the content, starting at the muscle groups.
        pressAction(main, R.id.add);
        Fragment picker = content(main);
        assertTrue(picker instanceof ExerciseHomeFragment);
        waitFor("the groups", () -> names(picker).size() == 8);
        tap(picker, "All Exercises");
        ExerciseAllFragment all = (ExerciseAllFragment) content(main);
        waitFor("every exercise", () -> names(all).size() == 9);
        toggle(all, "Plank");
        toggle(all, "Running");
        // The title counts the ticked exercises.
        assertEquals("2 Selected", main.getActionBar().getTitle());
        // Done returns to the log screen, which lists the picked names under nameTextView in the
        // order asserted.
        pressAction(main, R.id.done);

        assertTrue(content(main) instanceof LogWorkoutFragment);
        waitFor("the picked exercises", () -> ListScreens.texts(content(main), R.id.nameTextView).equals(Arrays.asList("Plank", "Running")));
    }

    //==============================================================================================

    private void back() {
        // The pop runs at once, and idling then lets the revealed screen finish its pending work
        // before it is used.
        main.getSupportFragmentManager().popBackStackImmediate();
        idle();
    }

    private boolean actionEnabled(int id) {
        // A fresh RoboMenu filled by the activity's own onCreatePanelMenu reflects the current
        // screen's actions and their enabled state right now; a missing item counts as disabled.
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(id);
        return item != null && item.isEnabled();
    }

    /** Ticks the exercise's box in a picking list. */
    private static void toggle(Fragment screen, String name) {
        for (View row : ListScreens.rowViews(screen)) {
            // Rows match by prefix because a row's text holds more than the name; the first match
            // is ticked, and none fails the test.
            if (ListScreens.text(row).startsWith(name)) {
                row.findViewById(R.id.checkboxContainerView).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static List<Long> favoriteIds() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Object favorite : getArray("/favorites?type=exercise")) {
            // Each favorite's favoriteable_id is the starred exercise's id, read as a Long so it
            // compares with 1L.
            ids.add(((JSONObject) favorite).getLong("favoriteable_id"));
        }
        return ids;
    }

    private static List<String> groups(ExpandableListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Each group is an Integer string resource id resolved to its text through the
            // application.
            titles.add(Application.getResourceString((Integer) adapter.getGroup(i)));
        }
        return titles;
    }
}
