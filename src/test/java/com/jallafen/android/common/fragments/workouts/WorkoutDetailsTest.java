/*
 * Drives the app end to end under Robolectric on a fixed 360x640 dp screen, against a local
 * BackendServer that is started once per class and reset before each test. Each test signs in,
 * logs a workout through the model's create call, reads it back, then opens its details fragment
 * and works the UI through the shared click, idle, menu and waitFor helpers. Results are checked
 * in the views and also by reading the server's JSON over HTTP with the signed-in user's token, so
 * the get helper depends on signIn having run first. The steps, server reads and view lookups are
 * small static helpers below the two tests.
 */
package com.jallafen.android.common.fragments.workouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.TagGymCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsBlockExerciseHeaderView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsBlockExerciseSetCellView;
import com.jallafen.backend.BackendServer;
import com.lorretor.android.widget.StateImageView;

import org.jdeferred.Promise;
import static com.jallafen.android.common.fragments.Screens.click;
import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.Screens.idle;
import static com.jallafen.android.common.fragments.Screens.menu;
import static com.jallafen.android.common.fragments.Screens.settle;
import static com.jallafen.android.common.fragments.Screens.signIn;
import static com.jallafen.android.common.fragments.Screens.waitFor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A logged workout's details from the app's start, against the backend stand-in: what the screen
 * shows, the star, share and edit actions, and the gym, users, mood and notes it is annotated with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WorkoutDetailsTest {

    private static BackendServer server;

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
        // Clearing the server keeps favorites, tags and workouts from one test out of counts in
        // the next, such as favorites().size() == 1, and erasing the cache drops the earlier
        // sign-in and its token.
        server.reset();
        UserInfoCache.getSharedInstance().erase();
    }

    @Test
    public void theDetailsShowTheWorkoutAndItsActionsWork() throws Exception {
        MainActivity main = signIn();
        UserWorkout logged = logWorkout();
        UserWorkoutFragment details = openDetails(main, logged);

        // The exercise's header and its sets, and the workout's totals.
        UserWorkoutBlockExercise exercise = logged.getBlocks().get(0).getExercises().get(0);
        List<String> sets = new ArrayList<>();
        for (UserWorkoutBlockExerciseSet set : exercise.getSets()) {
            sets.add(set.setSummary());
        }
        // One header view appears per exercise, and logWorkout logs a single exercise, so the
        // expected list holds one name.
        assertEquals(Arrays.asList(exercise.getName()), texts(findAll(details.getView(), UserWorkoutDetailsBlockExerciseHeaderView.class), R.id.nameTextView));
        // The set cells must match the model's setSummary texts in the same order; logWorkout
        // gives two sets.
        assertEquals(sets, texts(findAll(details.getView(), UserWorkoutDetailsBlockExerciseSetCellView.class), R.id.summaryLabelView));
        assertEquals(logged.getName(), text(details.getView(), R.id.nameTextView));
        // Non-digits are stripped from the label so only the number is compared; a label such as
        // "Points: 120" becomes "120".
        assertEquals(String.valueOf(logged.getTotalPoints()), text(details.getView(), R.id.logPoints).replaceAll("\\D", ""));

        // Share offers the workout's link.
        Intent share = shareIntent(main);
        // contains rather than equals, because the shared text may carry more than the link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(logged.getLink()));

        // The star stores a favorite, and again removes it.
        click(main, R.id.star);
        // Starring is saved asynchronously, so this polls the server until exactly one favorite
        // exists.
        waitFor("the favorite", () -> favorites().size() == 1);
        // The stored favorite must point at this workout's id.
        assertEquals(logged.getUserWorkoutId(), favorites().getJSONObject(0).getLongValue("favoriteable_id"));
        click(main, R.id.star);
        waitFor("no favorite", () -> favorites().isEmpty());

        // Edit opens the workout in the log screen.
        click(main, R.id.edit);
        assertTrue(content(main) instanceof LogWorkoutFragment);
        // The log screen gets the workout's id through the same argument key that openDetails
        // uses.
        assertEquals(logged.getUserWorkoutId(), content(main).getArguments().getLong("userWorkoutId"));
    }

    @Test
    public void aGymUsersMoodAndNotesAreSavedOnTheWorkout() throws Exception {
        MainActivity main = signIn();
        UserWorkout logged = logWorkout();
        UserWorkoutFragment details = openDetails(main, logged);

        // Done with no gym chosen asks first.
        details.getView().findViewById(R.id.tagGym).performClick();
        // Runs pending main-looper work so the fragment transaction commits before content(main)
        // is read.
        idle();
        assertTrue(content(main) instanceof SelectGymFragment);
        // Done is pressed here with no gym chosen.
        click(main, R.id.done);
        // The question is the dialog's title.
        assertEquals(main.getString(R.string.alert_no_gym_selected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Dismissing returns to the gym list without choosing anything.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A gym found by search is tagged.
        search(main, "iron");
        final SelectGymFragment gyms = (SelectGymFragment) content(main);
        // Waits for the search results to fill two rows. The row at index 1 is then clicked, and
        // the saved gym_id is expected to be 2.
        waitFor("the gym found", () -> rows(gyms.getView(), TagGymCellView.class).size() == 2);
        clickRow(gyms.getView(), 1);
        // Done is pressed once on the list, the search is collapsed, and Done is pressed again;
        // only after this sequence does the server show gym_id 2.
        click(main, R.id.done);
        collapseSearch(main);
        click(main, R.id.done);
        waitFor("the gym saved", () -> workout(logged).getLongValue("gym_id") == 2);
        // content(main) == details makes sure the app is back on the details screen before its
        // label is read.
        waitFor("the gym shown", () -> content(main) == details && text(details.getView(), R.id.tagGym).contains("Iron Temple"));

        // Two users found by search are tagged.
        details.getView().findViewById(R.id.tagUsers).performClick();
        idle();
        final TagUsersFragment tag = (TagUsersFragment) content(main);
        // Back closes an open search and stays on the screen.
        search(main, "");
        main.onBackPressed();
        idle();
        assertFalse(menu(main).findItem(R.id.search).isActionViewExpanded());
        assertSame(tag, content(main));
        search(main, "tess");
        // firstUser returns "" while the list is empty, so this condition stays false instead of
        // throwing while results load.
        waitFor("tess", () -> firstUser(tag.getView()).equals("coach_tess"));
        clickRow(tag.getView(), 0);
        search(main, "riley");
        waitFor("riley", () -> firstUser(tag.getView()).equals("riley_runs"));
        clickRow(tag.getView(), 0);
        click(main, R.id.done);
        collapseSearch(main);
        click(main, R.id.done);
        waitFor("the users saved", () -> workout(logged).getJSONArray("buddys").size() == 2);
        // The ids are compared as sets, so their order on the server is not tested; users 1 and 3
        // are expected.
        assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), new HashSet<>(workout(logged).getJSONArray("buddys").toJavaList(Long.class)));
        // Back on the tag screen they show as avatars.
        waitFor("the details", () -> content(main) == details && details.getView() != null);
        details.getView().findViewById(R.id.tagUsers).performClick();
        idle();
        // The avatar strip is looked up once; the avatars inside it arrive later, so the count is
        // polled.
        final View strip = content(main).getView().findViewById(R.id.horizontalScroll);
        waitFor("the avatars", () -> findAll(strip, StateImageView.class).size() == 2);
        List<String> slugs = new ArrayList<>();
        for (StateImageView avatar : findAll(strip, StateImageView.class)) {
            // Each avatar's view tag holds its UserObject, which carries the slug.
            slugs.add(((UserObject) avatar.getTag()).getSlug());
        }
        assertTrue(slugs.containsAll(Arrays.asList("coach_tess", "riley_runs")));
        // Back leaves the tag screen without pressing Done again.
        main.onBackPressed();
        idle();

        // A mood.
        details.getView().findViewById(R.id.mood).performClick();
        idle();
        // The row at index 2 is chosen, and the server is expected to store mood 2.
        clickRow(content(main).getView(), 2);
        click(main, R.id.done);
        waitFor("the mood saved", () -> workout(logged).getLongValue("mood") == 2);

        // Notes.
        waitFor("the details", () -> content(main) == details && details.getView() != null);
        // The notes menu item opens a screen whose EditText shares the id R.id.notes.
        click(main, R.id.notes);
        ((EditText) content(main).getView().findViewById(R.id.notes)).setText("Felt strong");
        click(main, R.id.done);
        waitFor("the notes saved", () -> "Felt strong".equals(workout(logged).getString("notes")));
    }

    //==============================================================================================
    // Steps
    //==============================================================================================

    /** Logs a workout through the app's model: one exercise with two sets. */
    private static UserWorkout logWorkout() throws Exception {
        // Seconds since the epoch, used for both workout_date and logged_at.
        long now = System.currentTimeMillis() / 1000;
        JSONObject workout = JSON.parseObject("{\"workout\":{\"name\":\"Chest day\",\"workout_date\":" + now
                + ",\"logged_at\":" + now + ",\"time_zone\":\"UTC\",\"total_workout_time\":1500,\"blocks_attributes\":[{\"name\":\"Main\","
                + "\"rounds\":1,\"block_type\":\"normal\",\"exercises_attributes\":[{\"exercise_id\":1,\"fields\":[\"reps\",\"weight\"],"
                + "\"workout_exercise_sets_attributes\":[{\"reps\":8,\"weight\":40},{\"reps\":6,\"weight\":45}]}]}]}}");
        // settle blocks until the promise resolves; its value is the Api response that wraps the
        // created model.
        UserWorkout created = (UserWorkout) ((Api.ApiResponse) settle(UserWorkout.create(workout))).getResult();
        // Reading the workout back with the cache ignored gives a model with what the server
        // filled in (link, points, sets), which the first test compares against.
        return (UserWorkout) ((Api.ApiResponse) settle(UserWorkout.show(created.getUserWorkoutId(), null, Api.HTTPCachePolicy.Ignore))).getResult();
    }

    private static UserWorkoutFragment openDetails(MainActivity main, UserWorkout workout) throws Exception {
        Bundle args = new Bundle();
        // The details fragment reads the workout id from this key.
        args.putLong("userWorkoutId", workout.getUserWorkoutId());
        ((AppFragment) content(main)).replaceFragment(UserWorkoutFragment.class, args, true, main.getString(R.string.tag_workout_details));
        idle();
        final UserWorkoutFragment details = (UserWorkoutFragment) content(main);
        // The screen counts as loaded once at least one set cell is shown and the star item is
        // enabled.
        waitFor("the details", () -> !findAll(details.getView(), UserWorkoutDetailsBlockExerciseSetCellView.class).isEmpty()
                && menu(main).findItem(R.id.star).isEnabled());
        return details;
    }

    //==============================================================================================
    // The stand-in
    //==============================================================================================

    private static JSONObject workout(UserWorkout workout) throws Exception {
        // Reads the workout as the server stores it, independent of what the app shows.
        return JSON.parseObject(get("/workouts/" + workout.getUserWorkoutId()));
    }

    private static JSONArray favorites() throws Exception {
        // Lists the signed-in user's workout favorites as a JSON array.
        return JSON.parseArray(get("/favorites?type=workout"));
    }

    private static String get(String path) throws Exception {
        // Builds the URL from the server's API base and the given path.
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.API_BASE + path).openConnection();
        // The token comes from the cached sign-in, so the cache must still hold a user when this
        // runs.
        connection.setRequestProperty("API-TOKEN", UserInfoCache.getSharedInstance().getData().getAuth_token());
        // try-with-resources closes the stream; a non-2xx reply makes getInputStream throw, which
        // fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    //==============================================================================================
    // Screens, menu and rows
    //==============================================================================================

    /** The intent the share item's provider offers (kept in the framework's chooser model). */
    private static Intent shareIntent(MainActivity main) throws Exception {
        // The share item's action provider keeps its intent in a framework chooser model, not on
        // the menu item.
        Object provider = menu(main).findItem(R.id.share).getActionProvider();
        // The provider's history file name is the key under which that model is registered.
        String history = ReflectionHelpers.getField(provider, "mShareHistoryFileName");
        // ActivityChooserModel.get is static and not public API, so it is called by reflection
        // with the same context and key to reach the provider's model.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, main), ClassParameter.from(String.class, history));
        // getIntent returns the intent the provider was given to share.
        return ReflectionHelpers.callInstanceMethod(model, "getIntent");
    }

    /** Opens the action bar's search and types the query. */
    private static void search(MainActivity main, String query) {
        MenuItem item = menu(main).findItem(R.id.search);
        // The view is expanded only when collapsed, so calling search again keeps the same
        // expanded view and only replaces the query.
        if (!item.isActionViewExpanded()) {
            item.expandActionView();
            idle();
        }
        ((SearchView) item.getActionView()).setQuery(query, false);
        idle();
    }

    private static void collapseSearch(MainActivity main) {
        MenuItem item = menu(main).findItem(R.id.search);
        // The current screen's menu may have no search item at all.
        if (item != null && item.isActionViewExpanded()) {
            item.collapseActionView();
            idle();
        }
    }

    private static ListView list(View root) {
        List<ListView> lists = findAll(root, ListView.class);
        // Fails with a clear assertion when the screen has no ListView, instead of an index error.
        assertTrue(!lists.isEmpty());
        return lists.get(0);
    }

    /** The user in the first row of the user list, "" while it is empty. */
    private static String firstUser(View root) {
        ListView list = list(root);
        return list.getAdapter() == null || list.getAdapter().getCount() == 0 ? "" : ((UserObject) list.getAdapter().getItem(0)).getSlug();
    }

    private static void clickRow(View root, int position) {
        ListView list = list(root);
        idle();
        // getChildAt counts only the visible children, so the first visible position is
        // subtracted; for example, position 2 with first visible 0 gives child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static <T extends View> List<T> rows(View root, Class<T> type) {
        // Pending layout runs first so rows added since the last step are included in the count.
        idle();
        return findAll(root, type);
    }

    private static String text(View root, int id) {
        // The view with this id must be a TextView, or the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(List<? extends View> views, int id) {
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            texts.add(text(view, id));
        }
        return texts;
    }
}
