package com.jallafen.android.common.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.lorretor.android.activities.ActivityModule;
import com.lorretor.android.activities.BackstackHandler;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.util.ClassUtil;

/**
 * The signed-in part of the app: screens in R.id.ContentView, the menu in the drawer, and a bottom
 * bar that screens show with their own action. The launch intent does not name a screen, so it is
 * filled here before the drawer module reads it.
 */
public class MainActivity extends FragmentActivity implements DrawerLayout.DrawerListener {

    /**
     * Created with the activity, so fragments restored in super.onCreate can register with it.
     */
    private final DrawerLayoutModule mDrawerLayoutModule = new DrawerLayoutModule();
    private final DialogModule mDialogModule = new DialogModule();

    private Button mBottomBar;
    /** A grouped push's notifications list, asked for until the menu's badge exists. */
    private boolean mShowNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before the module onCreate calls below, which read the drawer id, icon and
        // first screen from these extras.
        fillLaunchIntent(getIntent());
        super.onCreate(savedInstanceState);

        mDialogModule.onCreate(this, savedInstanceState);
        mDrawerLayoutModule.onCreate(this, savedInstanceState);
        // R.id.ContentPane must already be in the view tree here, or addView fails. This activity
        // sets no layout itself, so it runs after the modules' onCreate.
        setupBottomBar();

        // Home stays enabled for both the drawer indicator and a screen's back caret (see
        // onOptionsItemSelected).
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // A push that grouped several notifications asks for the list instead of one screen; the
        // list hangs off the menu's notification badge, which exists once the menu is built with
        // the drawer open, so the request waits for that (onPrepareOptionsMenu).
        if (savedInstanceState == null && getIntent().getBooleanExtra("ShowNotification", false)) {
            // Only on a fresh start. The flag is not saved, so a recreated activity does not ask
            // for the list again.
            mShowNotifications = true;
            getDrawerLayout().openDrawer(GravityCompat.START);
        }
    }

    /**
     * Names the drawer, its menu fragment and the first screen in the intent, as
     * NavigationMediator does for a URL: the screen a push notification links to, or the home
     * screen.
     */
    private void fillLaunchIntent(Intent intent) {
        // Set on every creation, recreation included. The first-screen extras below keep whatever
        // the intent already names.
        intent.putExtra(DrawerLayoutModule.INTENT_DRAWER_ID, R.id.drawer_layout);
        intent.putExtra(DrawerLayoutModule.INTENT_DRAWER_ICON_ID, R.drawable.ic_drawer);
        intent.putExtra(ActivityModule.INTENT_MENU_FRAGMENT_LOAD, ClassUtil.getPackageClassName(MenuFragment.class));

        // A screen already in the intent wins over the URL. This also keeps a recreated activity
        // from applying the same URL twice.
        if (intent.getStringExtra("notificationUrl") != null && !intent.hasExtra(ActivityModule.INTENT_FRAGMENT_TO_LOAD)) {
            NotificationResponseHelper.applyNotificationIntent(intent);
        }

        // Reached when neither the launch nor the notification URL named a screen. The home
        // dashboard loads under its tag.
        if (!intent.hasExtra(ActivityModule.INTENT_FRAGMENT_TO_LOAD)) {
            intent.putExtra(ActivityModule.INTENT_FRAGMENT_TO_LOAD, ClassUtil.getPackageClassName(DashboardParentFragment.class));
            intent.putExtra(ActivityModule.INTENT_FRAGMENT_TAG, getString(R.string.tag_dashboard));
        }
    }

    private void setupBottomBar() {
        ViewGroup pane = (ViewGroup) findViewById(R.id.ContentPane);
        // Inflated against the pane so it gets the pane's layout params, then added by hand.
        mBottomBar = (Button) LayoutInflater.from(this).inflate(R.layout.view_bottom_bar, pane, false);
        pane.addView(mBottomBar);
        // Stays hidden until a screen calls showBottomBar.
        mBottomBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerLayoutModule.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDrawerLayoutModule.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerLayoutModule.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Torn down in reverse of creation order, before the activity itself.
        mDrawerLayoutModule.onDestroy(this);
        mDialogModule.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Screens that set up the action bar get their turn each time the menu is rebuilt.
        if (fragment instanceof DrawerLayoutModule.ActionBarListener) {
            mDrawerLayoutModule.registerFragment((DrawerLayoutModule.ActionBarListener) fragment);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The module clears the menu and lets the visible screens set the action bar; their own
        // items are added after this.
        mDrawerLayoutModule.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Waits for a menu pass with the drawer open. Earlier passes leave the request pending.
        if (mShowNotifications && isDrawerOpen()) {
            // Cleared before posting, so later menu passes post nothing more.
            mShowNotifications = false;
            // Posted so it runs after this menu pass has finished and the badge is in place.
            mDrawerLayoutModule.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Object fragment = getSupportFragmentManager().findFragmentById(R.id.MenuView);
                    // If the drawer holds no MenuFragment, the request is dropped.
                    if (fragment instanceof MenuFragment) {
                        ((MenuFragment) fragment).showNotificationsList();
                    }
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer module gets first refusal, then the screens through super, and only then is
        // home treated as back.
        if (mDrawerLayoutModule.onOptionsItemSelected(item)) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        // With the drawer indicator off, home is the screen's back caret.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back key before any screen sees it.
        if (isDrawerOpen()) {
            getDrawerLayout().closeDrawers();
            return;
        }

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.ContentView);
        // A screen with its own inner stack can consume the key; otherwise the activity handles
        // it.
        if (current instanceof BackstackHandler && ((BackstackHandler) current).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public DrawerLayoutModule getDrawerLayoutModule() {
        return mDrawerLayoutModule;
    }

    public DrawerLayout getDrawerLayout() {
        // Null while the layout has no R.id.drawer_layout. isDrawerOpen treats that as closed.
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    public DialogModule getDialogModule() {
        return mDialogModule;
    }

    public boolean isDrawerOpen() {
        DrawerLayout drawerLayout = getDrawerLayout();
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Shows the bar under the screen with one action; the screen's content ends above it.
     */
    public void showBottomBar(String title, View.OnClickListener listener) {
        mBottomBar.setText(title);
        mBottomBar.setOnClickListener(listener);
        mBottomBar.setVisibility(View.VISIBLE);
        // The margin equals the bar height, so the bar covers no content.
        setContentBottomMargin(getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
    }

    public void hideBottomBar() {
        mBottomBar.setVisibility(View.GONE);
        // The hidden bar keeps no reference to the screen's listener.
        mBottomBar.setOnClickListener(null);
        setContentBottomMargin(0);
    }

    private void setContentBottomMargin(int margin) {
        View content = findViewById(R.id.ContentView);
        // R.id.ContentView must sit in a parent whose layout params are MarginLayoutParams, or
        // this cast throws.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        // Params are only re-set on a change, so repeated show or hide calls request no layout.
        if (params.bottomMargin != margin) {
            params.bottomMargin = margin;
            content.setLayoutParams(params);
        }
    }

    /*
     * Drawer events: the menu is rebuilt by the module once the drawer settles.
     */

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
