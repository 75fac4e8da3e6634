/*
 * Shows a user's scheduled workout events for a window around a given day, with one dated section
 * per day, and opens the plan workout screen for a selected workout. A nested data source fetches
 * the user and the events in parallel after construction, stores each response and rebuilds its
 * view model. Once both responses are in, it buckets the events by formatted date, sorts the
 * buckets by their first event's date, and turns each bucket into a headed section. The fragment
 * reads the loaded user back through getAdapter. When the view is recreated, a data source that
 * can already show data is reattached rather than refetched.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.plans.PlanWorkoutFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.workouts.ScheduledWorkoutsWorkoutCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduledWorkoutsFragment extends ContentFragment {

    /**
     * TAG doubles as the analytics screen name and the Crashlytics breadcrumb sent in onResume.
     */
    private static final String TAG = "ScheduledWorkoutsFragment";


    // ===========
    // Args
    // ===========

    @PIArg(required = true, nonNull = true)
    private Long userId;

    /**
     * Centre of the event window in requestEvents, and forwarded to the plan screen in selected.
     */
    @PIArg(required = true, nonNull = true)
    private DateTime date;


    // ===========
    // Views
    // ===========

    @PIView private StickyListHeadersListView listView;
    /**
     * Visible only when the events belong to someone other than the signed-in user; see
     * updateUserUi.
     */
    @PIView private UserMnemonicView userMnemonicView;


    // =========
    // Lifecycle
    // =========

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // A missing date falls back to DateUtils.getLenientDay(), so requestEvents has a day to
        // build its window around.
        if (date == null) {
            date = DateUtils.getLenientDay();
        }

        mTitle = getString(R.string.scheduled_workouts);

        mLayout = R.layout.fragment_workouts;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.no_scheduled_workouts_found);

        // Here canShowData is true even for an empty events list, so an adapter that loaded zero
        // events is reattached rather than rebuilt.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the back caret, the hidden bottom bar and the screenView event
        // recur each time the screen becomes active.
        showBackCaret();
        getMainActivity().hideBottomBar();

        // Analytics
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }


    // =============
    // Menu stuff
    // =============

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the drawer is open, the menu keeps only what super added, and this screen's item
        // clicks are not wired.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }


    // ================
    // ContentFragment
    // ================

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Stops until both the user and the events have arrived, because updateUserUi reads
        // getAdapter().user.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }

        updateUserUi();
    }

    protected void updateUserUi() {
        // Because of the null check on User.currentUser(), with no signed-in user any non-null
        // userId counts as another user, and the mnemonic view is shown.
        Boolean isCurrentUser = (userId == null) || (User.currentUser() != null && userId.intValue() == User.currentUser().getUserId().intValue());
        userMnemonicView.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
        userMnemonicView.setUser(getAdapter().user);
    }


    // =========================
    // ScreenDataSourceDelegate
    // =========================

    @Override
    public void selected(String type, String name, String value) {
        // Handles "view"/"workout", where value is the plan workout id as decimal text;
        // Long.parseLong throws on anything else, and all other selections go to super.
        if (type.equals("view") && name.equals("workout")) {
            Long planWorkoutId = Long.parseLong(value);

            Bundle args = new Bundle();
            // putLong unboxes userId, so a null id would throw here; the date travels as a
            // Serializable.
            args.putLong("userId", userId);
            args.putSerializable("date", date);
            args.putLong("planWorkoutId", planWorkoutId);

            replaceFragment(PlanWorkoutFragment.class, args, true, getString(R.string.tag_select_workout));
        } else {
            super.selected(type, name, value);
        }
    }


    // ==========
    // Data Stuff
    // ==========

    private ScheduledWorkoutsDataSource getAdapter() {
        // Casts the base adapter field; within this class it is set only by initDataSource.
        return (ScheduledWorkoutsDataSource)adapter;
    }

    protected void initDataSource() {
        // The fragment is both delegate and selection delegate, so request progress and taps both
        // return here.
        adapter = new ScheduledWorkoutsDataSource(listView.getContext(), this, this, userId, date);
        listView.setAdapter(adapter);
    }

    /**
     * Fetches the user and their workout events, then builds one section per day, each with a date
     * header. REQUEST_USER and REQUEST_EVENTS key the base class's loading, loaded and failed
     * flags.
     */
    private class ScheduledWorkoutsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        private static final int REQUEST_USER = 1;
        private static final int REQUEST_EVENTS = 2;

        private Long userId;
        private DateTime date;

        private User user;
        /**
         * Null until the events response arrives; once set, even an empty list is showable.
         */
        private List<Event> events;


        public ScheduledWorkoutsDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long userId, DateTime date) {
            super(context, delegate, selectionDelegate);

            this.userId = userId;
            this.date = date;

            Runnable toExecute = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // The Handler binds to the constructing thread's Looper. The 10 ms post lets the
            // constructor return, so the adapter is stored and attached before any request starts.
            new Handler().postDelayed(toExecute, 10);
        }

        @Override
        public void requestData() {
            // Both fetches run independently; either may finish first.
            requestUser();
            requestEvents();
        }

        private void requestUser() {
            // A fetch already in flight is not duplicated until clearLoading runs in always.
            if (isLoading(REQUEST_USER)) {
                return;
            }

            // Resetting the flags lets a retry start as loading with no stale loaded or failed
            // state.
            setLoading(REQUEST_USER);
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);

            notifyDelegateRequestStarted("user");

            User.show(userId, null, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            setLoaded(REQUEST_USER);
                            Api.ApiResponse<User> response = (Api.ApiResponse<User>) result;
                            processUserResponse(response.getResult());
                            notifyDelegateDataUpdated("user");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            setFailed(REQUEST_USER);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            // Runs after success and failure alike, so the loading flag is always
                            // cleared and resolution is reported.
                            clearLoading(REQUEST_USER);
                            notifyDelegateRequestResolved("user");
                        }
                    });
        }

        // Requests events for 5 days, with 2 days on either side of the given day
        private void requestEvents() {
            if (isLoading(REQUEST_EVENTS)) {
                return;
            }

            setLoading(REQUEST_EVENTS);
            clearLoaded(REQUEST_EVENTS);
            clearFailed(REQUEST_EVENTS);

            notifyDelegateRequestStarted("events");

            // plusDays returns new DateTime values and leaves date unchanged; for example, a date
            // of the 10th at 00:00 gives a start of the 8th at 00:00 and an end of the 12th at
            // 00:00.
            final DateTime startDate = date.plusDays(-2);
            final DateTime endDate = date.plusDays(2);

            Event.index(new HashMap() {{
                // Long division truncates to whole seconds, so 5,000,999 ms is sent as 5,000 s.
                put("start", startDate.getMillis() / 1000);
                put("end", endDate.getMillis() / 1000);
                // object_type limits the request to workout events, and user_id picks whose events
                // are returned.
                put("object_type", "workout");
                put("user_id", userId);
            }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    setLoaded(REQUEST_EVENTS);
                    Api.ApiResponse<List<Event>> response = (Api.ApiResponse<List<Event>>) result;
                    processEventsResponse(response.getResult());
                    notifyDelegateDataUpdated("events");
                }
            })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            setFailed(REQUEST_EVENTS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            clearLoading(REQUEST_EVENTS);
                            notifyDelegateRequestResolved("events");
                        }
                    });
        }

        private void processUserResponse(User user) {
            this.user = user;
            generateViewModel();
        }

        /**
         * Each processor stores its half and calls generateViewModel; generateViewModelDebounced
         * returns early until both halves are present.
         */
        private void processEventsResponse(List<Event> events) {
            this.events = events;
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            if (!canShowData()) {
                return;
            }

            // sections is rebuilt from scratch each time; zero events yield zero sections.
            sections = new ArrayList<>();

            // The keys are the formatted day text, so events that format to the same day share a
            // bucket; the year in the pattern keeps the same weekday and date from different years
            // apart.
            Map<String, List<Event>> eventsByDate = new HashMap<>();

            for (Event event : events) {
                String eventDateString = event.formatEventDate("EEEE, MMMM d, yyyy");

                // Each bucket is created together with its first event, so none is ever empty and
                // the get(0) calls below cannot fail.
                List<Event> eventsOnDate = eventsByDate.get(eventDateString);
                if (eventsOnDate == null) {
                    eventsOnDate = new ArrayList<>();
                    eventsByDate.put(eventDateString, eventsOnDate);
                }

                eventsOnDate.add(event);
            }

            // HashMap iteration order is unspecified, so the buckets are copied into a list and
            // sorted.
            List<List<Event>> eventArrayForSorting = new ArrayList<>(eventsByDate.values());

            // Make sure the days are sorted
            Collections.sort(eventArrayForSorting, new Comparator<List<Event>>() {
                @Override
                public int compare(List<Event> lhs, List<Event> rhs) {
                    // Days are ordered by their first event's getDate(); events within a day keep
                    // the order the response gave them.
                    Event lhsFirstEvent = lhs.get(0);
                    Event rhsFirstEvent = rhs.get(0);
                    return lhsFirstEvent.getDate().compareTo(rhsFirstEvent.getDate());
                }
            });

            for (List<Event> eventsForDate : eventArrayForSorting) {
                final List<Map<String, Object>> rows = new ArrayList<>();
                final Event firstEvent = eventsForDate.get(0);

                // The section holds the rows list before the loop below fills it, so rows added
                // later show up in the section through the shared reference.
                sections.add(new HashMap<String, Object>() {{
                    put("header", new HashMap<String, Object>() {{
                        put("type", SectionHeaderView.class);
                        // The header uses the same pattern as the bucket key, so it reads exactly
                        // as that day's key.
                        put("text", firstEvent.formatEventDate("EEEE, MMMM d, yyyy"));
                    }});
                    put("rows", rows);
                }});

                for (final Event event : eventsForDate) {
                    rows.add(new HashMap<String, Object>() {{
                        // Rows carry only the cell type and the event; for example, two events on
                        // one day give one header and two rows.
                        put("type", ScheduledWorkoutsWorkoutCellView.class);
                        put("event", event);
                    }});
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Needs only a user and a non-null events list; unlike the recent-workouts source, an
            // empty list still counts as showable.
            return user != null && events != null;
        }
    }
}
