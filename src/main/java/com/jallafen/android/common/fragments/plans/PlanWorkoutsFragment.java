/*
 * Shows one workout plan's workouts as an expandable list grouped by week, and opens a single
 * workout when a row is tapped. A private PlanAdapter fetches the user and the plan through
 * promise-returning API calls shortly after it is built, and reports progress to the fragment,
 * which is its data and selection delegate. Once the plan is loaded, updateMainUi builds a
 * WorkoutsAdapter from the plan's workouts, sets the share text and action-bar title, and shows
 * the user's badge only when the plan is not the signed-in user's. Child clicks go to PlanAdapter,
 * which emits a "show workout" selection that selected turns into a PlanWorkoutFragment.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.PlanWorkoutCellView;
import com.jallafen.android.common.views.UserMnemonicView;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

public class PlanWorkoutsFragment extends ContentFragment {
    private static final String TAG = "PlanWorkoutsFragment";

    /**
     * Typed Object because it is handed unchanged to Plan.show, which accepts either a numeric id
     * or a slug.
     */
    @PIArg(nonNull = true, required = true) private Object planIdOrSlug;
    @PIArg(nonNull = true, required = true) private Long userId;
    @PIArg(nonNull = true, required = true) private DateTime date;

    @PIView private ExpandableListView listView;
    @PIView private UserMnemonicView userMnemonicView;


    @Override public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = Settings.getInstance().getI18n().format("%{workout plan.one}");
        mLayout = R.layout.fragment_plan_workouts;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(Settings.getInstance().getI18n().format("%{workout plan.one} Not Found"));
        // On first creation the adapter is still null here, so this returns at the guard; the
        // adapter is built on the next line.
        updateMainUi();
        // Stored in the base class's adapter field; the fragment is passed as both data delegate
        // and selection delegate.
        adapter = new PlanAdapter(listView.getContext(), this, this, planIdOrSlug);
    }

    @Override public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // With the drawer open no click handlers are bound to this screen's menu.
        if (getMainActivity().isDrawerOpen()) {return;}
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override protected void updateMainUi() {
        super.updateMainUi();
        // Nothing is shown until the plan has arrived, since PlanAdapter.canShowData only checks
        // that the plan is non-null.
        if (adapter == null || !adapter.canShowData()) {return;}
        Plan plan = ((PlanAdapter)adapter).getPlan();
        // A new adapter is built on every call, so the list always reflects the plan currently
        // held.
        WorkoutsAdapter workoutAdapter = new WorkoutsAdapter(plan.getWorkouts());
        listView.setAdapter(workoutAdapter);
        // Child clicks are handled by PlanAdapter.onChildClick rather than by the fragment itself.
        listView.setOnChildClickListener((PlanAdapter)adapter);

        mShareText = plan.getName() + "\n" + plan.getLink();
        setShowShare(true);
        getActivity().getActionBar().setTitle(plan.getName());

        updateUserUi();
    }

    protected void updateUserUi() {
        // True when no user id was given or it equals the signed-in user's id, both compared
        // through intValue; for example userId 42 with current user 42 hides the badge.
        Boolean isCurrentUser = (userId == null || (User.currentUser() != null && userId.intValue() == User.currentUser().getUserId().intValue())) ? true : false;
        userMnemonicView.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
        // The user field stays null until requestUser succeeds, because the plan may load first.
        userMnemonicView.setUser(((PlanAdapter)adapter).user);
    }

    /**
     * Only the show/workout pair opens a screen; value must parse as a long or parseLong throws
     * NumberFormatException.
     */
    @Override public void selected(String verb, String nouns, String value) {
        if (verb.equals("show") && nouns.equals("workout")) {
            Long id = Long.parseLong(value);
            Bundle bundle = new Bundle();
            // userId is auto-unboxed into the primitive long that putLong takes.
            bundle.putLong("userId", userId);
            bundle.putSerializable("date", date);
            bundle.putLong("planWorkoutId", id);
            replaceFragment(PlanWorkoutFragment.class, bundle, true, getString(R.string.tag_select_workout));
        }
        // Every selection, including the handled one, is also forwarded to this fragment's own
        // selection delegate.
        super.notifySelectionDelegate(verb, nouns, value);
    }

    /**
     * Groups are keyed by the workout's group id as an Integer and shown as weeks; children are
     * the workouts in that group.
     */
    private class WorkoutsAdapter extends PowerExpandableCollectionViewAdapter<TreeMap<Integer, List<PlanWorkout>>, List<PlanWorkout>, Integer, PlanWorkout, HeaderView, PlanWorkoutCellView> {
        public WorkoutsAdapter(List<PlanWorkout> planWorkouts) {
            super(HeaderView.class, PlanWorkoutCellView.class);
            // Natural ascending order, so week 1 is listed before week 2.
            mMap = new TreeMap<Integer, List<PlanWorkout>>(new Comparator<Integer>() {
                @Override public int compare(Integer lhs, Integer rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            // Example: workouts a, b, c with group ids 2, 1, 2 give {1: [b], 2: [a, c]}; input
            // order is kept inside each group.
            for (PlanWorkout planWorkout : planWorkouts) {
                Long groupId = planWorkout.getGroupId();
                List<PlanWorkout> workouts = mMap.get(groupId.intValue());
                if (workouts == null) {workouts = new ArrayList<PlanWorkout>();}
                workouts.add(planWorkout);
                mMap.put(groupId.intValue(), workouts);
            }
        }

        /**
         * Returns null for a key that has no workouts.
         */
        public List<PlanWorkout> getGroupList(int groupKey) {
            return mMap.get(groupKey);
        }

        @Override public void setGroupViewData(int position, HeaderView headerView, Integer group, boolean isExpanded) {
            // The group key becomes the label, so key 3 reads "Week 3".
            headerView.setGroupMode(isExpanded, "Week " + group);
            headerView.getGroupName().setTypeface(null, Typeface.BOLD);
            headerView.setBackgroundResource(android.R.color.white);
        }

        @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override public void setChildViewData(int groupPosition, int childPosition, PlanWorkoutCellView cellView, PlanWorkout planWorkout, boolean isExpanded) {
            // The day number comes from the child's position, not from workout data: the third
            // child reads "Day 3: ".
            cellView.setText("Day " + (childPosition + 1) + ": ", planWorkout.getName());
            cellView.setBackgroundResource(android.R.color.white);
        }
    }

    /**
     * Never displayed as a list itself, since getCount is 0 and getView returns null; it holds the
     * loaded user and plan and handles child clicks.
     */
    private class PlanAdapter extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate, ExpandableListView.OnChildClickListener {
        /**
         * Request ids used as keys for the loading, loaded and failed flags.
         */
        private static final int REQUEST_USER = 1;
        private static final int REQUEST_PLAN = 2;

        private User user;

        private Object planIdOrSlug;
        private Plan plan;

        public PlanAdapter(Context context, ScreenDataSourceDelegate dataDelegate, SelectionDelegate selectionDelegate, Object planIdOrSlug) {
            super(context, dataDelegate, selectionDelegate);
            this.planIdOrSlug = planIdOrSlug;
            Runnable runnable = new Runnable() {
                @Override public void run() {
                    requestData();
                }
            };
            // Posted on the constructing thread's Looper 10 ms later, so the constructor returns
            // and the fragment stores the adapter before any request callback can fire.
            new Handler().postDelayed(runnable, 10);
        }

        /**
         * The two requests run independently and either may finish first.
         */
        @Override public void requestData() {
            requestUser();
            requestPlan();
        }

        private void requestUser() {
            // A second call while the user request is in flight is ignored.
            if (isLoading(REQUEST_USER)) {return;}
            setLoading(REQUEST_USER);
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);
            notifyDelegateRequestStarted("user");

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("user_id", userId);
            User.show(userId, null, Api.HTTPCachePolicy.PriorityCache)
                .done( new DoneCallback() {
                    @Override public void onDone(Object result) {
                        clearLoading(REQUEST_USER);
                        setLoaded(REQUEST_USER);
                        Api.ApiResponse<User> response = (Api.ApiResponse<User>)result;
                        processUserResponse(response.getResult());
                        notifyDelegateDataUpdated("user");
                    }
                })
                .fail(new FailCallback() {
                    // On failure the user field keeps its previous value, null on first load.
                    @Override public void onFail(Object result) {
                        clearLoading(REQUEST_USER);
                        setFailed(REQUEST_USER);
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        // Runs after either done or fail, so the delegate always learns the
                        // request has ended.
                        notifyDelegateRequestResolved("user");
                    }
                });
        }

        private void requestPlan() {
            // Skips when the plan request is already marked loading.
            if (isLoading(REQUEST_PLAN)) {return;}
            Plan.show(planIdOrSlug, null, Api.HTTPCachePolicy.PriorityCache)
                .done( new DoneCallback() {
                    @Override public void onDone(Object result) {
                        clearLoading(REQUEST_PLAN);
                        setLoaded(REQUEST_PLAN);
                        Api.ApiResponse<Plan> response = (Api.ApiResponse<Plan>)result;
                        Plan plan = response.getResult();
                        // Storing the plan here makes canShowData true, which unblocks
                        // updateMainUi.
                        processPlanResponse(plan);
                        notifyDelegateDataUpdated("plan");
                    }
                })
                .fail(new FailCallback() {
                    @Override public void onFail(Object result) {
                        clearLoading(REQUEST_PLAN);
                        setFailed(REQUEST_PLAN);
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        // Fired after done or fail alike.
                        notifyDelegateRequestResolved("plan");
                    }
                });
        }

        private void processUserResponse(User user) {
            this.user = user;
            generateViewModel();
        }

        private void processPlanResponse(Plan plan) {
            this.plan = plan;
            generateViewModel();
        }

        @Override protected void generateViewModelDebounced() {
            // Refreshes only once a plan exists and the adapter still has a context.
            if (!canShowData() || getContext() == null) {return;}
            notifyDataSetChanged();
        }

        /**
         * Readiness depends on the plan alone; the user is optional for display.
         */
        @Override public Boolean canShowData() {return plan != null;}
        @Override public int getCount() {return 0;}
        @Override public Object getItem(int i) {return plan;}
        @Override public long getItemId(int i) {return i;}
        @Override public View getView(int i, View view, ViewGroup viewGroup) {return null;}

        public Plan getPlan() {return plan;}

        @Override public void selected(String verb, String nouns, String value) {
            super.notifySelectionDelegate(verb, nouns, value);
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Reads the WorkoutsAdapter that updateMainUi last put on the list.
            WorkoutsAdapter adptr = (WorkoutsAdapter)listView.getExpandableListAdapter();
            // getGroup maps the position to its week key, then that key's list is indexed;
            // position 0 is the lowest week.
            PlanWorkout planWorkout = adptr.getGroupList(adptr.getGroup(groupPosition)).get(childPosition);
            Long planWorkoutId = planWorkout.getPlanWorkoutId();
            // The id travels as a string and is parsed back with Long.parseLong in the fragment's
            // selected.
            super.notifySelectionDelegate("show", "workout", "" + planWorkoutId);
            return true;
        }
    }
}
