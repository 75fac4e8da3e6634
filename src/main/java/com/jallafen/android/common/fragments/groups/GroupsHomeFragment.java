/*
 * Shows a searchable, sticky-header list of groups fetched from the API with the fetch_all and
 * public flags, keeping only non-premium ones. The inner data source loads once, shortly after it
 * is built. It stores the groups and rebuilds a list of section maps whose rows each carry a tap
 * map. Taps come back through selected, which opens the user's groups screen or a web page for one
 * group. Search text flows from onQuery into setQuery, which filters, sorts and rebuilds the
 * sections; until at least one group has loaded, canShowData is false and queries and UI updates
 * are ignored.
 */
package com.jallafen.android.common.fragments.groups;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.jallafen.android.common.views.groups.GroupsGroupCellView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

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

public class GroupsHomeFragment extends ContentFragment {
    private static final String TAG = "GroupsHomeFragment";

    /**
     * Hosts the data source adapter; initDataSource also takes its context to build the source.
     */
    @PIView
    private StickyListHeadersListView listView;

    /*
        Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);

        // Title and hint set here are only the initial wording; updateMainUi replaces them with
        // the "All" wording once data is present.
        mLayout = R.layout.fragment_groups;
        mTitle = Settings.getInstance().getI18n().format("%{group.other}");
        mSearchHint = Settings.getInstance().getI18n().format("Search %{group.other}");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{group.other} Found"));

        // The fragment instance can outlive its view, so a data source that already holds groups
        // is reattached to the new list view and the UI refreshed without a new request; otherwise
        // a fresh source is built, and it starts its own load.
        if (adapter != null && adapter.canShowData()){
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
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

        // Every resume pushes a screenView event with this screen's tag to the Tag Manager data
        // layer and logs the tag to Crashlytics.
        TagManager.getInstance(getContext())
                .getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // sets item 'onClick' if native nav isn't visible
        if (!getMainActivity().isDrawerOpen())
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    /*
        Search
     */
    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // setQuery copies allGroups, which stays null until the first response, so queries that
        // arrive before any groups are loaded are dropped.
        if (adapter == null || !adapter.canShowData())
            return;

        ((GroupsHomeDataSource)adapter).setQuery(query);
    }

    @Override
    protected void onSearchAction(boolean isPress) {
        // Only a release (isPress false) rebuilds the options menu.
        if (isPress == false)
            supportInvalidateOptionsMenu();
    }

    /*
        UI
     */
    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Title and hint switch to their "All" wording only once groups are present.
        if (adapter == null || !adapter.canShowData())
            return;

        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi()
    {
        mTitle = Settings.getInstance().getI18n().format("All %{group.other}");

        // The menu is not rebuilt here while the search view is open; updateSearchUi rebuilds it
        // regardless.
        if (isSearchViewOpen == false)
            supportInvalidateOptionsMenu();
    }

    private void updateSearchUi()
    {
        mSearchHint = Settings.getInstance().getI18n().format("Search All %{group.other}");

        supportInvalidateOptionsMenu();
    }

    /*
        Action
     */
    @Override
    public void selected(String action, String type, String value) {
        // This triple matches the tap map of the "My groups" row built in
        // generateViewModelGroupsHome, and it pushes MyGroupsFragment with a back caret.
        if (action.equals("pressed") && type.equals("button") && value.equals("mygroups")) {
            Bundle args = new Bundle();
            args.putBoolean("ShowBack", true);

            replaceFragment(MyGroupsFragment.class, args, true, getString(R.string.tag_my_groups));
        } else if (action.equals("view") && type.equals("group")) {
            Bundle args = new Bundle();
            args.putString("Title", Settings.getInstance().getI18n().format("%{group.one}"));
            args.putString("Url", WebViewRequestHelper.GROUP.getUrl(new Integer(value)));
            args.putBoolean("ShowBack", true);

            replaceFragment(WebFragment.class, args, true, getString(R.string.tag_group));
        } else
            super.selected(action, type, value);
    }

    /*
        Data source
     */
    protected void initDataSource()
    {
        // The fragment is passed as both screen delegate and selection delegate, so request and
        // tap notifications come back to this class.
        adapter = new GroupsHomeDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Holds the loaded groups and search state for the fragment and turns them into section maps
     * for the sticky-header list.
     */
    private class GroupsHomeDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private static final int REQUEST_GROUPS = 1;

        /**
         * Null until the first setQuery; a null or empty value selects the home layout.
         */
        private String query;

        /**
         * Null until the first successful response; canShowData depends on it.
         */
        private List<Group> allGroups;
        private List<Group> filteredGroups;

        public GroupsHomeDataSource(Context context, ScreenDataSourceDelegate screenDelegate, SelectionDelegate selectionDelegate)
        {
            super(context, screenDelegate, selectionDelegate);

            Runnable loadRunnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // Posts the load to the current thread's looper 10 ms later, so the constructor
            // returns and initDataSource stores and binds the adapter before the request starts.
            new Handler().postDelayed(loadRunnable, 10L);
        }

        /*
            Query
         */
        public void setQuery(final String q) {
            query = q;

            // An empty query resets the filtered list to a copy of every loaded group, in response
            // order.
            if (StringUtils.stringNullOrEmpty(q)) {
                filteredGroups = new ArrayList<Group>(allGroups);
            } else {
                filteredGroups = new ArrayList(Collections2.filter(allGroups,
                        new Predicate<Group>() {
                            public boolean apply(Group input) {
                                // Case-insensitive substring match; groups without a name never
                                // match.
                                return input.getName() != null && input.getName().toLowerCase().contains(q.toLowerCase());
                            }
                        }));

                // Shorter trimmed names sort first, so for query "run" a group named "Run" (3
                // characters) comes before "Runners Club" (12); Collections.sort is stable, so
                // equal lengths keep their loaded order.
                Collections.sort(filteredGroups, new Comparator<Group>() {
                    public int compare(Group o1, Group o2) {
                        String v1 = o1.getName().trim(), v2 = o2.getName().trim();
                        return new Integer(v1.length()).compareTo(new Integer(v2.length()));
                    }
                });
            }

            generateViewModel();
        }

        /*
            Request
         */
        public void requestData() {
            requestGroups();
        }

        private void requestGroups() {
            // A request already in flight makes this a no-op, so repeated calls never start a
            // second one.
            if (isLoading(REQUEST_GROUPS))
                return;

            // Loading is set and the loaded and failed marks are cleared before the call, so a
            // retry after a failure starts from a clean state.
            setLoading(REQUEST_GROUPS);
            clearLoaded(REQUEST_GROUPS);
            clearFailed(REQUEST_GROUPS);

            notifyDelegateRequestStarted("groups");

            // Sends fetch_all and public, both as the string "true", through a double-brace
            // HashMap.
            Group.index(new HashMap<String, Object>() {
                {
                    put("fetch_all", "true");
                    put("public", "true");
                }
            }, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            // Status flags change before processing, and the delegate hears of new
                            // data only after allGroups and the sections are rebuilt.
                            clearLoading(REQUEST_GROUPS);
                            setLoaded(REQUEST_GROUPS);

                            Api.ApiResponse response = (Api.ApiResponse)result;
                            processGroupsResponse((List<Group>) response.getResult());
                            notifyDelegateDataUpdated("groups");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            clearLoading(REQUEST_GROUPS);
                            setFailed(REQUEST_GROUPS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object result, Object rejection) {
                            // Runs on both success and failure, so the delegate always sees the
                            // request end.
                            notifyDelegateRequestResolved("groups");
                        }
                    });
        }

        private void processGroupsResponse(List<Group> result) {
            // A new list replaces any earlier one, and premium groups are dropped, so a response
            // made only of premium groups leaves canShowData false.
            allGroups = new ArrayList<Group>();

            for (Group g : result) {
                if (g.getIsPremium() == false)
                    allGroups.add(g);
            }

            // Hydrate filtered groups
            setQuery("");

            // setQuery("") has already cleared the query and rebuilt the sections once; this call
            // rebuilds them again from the same state.
            generateViewModel();
        }

        /*
            Parsing
         */
        @Override
        protected void generateViewModelDebounced() {
            // Returns without touching the sections or notifying the list while no groups are
            // loaded.
            if (!canShowData())
                return;

            // The query picks the layout: an empty query gives the full home list, and any other
            // text gives the filtered list.
            if (StringUtils.stringNullOrEmpty(query))
                generateViewModelGroupsHome();
            else
                generateViewModelGroupsSearch();

            // Tells the list view that the sections changed, so it redraws.
            notifyDataSetChanged();
        }

        private void generateViewModelGroupsHome() {
            sections = new ArrayList<Map<String, Object>>();

            // The "My groups" row section is added only when User.currentUser() returns a user,
            // and it comes before the groups section.
            if (User.currentUser() != null) {
                sections.add(new HashMap<String, Object>() {
                    {
                        put("rows", new ArrayList<Map<String, Object>>() {{
                            add(new HashMap<String, Object>() {{
                                put("type", ExerciseHomeGroupCellView.class);
                                put("text", Settings.getInstance().getI18n().format("My %{group.other}"));
                                put("tap", new HashMap<Object, Object>() {{
                                    put("action", "pressed");
                                    put("type", "button");
                                    put("value", "mygroups");
                                }});
                            }});
                        }});
                    }
                });
            }

            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

            // Reads allGroups rather than filteredGroups; with an empty query both hold the same
            // groups.
            for (final Group group : allGroups) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", GroupsGroupCellView.class);
                    put("group", group);
                    put("tap", new HashMap<Object, Object>() {{
                        put("action", "view");
                        put("type", "group");
                        put("value", group.getGroupId() + "");
                    }});
                }});
            }

            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<Object, Object>() {{
                    put("type", SectionHeaderView.class);

                    // Header text is the app's long name followed by the plural group label.
                    put("text", Settings.getInstance().getI18n().format("%s %{group.other}", Application.getResourceString(R.string.app_name_long)));
                }});
                put("rows", rows);
            }});
        }

        /**
         * Builds one section with the same header as the home layout, holding only the filtered,
         * length-sorted matches and no "My groups" row.
         */
        private void generateViewModelGroupsSearch() {
            sections = new ArrayList<Map<String, Object>>();

            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

            for (final Group group : filteredGroups) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", GroupsGroupCellView.class);
                    put("group", group);
                    put("tap", new HashMap<Object, Object>() {{
                        put("action", "view");
                        put("type", "group");
                        put("value", group.getGroupId() + "");
                    }});
                }});
            }

            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<Object, Object>() {{
                    put("type", SectionHeaderView.class);

                    put("text", Settings.getInstance().getI18n().format("%s %{group.other}", Application.getResourceString(R.string.app_name_long)));
                }});
                put("rows", rows);
            }});
        }

        /*
            Data source
         */
        @Override
        public Boolean canShowData() {
            // True only when at least one non-premium group has loaded; the fragment checks it
            // before querying or updating the UI.
            return allGroups != null && allGroups.size() > 0;
        }
    }
}
