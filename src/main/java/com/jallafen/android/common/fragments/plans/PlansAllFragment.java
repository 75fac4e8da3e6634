/*
 * Lists every workout plan under one sticky header, with search and filtering, and opens a plan
 * when one is chosen. PlansDataSource fetches all plan summaries shortly after it is created,
 * keeps the full list, and derives filteredPlans by applying the current PlanFilterObject and then
 * the search query. generateViewModelDebounced turns filteredPlans into a single section of rows.
 * Search text arrives through onQuery, new filters through setPlanFilters, which also clears the
 * search; the Filter menu item opens FilterPlansFragment with the current filter object, and a
 * "view plan" selection opens PlanFragment.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.plans.PlansEmptyCellView;
import com.jallafen.android.common.views.plans.PlansPlanCellView;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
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

public class PlansAllFragment extends ContentFragment {
    private static final String TAG = "PlansAllFragment";

    @PIView private StickyListHeadersListView listView;
    /**
     * The filter sent to the filter screen and, once applied, held by the data source.
     */
    private PlanFilterObject planFilters;
    /**
     * True only after setPlanFilters has run; until then the Filter item sends a fresh object.
     */
    private boolean planFiltersApplied;
    
    @Override public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);
        mTitle = Settings.getInstance().getI18n().format("%{workout plan.other}");
        mLayout = R.layout.fragment_plans;
        mSearchHint = Settings.getInstance().getI18n().format("Search %{workout plan.other}");

        // A default filter object is used until setPlanFilters replaces it; Filter makes it afresh
        // until then, so its options come from the objectives stored by that time.
        planFilters = new PlanFilterObject();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{workout plan.other} Found"));

        // An adapter that already has data is reused when the view is recreated; otherwise a new
        // data source is built, which issues its own request.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        } else {
            listView.setAdapter((PlansDataSource)adapter);
            updateMainUi();
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getMainActivity().isDrawerOpen()) {return;}
        // Added in code before the menu's click binding is set up.
        MenuItem filterItem = menu.add(Menu.NONE, R.id.filter, Menu.NONE, getString(R.string.filter));
        filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override protected void onQuery(String query) {
        super.onQuery(query);
        // A query typed before the data source or list exists is not applied here; the base class
        // still receives it.
        if (NullUtils.objectNotNull(adapter, listView)) {
            ((PlansDataSource)adapter).setQuery(query);
        }
    }

    @PIMenuMethod private void onMenuItemClickFilter(MenuItem menuItem) {
        if (!planFiltersApplied) {planFilters = new PlanFilterObject();}
        Bundle bundle = new Bundle();
        bundle.putSerializable("PlanFilter", planFilters);
        getMainActivity().getDrawerLayoutModule().replaceFragment(FilterPlansFragment.class, bundle, true, R.id.ContentView, getString(R.string.filter_plans));
    }

    @Override protected void updateMainUi() {
        super.updateMainUi();
        if (adapter == null || !adapter.canShowData()) {return;}
    }

    /**
     * Replaces the filter, marks it applied, then re-filters with an empty query so any search
     * text is dropped; the data source must already exist.
     */
    public void setPlanFilters(PlanFilterObject planFilters) {
        this.planFilters = planFilters;
        planFiltersApplied = true;
        ((PlansDataSource)adapter).setPlanFilters(planFilters);
        ((PlansDataSource)adapter).setQuery("");
    }

    @Override public void selected(String verb, String nouns, String value) {
        if (verb.equals("view") && nouns.equals("plan")) {
            // A non-numeric value throws NumberFormatException.
            Long planId = new Long(value);
            Bundle bundle = new Bundle();
            bundle.putBoolean("ShowBack", true);
            // Passed as a Long under the planIdOrSlug key, the argument name the plan screens use.
            bundle.putLong("planIdOrSlug", planId);
            getMainActivity().getDrawerLayoutModule().replaceFragment(PlanFragment.class, bundle, true, R.id.ContentView, getString(R.string.tag_plan));
            // Returns so the base class does not also handle the view/plan selection.
            return;
        }
        super.selected(verb, nouns, value);
    }

    protected void initDataSource() {
        adapter = new PlansDataSource(listView.getContext(), planFilters, this, this);
        listView.setAdapter((PlansDataSource)adapter);
    }

    private class PlansDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private static final int DATA_SOURCE_REQUEST_PLANS = 1;

        /**
         * allPlans holds the full response; filteredPlans is what the rows show.
         */
        private List<Plan> allPlans = new ArrayList<Plan>(), filteredPlans = new ArrayList<Plan>();
        private String query = "";
        private PlanFilterObject planFilters;

        public PlansDataSource(Context context, PlanFilterObject planFilters, ScreenDataSourceDelegate dataDelegate, SelectionDelegate selectionDelegate) {
            super(context, dataDelegate, selectionDelegate);
            this.planFilters = planFilters;

            Runnable runnable = new Runnable() {
                @Override public void run() {
                    requestData();
                }
            };
            new Handler().postDelayed(runnable, 10);
        }

        public void setQuery(String queryName) {
            // Normalised by StringUtils.stringSanitize, trimming and lowercasing, so "  Run "
            // becomes "run".
            query = StringUtils.stringSanitize(queryName).trim().toLowerCase();
            // Filters apply first; the search then narrows their result.
            List<Plan> notFilteredPlans = planFilters.filterPlans(allPlans);

            // The branch is chosen on the raw argument, not the normalised query.
            if (StringUtils.stringNullOrEmpty(queryName)) {
                filteredPlans = notFilteredPlans;
                // Sorts the filter result in place, alphabetically, ignoring case and surrounding
                // spaces.
                Collections.sort(filteredPlans, new Comparator<Plan>() {
                    @Override public int compare(Plan o1, Plan o2) {
                        return o1.getName().trim().toLowerCase().compareTo(o2.getName().trim().toLowerCase());
                    }
                });
            } else {
                filteredPlans = new ArrayList<Plan>();
                for (Plan plan : notFilteredPlans) {
                    // Case-insensitive substring match: "run" matches "Half Marathon Runner".
                    if (plan.getName().toLowerCase().contains(query)) {
                        filteredPlans.add(plan);
                    }
                }
                // Matches are ordered by trimmed name length, shortest first: for "run", "Run 5K"
                // (6) precedes "Half Marathon Runner" (20); the sort is stable, so equal lengths
                // keep filter order.
                Collections.sort(filteredPlans, new Comparator<Plan>() {
                    @Override public int compare(Plan o1, Plan o2) {
                        String name1 = o1.getName().trim();
                        String name2 = o2.getName().trim();
                        return new Integer(name1.length()).compareTo(new Integer(name2.length()));
                    }
                });
            }
            // Every path through setQuery ends by rebuilding the rows.
            generateViewModel();
        }

        /**
         * Only stores the filter; it takes effect on the next setQuery.
         */
        public void setPlanFilters(PlanFilterObject planFilters) {
            this.planFilters = planFilters;
        }

        @Override public void requestData() {
            requestPlans();
        }

        public List<Plan> getPlans() {return filteredPlans;}

        private void requestPlans() {
            // A second call while plans are loading is ignored.
            if (isLoading(DATA_SOURCE_REQUEST_PLANS)) {return;}
            setLoading(DATA_SOURCE_REQUEST_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_PLANS);
            notifyDelegateRequestStarted("plans");

            Map<String, Object> parameters = new HashMap<String, Object>();
            // Asks for all plans at once, in summary form.
            parameters.put("fetch_all", "true");
            parameters.put("summary_only", "true");
            Plan.index(parameters, Api.HTTPCachePolicy.XOR)
                .done( new DoneCallback() {
                    @Override public void onDone(Object result) {
                        clearLoading(DATA_SOURCE_REQUEST_PLANS);
                        setLoaded(DATA_SOURCE_REQUEST_PLANS);
                        Api.ApiResponse<List<Plan>> response = (Api.ApiResponse<List<Plan>>)result;
                        List<Plan> plans = response.getResult();
                        processPlansResponse(plans);
                        notifyDelegateDataUpdated("plans");
                    }
                })
                .fail(new FailCallback() {
                    @Override public void onFail(Object result) {
                        clearLoading(DATA_SOURCE_REQUEST_PLANS);
                        // On failure allPlans keeps its previous value, empty on first load.
                        setFailed(DATA_SOURCE_REQUEST_PLANS);
                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        // Fired after either done or fail.
                        notifyDelegateRequestResolved("plans");
                    }
                });
        }

        private void processPlansResponse(List<Plan> plans) {
            // The response replaces the list and setQuery("") re-applies filters and alphabetical
            // order, so search text typed before the load is not reapplied.
            allPlans = plans;
            setQuery("");
        }

        @Override protected void generateViewModelDebounced() {
            // allPlans starts as an empty list, so this passes before the first response too.
            if (!canShowData()) {return;}
            final List<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
            for (final Plan plan : filteredPlans) {
                rows.add(new HashMap<String,Object>() {{
                    put("type", PlansPlanCellView.class);
                    put("plan", plan);
                }});
            }

            // The "not found" row appears only for a search with no matches; with no query an
            // empty result shows no rows.
            if (StringUtils.stringNotNullOrEmpty(query) && rows.size() < 1) {
                rows.add(new HashMap<String,Object>() {{
                    put("type", PlansEmptyCellView.class);
                    put("text", Settings.getInstance().getI18n().format("No %{workout plan.other} Found"));
                }});
            }

            final String appName = Application.getResourceString(R.string.app_name_long);
            final String headerText = Settings.getInstance().getI18n().format("%s %{workout plan.other}", appName);
            // Always exactly one section, headed with the long app name followed by the plural
            // workout-plan label.
            sections = new ArrayList<Map<String, Object>>();
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String,Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", headerText);
                }});
                put("rows", rows);
            }});

            // The list is told to redraw only after the new sections are in place.
            notifyDataSetChanged();
        }

        /**
         * True from construction, since allPlans starts as an empty list, and stays true unless a
         * response sets it to null.
         */
        @Override public Boolean canShowData() {return allPlans != null;}

        @Override public void selected(String verb, String nouns, String value) {
            super.notifySelectionDelegate(verb, nouns, value);
        }
    }
}
