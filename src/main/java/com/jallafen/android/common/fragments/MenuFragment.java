/*
 * Shows the navigation drawer menu: a sticky-header list built from the menu entries held by
 * Settings, a user profile header, and action-bar items for home, notifications and logging a
 * workout. MenuDataSource reads the menu from Settings shortly after it is built and turns each
 * entry into a row whose "tap" map holds action "open", type "item" and the entry's index, all
 * under one "Navigation" header. A row click reads that map and calls selected, which looks the
 * index up in the same menu list and navigates to the entry's target. Settings-change messages
 * reload the menu, and a NotificationAdapter supplies the badge's unread count and is refreshed
 * whenever the notification popup closes.
 */
package com.jallafen.android.common.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.NotificationAdapter;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.userprof.ProfileFragment;
import com.jallafen.android.common.fragments.workouts.ClientSelectorFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.menu.MenuItemCellView;
import com.jallafen.android.common.views.menu.MenuSectionHeaderView;
import com.jallafen.android.common.views.notifications.NotificationBadgeView;
import com.jallafen.android.common.views.notifications.NotificationPopupListView;
import com.jallafen.android.common.views.notifications.NotificationView;
import com.jallafen.android.common.views.user.UserMenuView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * Acts as the dismiss listener for the notification popup and as a Messenger observer for settings
 * changes.
 */
public class MenuFragment extends ContentFragment implements DialogInterface.OnDismissListener, Messenger.Observer {
    private static final String TAG = "MenuFragment";

    @PIView
    private StickyListHeadersListView listView;

    @PIView private UserMenuView userProfileView;

    private NotificationAdapter notificationAdapter;

    private NotificationBadgeView notificationBadgeView;
    private NotificationPopupListView notificationListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the base class already sees it during its own
        // onCreate.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_menu;
        mTitle = "";

        notificationAdapter = new NotificationAdapter();
        // Reloads notifications with no completion callback, unlike onDismiss, which rebuilds the
        // options menu after its refresh.
        mUserNotificationsRunnable = new Runnable() {
            @Override
            public void run() {
                notificationAdapter.refresh(null);
            }
        };

        // The topic string must match the one checked in handleMessage, and this registration is
        // paired with the unregister in onDestroy.
        Messenger.getInstance().register("services::settings::data::changed", this);
    }

    @Override
    public void onDestroy() {
        Messenger.getInstance().unregister("services::settings::data::changed", this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText("");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are expected to be ItemView instances carrying a map (the sticky list hands
                // over the wrapper around the row); rows without data or without a "tap" entry do
                // nothing when clicked.
                ItemView i = (ItemView) (view instanceof WrapperView ? ((WrapperView) view).getItem() : view);

                Map data = (Map) i.getData();
                if (data == null) return;

                Map tapData = (Map) data.get("tap");
                if (tapData == null) return;

                String action = (String) tapData.get("action");
                String type = (String) tapData.get("type");
                String value = (String) tapData.get("value");

                selected(action, type, value);
            }
        });

        // MenuDataSource.canShowData always returns true, so once an adapter exists it is reused
        // when the view is recreated, and the menu is only rebuilt on the first view creation.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        } else {
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the popup so it does not outlive the screen while the fragment is paused.
        if (notificationListView != null) {
            notificationListView.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dl = tagManager.getDataLayer();

        dl.pushEvent("screenView", DataLayer.mapOf("screenName", "MenuFragment"));

        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Action items are only added while the drawer is open; otherwise the menu is left as the
        // superclass set it up.
        if (!getMainActivity().isDrawerOpen()) {
            return;
        }

        // The badge view is created once and reused across menu rebuilds; its click opens the
        // notification popup, and showNotificationsList triggers the same click.
        if (notificationBadgeView == null) {
            notificationBadgeView = new NotificationBadgeView(getMainActivity());
            notificationBadgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemClickNotifications();
                }
            });
        }

        // The count is read on every rebuild, so invalidating the options menu after a
        // notification refresh is what updates the badge.
        notificationBadgeView.setNotificationCount(notificationAdapter.getUnreadCount());

        menu.add(0, R.id.home, 0, getString(R.string.home))
                .setIcon(R.drawable.ic_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, R.id.notification, 0, getString(R.string.notification))
                .setActionView(notificationBadgeView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, R.id.log, 0, getString(R.string.log))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Hands the menu to PowerInflater to wire item clicks to this fragment; the @PIMethod
        // handlers below carry names matching the home and log items.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void actionBarForFragment(boolean moving) {
        // The profile header is refreshed each time the action bar is set up for this fragment, so
        // login or profile changes show up.
        userProfileView.refresh();

        if (moving) hideBackCaret();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The options menu is rebuilt only after the refresh finishes, so the badge picks up the
        // new unread count.
        notificationAdapter.refresh(new Runnable() {
            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter != null && adapter.canShowData()) {
            Log.i(TAG, "");
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        // For menu rows the value is the row index as a decimal string, e.g. "2" selects menu
        // entry 2; the index must still fit the current menu list, and a non-numeric value makes
        // parseInt throw.
        if (action.equals("open") && type.equals("item")) {
            Integer index = Integer.parseInt(value, 10);
            Map menuItem = getAdapter().menu.get(index);

            String title = (String) menuItem.get("title");
            // The entry's "public" flag is passed through as the left-navigation argument.
            Boolean leftNav = (Boolean) menuItem.get("public");
            String target = (String) menuItem.get("target");

            NavigationMediator.navigate(getMainActivity(), target, title, leftNav, true);
        } else if (action.equals("show") && type.equals("user")) {
            // Showing the profile needs a logged-in user; without one the login dialog appears
            // instead.
            if(User.currentUser() == null) {
                showLoginDialog();
            } else {
                replaceFragment(ProfileFragment.class, null, true, getString(R.string.tag_profile));
                getMainActivity().getDrawerLayout().closeDrawers();
            }
        } else {
            super.selected(action, type, value);
        }
    }

    @Override
    public void handleMessage(String action, Map<String, ?> data) {
        // Only settings changes are handled; they reload the menu from Settings through the data
        // source's refresh.
        if (action.equals("services::settings::data::changed")) {
            getAdapter().refresh();
        }
    }

    /**
     * Logging a workout needs a logged-in user; trainers in trainer mode choose a client first,
     * and everyone else goes straight to their own workout types.
     */
    @PIMethod private void onMenuItemClickLog() {
        if(User.currentUser() == null) {
            showLoginDialog();
        } else {
            Bundle d = new Bundle();

            if(Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
                /// We go select client if we're a trainer.
                d.putSerializable("date", DateUtils.getLenientDay());
                getMainActivity().getDrawerLayoutModule().replaceFragment(ClientSelectorFragment.class, d, true, R.id.ContentView, getString(R.string.tag_select_client));
            } else {
                /// We go straight to workout selection if we're doing our own workout
                d.putSerializable("selectedDate", DateUtils.getLenientDay());
                // This branch passes the day as "selectedDate" plus the user id, while the trainer
                // branch passes only "date".
                d.putSerializable("userId", User.currentUser().getUserId());
                getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, d, true, R.id.ContentView, getString(R.string.tag_select_workout));
            }

            getMainActivity().getDrawerLayout().closeDrawers();
        }
    }

    /**
     * A new popup is built on every open but shares the fragment's one NotificationAdapter, so the
     * badge and popup show the same data.
     */
    private void onMenuItemClickNotifications() {
        if(User.currentUser() == null) {
            showLoginDialog();
        } else {
            notificationListView = new NotificationPopupListView(getMainActivity());
            notificationListView.setAdapter(notificationAdapter);
            notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final NotificationObject item = notificationAdapter.getItem(position);
                    final NotificationView v = (NotificationView) view;
                    // A tapped notification is marked read locally and saved in the background,
                    // then reported to the server with its own time as both range ends so just
                    // that one notification is covered.
                    item.setRead(true);
                    SingleDBManager.getSharedInstance().addInBackground(item);

                    UserRequest.readNotifications(item.getTime(), item.getTime());
                    v.setObject(item);

                    notificationListView.dismiss();

                    String link = item.getLink();
                    NavigationMediator.navigate(getMainActivity(), link, true);
                }
            });
            // Refreshes the list before showing it; this fragment is set as the dismiss listener
            // so closing the popup updates the badge.
            notificationAdapter.refresh(null);
            notificationListView.setOnDismissListener(this);
            notificationListView.show();
        }
    }

    @PIMethod private void onMenuItemClickHome() {
        // Popping with a null name and the inclusive flag clears the whole back stack before the
        // dashboard is shown.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getMainActivity().getDrawerLayoutModule().replaceFragment(DashboardParentFragment.class, null, false, R.id.ContentView, getString(R.string.tag_dashboard));
        getMainActivity().getDrawerLayout().closeDrawers();
    }

    @PIMethod private void onClickUserProfileView() {
        // Profile header taps take the same route as a "show user" selection, including the login
        // check.
        selected("show", "user", "profile");
    }


    /**
     * Does nothing until onCreateOptionsMenu has created the badge, which only happens while the
     * drawer is open.
     */
    public void showNotificationsList() {
        if (notificationBadgeView != null) {
            notificationBadgeView.invokeClick();
        }
    }

    /**
     * Valid only after initDataSource has set the adapter to a MenuDataSource.
     */
    private MenuDataSource getAdapter() { return (MenuDataSource) adapter; }
    protected void initDataSource() {
        // The fragment is both delegate and selection delegate, so data updates and row taps come
        // back to it.
        adapter = new MenuDataSource(listView.getContext(), this, this);
        listView.setAdapter((StickyListHeadersAdapter)adapter);
    }

    private class MenuDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Raw menu entries from Settings; the "value" in each row's tap map is an index into this
         * list.
         */
        private List<JSONObject> menu;

        public MenuDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);

            // Push the request to the next processing cycle
            Runnable resolver = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The 10 ms post runs requestData on this thread's looper after the constructor
            // returns and initDataSource has set the adapter on the list.
            new Handler().postDelayed(resolver, 10);
        }

        @Override
        public void requestData() {
            // Replaces the menu, rebuilds the sections, then tells the delegate with an empty key.
            menu = Settings.getInstance().getMenu();
            generateViewModel();
            notifyDelegateDataUpdated("");
        }

        @Override
        protected void generateViewModelDebounced() {
            // Always passes here, since canShowData returns true.
            if(!canShowData()) { return; }

            sections = new ArrayList<>();
            List items = new ArrayList();

            for(int i=0; i<menu.size(); i++) {
                final JSONObject data = menu.get(i);
                // The index as text, e.g. "0" for the first entry, parsed back in selected.
                final String position = i + "";

                // Each row names the view class that renders it, the label from the entry's
                // "name", and the tap data used by the click listener.
                items.add(new HashMap<String, Object>(){{
                    put("type", MenuItemCellView.class);
                    put("name", data.getString("name"));
                    put("tap", new HashMap(){{
                        put("action", "open");
                        put("type", "item");
                        put("value", position);
                    }});
                }});
            }

            // All rows go under a single section.
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", MenuSectionHeaderView.class);
                    put("text", "Navigation");
                }});
                put("rows", items);
            }});

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Always true, so the fragment never rebuilds an existing menu adapter in
            // onViewCreated.
            return true;
        }

        public void refresh() {
            requestData();
        }
    }
}
