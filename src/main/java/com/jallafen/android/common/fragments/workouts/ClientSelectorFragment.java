/*
 * Lets the user pick a client from a searchable list with sticky headers, then opens the
 * workout-type screen for that client. The fragment owns a ClientSelectorDataSource adapter. The
 * adapter fetches all clients shortly after it is built and keeps both the full list and a copy
 * filtered by the current query. From these it rebuilds the section and row maps that the list
 * renders. Search text reaches the adapter through onQuery and setQuery. A row tap comes back
 * through selected with action "log" and type "workout", which saves the client as recent in
 * stored preferences before the next fragment is shown.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Client;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.workouts.ClientSelectorClientCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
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
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ClientSelectorFragment extends ContentFragment {

    private static final String TAG = "ClientSelectorFragment";

    @PIArg(required = true)
    private DateTime date;

    @PIView
    private StickyListHeadersListView listView;

    /**
     * Argument loading is switched on before super.onCreate runs, so the base onCreate already
     * sees it; the search flag, layout and localized title and hint are set after it.
     */
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        setShowSearch(true);
        mLayout = R.layout.fragment_workouts;
        mTitle = Settings.getInstance().getI18n().format("Select Client");
        mSearchHint = Settings.getInstance().getI18n().format("Search Clients");
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(Settings.getInstance().getI18n().format("No Clients Found"));
        // An existing adapter is reused only if it already holds clients; otherwise a new data
        // source is built, and that starts a fresh fetch.
        if (adapter == null || (!adapter.canShowData())) {
            initDataSource();
        } else {
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    public void onResume() {
        super.onResume();
        // showBack decides whether this screen shows the back caret or hides it.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();
        // Each resume reports a screen view named by TAG and leaves the same tag as a Crashlytics
        // log line.
        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // While the drawer is open the menu items get no click binding.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);
        // Text typed before any clients have loaded is not stored; once the fetch lands,
        // processClientsResponse builds the list for an empty query.
        if (adapter != null && (adapter.canShowData())) {
            // initDataSource assigns a ClientSelectorDataSource, so this cast matches the adapter
            // it creates.
            ClientSelectorDataSource castedAdapter = (ClientSelectorDataSource) adapter;
            castedAdapter.setQuery(query);
        }
    }

    @Override
    protected void onSearchAction(boolean opened) {
        // The options menu is rebuilt only when the search view closes, not when it opens.
        if (!opened) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // With no clients loaded the search hint is left as it is.
        if (adapter == null || (!adapter.canShowData())) {
            return;
        }
        updateSearchUi();
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search Clients");
        supportInvalidateOptionsMenu();
    }

    /**
     * data is the "value" string from a row's tap map, which holds the client's user id, so "42"
     * becomes 42L.
     */
    public void selected(String action, String type, String data) {
        if (action.equals("log") && type.equals("workout")) {
            Long userId = Long.parseLong(data);
            ClientSelectorDataSource castedAdapter = (ClientSelectorDataSource) adapter;
            // The client is moved to the front of the stored recent list before navigation, so the
            // Recent Clients section shows it the next time the home view is built.
            castedAdapter.addToRecentClients(userId);
            Bundle args = new Bundle();
            // The next screen gets DateUtils.getLenientDay() as its selected date, not this
            // fragment's date argument.
            args.putSerializable("selectedDate", DateUtils.getLenientDay());
            args.putSerializable("userId", userId);
            getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, args, true, R.id.ContentView, getString(R.string.tag_select_workout));
            return;
        }
        super.selected(action, type, data);
    }

    protected void initDataSource() {
        // The fragment serves as both the screen delegate and the selection delegate, so taps come
        // back to selected above.
        adapter = new ClientSelectorDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Adapter that fetches clients, filters them by the query and turns them into section maps
     * with optional "header" maps and "rows" lists of cell descriptors.
     */
    private class ClientSelectorDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Bit id under which the base adapter tracks the loading, loaded and failed flags for the
         * client fetch.
         */
        private static final int REQUEST_CLIENTS = 1;

        /**
         * allClients is null until the first fetch succeeds; filteredClients is always rebuilt
         * from it by setQuery.
         */
        private List<Client> allClients;
        private List<Client> filteredClients;
        private String query;

        public ClientSelectorDataSource(Context context, ScreenDataSourceDelegate screenDelegate, SelectionDelegate selectionDelegate) {
            super(context, screenDelegate, selectionDelegate);
            // The first fetch is posted 10 ms later on the creating thread's looper, so
            // construction and setAdapter have finished before the request starts.
            new Handler().postDelayed((new Runnable() {
                public void run() {
                    requestData();
                }
            }), 10);
        }

        /**
         * allClients must already be set, because copying a null list throws; onQuery makes sure
         * of this by checking canShowData first.
         */
        public void setQuery(String query) {
            this.query = query;
            if (StringUtils.stringNullOrEmpty(query)) {
                this.filteredClients = new ArrayList<Client>(this.allClients);
            } else {
                this.filteredClients = new ArrayList<Client>(Collections2.filter(allClients, new Predicate<Client>() {
                    @Override
                    public boolean apply(Client client) {
                        // Matching is a case-insensitive substring test, and clients without a
                        // display name are left out of search results; for example "an" matches
                        // both "Ann" and "Daniel".
                        return client.displayName() != null && client.displayName().toLowerCase().contains(query.toLowerCase());
                    }
                }));
                // Shorter names first, so the closest matches come to the top
                Collections.sort(this.filteredClients, new Comparator<Client>() {
                    @Override
                    public int compare(Client clientA, Client clientB) {
                        // Names are compared by trimmed length only, and Collections.sort is
                        // stable, so names of equal length keep the server order; "Ann" (3) comes
                        // before "Daniel" (6).
                        String aName = clientA.displayName().trim();
                        String bName = clientB.displayName().trim();
                        Integer aLength = new Integer(aName.length());
                        Integer bLength = new Integer(bName.length());
                        return aLength.compareTo(bLength);
                    }
                });
            }
            generateViewModel();
        }

        public void requestData() {
            requestClients();
        }

        private void requestClients() {
            // A second call while a fetch is still running is ignored.
            if (isLoading(REQUEST_CLIENTS)) {
                return;
            }
            final Map<String, Object> options = new HashMap<String, Object>();
            options.put("fetch_all", "true");
            // The loaded and failed flags are cleared together with setting loading, so a retry
            // starts from a clean state.
            setLoading(REQUEST_CLIENTS);
            clearLoaded(REQUEST_CLIENTS);
            clearFailed(REQUEST_CLIENTS);
            notifyDelegateRequestStarted("clients");
            Client.index(options, Api.HTTPCachePolicy.PriorityCache)
            .done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(REQUEST_CLIENTS);
                    setLoaded(REQUEST_CLIENTS);
                    // The response payload is taken to be the list of Client objects.
                    Api.ApiResponse apiResponse = (Api.ApiResponse) result;
                    List<Client> clients = (List<Client>) apiResponse.getResult();
                    // The view model is rebuilt before the delegate is told the data changed, so
                    // the delegate sees the new rows.
                    processClientsResponse(clients);
                    notifyDelegateDataUpdated("clients");
                }
            })
            .fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    // On failure allClients keeps whatever it held before, so a list that was
                    // shown earlier stays visible.
                    clearLoading(REQUEST_CLIENTS);
                    setFailed(REQUEST_CLIENTS);
                }
            })
            .always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // This runs after either done or fail, so the delegate hears that the request
                    // resolved in both cases.
                    notifyDelegateRequestResolved("clients");
                }
            });
        }

        private void processClientsResponse(List<Client> clients) {
            this.allClients = clients;
            // An empty query resets filteredClients to the whole list and picks the home layout,
            // which drops any earlier search text.
            setQuery("");
        }

        protected void generateViewModelDebounced() {
            // Without clients the old sections and the list are left untouched.
            if (!canShowData()) {
                return;
            }
            if (StringUtils.stringNullOrEmpty(query)) {
                generateViewModelClientsHome();
            } else {
                generateViewModelClientSearch();
            }
            notifyDataSetChanged();
        }

        /**
         * Home layout: a Recent Clients section followed by an All Clients section.
         */
        private void generateViewModelClientsHome() {
            sections = new ArrayList<Map<String, Object>>();
            // Clients are indexed by user id; if two share an id, the later one wins.
            Map<Long, Client> clientIndex = new HashMap<Long, Client>();
            for (Client client : allClients) {
                clientIndex.put(client.getUserId(), client);
            }
            final List<Client> recentClients = new ArrayList<Client>();
            // Recent ids keep their stored order, and ids with no fetched client are skipped:
            // stored [7,3,9] with client 3 missing shows 7, then 9.
            for (Long userId : recentClients()) {
                Client client = clientIndex.get(userId);
                if (client != null) {
                    recentClients.add(client);
                }
            }
            // When no recent id matches a client, the Recent Clients section is left out entirely.
            if (recentClients.size() > 0) {
                final List<Map<String, Object>> recentClientRows = new ArrayList<Map<String, Object>>();
                for (final Client client : recentClients) {
                    // Each row names its cell view and its client, and its tap map carries the
                    // action, type and value that selected expects.
                    recentClientRows.add(new HashMap<String, Object>() {{
                        put("type", ClientSelectorClientCellView.class);
                        put("client", client);
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "log");
                            put("type", "workout");
                            put("value", "" + client.getUserId());
                        }});
                    }});
                }
                sections.add(new HashMap<String, Object>() {{
                    put("header", new HashMap<String, Object>() {{
                        put("type", SectionHeaderView.class);
                        put("text", "Recent Clients");
                    }});
                    put("rows", recentClientRows);
                }});
            }
            // Every client in server order, so a recent client shows up in both sections.
            final List<Map<String, Object>> allClientRows = new ArrayList<Map<String, Object>>();
            for (final Client client : allClients) {
                allClientRows.add(new HashMap<String, Object>() {{
                    put("type", ClientSelectorClientCellView.class);
                    put("client", client);
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "log");
                        put("type", "workout");
                        put("value", "" + client.getUserId());
                    }});
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", "All Clients");
                }});
                put("rows", allClientRows);
            }});
        }

        /**
         * Search layout: a single section with no header, listing filteredClients in their
         * shortest-name-first order.
         */
        private void generateViewModelClientSearch() {
            sections = new ArrayList<Map<String, Object>>();
            final List<Map<String, Object>> allClientRows = new ArrayList<Map<String, Object>>();
            for (final Client client : filteredClients) {
                allClientRows.add(new HashMap<String, Object>() {{
                    put("type", ClientSelectorClientCellView.class);
                    put("client", client);
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "log");
                        put("type", "workout");
                        put("value", "" + client.getUserId());
                    }});
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("rows", allClientRows);
            }});
        }

        public Boolean canShowData() {
            // An empty fetch result also counts as no data, so the empty view stays up.
            return allClients != null && allClients.size() > 0;
        }

        private static final String RECENT_CLIENT_IDS_KEY = "RECENT_CLIENT_IDS_KEY";
        /**
         * The stored recent list never grows past this many ids.
         */
        private static final int MAX_RECENT_CLIENTS = 5;

        // Moves the client to the front of the stored recent list, keeping at most MAX_RECENT_CLIENTS
        void addToRecentClients(Long userId) {
            // Example: stored [3,7,9,2,5] and adding 9 gives [9,3,7,2,5]; then adding 8 gives
            // [8,9,3,7,2,5], which is trimmed to [8,9,3,7,2].
            List<Long> clientIds = recentClients();
            // Because userId is a Long, this calls remove(Object) and deletes by value, not by
            // index; an id that is absent changes nothing.
            clientIds.remove(userId);
            clientIds.add(0, userId);
            while (clientIds.size() > MAX_RECENT_CLIENTS) {
                clientIds.remove(clientIds.size() - 1);
            }
            // The ids are stored as a JSON array string such as "[8,9,3,7,2]".
            String clientIdsJSON = JSON.toJSONString(clientIds, SerializerFeature.WriteMapNullValue);
            StaticPrefs.putString(RECENT_CLIENT_IDS_KEY, clientIdsJSON);
        }

        private List<Long> recentClients() {
            // The "[]" default means nothing stored yields an empty list.
            String clientIdsJSON = StaticPrefs.getString(RECENT_CLIENT_IDS_KEY, "[]");
            List<Long> result = new ArrayList<Long>();
            // Each parsed element is treated as an Integer and widened to Long, so it can be
            // looked up against the Long user ids in clientIndex.
            List<Integer> clientIds = (List<Integer>) JSON.parse(clientIdsJSON);
            for (Integer clientId : clientIds) {
                result.add(new Long(clientId.intValue()));
            }
            return result;
        }
        
    }

}
