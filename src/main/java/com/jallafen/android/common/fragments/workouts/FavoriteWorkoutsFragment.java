/*
 * Shows a user's favourite workouts and opens the workout-logging screen for the one tapped. Its
 * data source fetches in two stages. First it gets the user's workout favourites, then it fetches
 * each favourited user workout by id, all together through a deferred manager. The list is built
 * only when the second stage finishes. Each stage tracks its own loading, loaded and failed flags
 * through a bit id on the base adapter. A row's tap carries the user workout id, and selected
 * sends that on together with the fragment's userId and date.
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
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.workouts.FavoriteWorkoutsWorkoutCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FavoriteWorkoutsFragment extends ContentFragment {

    private final static String TAG = "FavoriteWorkoutsFragment";

    @PIView
    private StickyListHeadersListView listView;

    @PIArg(required = true, nonNull = true)
    private Long userId;

    @PIArg(required = true, nonNull = true)
    private DateTime date;

    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        // If no date was passed, the lenient current day is used.
        if (date == null) {
            date = DateUtils.getLenientDay();
        }
        mTitle = getString(R.string.favorite_workouts);
        mLayout = R.layout.fragment_workouts;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(R.string.no_favorite_workouts_found);
        // An adapter that already has workouts is reattached instead of being fetched again.
        if (adapter == null || (!adapter.canShowData())) {
            initDataSource();
        } else {
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    public void onResume() {
        super.onResume();
        // The back caret is always shown here.
        showBackCaret();
        getMainActivity().hideBottomBar();
        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        if (getMainActivity().isDrawerOpen()) {
            return;
        }
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        if (adapter == null || (!adapter.canShowData())) {
            return;
        }

    }

    /**
     * data is the user workout id from the row's tap "value", so "15" becomes 15L; the user and
     * date go along unchanged.
     */
    public void selected(String action, String type, String data) {
        if (action.equals("log") && type.equals("workout")) {
            Long userWorkoutId = Long.parseLong(data);
            Bundle args = new Bundle();
            args.putLong("userId", userId);
            args.putSerializable("date", date);
            args.putLong("userWorkoutId", userWorkoutId);
            replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
            return;
        }
        super.selected(action, type, data);
    }

    protected void initDataSource() {
        // The adapter gets its own copies of userId and date to put into the favourites query.
        adapter = new FavoriteWorkoutsDataSource(listView.getContext(), this, this, userId, date);
        listView.setAdapter(adapter);
    }

    private class FavoriteWorkoutsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        private final static int DATA_SOURCE_REQUEST_FAVORITES = 1;
        /**
         * Shifting gives 2, a bit separate from the favourites request's 1, so the two requests'
         * flags don't overlap.
         */
        private final static int DATA_SOURCE_REQUEST_USER_WORKOUTS = DATA_SOURCE_REQUEST_FAVORITES << 1;

        private Long userId;
        private DateTime date;

        private List<UserWorkout> userWorkouts;

        public FavoriteWorkoutsDataSource(Context context, ScreenDataSourceDelegate screenDelegate, SelectionDelegate selectionDelegate, Long userId, DateTime date) {
            super(context, screenDelegate, selectionDelegate);
            this.userId = userId;
            this.date = date;
            // The fetch is posted 10 ms later so construction and setAdapter have finished first.
            new Handler().postDelayed((new Runnable() {
                public void run() {
                    requestData();
                }
            }), 10);
        }

        /**
         * Only the favourites fetch starts here; the user-workout fetch is chained from its
         * result.
         */
        public void requestData() {
            requestFavorites();
        }

        private void requestFavorites() {
            if (isLoading(DATA_SOURCE_REQUEST_FAVORITES)) {
                return;
            }
            setLoading(DATA_SOURCE_REQUEST_FAVORITES);
            clearLoaded(DATA_SOURCE_REQUEST_FAVORITES);
            clearFailed(DATA_SOURCE_REQUEST_FAVORITES);
            notifyDelegateRequestStarted("favorites");
            // Asks for every favourite of type workout that belongs to this user, using the
            // fresh-first cache policy.
            Favorite.index(new HashMap<String, Object>() {{
                put("type", "workout");
                put("fetch_all", "true");
                put("user_id", userId);
            }}, Api.HTTPCachePolicy.PriorityFresh)
            .done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    setLoaded(DATA_SOURCE_REQUEST_FAVORITES);
                    Api.ApiResponse apiResponse = (Api.ApiResponse) result;
                    List<Favorite> favorites = (List<Favorite>) apiResponse.getResult();
                    // This starts the second-stage fetch before the delegate is told that
                    // favourites updated.
                    processFavoritesResponse(favorites);
                    notifyDelegateDataUpdated("favorites");
                }
            })
            .fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    // If the favourites request fails, the second stage never runs and
                    // userWorkouts stays as it was.
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    setFailed(DATA_SOURCE_REQUEST_FAVORITES);
                }
            })
            .always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    notifyDelegateRequestResolved("favorites");
                }
            });
        }

        private void requestUserWorkouts(List<Long> userWorkoutIds) {
            if (isLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS)) {
                return;
            }
            // With no favourites, userWorkouts becomes null and no request is made, so canShowData
            // is false and the empty view can show.
            if (userWorkoutIds.size() < 1) {
                processUserWorkoutsResponse(null);
                return;
            }
            List<Promise> promises = new ArrayList<Promise>();
            for (Long userWorkoutId : userWorkoutIds) {
                // One promise is made per id, before the loading flags are set.
                promises.add(UserWorkout.show(userWorkoutId, null, Api.HTTPCachePolicy.XOR));
            }
            setLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS);
            clearLoaded(DATA_SOURCE_REQUEST_USER_WORKOUTS);
            clearFailed(DATA_SOURCE_REQUEST_USER_WORKOUTS);
            notifyDelegateRequestStarted("userWorkouts");
            (new DefaultDeferredManager()).when(promises.toArray(new Promise[promises.size()]))
            .done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults multipleResults) {
                    List<UserWorkout> userWorkouts = new ArrayList<UserWorkout>();
                    for (OneResult oneResult : multipleResults) {
                        // Each result is unwrapped from its ApiResponse, and results come back in
                        // the order the promises were passed, which is the order of the
                        // favourites.
                        UserWorkout userWorkout = (UserWorkout) ((Api.ApiResponse) oneResult.getResult()).getResult();
                        userWorkouts.add(userWorkout);
                    }
                    clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                    setLoaded(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                    processUserWorkoutsResponse(userWorkouts);
                    notifyDelegateDataUpdated("userWorkouts");
                }
            })
            .fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    // Only the failed flag is set here; clearing the loading flag is left to the
                    // always callback.
                    setFailed(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                }
            })
            .always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // Loading is cleared on both outcomes, so later calls are no longer blocked by
                    // the guard at the top.
                    clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                    notifyDelegateRequestResolved("userWorkouts");
                }
            });
        }

        private void processFavoritesResponse(List<Favorite> favorites) {
            // Collections2.transform gives a live view, so it is copied into an ArrayList and the
            // ids are read only once.
            Collection<Long> userWorkoutCollection = Collections2.transform(favorites, new Function<Favorite, Long>() {
                @Override
                public Long apply(Favorite favorite) {
                    // A favourite's favoriteable id is used as the user workout id.
                    return favorite.getFavoriteableId();
                }
            });
            List<Long> userWorkoutIds = new ArrayList<Long>(userWorkoutCollection);
            requestUserWorkouts(userWorkoutIds);
        }

        private void processUserWorkoutsResponse(List<UserWorkout> userWorkouts) {
            // A null list is stored as well, which clears any earlier workouts before the rebuild.
            this.userWorkouts = userWorkouts;
            generateViewModel();
        }

        protected void generateViewModelDebounced() {
            if (!canShowData()) {
                return;
            }
            // One headerless section holding a row for each workout.
            sections = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (final UserWorkout userWorkout : userWorkouts) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", FavoriteWorkoutsWorkoutCellView.class);
                    put("userWorkout", userWorkout);
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "log");
                        put("type", "workout");
                        // The tap value is the user workout id as a string, which selected parses
                        // back.
                        put("value", "" + userWorkout.getUserWorkoutId());
                    }});
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
            notifyDataSetChanged();
        }

        public Boolean canShowData() {
            // Data counts as showable only when there is at least one workout and the base
            // adapter's no-argument isLoading reports false.
            return userWorkouts != null && userWorkouts.size() > 0 && !isLoading();
        }

    }

}
