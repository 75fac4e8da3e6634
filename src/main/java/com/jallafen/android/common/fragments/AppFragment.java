/*
 * Base fragment for screens hosted in MainActivity. It builds the action bar and options menu from
 * flags that subclasses set, and routes fragment swaps, dialogs and search through that activity.
 * Subclasses set mLayout and their flags before the first menu build, either in onCreateFragment
 * or before super.onCreate. onCreate then loads arguments and a default title, onCreateView
 * inflates the layout, and onCreateOptionsMenu adds loader, search and share items. Search events
 * reach the onQuery and onSearchAction hooks, and isSearchViewOpen is shared with onBackPressed so
 * that Back closes search first.
 */
package com.jallafen.android.common.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.ShareActionProvider;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.activities.BackstackHandler;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuItem;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.KeyboardUtils;
import com.lorretor.android.util.NetworkUtils;

public class AppFragment extends Fragment implements DrawerLayoutModule.ActionBarListener, SearchView.OnQueryTextListener, BackstackHandler {

    /**
     * Set by the menu build when search is shown and cleared in onDestroyOptionsMenu, so it is
     * null whenever no search item exists; onBackPressed checks for that.
     */
    @PIMenuItem
    protected MenuItem search;
    /**
     * When true, actionBarForFragment and subclasses show the up caret instead of the drawer
     * indicator.
     */
    @PIArg(argName = "ShowBack")
    protected boolean showBack = false;
    /**
     * A null or empty value is replaced with the app name in onCreate, after any arguments were
     * loaded.
     */
    @PIArg
    protected String mTitle = "";
    /**
     * Read only when the share item is built, so a new value takes effect only after the menu is
     * rebuilt.
     */
    protected String mShareText;

    /**
     * Does nothing while detached, since getMainActivity returns null then; otherwise the activity
     * rebuilds its menu, which reruns onCreateOptionsMenu.
     */
    public void supportInvalidateOptionsMenu() {
        if (getMainActivity() != null) {
            getMainActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Kept across menu rebuilds so the same spinner is reused while showLoad stays true, and
     * dropped once it turns false.
     */
    private ProgressBar mLoader;

    protected String mSearchHint;
    protected SearchView mSearchView;
    /**
     * Must be set through setLoadArgs before super.onCreate runs, since onCreate reads it only
     * once.
     */
    private boolean useArgs = false;

    /**
     * Layout resource id; a subclass must set it to a nonzero value before onCreateView, or that
     * method throws.
     */
    protected int mLayout = 0;
    private boolean showLoad = false;
    private boolean showSearch = false;
    private boolean showShare = false;
    private boolean loadUserData = true;
    /**
     * True only while the search action view is expanded; the expand and collapse listeners and
     * onBackPressed keep it in step.
     */
    protected boolean isSearchViewOpen = false;

    /**
     * Handed to UserRequest.getUserData on every resume; these stay null unless a subclass assigns
     * them, and onDestroy clears them.
     */
    protected Runnable mUserInfoRunnable;
    protected Runnable mUserSettingsRunnable;
    protected Runnable mUserNotificationsRunnable;
    /**
     * Bound to the thread that creates the fragment; all of its pending posts are dropped in
     * onDestroyOptionsMenu.
     */
    protected Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are loaded before the title check, so a title passed in arguments is kept
        // rather than replaced by the default.
        if (useArgs) {
            Bundler.loadBundle(this, getArguments());
        }
        if (mTitle == null || mTitle.length() < 1) {
            mTitle = getResources().getString(R.string.app_name);
        }
        // The subclass hook runs before the menu is enabled, so flags it sets are in place for the
        // first onCreateOptionsMenu.
        onCreateFragment();
        setHasOptionsMenu(true);
    }

    protected void onCreateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Zero means no subclass chose a layout; failing here gives a clear error instead of
        // inflating resource 0.
        if (mLayout == 0) {
            throw new IllegalStateException("Fragment Must Define A Layout");
        }
        View contentView = PowerInflater.inflate(this, inflater.getContext(), mLayout);
        return contentView;
    }

    /**
     * Callback for handling actionBar drawer stabilization
     */
    @Override
    public void actionBarForFragment(boolean opened) {
        // Only the closed-drawer case is handled: the title and standard navigation are restored,
        // and the back caret returns when showBack is set.
        if (!opened) {
            getActivity().getActionBar().setTitle(mTitle);
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getActionBar().setDisplayShowTitleEnabled(true);

            if (showBack) {
                showBackCaret(mTitle);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the drawer is open, no fragment items are added.
        if (!getMainActivity().isDrawerOpen()) {
            if (showLoad) {
                // The spinner is created once and reused on later rebuilds; its 5 dip padding is
                // converted to pixels for the current screen.
                if (mLoader == null) {
                    mLoader = new ProgressBar(getActivity());
                    int padding = DeviceInfo.dip(5, getActivity());
                    mLoader.setPadding(padding, padding, padding, padding);
                }
                menu.add(0, R.id.progressBar, 0, getString(R.string.loading)).setActionView(mLoader).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                mLoader = null;
            }

            if (showSearch) {
                // A new SearchView is built on every menu rebuild, so any typed query is lost when
                // the menu is invalidated.
                mSearchView = new SearchView(getMainActivity());
                mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setQueryHint(mSearchHint);

                // The platform's internal search widget ids are looked up by name at runtime to
                // swap the magnifier and close icons and to make the typed text white.
                ImageView magImage = (ImageView) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null));
                magImage.setImageResource(R.drawable.ic_search_glass);
                ImageView closeButton = (ImageView) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
                closeButton.setImageResource(R.drawable.ic_search_cancel);

                AutoCompleteTextView textView = (AutoCompleteTextView) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
                textView.setTextColor(getResources().getColor(android.R.color.white));

                // Expanding or collapsing keeps isSearchViewOpen in step and tells the subclass
                // through onSearchAction; returning true lets the expand or collapse go ahead.
                search = menu.add(0, R.id.search, 0, getString(R.string.search)).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        isSearchViewOpen = true;
                        onSearchAction(true);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        isSearchViewOpen = false;
                        onSearchAction(false);
                        return true;
                    }
                }).setIcon(R.drawable.ic_search_glass).setActionView(mSearchView);
                // COLLAPSE_ACTION_VIEW shows the item as an icon that expands into the SearchView.
                search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                // A newly built item starts collapsed, so the flag is reset to match.
                isSearchViewOpen = false;
            }

            if (showShare) {
                // The share intent carries mShareText as plain text with an empty subject and is
                // fixed at this point; later text changes need a menu rebuild.
                final ShareActionProvider shareActionProvider = new ShareActionProvider(getActivity());
                ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(getMainActivity());
                shareIntentBuilder.setChooserTitle(getString(R.string.share_via));
                shareIntentBuilder.setText(mShareText);
                shareIntentBuilder.setType("text/plain");
                shareIntentBuilder.setSubject("");
                final Intent shareIntent = shareIntentBuilder.getIntent();
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareActionProvider.setShareIntent(shareIntent);

                // Group 999 keeps the share item apart from group 0, which the loader and search
                // items use.
                menu.add(999, R.id.share, 0, getString(R.string.share)).setActionProvider(shareActionProvider).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Drops the reference to the departing item; the null token removes every pending callback
        // and message on handler.
        search = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUserInfoRunnable = null;
        mUserNotificationsRunnable = null;
        mUserSettingsRunnable = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Selecting the search item tells the subclass a search is opening; the item still goes on
        // to the base class, which returns false.
        if (item.getItemId() == R.id.search) {
            onSearchAction(true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so user data is requested again each time the
        // screen returns unless setLoadUserData(false) was called.
        if (loadUserData) {
            UserRequest.getUserData(mUserInfoRunnable, mUserNotificationsRunnable, mUserSettingsRunnable);
        }

        // The keyboard is hidden only while attached to an activity.
        if (getMainActivity() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Asks the inflater to null out this fragment's view references so they don't outlive the
        // destroyed view.
        PowerInflater.nullOutViews(this);
    }

    //=====================================================================================================================================================================
    // Convenience
    //=====================================================================================================================================================================

    public ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    public MainActivity getMainActivity() {
        // Throws ClassCastException if the host is another activity type, and returns null while
        // the fragment is detached.
        return (MainActivity) getActivity();
    }

    protected void showBackCaret() {
        showBackCaret(mTitle);
    }

    /**
     * Stores the title so that actionBarForFragment and showBackCaret() reuse it, then swaps the
     * drawer toggle icon for the up arrow.
     */
    protected void showBackCaret(String title) {
        mTitle = title;

        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(title);

        getMainActivity().getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Only re-enables the drawer indicator; the title and home-as-up settings are left unchanged.
     */
    public void hideBackCaret() {
        getMainActivity().getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(true);
    }

    //=====================================================================================================================================================================
    // Options
    //=====================================================================================================================================================================

    protected void setLoadArgs(boolean load) {
        // Has an effect only when called before super.onCreate, as ContentFragment does.
        useArgs = load;
    }

    /**
     * Rebuilds the menu at once so the spinner appears or disappears; the search and share setters
     * below do not, and take effect on the next build.
     */
    protected void setShowLoad(boolean load) {
        showLoad = load;
        supportInvalidateOptionsMenu();
    }

    protected void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    protected void setShowShare(boolean showShare) {
        this.showShare = showShare;
    }

    public boolean isShowingLoad() {
        return showLoad;
    }

    public void setLoadUserData(boolean value) {
        loadUserData = value;
    }

    //=====================================================================================================================================================================
    // Fragments
    //=====================================================================================================================================================================
    public void replaceFragment(Class fragmentClass, Bundle bundle, boolean addToBackStack, String tag) {
        // Swaps the activity's main content at R.id.ContentView through the drawer module, not
        // through this fragment's child manager.
        getMainActivity().getDrawerLayoutModule().replaceFragment(fragmentClass, bundle, addToBackStack, R.id.ContentView, tag);
    }

    public void clearStackAndReplaceFragment(Class fragmentClass, Bundle bundle, boolean addToBackStack, String tag) {
        getMainActivity().getDrawerLayoutModule().clearStackAndReplaceFragment(fragmentClass, bundle, addToBackStack, R.id.ContentView, tag);
    }

    public void replaceChildFragment(Class fragmentClass, Bundle bundle, boolean addToBackStack, int containerID, String tag) {
        replaceChildFragmentBase(fragmentClass, bundle, addToBackStack, containerID, tag, true);
    }

    /**
     * With checkExisting true, nothing happens when a child with the same tag already exists, so
     * repeated calls don't stack copies; the condition reduces to !checkExisting || fragmentByTag
     * == null.
     */
    private void replaceChildFragmentBase(Class fragmentClass, Bundle bundle, boolean addToBackStack, int containerID, String tag, boolean checkExisting) {
        if (getActivity() != null) {
            Fragment fragmentByTag = getChildFragmentManager().findFragmentByTag(tag);
            if ((checkExisting && fragmentByTag == null) || !checkExisting) {
                // The instance is built reflectively from the class; a null result skips the
                // transaction without any message.
                Fragment fragment = (Fragment) ClassUtil.getPackageClassInstance(fragmentClass);
                if (fragment != null) {
                    if (bundle != null) {
                        fragment.setArguments(bundle);
                    }
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    if (addToBackStack) {
                        // The tag doubles as the back-stack entry name.
                        fragmentTransaction.addToBackStack(tag);
                    }
                    fragmentTransaction.replace(containerID, fragment, tag).commit();
                }
            }
        }
    }

    //=====================================================================================================================================================================
    // User
    //=====================================================================================================================================================================

    protected void showNoNetworkConnection() {
        getMainActivity().getDialogModule().makeDialog(getString(R.string.no_connection_message), getString(R.string.no_connection_title), "Close", null);
    }

    protected void showLoginDialog() {
        getMainActivity().getDialogModule().makeQuestion(getString(R.string.not_logged_in_message), getString(R.string.no_logged_in_title), "Ok", "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Ok resets the first-webview preference and finishes the activity; Cancel has no
                // listener and only dismisses the dialog.
                StaticPrefs.putBoolean(getString(R.string.pref_first_webview), false);
                getMainActivity().finish();
            }
        }, null);
    }

    /**
     * Network is checked before login, so an offline, logged-out user sees only the no-connection
     * dialog; the result is true only when both checks pass.
     */
    protected boolean canPerformActionWithAuthenticationAndNetwork() {
        if (!NetworkUtils.haveNetworkConnection(getActivity())) {
            showNoNetworkConnection();
        } else if (!UserInfoCache.isLoggedIn()) {
            showLoginDialog();
        } else {
            return true;
        }

        return false;
    }

    protected boolean canPerformActionWithAuthentication() {
        if (!UserInfoCache.isLoggedIn()) {
            showLoginDialog();
            return false;
        }
        return true;
    }


    /**
     * Same order as the method above: network first, then login, with one dialog at most.
     */
    protected boolean canPerformActionWithLoggedInAndNetwork() {
        if (!NetworkUtils.haveNetworkConnection(getActivity())) {
            showNoNetworkConnection();
        } else if (!UserInfoCache.isLoggedIn()) {
            showLoginDialog();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Shows the login dialog and returns false when no user is logged in.
     */
    protected boolean canPerformActionWithLoggedIn() {
        if (!UserInfoCache.isLoggedIn()) {
            showLoginDialog();
            return false;
        }
        return true;
    }

    /**
     * Hook called with true when search opens and false when it closes; empty by default.
     */
    protected void onSearchAction(boolean openSearch) {

    }

    /**
     * Hook that receives the query on every text change and on submit; empty by default.
     */
    protected void onQuery(String query) {

    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting also hides the keyboard; returning true marks the event handled, so the
        // SearchView takes no default action.
        KeyboardUtils.hideKeyboard(getActivity());
        onQuery(s);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Called on every keystroke, so onQuery overrides run far more often than on submit.
        onQuery(s);
        return true;
    }

    /**
     * Find a view that was identified by the specified id.
     * @param id The view's id.
     * @param <T> Resulting view.
     * @return The view in the current fragment, or null if not found.
     */
    protected <T extends View> T findViewById(int id) {
        if (getView() == null) {
            return null;
        }
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // where the result is assigned.
        return (T) getView().findViewById(id);
    }

    @Override
    public boolean onBackPressed() {
        // Consumes Back while search is open by clearing the query without submitting and
        // collapsing the item, which also fires the collapse listener; otherwise it returns false
        // so the activity handles Back.
        if (isSearchViewOpen) {
            mSearchView.setQuery("", false);
            if (search != null) {
                search.collapseActionView();
            }
            isSearchViewOpen = false;
            return true;
        }
        return false;
    }

    protected void focusField(EditText editText) {
        // Focus is requested even when detached, but the keyboard is forced open only when an
        // activity is present.
        editText.requestFocus();

        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void showHomeScreen() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the dashboard then replaces
        // the content without a back-stack entry, becoming the root, and the drawers are closed.
        getFragmentManager().popBackStack((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getMainActivity().getDrawerLayoutModule()
                .replaceFragment(DashboardParentFragment.class, null, false, R.id.ContentView,
                        getString(R.string.tag_dashboard));
        getMainActivity().getDrawerLayout().closeDrawers();
    }
}
