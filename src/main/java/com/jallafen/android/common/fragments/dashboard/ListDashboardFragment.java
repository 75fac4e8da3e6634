/*
 * Keeps a dashboard's day list and the shared calendar cache in step with the day the user is
 * looking at. The list adapter is built on the parent dashboard's current day and reports
 * scrolling back through onDayChanged, which stores the day on the parent and schedules a
 * debounced fetch. After 200 ms of quiet, events are requested for a window of roughly three
 * months around that day, once with a cache-first policy and once with a fresh-first policy. Each
 * successful response empties every cached day in the window and then refills it from the returned
 * events, so the later response to arrive decides what the cache holds.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.EndlessListAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.endlessviews.EndlessStickyListView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.joda.time.DateTime;

public class ListDashboardFragment extends AppFragment implements EndlessListAdapter.OnDayChangeListener {

    private static final String TAG = "ListDashboardFragment";
    private EndlessListAdapter mAdapter;
    /**
     * Built with the no-argument constructor, so callbacks run on the looper of the thread that
     * creates the fragment, normally the main thread.
     */
    private Handler debouncer = new Handler();

    public void actionBarForFragment(boolean mustRefreshView) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_endless_list;
    }

    @Override
    public void onResume() {
        super.onResume();

        TagManager manager = TagManager.getInstance(getContext());
        DataLayer dataLayer = manager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ListDashboardFragment"));

        Crashlytics.log("ListDashboardFragment");
    }

    @PIMethod
    private void setupEndlessListView(EndlessStickyListView view) {
        // The adapter starts on the parent's stored day, so a recreated list reopens where the
        // dashboard last was.
        mAdapter = new EndlessListAdapter(view, getDashboard().getCurrentDay(), getDashboard());

        view.setAdapter(mAdapter);
        mAdapter.setOnDayChangeListener(this);
    }

    private DashboardParentFragment getDashboard() {
        // Requires the parent fragment to be a DashboardParentFragment; any other parent makes the
        // cast throw ClassCastException.
        return (DashboardParentFragment) this.getParentFragment();
    }

    @Override
    public void onDayChanged(DateTime day) {
        getDashboard().setCurrentDay(day);
        onPageChanged(day);
    }

    public void onPageChanged(final DateTime dayAnchor) {
        if (debouncer == null) return;

        // Passing null removes every pending callback on this handler, so only the last page
        // change within any 200 ms burst triggers a fetch.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                ListDashboardFragment.this.onPageChangedDebounced(dayAnchor);
            }
        }, 200);
    }

    public void onPageChangedDebounced(final DateTime dayAnchor) {
        // Without a signed-in user nothing is fetched; fetchEventsBetween also reads the user's
        // trainer flag.
        if (User.currentUser() == null) return;

        // Stepping back one month and snapping to that month's start makes the window open a month
        // before the anchor, so days just above the anchor are already cached.
        DateTime searchStart = dayAnchor.minusMonths(1);
        final DateTime startDateTime = DateUtils.getFirstDayOfMonth(searchStart.getYear(),
                searchStart.getMonthOfYear());
        // With 100 days added the window also covers about two months after the anchor.
        final DateTime endDateTime = startDateTime.plusDays(100);

        fetchEventsBetween(startDateTime, endDateTime, Api.HTTPCachePolicy.PriorityCache);
        // Both requests start at once and neither waits for the other, so whichever completes last
        // overwrites the window in the cache.
        fetchEventsBetween(startDateTime, endDateTime, Api.HTTPCachePolicy.PriorityFresh);
    }

    private void fetchEventsBetween(final DateTime startDateTime, final DateTime endDateTime,
                                    Api.HTTPCachePolicy policy) {
        Map<String, Object> params = new HashMap<String, Object>() {{
            // The API takes Unix seconds, so milliseconds are divided by 1000.
            put("start", startDateTime.getMillis() / 1000);
            put("end", endDateTime.getMillis() / 1000);
            put("object_type", "workout,logged-workout");
        }};
        // The platform filter is sent only when trainer mode is on and the user is also a trainer.
        if (Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
            params.put("q[platform]", "true");
        }

        Event.index(params, policy).done(new DoneCallback() {
            @Override
            public void onDone(Object prom) {
                Api.ApiResponse response = (Api.ApiResponse) prom;

                @SuppressWarnings("unchecked")
                List<Event> events = (List<Event>) response.getResult();

                // Clear those missing entries
                DateTime iterator = startDateTime;
                // One day past the end makes the loop include endDateTime itself, so 101 days are
                // cleared.
                DateTime endDateInclusive = endDateTime.plusDays(1);

                while (iterator.isBefore(endDateInclusive)) {
                    // Days in the window with no events in the response must end up empty, which
                    // is why every day is cleared before events are added back.
                    CalendarCache.getCalendarDayForDay(iterator).clearEvents();
                    iterator = iterator.plusDays(1);
                }

                // Set those in the request response
                for (Event event : events) {
                    CalendarCache.getCalendarDayForDay(event.getDate()).addEvent(event);
                }
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object prom) {
                Throwable error = (Throwable) prom;
                // Concatenating with the empty string turns a null message into the text "null"
                // instead of passing null to Log.e.
                Log.e(TAG, "" + error.getMessage());
                Log.e(TAG, "" + Log.getStackTraceString(error));
            }
        });
    }
}
