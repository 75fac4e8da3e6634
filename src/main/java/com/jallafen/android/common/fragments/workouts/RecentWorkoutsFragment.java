/*
 * Shows a user's recent workouts as one list and opens the log screen for the workout tapped. A
 * nested data source starts fetching the user and the workouts in parallel shortly after it is
 * built. It stores each response and rebuilds its view model, but it produces rows only once the
 * user is known and at least one workout came back. The fragment reads the loaded user back
 * through getAdapter to fill the mnemonic view. When the view is recreated, an adapter that can
 * already show data is reattached instead of refetching.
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
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.workouts.FavoriteWorkoutsWorkoutCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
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

public class RecentWorkoutsFragment extends ContentFragment {

    /**
     * TAG doubles as the analytics screen name and the Crashlytics breadcrumb, both sent in
     * onResume.
     */
    private static final String TAG = "RecentWorkoutsFragment";


    // ===========
    // Args
    // ===========

    @PIArg(required = true, nonNull = true)
    private Long userId;

    /**
     * Not used in the workouts request; it is only handed to the data source and forwarded to the
     * log screen in selected.
     */
    @PIArg(required = true, nonNull = true)
    private DateTime date;


    // ===========
    // Views
    // ===========

    @PIView private StickyListHeadersListView listView;
    /**
     * Visible only when the listed workouts belong to someone other than the signed-in user; see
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

        // A missing date falls back to DateUtils.getLenientDay(), so the data source and the
        // Bundle built in selected receive that day instead of null.
        if (date == null) {
            date = DateUtils.getLenientDay();
        }

        mTitle = getString(R.string.recent_workouts);

        mLayout = R.layout.fragment_workouts;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.no_recent_workouts_found);

        // An adapter kept from an earlier view that already holds a user and at least one workout
        // is reattached without refetching. Otherwise a new data source is built and starts its
        // own requests, and that includes the case where the last fetch returned no workouts.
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

        // Runs on every resume rather than once, so the back caret, the hidden bottom bar and the
        // screenView event recur each time the screen becomes active.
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

        // While the navigation drawer is open, the menu keeps only what super added, and this
        // screen's item clicks are not wired.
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

        // Stops until the data source has both a user and workouts, because updateUserUi reads
        // getAdapter().user.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }

        updateUserUi();
    }

    protected void updateUserUi() {
        // True when no userId was given or it equals the signed-in user's id; the ids are compared
        // as int values rather than as Long objects.
        Boolean isCurrentUser = (userId == null) || (userId.intValue() == User.currentUser().getUserId().intValue());
        userMnemonicView.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
        userMnemonicView.setUser(getAdapter().user);
    }


    // =========================
    // ScreenDataSourceDelegate
    // =========================

    @Override
    public void selected(String type, String name, String value) {
        // Handles only the "log"/"workout" pair, the same strings each row's tap map carries as
        // action and type; every other selection goes to the base class.
        if (type.equals("log") && name.equals("workout")) {
            // value holds the workout id as decimal text, as written into the row's tap map;
            // Long.parseLong throws NumberFormatException on anything else.
            Long userWorkoutId = Long.parseLong(value);

            Bundle args = new Bundle();
            // putLong unboxes userId, so a null id would throw here; the date travels as a
            // Serializable.
            args.putLong("userId", userId);
            args.putSerializable("date", date);
            args.putLong("userWorkoutId", userWorkoutId);

            replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
        } else {
            super.selected(type, name, value);
        }
    }


    // ==========
    // Data Stuff
    // ==========

    private RecentWorkoutsDataSource getAdapter() {
        // Casts the base class's adapter field; within this class that field is set only by
        // initDataSource.
        return (RecentWorkoutsDataSource)adapter;
    }

    protected void initDataSource() {
        // The fragment passes itself as both delegate and selection delegate, so request progress
        // and row taps both come back here.
        adapter = new RecentWorkoutsDataSource(listView.getContext(), this, this, userId, date);
        listView.setAdapter(adapter);
    }

    /**
     * Loads the user and their recent workouts and turns them into one header-less section of
     * rows. REQUEST_USER and REQUEST_WORKOUTS key the base class's loading, loaded and failed
     * flags for each fetch.
     */
    private class RecentWorkoutsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        private static final int REQUEST_USER = 1;
        private static final int REQUEST_WORKOUTS = 2;

        private Long userId;
        private DateTime date;

        /**
         * Both stay null until their response arrives, and canShowData needs both.
         */
        private User user;
        private List<UserWorkout> userWorkouts;


        public RecentWorkoutsDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long userId, DateTime date) {
            super(context, delegate, selectionDelegate);

            this.userId = userId;
            this.date = date;

            Runnable toExecute = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // new Handler() binds to the constructing thread's Looper. Requests run 10 ms later,
            // after this constructor returns, so initDataSource has already stored and attached
            // the adapter.
            new Handler().postDelayed(toExecute, 10);
        }

        /**
         * Both fetches start independently; either may finish first.
         */
        @Override
        public void requestData() {
            requestUser();
            requestWorkouts();
        }

        private void requestUser() {
            // A fetch already in flight is not duplicated; repeat calls return until clearLoading
            // runs.
            if (isLoading(REQUEST_USER)) {
                return;
            }

            // Resetting the flags here lets a retry start as loading with no stale loaded or
            // failed state.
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
                            // Runs after success and failure alike, so the loading flag is cleared
                            // and the delegate is told the request resolved either way.
                            clearLoading(REQUEST_USER);
                            notifyDelegateRequestResolved("user");
                        }
                    });
        }

        private void requestWorkouts() {
            if (isLoading(REQUEST_WORKOUTS)) {
                return;
            }

            setLoading(REQUEST_WORKOUTS);
            clearLoaded(REQUEST_WORKOUTS);
            clearFailed(REQUEST_WORKOUTS);

            notifyDelegateRequestStarted("userWorkouts");

            // The query sends only per=30 and the user's id, so the day in date plays no part in
            // which workouts come back.
            UserWorkout.index(new HashMap<String, Object>() {{
                put("per", 30);
                put("user_id", userId);
            }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    // Here the loading flag is cleared inside done and fail; always only reports
                    // resolution.
                    clearLoading(REQUEST_WORKOUTS);
                    setLoaded(REQUEST_WORKOUTS);
                    Api.ApiResponse<List<UserWorkout>> response = (Api.ApiResponse<List<UserWorkout>>) result;
                    processUserWorkoutsResponse(response.getResult());
                    notifyDelegateDataUpdated("userWorkouts");
                }
            })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            clearLoading(REQUEST_WORKOUTS);
                            setFailed(REQUEST_WORKOUTS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            notifyDelegateRequestResolved("userWorkouts");
                        }
                    });
        }

        /**
         * Each processor stores its half and calls generateViewModel; generateViewModelDebounced
         * returns early until canShowData holds, so rows appear only once both halves are in.
         */
        private void processUserResponse(User user) {
            this.user = user;
            generateViewModel();
        }

        private void processUserWorkoutsResponse(List<UserWorkout> userWorkouts) {
            this.userWorkouts = userWorkouts;
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            if (!canShowData()) {
                return;
            }

            // sections is replaced wholesale on each rebuild, and every row goes into a single
            // section with no header.
            sections = new ArrayList<>();

            List<Map<String, Object>> rows = new ArrayList<>();

            // Rows keep the response order; for example, three workouts give three rows in one
            // section.
            for (final UserWorkout userWorkout : userWorkouts) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", FavoriteWorkoutsWorkoutCellView.class);
                    put("userWorkout", userWorkout);
                    // The id is turned into a string with "" + so that selected can parse it back
                    // with Long.parseLong.
                    put("tap", new HashMap() {{
                        put("action", "log");
                        put("type", "workout");
                        put("value", "" + userWorkout.getUserWorkoutId());
                    }});
                }});
            }

            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // An empty workouts list counts as nothing to show, so no rows are built and
            // onViewCreated will not reuse this adapter.
            return user != null && userWorkouts != null && userWorkouts.size() > 0;
        }
    }
}
