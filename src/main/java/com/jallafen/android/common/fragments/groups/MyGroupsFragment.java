/*
 * Shows a searchable, sticky-header list of the groups the API returns for fetch_all and for_user,
 * all under a "My groups" header. The inner data source loads once, shortly after creation, and
 * keeps the response list as it is. It then builds section maps whose rows each carry a tap map,
 * and selected turns a group tap into a web page for that group. onQuery passes search text to
 * setQuery, which filters, sorts by name length and rebuilds the sections. Nothing is filtered or
 * relabelled until at least one group has loaded.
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
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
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

public class MyGroupsFragment extends ContentFragment {
    private static final String TAG = "MyGroupsFragment";

    /**
     * Hosts the data source adapter, whose construction uses this view's context.
     */
    @PIView
    private StickyListHeadersListView listView;

    /*
        Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is set ahead of super.onCreate so the base onCreate sees it.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);

        mLayout = R.layout.fragment_groups;
        mTitle = Settings.getInstance().getI18n().format("My %{group.other}");
        mSearchHint = Settings.getInstance().getI18n().format("Search My %{group.other}");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{group.other} Found"));

        // When this instance kept a loaded data source across a view rebuild, it is bound to the
        // new list view with no new request; otherwise initDataSource builds one, which loads by
        // itself.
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

        // Each resume pushes a screenView event with this screen's tag and logs the tag to
        // Crashlytics.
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

        // Before the first non-empty response allGroups is null and setQuery would copy it, so
        // such queries are ignored.
        if (adapter == null || !adapter.canShowData())
            return;

        ((MyGroupsDataSource)adapter).setQuery(query);
    }

    @Override
    protected void onSearchAction(boolean isPress) {
        // The options menu is rebuilt only when isPress is false.
        if (isPress == false)
            supportInvalidateOptionsMenu();
    }

    /*
        UI
     */
    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter == null || !adapter.canShowData())
            return;

        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi()
    {
        // Sets the same text as onCreate; the menu rebuild is skipped while the search view is
        // open.
        mTitle = Settings.getInstance().getI18n().format("My %{group.other}");

        if (isSearchViewOpen == false)
            supportInvalidateOptionsMenu();
    }

    private void updateSearchUi()
    {
        // Unlike the title update, this always rebuilds the options menu.
        mSearchHint = Settings.getInstance().getI18n().format("Search My %{group.other}");

        supportInvalidateOptionsMenu();
    }

    /*
        Action
     */
    @Override
    public void selected(String action, String type, String value) {
        // Group rows send action "view", type "group" and the id as a decimal string, such as "7",
        // which new Integer turns back into 7 for the group page URL opened in a WebFragment;
        // other triples fall to the base class.
        if (action.equals("view") && type.equals("group")) {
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
        // The fragment serves as both delegates, so load and tap events come back to it.
        adapter = new MyGroupsDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Keeps the loaded groups and the current query and turns them into section maps for the list.
     */
    private class MyGroupsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private static final int REQUEST_GROUPS = 1;

        /**
         * Null before the first setQuery; null or empty shows every group.
         */
        private String query;

        /**
         * Stays null until a successful response arrives.
         */
        private List<Group> allGroups;
        private List<Group> filteredGroups;

        public MyGroupsDataSource(Context context, ScreenDataSourceDelegate screenDelegate, SelectionDelegate selectionDelegate)
        {
            super(context, screenDelegate, selectionDelegate);

            Runnable loadRunnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // The load runs 10 ms later on the current thread's looper, after initDataSource has
            // stored and bound the adapter.
            new Handler().postDelayed(loadRunnable, 10L);
        }

        /*
            Query
         */
        public void setQuery(final String q) {
            query = q;

            // With no query, the filtered list becomes a copy of all groups in the order the API
            // gave them.
            if (StringUtils.stringNullOrEmpty(q)) {
                filteredGroups = new ArrayList<Group>(allGroups);
            } else {
                filteredGroups = new ArrayList(Collections2.filter(allGroups,
                        new Predicate<Group>() {
                            public boolean apply(Group input) {
                                // Both sides are lower-cased, so query "book" matches "Sunday BOOK
                                // Club"; unnamed groups never match.
                                return input.getName() != null && input.getName().toLowerCase().contains(q.toLowerCase());
                            }
                        }));

                // Sorts ascending by trimmed name length, so "Chess" (5) comes ahead of "Chess
                // Night" (11); the sort is stable, so ties keep their filtered order.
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
            // Guards against a second request while one is pending.
            if (isLoading(REQUEST_GROUPS))
                return;

            // Flags are reset before the call so that a retry after a failure is seen as neither
            // failed nor loaded.
            setLoading(REQUEST_GROUPS);
            clearLoaded(REQUEST_GROUPS);
            clearFailed(REQUEST_GROUPS);

            notifyDelegateRequestStarted("groups");

            // Request parameters are fetch_all and for_user, both the string "true".
            Group.index(new HashMap<String, Object>() {
                {
                    put("fetch_all", "true");
                    put("for_user", "true");
                }
            }, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            // allGroups is replaced and the sections rebuilt before the delegate
                            // is told the data updated.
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
                            // A failure leaves allGroups untouched, so the sections keep any
                            // groups from an earlier load.
                            setFailed(REQUEST_GROUPS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object result, Object rejection) {
                            // Fires after either outcome.
                            notifyDelegateRequestResolved("groups");
                        }
                    });
        }

        private void processGroupsResponse(List<Group> result) {
            // Keeps the response list itself, premium groups included, with no copy or filtering.
            allGroups = result;

            // Hydrate filtered groups
            setQuery("");

            generateViewModel();
        }

        /*
            Parsing
         */
        @Override
        protected void generateViewModelDebounced() {
            // No sections are built and the list is not notified while no groups are loaded.
            if (!canShowData())
                return;

            if (StringUtils.stringNullOrEmpty(query))
                generateViewModelGroupsHome();
            else
                generateViewModelGroupsSearch();

            notifyDataSetChanged();
        }

        /**
         * Builds one section headed with the "My" group label and one row per loaded group; each
         * row carries the tap map that selected handles.
         */
        private void generateViewModelGroupsHome() {
            sections = new ArrayList<Map<String, Object>>();

            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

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

                    put("text", Settings.getInstance().getI18n().format("My %{group.other}"));
                }});
                put("rows", rows);
            }});
        }

        /**
         * Same shape as the home layout, but it lists only the filtered, sorted matches.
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

                    put("text", Settings.getInstance().getI18n().format("My %{group.other}"));
                }});
                put("rows", rows);
            }});
        }

        /*
            Data source
         */
        @Override
        public Boolean canShowData() {
            // True once at least one group is loaded; an empty response keeps it false.
            return allGroups != null && allGroups.size() > 0;
        }
    }
}
