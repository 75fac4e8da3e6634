/*
 * Shows the plans returned by a for_user plan index in a searchable sticky-header list, followed
 * by an extra row that opens PlansAllFragment. The fragment creates a PlansDataSource, which
 * fetches plans shortly after it is built, keeps them, and rebuilds its section and row view model
 * whenever the query changes or a response arrives. Search text reaches the data source through
 * onQuery. Cell taps go back through the data source's selected to the fragment's selected, which
 * swaps in PlanFragment or PlansAllFragment. An adapter that survives a view rebuild is reattached
 * rather than created again.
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
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.plans.PlansEmptyCellView;
import com.jallafen.android.common.views.plans.PlansOptionCellView;
import com.jallafen.android.common.views.plans.PlansPlanCellView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PlansHomeFragment extends ContentFragment {

    private static final String TAG = "PlansHomeFragment";

    @PIView
    private StickyListHeadersListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate so the flag is already in place while the base onCreate
        // runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        setShowSearch(true);
        mTitle = Settings.getInstance().getI18n().format("My %{workout plan.other}");
        mLayout = R.layout.fragment_plans;
        mSearchHint = Settings.getInstance().getI18n().format("Search My %{workout plan.other}");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{workout plan.other} Found"));

        // A data source that can still show data is reattached and the UI refreshed without a new
        // request; otherwise a fresh one is built, and it schedules its own fetch. canShowData
        // only checks allPlans for null, so an adapter from an earlier view is reused even when it
        // holds no plans.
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
        // The plan screens opened from selected() are pushed with ShowBack true, which decides the
        // caret here.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();

        // Each resume reports a screen view to the Tag Manager data layer and adds a breadcrumb to
        // the Crashlytics log.
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", "PlansHomeFragment"));
        Crashlytics.log("PlansHomeFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While the drawer is open, the native item clicks are not hooked up to the menu.
        if (getMainActivity().isDrawerOpen() == true) return;

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // Search can fire before the view and data source exist, so the query is forwarded only
        // once both adapter and listView are set.
        if (NullUtils.objectNotNull(adapter, listView)) {
            ((PlansDataSource)adapter).setQuery(query);
        }
    }

    @Override
    public void selected(String group, String event, String param) {

        // A plan cell tap arrives as view/plan with the plan id as text; new Long throws
        // NumberFormatException if param is not a number, and a null group throws before any
        // match.
        if (group.equals("view") && event.equals("plan")) {
            Long planId = new Long(param);

            Bundle args = new Bundle();
            args.putBoolean("ShowBack", true);
            args.putLong("planIdOrSlug", planId);
            getMainActivity().getDrawerLayoutModule().replaceFragment(PlanFragment.class, args, true, R.id.ContentView, this.getString(R.string.tag_plan));
            // Returns so the plan tap is not also handled by the base class.
            return;
        } else if (group.equals("pressed") && event.equals("button") && param.equals("other")) {
            Bundle args = new Bundle();
            args.putBoolean("ShowBack", true);
            replaceFragment(PlansAllFragment.class, args, true, this.getString(R.string.tag_plans));
        }
        super.selected(group, event, param);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter == null || !adapter.canShowData()) return;
   }

    // - Accessors

    protected void initDataSource() {
        // The fragment is passed as both delegate and selection delegate, so request progress and
        // cell taps are reported back to it.
        adapter = new PlansDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }


//------------------------------------------------------------------------------------------------
// Plans Data Source
//------------------------------------------------------------------------------------------------

    private class PlansDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Key under which the base adapter tracks the loading, loaded and failed state of the plan
         * request.
         */
        private static final int DATA_SOURCE_REQUEST_PLANS      = 1;

        /**
         * allPlans holds the last response; filteredPlans is what the view model renders and, with
         * an empty query, is the same list object as allPlans.
         */
        private List<Plan> allPlans = new ArrayList<>();
        private List<Plan> filteredPlans = new ArrayList<>();

        /**
         * Lower-cased, trimmed form of the last search text; reset to empty whenever a response is
         * processed.
         */
        private String query = "";

        public PlansDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);

            // The first request is posted on the current thread's Looper after a short delay, so
            // requestData runs only after the constructor returns and initDataSource has stored
            // and attached the adapter.
            Runnable runnable = new Runnable() {
                public void run() {
                    requestData();
                }
            };

            new Handler().postDelayed(runnable, 10);
        }

        public void setQuery(String query) {
            this.query = StringUtils.stringSanitize(query).trim().toLowerCase();

            // The branch is picked from the raw argument, while matching below uses the cleaned
            // field. With no query, allPlans itself is sorted in place by trimmed, lower-cased
            // name.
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
                // A search copies out the plans whose lower-cased name contains the query, leaving
                // allPlans untouched.
                filteredPlans = new ArrayList<>();
                for (Plan plan : allPlans) {
                    if (plan.getName().toLowerCase().contains(this.query)) {
                        filteredPlans.add(plan);
                    }
                }

                // Matches are ordered by trimmed name length, shortest first: for "leg", "Leg Day"
                // (7) comes before "Big Legs" (8). Equal lengths keep allPlans order because
                // Collections.sort is stable.
                Collections.sort(filteredPlans, new Comparator<Plan>() {
                    @Override
                    public int compare(final Plan p1, final Plan p2) {
                        String str1 = p1.getName().trim();
                        String str2 = p2.getName().trim();
                        return new Integer(str1.length()).compareTo(new Integer(str2.length()));
                    }
                });
            }

            // Every path ends by rebuilding the view model, so a new query and a new response both
            // refresh the list.
            generateViewModel();
        }

        public List<Plan> getPlans() {
            return filteredPlans;
        }

        // -- Requests

        @Override
        public void requestData() {
            requestPlans();
        }

        private void requestPlans() {
            // A request already in flight is not duplicated; the call simply returns.
            if (isLoading(DATA_SOURCE_REQUEST_PLANS)) return;

            // Loaded and failed flags are cleared so the state reflects only this attempt.
            setLoading(DATA_SOURCE_REQUEST_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_PLANS);
            notifyDelegateRequestStarted("plans");

            HashMap<String, Object> params = new HashMap<>();
            params.put("for_user", "true");
            params.put("summary_only", "true");
            Plan.index(params, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback<Api.ApiResponse<List<Plan>>>() {
                        @Override
                        public void onDone(Api.ApiResponse<List<Plan>> result) {
                            clearLoading(DATA_SOURCE_REQUEST_PLANS);
                            setLoaded(DATA_SOURCE_REQUEST_PLANS);

                            processPlansResponse(result.getResult());
                            notifyDelegateDataUpdated("plans");
                        }
                    })
                    .fail(new FailCallback<Api.ApiResponse<List<Plan>>>() {
                        @Override
                        public void onFail(Api.ApiResponse<List<Plan>> result) {
                            // A failure keeps the previous allPlans and view model; only the
                            // failed flag records it.
                            clearLoading(DATA_SOURCE_REQUEST_PLANS);
                            setFailed(DATA_SOURCE_REQUEST_PLANS);
                        }
                    })
                    .always(new AlwaysCallback<Api.ApiResponse<List<Plan>>, Api.ApiResponse<List<Plan>>>() {
                        @Override
                        public void onAlways(Promise.State state, Api.ApiResponse<List<Plan>> success, Api.ApiResponse<List<Plan>> failure) {
                            // Runs after either outcome, so the delegate gets a resolved call for
                            // every started request.
                            notifyDelegateRequestResolved("plans");
                        }
                    });
        }

        // -- Process

        private void processPlansResponse(List<Plan> plans) {

            // The response list replaces allPlans as is; a null result makes canShowData false, so
            // no view model is built.
            allPlans =  plans;

            // Clearing the query sorts the new list and rebuilds the rows, and drops any search
            // text typed before the response.
            setQuery("");
        }

        // -- View Model

        @Override
        protected void generateViewModelDebounced() {
            if (canShowData() == false) return;

            final List<Map<String, Object>> rows = new ArrayList<>();
            for (Plan sourcePlan : filteredPlans) {
                // Each row map names the cell view class under type, plus the data that cell
                // needs.
                Map<String, Object> row = new HashMap<String, Object>() {{
                    put("type",         PlansPlanCellView.class);
                    put("plan",          sourcePlan);
                }};

                rows.add(row);
            }

            // With no matching plans a single empty-state row is added instead, so the first
            // section never renders without rows.
            if (rows.size() < 1) {
                Map<String, Object> row = new HashMap<String, Object>() {{
                    put("type",         PlansEmptyCellView.class);
                    String sentence = "No %{workout plan.other} Found";
                    String translatedText = Settings.getInstance().getI18n().format(sentence);
                    put("text",         translatedText);
                }};

                rows.add(row);
            }

            // sections is replaced rather than edited in place, then the adapter is notified once
            // at the end.
            sections = new ArrayList<Map<String, Object>>();
            sections.add(new HashMap<String, Object>() {{
                put("header",       new HashMap<String, Object>() {{
                    put("type",         SectionHeaderView.class);
                    String sentence = "My %{workout plan.other}";
                    String translatedText = Settings.getInstance().getI18n().format(sentence);
                    put("text",         translatedText);
                }});

                put("rows",         rows);
            }});
            // The row that opens all plans; selected() answers its "other" press.
            sections.add(new HashMap<String, Object>() {{
                // This section has no header entry, only its single option row.
                put("rows", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("type", PlansOptionCellView.class);
                        put("text", Settings.getInstance().getI18n().format("Other %{workout plan.other}"));
                    }});
                }});
            }});

            notifyDataSetChanged();
        }

        // -- Can Show Data

        @Override
        public Boolean canShowData() {
            // allPlans starts as an empty list, so this is true even before the first response
            // arrives.
            return allPlans != null;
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
