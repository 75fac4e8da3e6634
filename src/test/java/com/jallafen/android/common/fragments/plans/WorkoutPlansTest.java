/*
 * Robolectric tests of the workout plan screens against a BackendServer started once for the
 * class. Before each test the server and CalendarCache are reset, both default time zones are set
 * to UTC, and a fresh MainActivity is signed in; after each test the zones are restored. Tests
 * drive the UI with the AppScreens and ListScreens helpers (open, tap, pressAction, waitFor). They
 * check results both on screen and in the server's JSON read through get and getArray. Each step
 * acts on the screen the previous step left as content(main). The private helpers find rows in the
 * plan start form, tick days and submit it, pick options in the filter screen's expandable list,
 * and read a plan's weeks and the dashboard's day rows.
 */
package com.jallafen.android.common.fragments.plans;

import static com.jallafen.android.common.fragments.AppScreens.answer;
import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.AppScreens.getArray;
import static com.jallafen.android.common.fragments.AppScreens.get;
import static com.jallafen.android.common.fragments.AppScreens.idle;
import static com.jallafen.android.common.fragments.AppScreens.open;
import static com.jallafen.android.common.fragments.AppScreens.pressAction;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitFor;
import static com.jallafen.android.common.fragments.ListScreens.actionTitle;
import static com.jallafen.android.common.fragments.ListScreens.names;
import static com.jallafen.android.common.fragments.ListScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.plans.FilterPlansAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.ListScreens;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.PlanStartDaysView;
import com.jallafen.android.common.views.PlanStartRepsItemView;
import com.jallafen.backend.BackendServer;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Workout plans from the app's start against the backend stand-in: all plans with search and
 * filter, a plan's page and its workouts, and starting and stopping a plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp")
public class WorkoutPlansTest {

    /**
     * Shared by every test and reset in signInAsUser before each one.
     */
    private static BackendServer server;

    /**
     * Signed in anew before each test; every helper that opens or reads screens goes through it.
     */
    private MainActivity main;
    /**
     * The previous java.util default zone, kept so restoreZone can put it back.
     */
    private TimeZone mZone;
    /**
     * The previous Joda default zone, restored with mZone after each test.
     */
    private DateTimeZone mJodaZone;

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
        // Cleared together with the server reset, so entries held in the static CalendarCache from
        // an earlier test are not reused.
        CalendarCache.clearMap();
        // The stand-in keeps plan days at UTC midnight; the app reads them as local days.
        mZone = TimeZone.getDefault();
        mJodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Joda's default is set as well because LocalDate.now, used for today and tomorrow in the
        // start test, reads DateTimeZone's default rather than TimeZone's.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        main = signIn("user@example.com", "password1");
    }

    @After
    public void restoreZone() {
        // @After runs even when a test fails, so a failed test does not leave UTC as the default
        // for later test classes.
        TimeZone.setDefault(mZone);
        DateTimeZone.setDefault(mJodaZone);
    }

    @Test
    public void allPlansSearchFilterAndAPlansWorkouts() throws Exception {
        PlansAllFragment all = allPlans();
        assertEquals(Arrays.asList("5K Starter", "Beginner Strength", "Premium Shred"), names(all));
        // The search callback is called directly instead of typing; the filtering is asynchronous,
        // so the result is awaited.
        all.onQueryTextChange("strength");
        waitFor("the search", () -> names(all).equals(Arrays.asList("Beginner Strength")));
        all.onQueryTextChange("");
        // An empty query brings back all three plans.
        waitFor("the search cleared", () -> names(all).size() == 3);

        // Objective offers the loaded plans' objectives at the first opening; one leaves the plans
        // that have it, and it is still ticked when Filter opens again.
        pressAction(main, R.id.filter);
        FilterPlansFragment filter = (FilterPlansFragment) content(main);
        // options sorts everything after "All", so this comparison does not depend on the order in
        // which the loaded plans supplied their objectives.
        assertEquals(Arrays.asList("All", "Build strength", "Conditioning", "Endurance", "Learn the lifts", "Lose fat"), options(filter, "Objective"));
        chooseFilterOption(filter, "Objective", "Build strength");
        pressAction(main, R.id.apply);
        waitFor("the plans with that objective", () -> names((PlansAllFragment) content(main)).equals(Arrays.asList("Beginner Strength")));
        pressAction(main, R.id.filter);
        // Reopening Filter reads the group's summary through getSelectedChildrenString, which
        // shows the still-ticked option.
        assertEquals("Build strength", chosen((FilterPlansFragment) content(main), "Objective"));

        // Two days a week leaves the 5K plan.
        pressAction(main, R.id.clear_all);
        // The option label comes from R.string.two, the same resource text the filter screen
        // lists.
        chooseFilterOption((FilterPlansFragment) content(main), "Days per Week", main.getString(R.string.two));
        pressAction(main, R.id.apply);
        waitFor("the filtered plans", () -> names((PlansAllFragment) content(main)).equals(Arrays.asList("5K Starter")));
        pressAction(main, R.id.filter);
        pressAction(main, R.id.clear_all);
        pressAction(main, R.id.apply);
        waitFor("every plan again", () -> names((PlansAllFragment) content(main)).size() == 3);

        // The plan's page: its description and its workouts by week.
        tap(content(main), "Beginner Strength");
        PlanFragment plan = (PlanFragment) content(main);
        waitFor("the plan", () -> plan.getView().findViewById(R.id.contentPanelView).getVisibility() == View.VISIBLE);
        ExpandableListView weeks = (ExpandableListView) plan.getView().findViewById(R.id.listView);
        String page = ListScreens.text(weeks);
        // The page text is the assertion message, so a failure prints what the page held.
        assertTrue(page, page.contains("Beginner Strength") && page.contains("Three full-body days a week to learn the main lifts."));
        // Expected: one week whose three workouts read as built by the weeks helper.
        assertEquals(Arrays.asList("Week 1: Day A: Push, Day B: Pull, Day C: Legs"), weeks(weeks.getExpandableListAdapter(), weeks));

        // The description opens in full on its own page.
        for (TextView view : findAll(weeks, TextView.class)) {
            if (view.getText().toString().startsWith("Three full-body")) {
                view.performClick();
                idle();
            }
        }
        assertTrue(content(main) instanceof PlanDescriptionFragment);
        assertEquals("Three full-body days a week to learn the main lifts.", ListScreens.text(content(main).getView()).trim());
        main.getSupportFragmentManager().popBackStackImmediate();
        // Coming back from the back stack can rebuild the plan's view, so the wait is for the
        // rebuilt list to have its adapter again.
        waitFor("the plan again", () -> ((ExpandableListView) plan.getView().findViewById(R.id.listView)).getExpandableListAdapter() != null);

        // A workout shows its exercises.
        ExpandableListView again = (ExpandableListView) plan.getView().findViewById(R.id.listView);
        // The week must be expanded first; otherwise the child has no flat list position for
        // clickChild to click.
        clickGroup(again, 0);
        clickChild(again, 0, 0);
        PlanWorkoutFragment workout = (PlanWorkoutFragment) content(main);
        waitFor("the workout's exercises", () -> ListScreens.texts(workout, R.id.nameTextView).equals(Arrays.asList("Push-Up", "Barbell Bench Press", "Overhead Press")));
    }

    @Test
    public void aPlanStartedOnTwoDaysIsScheduledAndStops() throws Exception {
        // Lowercase English day names, which are the form workout_days uses and the prefix tickDay
        // puts on checkbox ids; on a Monday this gives "monday", and tomorrow gives "tuesday".
        String today = LocalDate.now().dayOfWeek().getAsText(java.util.Locale.US).toLowerCase();
        String tomorrow = LocalDate.now().plusDays(1).dayOfWeek().getAsText(java.util.Locale.US).toLowerCase();
        PlansAllFragment all = allPlans();
        tap(all, "Beginner Strength");
        waitFor("Start", () -> actionTitle(main, R.id.start) != null);
        pressAction(main, R.id.start);
        PlanStartFragment start = (PlanStartFragment) content(main);
        // The form's rows load asynchronously, so the wait is for more than three laid-out rows
        // before the form is read.
        waitFor("the start form", () -> ListScreens.list(start).getChildCount() > 3);
        ListView form = ListScreens.list(start);

        // No day, then a rep max of 0: the form says what is missing and sends nothing.
        submit(form);
        assertEquals(main.getString(R.string.workout_days_empty_error), ShadowToast.getTextOfLatestToast());
        tickDay(form, today);
        tickDay(form, tomorrow);
        // Days are now ticked but no rep max has been entered, so the rep max error comes next.
        submit(form);
        assertEquals(main.getString(R.string.workout_reps_empty_error), ShadowToast.getTextOfLatestToast());
        // Neither failed submit created a current user plan on the server.
        assertTrue(getArray("/user_plans?current=true").isEmpty());

        // The first rep max row in the form, which is expected to be the bench press.
        PlanStartRepsItemView benchMax = row(form, PlanStartRepsItemView.class);
        assertTrue(ListScreens.text(benchMax).startsWith("Barbell Bench Press"));
        ((EditText) benchMax.findViewById(R.id.valueFieldView)).setText("90");
        submit(form);
        // The started plan is shown by an AlertDialog, so the wait is until the latest dialog
        // exists and is showing.
        waitFor("the started plan", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        JSONArray userPlans = getArray("/user_plans?current=true");
        assertEquals(1, userPlans.size());
        // The days are stored in the order they were ticked, today then tomorrow.
        assertEquals(Arrays.asList(today, tomorrow), userPlans.getJSONObject(0).getJSONArray("workout_days").toJavaList(String.class));
        // The server's user 2 now has a rep max with weight 90, the value typed into the field.
        assertTrue(get("/users/2").toJSONString(), get("/users/2").getJSONArray("rep_maxes").toJSONString().contains("\"weight\":90"));

        // Do it now: today's workout, the plan's first, in the log screen.
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("today's workout", () -> content(main) instanceof LogWorkoutFragment);
        // The log screen receives the plan's first workout, id 1, as its planWorkoutId argument.
        assertEquals(1L, content(main).getArguments().getLong("planWorkoutId"));

        // The dashboard shows it today.
        ((AppFragment) content(main)).showHomeScreen();
        idle();
        DashboardParentFragment dashboard = (DashboardParentFragment) content(main);
        // The dashboard's day fragment loads its rows asynchronously, so dayRows is polled until
        // it lists exactly today's workout.
        waitFor("today's scheduled workout", () -> dayRows(dashboard).equals(Arrays.asList("Day A: Push")));

        // A link with the followed plan's slug offers Stop.
        open(main, "wtcom://workout-plans/beginner-strength", "Workout Plans", true);
        // The deep link names the plan by slug; Stop appearing shows that the linked page knows
        // the plan is being followed.
        waitFor("Stop on the linked page", () -> actionTitle(main, R.id.stop) != null);

        // Stop, from the plan's page under My plans.
        Fragment mine = myPlansUntil(true);
        tap(mine, "Beginner Strength");
        waitFor("Stop", () -> actionTitle(main, R.id.stop) != null);
        pressAction(main, R.id.stop);
        // Confirms the stop dialog; the server's current plans are then polled until the list is
        // empty.
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("the plan stopped", () -> getArray("/user_plans?current=true").isEmpty());
        waitFor("Start again", () -> actionTitle(main, R.id.start) != null);
        // Returns once My plans no longer lists the plan.
        myPlansUntil(false);
    }

    @Test
    public void aPremiumPlanStartsOnlyForAPremiumUser() throws Exception {
        PlansAllFragment all = allPlans();
        tap(all, "Premium Shred");
        PlanFragment plan = (PlanFragment) content(main);
        // The signed-in user is not premium yet, so the start is refused with a toast and no plan
        // is created.
        startOnThursday();
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("There was a problem starting"));
        assertTrue(getArray("/user_plans?current=true").isEmpty());

        // The user is made premium on the server only; the app is not told, and retrying the start
        // shows the server now accepts it.
        server.setPremium(2, true);
        // Pops the start form, so the same plan page instance is current again and Start can be
        // pressed on it.
        main.getSupportFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(content(main) == plan);
        startOnThursday();
        waitFor("the started plan", () -> getArray("/user_plans?current=true").size() == 1);
    }

    //==============================================================================================

    private PlansAllFragment allPlans() throws Exception {
        // All plans is reached from the plans home screen through its "Other Workout Plans" row,
        // after that row has loaded.
        Fragment home = open(main, "${web}/workout-plans", "Workout Plans", true);
        waitFor("My plans", () -> names(home).contains("Other Workout Plans"));
        tap(home, "Other Workout Plans");
        PlansAllFragment all = (PlansAllFragment) content(main);
        waitFor("all plans", () -> names(all).size() == 3);
        return all;
    }

    /** Opens the plan's start form, ticks Thursday and sends it. */
    private void startOnThursday() throws Exception {
        waitFor("Start", () -> actionTitle(main, R.id.start) != null);
        pressAction(main, R.id.start);
        PlanStartFragment start = (PlanStartFragment) content(main);
        waitFor("the start form", () -> ListScreens.list(start).getChildCount() > 3);
        ListView form = ListScreens.list(start);
        tickDay(form, "thursday");
        submit(form);
    }

    /**
     * My plans, opened until it lists (or no longer lists) Beginner Strength: the screen answers
     * from its cache first and refreshes it behind, so the next opening shows the change.
     */
    private Fragment myPlansUntil(boolean listed) throws Exception {
        final Fragment[] home = new Fragment[1];
        // The outer wait reopens the screen on each poll, because a single opening can show the
        // cached list from before the change.
        waitFor("My plans " + (listed ? "with" : "without") + " the plan", () -> {
            home[0] = open(main, "${web}/workout-plans", "Workout Plans", true);
            waitFor("My plans", () -> names(home[0]).contains("Other Workout Plans"));
            return names(home[0]).contains("Beginner Strength") == listed;
        });
        return home[0];
    }

    /**
     * Asks the adapter for each position's view with no view to reuse and returns the first one of
     * the type; if none matches, the test fails with AssertionError.
     */
    private static <T extends View> T row(ListView form, Class<T> type) {
        for (int i = 0; i < form.getAdapter().getCount(); i++) {
            View row = form.getAdapter().getView(i, null, form);
            if (type.isInstance(row)) {
                return type.cast(row);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Ticks the box of a day such as "monday" in the form's days row. */
    private static void tickDay(ListView form, String day) {
        PlanStartDaysView days = row(form, PlanStartDaysView.class);
        // The checkbox id is looked up by name in the app's package, for example "thursday" gives
        // thursdayCheckBoxView.
        days.findViewById(days.getResources().getIdentifier(day + "CheckBoxView", "id", days.getContext().getPackageName())).performClick();
    }

    private static void submit(ListView form) {
        // The submit button is in the adapter's last row; idle then runs the submit's queued work.
        View submit = form.getAdapter().getView(form.getAdapter().getCount() - 1, null, form);
        submit.findViewById(R.id.submitButtonView).performClick();
        idle();
    }

    private static void chooseFilterOption(FilterPlansFragment filter, String group, String option) {
        ExpandableListView list = (ExpandableListView) filter.getView().findViewById(R.id.expandableListView);
        FilterPlansAdapter adapter = (FilterPlansAdapter) list.getExpandableListAdapter();
        int g = group(adapter, group);
        // The group is expanded before its children are searched, so the matching child has a flat
        // position that clickChild can click.
        clickGroup(list, g);
        for (int c = 0; c < adapter.getChildrenCount(g); c++) {
            if (adapter.getChild(g, c).equals(option)) {
                clickChild(list, g, c);
                return;
            }
        }
        throw new AssertionError("no option " + group + " / " + option);
    }

    /** The group's summary as the filter screen shows it: the ticked option's text when one is ticked. */
    private static String chosen(FilterPlansFragment filter, String group) {
        FilterPlansAdapter adapter = adapter(filter);
        return adapter.getSelectedChildrenString(group(adapter, group));
    }

    /** The group's options: "All" first, then the rest sorted. */
    private static List<String> options(FilterPlansFragment filter, String group) {
        FilterPlansAdapter adapter = adapter(filter);
        int g = group(adapter, group);
        List<String> options = new ArrayList<>();
        for (int c = 0; c < adapter.getChildrenCount(g); c++) {
            options.add(adapter.getChild(g, c));
        }
        // "All" stays at index 0, and only the remaining options are sorted in place.
        Collections.sort(options.subList(1, options.size()));
        return options;
    }

    private static FilterPlansAdapter adapter(FilterPlansFragment filter) {
        return (FilterPlansAdapter) ((ExpandableListView) filter.getView().findViewById(R.id.expandableListView)).getExpandableListAdapter();
    }

    /** The position of the group with that title. */
    private static int group(FilterPlansAdapter adapter, String group) {
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (adapter.getGroup(g).equals(group)) {
                return g;
            }
        }
        throw new AssertionError("no group " + group);
    }

    private static void clickGroup(ExpandableListView list, int group) {
        // The flat position is turned into an index among the laid-out children by subtracting the
        // first visible position, which is where performItemClick needs the row view.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        idle();
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        // Same as clickGroup, but the position is packed from the group and child, so the group
        // must already be expanded.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        idle();
    }

    /** Each week's title and its workouts as their rows read, e.g. "Week 1: Day A: Push, ...". */
    private static List<String> weeks(ExpandableListAdapter adapter, ExpandableListView list) {
        List<String> weeks = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> workouts = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Each workout row's text is cut at " | " and keeps the second part, for example
                // "Day A: Push".
                workouts.add(ListScreens.text(adapter.getChildView(g, c, false, null, list)).split(" \\| ")[1]);
            }
            // Example result: group "1" with three workouts gives "Week 1: Day A: Push, Day B:
            // Pull, Day C: Legs".
            weeks.add("Week " + adapter.getGroup(g) + ": " + String.join(", ", workouts));
        }
        return weeks;
    }

    private static List<String> dayRows(DashboardParentFragment dashboard) {
        List<String> names = new ArrayList<>();
        // The day fragment is found by its tag string; the result stays empty while it is not
        // added or has no view, so callers can keep polling.
        Fragment day = dashboard.getChildFragmentManager().findFragmentByTag(dashboard.getString(R.string.tag_dash_day));
        if (day != null && day.getView() != null) {
            for (GroupCell cell : findAll(day.getView().findViewById(R.id.workoutDayView), GroupCell.class)) {
                names.add(cell.getText());
            }
        }
        return names;
    }
}
