/*
 * Exercises the dashboard's day, calendar and list tabs under Robolectric against a local
 * BackendServer that is reset before each test. setUp forces both the java.util and Joda default
 * time zones to UTC and tearDown restores them, so dates from LocalDate.now line up with the days
 * the server records. The main test seeds a plan and two workouts through the app's own models and
 * settle, rebuilds MainActivity so the dashboard loads them, then finds each tab by its tag in the
 * dashboard's child fragment manager. It checks the rows shown per day and taps them to see which
 * screen opens with which arguments. Helpers read rows as GroupCell texts, find a list day or
 * calendar cell by its date, and move the main looper's clock forward.
 */
package com.jallafen.android.common.fragments.dashboard;

import static com.jallafen.android.common.fragments.AppScreens.pressAction;
import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.Screens.idle;
import static com.jallafen.android.common.fragments.Screens.settle;
import static com.jallafen.android.common.fragments.Screens.signIn;
import static com.jallafen.android.common.fragments.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.CalendarView;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.LoadingDayView;
import com.jallafen.android.common.views.WorkoutDayView;
import com.jallafen.android.common.views.user.UserPointsView;
import com.jallafen.backend.BackendServer;
import com.lorretor.android.endlessviews.EndlessStickyListView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * The dashboard from the app's start, against the backend stand-in: the seeded user starts a plan
 * scheduled every day from today (Push today, Pull tomorrow, Legs the day after) and has logged two
 * workouts, yesterday and three days ago.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DashboardTest {

    /**
     * Started once for the class and reset in setUp so every test begins from the seeded data.
     */
    private static BackendServer server;
    /**
     * The default zones in force before each test, saved in setUp and put back in tearDown so the
     * UTC override does not leak into other tests in the same JVM.
     */
    private TimeZone mZone;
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
    public void setUp() throws Exception {
        server.reset();
        // Calendar data is kept in a static map that outlives a test; clearing it stops months
        // loaded by an earlier test from being shown instead of this test's data.
        CalendarCache.clearMap();
        // The stand-in dates workouts at UTC midnight; the dashboard's days are local ones.
        mZone = TimeZone.getDefault();
        mJodaZone = DateTimeZone.getDefault();
        // Both defaults are set because the code uses both java.util and Joda time; setting only
        // one would let the two disagree about the day a timestamp falls on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        DateTimeZone.setDefault(mJodaZone);
    }

    @Test
    public void dayCalendarAndListShowTheEventsOnTheirDatesAndOpenThem() throws Exception {
        MainActivity main = signIn();
        // Read after the switch to UTC, so today is the UTC date and matches the plan's started_at
        // and the dates of the logged workouts.
        LocalDate today = LocalDate.now();
        // settle waits for the request to finish; the plan runs on every weekday from today, and
        // its initial plan workout id 1 is the one the scheduled row later opens.
        settle(UserPlan.create(JSON.parseObject("{\"user_plan\":{\"workout_plan_id\":1,\"initial_plan_workout_id\":1,"
                + "\"workout_days\":[\"monday\",\"tuesday\",\"wednesday\",\"thursday\",\"friday\",\"saturday\",\"sunday\"],"
                + "\"started_at\":\"" + today + "\"}}")));
        // Kept so its id can be compared with the argument of the details screen opened from the
        // list.
        UserWorkout yesterdays = logWorkout("Morning run", today.minusDays(1));
        logWorkout("Evening lift", today.minusDays(3));
        // Fetched with PriorityFresh so the expected points text is built from the same values the
        // dashboard shows.
        User user = (User) ((Api.ApiResponse) settle(User.show(User.currentUser().getUserId(), null, Api.HTTPCachePolicy.PriorityFresh))).getResult();

        // The home screen again, as on the app's next start, now with the plan and the workouts.
        main.finish();
        // A new activity is built with the same intent, so the dashboard is created after the
        // seeded plan and workouts exist.
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        idle();
        DashboardParentFragment dashboard = (DashboardParentFragment) content(main);
        // child fails the test, using the tag's string as the message, if the tab is missing.
        final DashDayFragment day = (DashDayFragment) child(dashboard, R.string.tag_dash_day);

        // The day view: today's scheduled workout and the user's points.
        waitFor("today's events", () -> rows(dayList(day)).equals(Arrays.asList("Day A: Push")));
        UserPointsView points = (UserPointsView) day.getView().findViewById(R.id.userPointsView);
        // The expected text is the thousands-formatted points still needed followed by the next
        // level number; for a user at level 3 it ends in Points to Level 4.
        waitFor("the points", () -> points.getPointsForUser().getText().toString().equals(
                UnitsWrapper.getThousands(user.getPointsUntilNextLevel()) + " Points to Level " + (user.getLevel() + 1)));
        assertEquals(user.getNickname(), points.getUserName().getText().toString());
        assertEquals(View.VISIBLE, points.getPointsForUser().getVisibility());
        assertEquals(View.VISIBLE, points.getProgressUserPoints().getVisibility());

        // A day with nothing shows the empty row.
        final String empty = main.getString(R.string.no_scheduled_workout);
        // setCurrentDay takes a DateTime, which dateTime builds from a LocalDate.
        day.setCurrentDay(dateTime(today.plusDays(3)));
        waitFor("the empty day", () -> rows(dayList(day)).equals(Arrays.asList(empty)));
        // Today goes back to today's events.
        pressAction(main, R.id.today);
        waitFor("today again", () -> rows(dayList(day)).equals(Arrays.asList("Day A: Push")));

        // The calendar: yesterday holds the logged workout, and tapping today's cell shows Push.
        dashboard.onNavigationItemSelected(1, 1);
        idle();
        final CalendarDashboardFragment calendar = (CalendarDashboardFragment) child(dashboard, R.string.tag_calendar_dashboard);
        // Yesterday has no scheduled workout, so its rows are the empty row followed by the logged
        // workout, in laid-out order.
        calendar.setCurrentDay(dateTime(today.minusDays(1)));
        waitFor("yesterday in the calendar", () -> rows(dayList(calendar)).equals(Arrays.asList(empty, "Morning run")));
        cell(calendar.getView(), today).performClick();
        waitFor("today in the calendar", () -> rows(dayList(calendar)).equals(Arrays.asList("Day A: Push")));
        // The pager answers page changes 200 ms late, and its tab must still be there then.
        advance(Duration.ofMillis(250));

        // The list: each day under its header, yesterday's logged workout and today's Push.
        dashboard.onNavigationItemSelected(2, 2);
        idle();
        // setSelection makes yesterday's day view lay out alongside today's; listDay returns null
        // for a day with no view and rows treats null as empty, so the wait keeps polling until
        // both appear.
        final ListDashboardFragment list = (ListDashboardFragment) child(dashboard, R.string.tag_list_dashboard);
        // The list opens on today; one row up is yesterday.
        ((EndlessStickyListView) list.getView()).setSelection(Integer.MAX_VALUE / 2 - 1);
        waitFor("yesterday and today in the list", () -> rows(listDay(list, today.minusDays(1))).equals(Arrays.asList(empty, "Morning run"))
                && rows(listDay(list, today)).equals(Arrays.asList("Day A: Push")));

        // A scheduled workout opens the log screen with its plan workout, a logged one its details.
        row(listDay(list, today), "Day A: Push").performClick();
        // The scheduled row opens the log screen, and its planWorkoutId argument is 1, the seeded
        // plan's initial plan workout.
        idle();
        assertTrue(content(main) instanceof LogWorkoutFragment);
        assertEquals(1L, content(main).getArguments().getLong("planWorkoutId"));

        main.getSupportFragmentManager().popBackStackImmediate();
        // Going back re-creates the list tab's state, so the tab is looked up again from the new
        // content and positioned again before its rows are read.
        idle();
        final ListDashboardFragment back = (ListDashboardFragment) child((DashboardParentFragment) content(main), R.string.tag_list_dashboard);
        ((EndlessStickyListView) back.getView()).setSelection(Integer.MAX_VALUE / 2 - 1);
        waitFor("the list again", () -> rows(listDay(back, today.minusDays(1))).contains("Morning run"));
        row(listDay(back, today.minusDays(1)), "Morning run").performClick();
        idle();
        assertTrue(content(main) instanceof UserWorkoutFragment);
        // The logged row opens its details screen with the id of the workout created earlier.
        assertEquals(yesterdays.getUserWorkoutId(), content(main).getArguments().getLong("userWorkoutId"));

        // The empty row of a day other than today logs a workout on that day.
        main.getSupportFragmentManager().popBackStackImmediate();
        idle();
        final ListDashboardFragment again = (ListDashboardFragment) child((DashboardParentFragment) content(main), R.string.tag_list_dashboard);
        ((EndlessStickyListView) again.getView()).setSelection(Integer.MAX_VALUE / 2 - 1);
        waitFor("the list once more", () -> rows(listDay(again, today.minusDays(1))).contains(empty));
        row(listDay(again, today.minusDays(1)), empty).performClick();
        // The empty row of yesterday, not today, is tapped here so the day passed on is one other
        // than today.
        idle();
        // The log screen gets the chosen day as a serialized DateTime under selectedDate;
        // comparing LocalDate strings ignores its time and zone.
        assertEquals(today.minusDays(1).toString(),
                ((DateTime) content(main).getArguments().getSerializable("selectedDate")).toLocalDate().toString());
    }

    @Test
    public void signedOutTheListDoesNotFetch() throws Exception {
        // Erasing the stored user info makes the activity start signed out.
        UserInfoCache.getSharedInstance().erase();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DashboardParentFragment dashboard = (DashboardParentFragment) content(main);
        dashboard.onNavigationItemSelected(2, 2);
        // A second of looper time lets any load the list schedules run.
        advance(Duration.ofSeconds(1));
        // A request would be logged by Api's interceptor on the network thread.
        Thread.sleep(500);

        ListDashboardFragment list = (ListDashboardFragment) child(dashboard, R.string.tag_list_dashboard);
        // The list still lays out today's day view even though it fetches nothing.
        assertNotNull(listDay(list, LocalDate.now()));
        // Only INFO entries under the Api tag that name /calendar count as a fetch; each message
        // is also the assertion text, so a failure shows the request.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Api")) {
            assertTrue(item.msg, item.type != Log.INFO || !item.msg.contains("/calendar"));
        }
    }

    //==============================================================================================
    // Steps, screens and rows
    //==============================================================================================

    private static UserWorkout logWorkout(String name, LocalDate date) throws Exception {
        // Midnight UTC of the date in epoch seconds, used for both workout_date and logged_at so
        // the workout lands on that day under the UTC default.
        long seconds = date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000;
        JSONObject workout = JSON.parseObject("{\"workout\":{\"name\":\"" + name + "\",\"workout_date\":" + seconds
                + ",\"logged_at\":" + seconds + ",\"time_zone\":\"UTC\",\"total_workout_time\":1200,\"blocks_attributes\":[{\"name\":\"Main\","
                + "\"rounds\":1,\"block_type\":\"normal\",\"exercises_attributes\":[{\"exercise_id\":1,\"fields\":[\"reps\",\"weight\"],"
                + "\"workout_exercise_sets_attributes\":[{\"reps\":8,\"weight\":40}]}]}]}}");
        // settle waits for the create request, and its result is the stored workout with the id
        // the server gave it.
        return (UserWorkout) ((Api.ApiResponse) settle(UserWorkout.create(workout))).getResult();
    }

    private static DateTime dateTime(LocalDate date) {
        // Starts from DateUtils.getLenientDay and replaces only the date, so whatever time of day
        // and zone that value carries are kept.
        return DateUtils.getLenientDay().withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
    }

    private static Fragment child(DashboardParentFragment dashboard, int tag) {
        // Tabs are registered under string resources, so the tag is resolved through the dashboard
        // before the lookup.
        Fragment child = dashboard.getChildFragmentManager().findFragmentByTag(dashboard.getString(tag));
        assertNotNull(dashboard.getString(tag), child);
        return child;
    }

    private static LoadingDayView dayList(DashSwipeListBaseFragment tab) {
        // Works for any tab built on DashSwipeListBaseFragment, since both the day and calendar
        // tabs keep their LoadingDayView under workoutDayView.
        return (LoadingDayView) tab.getView().findViewById(R.id.workoutDayView);
    }

    /** The list row of the given day, if the list shows it. */
    private static WorkoutDayView listDay(ListDashboardFragment list, LocalDate date) {
        for (WorkoutDayView view : findAll(list.getView(), WorkoutDayView.class)) {
            // Dates are compared as ISO strings of local dates, so only the day counts, not the
            // time or zone of the adapter's DateTime.
            if (view.getWorkoutDayAdapter().getDay().toLocalDate().toString().equals(date.toString())) {
                return view;
            }
        }
        return null;
    }

    /** The names in the day's cells, top to bottom, as laid out. */
    private static List<String> rows(View day) {
        List<String> names = new ArrayList<>();
        // A null day, as listDay returns for a day not laid out, gives an empty list so wait
        // conditions simply retry.
        if (day != null) {
            for (GroupCell cell : findAll(day, GroupCell.class)) {
                names.add(cell.getText());
            }
        }
        return names;
    }

    private static GroupCell row(View day, String name) {
        // The first cell whose text equals the name exactly is returned; none fails the test.
        for (GroupCell cell : findAll(day, GroupCell.class)) {
            if (cell.getText().equals(name)) {
                return cell;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Today's cell on the month page that shows today's month. */
    private static CalendarCellView cell(View root, LocalDate date) {
        for (CalendarView month : findAll(root, CalendarView.class)) {
            // Only month pages still attached to a parent are searched, and a page matches by its
            // month of year; inside it the cell is matched by its date string.
            if (month.getParent() != null && month.getMonth().getMonthOfYear() == date.getMonthOfYear()) {
                for (CalendarCellView cell : findAll(month, CalendarCellView.class)) {
                    if (cell.getDay().toLocalDate().toString().equals(date.toString())) {
                        return cell;
                    }
                }
            }
        }
        throw new AssertionError("no cell for " + date);
    }

    private static void advance(Duration duration) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // within the duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
