/*
 * Lists the plans linked to one user through UserPlan records, under a header with that user's
 * nickname, and passes the required date on to the screen opened from a plan. PlansDataSource
 * requests the user and the user's plan links at the same time. When the links arrive it fetches
 * the plans whose ids they carry, and each response rebuilds the view model once the user is known
 * and at least one plan is loaded. Full display mode offers search and opens PlanFragment on a
 * plan tap; compact mode has no search and opens PlanWorkoutsFragment. The mnemonic view above the
 * list appears only when the user shown is not the current user.
 */
package com.jallafen.android.common.fragments.plans;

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
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.plans.PlansEmptyCellView;
import com.jallafen.android.common.views.plans.PlansPlanCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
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

public class UserPlansFragment extends ContentFragment {

    // - Constants

    private static final String TAG = "UserPlansFragment";

    /**
     * Display mode values; displayMode falls back to full when no argument supplies it.
     */
    public static Long USER_PLANS_DISPLAY_MODE_FULL = 0L;
    public static Long USER_PLANS_DISPLAY_MODE_COMPACT = 1L;

    // - Parameters

    @PIView
    private UserMnemonicView userMnemonicView;

    @PIView
    private StickyListHeadersListView listView;

    /**
     * Filled from the fragment arguments; userId and date are marked required and non-null, while
     * displayMode is optional.
     */
    @PIArg(required=true, nonNull=true)
    private Long userId;

    @PIArg
    private Long displayMode;

    @PIArg(required=true, nonNull=true)
    private DateTime date;

    // - Fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        if (displayMode == null) {
            displayMode = USER_PLANS_DISPLAY_MODE_FULL;
        }
        // Only full mode offers search; compact mode leaves it off.
        if (displayMode == USER_PLANS_DISPLAY_MODE_FULL) {
            setShowSearch(true);
        }
        mTitle = Settings.getInstance().getI18n().format("%{workout plan.other}");
        mLayout = R.layout.fragment_plans;
        mSearchHint = Settings.getInstance().getI18n().format("Search %{workout plan.other}");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty text comes from a string resource here, while the titles go through the i18n
        // formatter.
        emptyTextView.setText(R.string.no_workout_plans_found);

        // An adapter that already has a user and plans is reattached. canShowData needs at least
        // one plan, so for a user with no plans a new data source, with new requests, is built
        // each time the view is created.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        } else {
            listView.setAdapter(adapter);
            updateMainUi();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();

        // Each resume reports a screen view to the Tag Manager data layer and adds a Crashlytics
        // breadcrumb.
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", "UserPlansFragment"));
        Crashlytics.log("UserPlansFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getMainActivity().isDrawerOpen() == true) return;
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);
        // The query is forwarded only once both adapter and listView exist.
        if (NullUtils.objectNotNull(adapter, listView)) {
            ((PlansDataSource)adapter).setQuery(query);
        }
    }

    // - Selected

    @Override
    public void selected(String group, String event, String param) {
        // A plan tap carries the plan id as text, and new Long throws if it is not numeric. The
        // user id, plan id and date are all handed to the next screen.
        if (group.equals("view") && event.equals("plan")) {
            Long planId = new Long(param);

            Bundle args = new Bundle();
            args.putBoolean("ShowBack", true);
            args.putLong("userId", userId);
            args.putLong("planIdOrSlug", planId);
            args.putSerializable("date", date);

            // Full mode opens the plan itself and compact mode opens its workouts, both in
            // ContentView.
            if (displayMode == USER_PLANS_DISPLAY_MODE_FULL) {
                getMainActivity().getDrawerLayoutModule().replaceFragment(PlanFragment.class, args, true, R.id.ContentView, this.getString(R.string.tag_plan));
            }
            else {
                getMainActivity().getDrawerLayoutModule().replaceFragment(PlanWorkoutsFragment.class, args, true, R.id.ContentView, this.getString(R.string.tag_plan_workouts));
            }
            return;
        }
        // Anything that is not a plan tap goes to the base class.
        super.selected(group, event, param);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // updateUserUi reads the loaded user, so it runs only after canShowData has confirmed the
        // user is set.
        if (adapter == null || !adapter.canShowData()) return;
        updateUserUi();
    }

    protected void updateUserUi() {
        // Ids are compared as int values, and a null userId also counts as the current user; the
        // mnemonic view is hidden when viewing one's own plans.
        Boolean isCurrentUser = userId == null || userId.intValue() == User.currentUser().getUserId().intValue();
        userMnemonicView.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
        userMnemonicView.setUser(getAdapter().user);
    }

    // - Accessors

    private PlansDataSource getAdapter() {
        // initDataSource stores a PlansDataSource in adapter, so the cast holds for adapters built
        // by this fragment.
        return (PlansDataSource) adapter;
    }

    protected void initDataSource() {
        // The data source keeps its own copy of userId and uses it for both user-scoped requests.
        adapter = new PlansDataSource(listView.getContext(), userId, this, this);
        listView.setAdapter(adapter);
    }

    //------------------------------------------------------------------------------------------------
    // Plans Data Source
    //------------------------------------------------------------------------------------------------

    private class PlansDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Distinct keys for the three requests, so each keeps its own loading, loaded and failed
         * state.
         */
        private static final int REQUEST_USER = 1;
        private static final int REQUEST_USER_PLANS = 2;
        private static final int REQUEST_PLANS = 4;

        /**
         * user feeds the header and mnemonic view, userPlans supplies plan ids, allPlans holds the
         * fetched plans and filteredPlans is what is rendered.
         */
        private User user;
        private List<UserPlan> userPlans = new ArrayList<>();
        private List<Plan> allPlans = new ArrayList<>();
        private List<Plan> filteredPlans = new ArrayList<>();

        private String query = "";
        private Long userId;

        public PlansDataSource(Context context, Long userId, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);
            this.userId = userId;

            Runnable runnable = new Runnable() {
                public void run() {
                    requestData();
                }
            };

            // Posting the first requests on the current Looper after a short delay lets
            // initDataSource store and attach the adapter before requestData runs.
            new Handler().postDelayed(runnable, 10);
        }

        // -- Accessors

        public List<Plan> getPlans() {
            return filteredPlans;
        }

        public void setQuery(String query) {
            this.query = StringUtils.stringSanitize(query).trim().toLowerCase();

            // The branch is picked from the raw argument; with no query, allPlans itself is sorted
            // in place by trimmed, lower-cased name.
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredPlans = allPlans;
                Collections.sort(filteredPlans, new Comparator<Plan>() {
                    @Override
                    public int compare(final Plan p1, final Plan p2) {
                        String str1 = p1.getName().trim().toLowerCase();
                        String str2 = p2.getName().trim().toLowerCase();
                        return str1.compareTo(str2); //sorting lowercase
                    }
                });

            } else {
                // A search copies out the plans whose lower-cased name contains the cleaned query.
                filteredPlans = new ArrayList<>();
                for (Plan plan : allPlans) {
                    if (plan.getName().toLowerCase().contains(this.query)) {
                        filteredPlans.add(plan);
                    }
                }

                // Matches are ordered by trimmed name length, shortest first: for "run", "5K Run"
                // (6) comes before "Morning Run" (11). Ties keep allPlans order because the sort
                // is stable.
                Collections.sort(filteredPlans, new Comparator<Plan>() {
                    @Override
                    public int compare(final Plan p1, final Plan p2) {
                        String str1 = p1.getName().trim();
                        String str2 = p2.getName().trim();
                        return new Integer(str1.length()).compareTo(new Integer(str2.length()));
                    }
                });
            }

            // Every path ends by rebuilding the view model.
            generateViewModel();
        }

        // -- Requests

        @Override
        public void requestData() {
            // The user and the plan links are requested side by side; the plan request starts only
            // after the links arrive, from processUserPlansResponse.
            requestUser();
            requestUserPlans();
        }

        private void requestUser() {
            // A user request already in flight is not repeated.
            if (isLoading(REQUEST_USER)) return;

            setLoading(REQUEST_USER);
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);
            notifyDelegateRequestStarted("user");
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", userId);
            User.show(userId, null, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback<Api.ApiResponse<User>>() {
                        @Override
                        public void onDone(Api.ApiResponse<User> result) {
                            clearLoading(REQUEST_USER);
                            setLoaded(REQUEST_USER);
                            // Storing the user can make canShowData true, so the view model is
                            // rebuilt here as well as after the plans arrive; whichever response
                            // comes last produces the first visible rows.
                            processUserResponse(result.getResult());
                            notifyDelegateDataUpdated("user");
                        }
                    })
                    .fail(new FailCallback<Api.ApiResponse<User>>() {
                        @Override
                        public void onFail(Api.ApiResponse<User> result) {
                            clearLoading(REQUEST_USER);
                            setFailed(REQUEST_USER);
                        }
                    })
                    .always(new AlwaysCallback<Api.ApiResponse<User>, Api.ApiResponse<User>>() {
                        @Override
                        public void onAlways(Promise.State state, Api.ApiResponse<User> success, Api.ApiResponse<User> failure) {
                            notifyDelegateRequestResolved("user");
                        }
                    });
        }

        private void requestUserPlans() {
            if (isLoading(REQUEST_USER_PLANS)) return;

            setLoading(REQUEST_USER_PLANS);
            clearLoaded(REQUEST_USER_PLANS);
            clearFailed(REQUEST_USER_PLANS);
            notifyDelegateRequestStarted("userPlans");
            Map<String, Object> params = new HashMap<>();
            params.put("user_id", userId);
            UserPlan.index(params, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback<Api.ApiResponse<List<UserPlan>>>() {
                        @Override
                        public void onDone(Api.ApiResponse<List<UserPlan>> result) {
                            clearLoading(REQUEST_USER_PLANS);
                            setLoaded(REQUEST_USER_PLANS);

                            // Processing the links starts the plan request from inside this
                            // callback.
                            processUserPlansResponse(result.getResult());
                            notifyDelegateDataUpdated("userPlans");
                        }
                    })
                    .fail(new FailCallback<Api.ApiResponse<List<UserPlan>>>() {
                        @Override
                        public void onFail(Api.ApiResponse<List<UserPlan>> result) {
                            // If the links fail, no plan request follows and allPlans keeps its
                            // earlier value.
                            clearLoading(REQUEST_USER_PLANS);
                            setFailed(REQUEST_USER_PLANS);
                        }
                    })
                    .always(new AlwaysCallback<Api.ApiResponse<List<UserPlan>>, Api.ApiResponse<List<UserPlan>>>() {
                        @Override
                        public void onAlways(Promise.State state, Api.ApiResponse<List<UserPlan>> success, Api.ApiResponse<List<UserPlan>> failure) {
                            notifyDelegateRequestResolved("userPlans");
                        }
                    });
        }

        private void requestPlans() {
            if (isLoading(REQUEST_PLANS)) return;

            // Collections2.transform returns a lazy view, so getWorkoutPlanId is applied to
            // userPlans each time ids is iterated.
            Collection<Long> ids = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
                @Override
                public Long apply(UserPlan userPlan) {
                    return userPlan.getWorkoutPlanId();
                }
            });

            // With no linked plans the empty list is processed directly, with no loading flags or
            // delegate calls; canShowData is then false, so no rows are built.
            if (ids == null || ids.size() < 1) {
                processPlansResponse(new ArrayList<Plan>());
                return;
            }

            HashMap<String, Object> params = new HashMap<>();
            // Ids are sent as one comma-separated value: plans 12 and 40 give "12,40".
            String idsString = Joiner.on(",").join(ids);
            params.put("with_ids", idsString);

            // Flags are set only once a request will really be sent, so the empty case above
            // leaves nothing marked as loading.
            setLoading(REQUEST_PLANS);
            clearLoaded(REQUEST_PLANS);
            clearFailed(REQUEST_PLANS);
            notifyDelegateRequestStarted("plans");

            Plan.index(params, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback<Api.ApiResponse<List<Plan>>>() {
                        @Override
                        public void onDone(Api.ApiResponse<List<Plan>> result) {
                            clearLoading(REQUEST_PLANS);
                            setLoaded(REQUEST_PLANS);

                            processPlansResponse(result.getResult());
                            notifyDelegateDataUpdated("plans");
                        }
                    })
                    .fail(new FailCallback<Api.ApiResponse<List<Plan>>>() {
                        @Override
                        public void onFail(Api.ApiResponse<List<Plan>> result) {
                            clearLoading(REQUEST_PLANS);
                            setFailed(REQUEST_PLANS);
                        }
                    })
                    .always(new AlwaysCallback<Api.ApiResponse<List<Plan>>, Api.ApiResponse<List<Plan>>>() {
                        @Override
                        public void onAlways(Promise.State state, Api.ApiResponse<List<Plan>> success, Api.ApiResponse<List<Plan>> failure) {
                            notifyDelegateRequestResolved("plans");
                        }
                    });
        }

        // -- Process

        private void processUserResponse(User user) {
            this.user = user;
            setQuery("");
        }

        private void processUserPlansResponse(List<UserPlan> userPlans) {
            // The stored links are replaced before requestPlans reads them.
            this.userPlans = userPlans;
            requestPlans();
        }

        private void processPlansResponse(List<Plan> allPlans) {
            // A null or empty result leaves canShowData false, so the debounced rebuild returns
            // early.
            this.allPlans = allPlans;
            setQuery("");
        }

        // -- View Model

        @Override
        protected void generateViewModelDebounced() {
            if (canShowData() == false) return;

            final List<Map<String, Object>> rows = new ArrayList<>();
            for (Plan sourcePlan : filteredPlans) {
                Map<String, Object> row = new HashMap<String, Object>() {{
                    put("type",         PlansPlanCellView.class);
                    put("plan",          sourcePlan);
                }};

                rows.add(row);
            }

            // canShowData requires at least one plan, so an empty query always yields rows; the
            // empty-state row appears only when a search matches nothing.
            if (StringUtils.stringNotNullOrEmpty(query) && rows.size() < 1) {
                Map<String, Object> row = new HashMap<String, Object>() {{
                    put("type",         PlansEmptyCellView.class);
                    String sentence = "No %{workout plan.other} Found";
                    String translatedText = Settings.getInstance().getI18n().format(sentence);
                    put("text",         translatedText);
                }};
                rows.add(row);
            }

            // user is non-null here because canShowData checked it; its nickname fills the %s slot
            // of the header sentence.
            final String nickname = user.getNickname();

            final String headerText = Settings.getInstance().getI18n().format("%s's %{workout plan.other}", nickname);

            // One section only, with no option row after it.
            sections = new ArrayList<Map<String, Object>>();
            sections.add(new HashMap<String, Object>() {{
                put("header",       new HashMap<String, Object>() {{
                    put("type",         SectionHeaderView.class);
                    put("text",         headerText);
                }});

                put("rows",         rows);
            }});

            notifyDataSetChanged();
        }

        // -- Can Show Data

        @Override
        public Boolean canShowData() {
            // True only with a loaded user and at least one plan; before both responses, or for a
            // user with no plans, nothing is rendered.
            return user != null && allPlans != null && allPlans.size() > 0;
        }

        // -- Selection Delegate

        @Override
        public void selected(String group, String event, String param) {
            // Cell selections go to the base adapter's notifySelectionDelegate, which was given
            // the fragment as selection delegate in initDataSource.
            super.notifySelectionDelegate(group, event, param);
        }
    }
}
