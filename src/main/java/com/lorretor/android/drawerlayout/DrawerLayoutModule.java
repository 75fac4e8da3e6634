package com.lorretor.android.drawerlayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorretor.android.activities.ActivityModule;
import com.lorretor.android.activities.WrappingUtils;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Activity module whose main layout is a DrawerLayout. An ActionBarDrawerToggle is built only when
 * the intent carries INTENT_DRAWER_ID, so every toggle call below checks mToggle for null first.
 */
public class DrawerLayoutModule extends ActivityModule
{
    public interface OnSlideListener
    {

    }

    public static final String INTENT_DRAWER_ID = "intent_drawer_id";
    public static final String INTENT_DRAWER_ICON_ID = "intent_drawer_icon_id";


    private ActionBarDrawerToggle                           mToggle;
    private String                                          mMenuFragTag;
    /**
     * Weak references let registered fragments be collected without unregistering. Dead entries
     * stay in the list and are skipped when menus are dispatched.
     */
    private LinkedList<WeakReference<ActionBarListener>>    mCurrentFragments = new LinkedList<>();
    int       mDrawerId;
    
    View mMenu;
    View mContent;

    /**
     * Updated only by the toggle's opened and closed callbacks, and passed to fragments when the
     * options menu is rebuilt.
     */
    private boolean isOpen = false;

    /**
     * Interface defined to make sure you can use the ActionBar options menu
     */
    public interface ActionBarListener
    {
        /**
         * Called when the action bar options menu needs to be initialized
         * <p>
         * @param isOpen    if the drawer is open or not
         */
        public void actionBarForFragment(boolean isOpen);
    }

    /**
     * Creates the module with the drawer layout as its main layout
     */
    public DrawerLayoutModule()
    {
        super();
        setMainLayout(R.layout.drawer_layout);
    }

    @Override
    public void onCreate(Context context, Bundle savedInstanceState)
    {
        super.onCreate(context, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mToggle != null)
        {
            mToggle.onConfigurationChanged(newConfig);
        }
    }
    
    @Override
    protected void setupContent(Context context)
    {

        // Try setting up the menu fragment
        final Activity activity = (Activity) getContext();
        // With no MenuView in the layout, no drawer or menu fragment is set up, and mMenuFragTag
        // stays null.
        mMenu = activity.findViewById(R.id.MenuView);
        if(mMenu != null)
        {
            Bundle args = null;
            String fragClass = null;

            // Check to see if we should put a fragment inside the menu
            if (activity.getIntent().hasExtra("menu_fragment_load"))
            {
                try
                {
                    // All three extras are optional. A missing tag falls back to "MenuFrag" below,
                    // and missing args mean the fragment is created without arguments.
                    fragClass = activity.getIntent().getStringExtra("menu_fragment_load");
                    args = activity.getIntent().getBundleExtra("menu_fragment_extras");
                    mMenuFragTag = activity.getIntent().getStringExtra("menu_fragment_tag");
                }
                catch (Throwable e1)
                {
                    e1.printStackTrace();
                }
            }

            // Setup the drawer
            setUpDrawer(activity);

            // Figure out what our menu frag tag should be
            if (StringUtils.stringNullOrEmpty(mMenuFragTag))
            {
                mMenuFragTag = "MenuFrag";
            }

            // Create it if we have a class string
            if (StringUtils.stringNotNullOrEmpty(fragClass))
            {
                createMenuFrag(fragClass, args);
            }
        }
        try {
            // ContentPane is preferred over ContentView. If neither exists, mContent stays null.
            if(activity.findViewById(R.id.ContentPane) != null)
            {
                mContent = activity.findViewById(R.id.ContentPane);
            }else{
                mContent = activity.findViewById(R.id.ContentView);
            }
        } catch (Throwable ignore) {/* no content pane or content view */}
        // The base setup runs last, after mMenu, mContent and the toggle are in place.
        super.setupContent(context);
    }

    /**
     * Sets up the sliding drawer for the activity we are currently in
     */
    public void setUpDrawer(Activity activity)
    {
        // Find a drawer layout id and set it up for this activity
        if (activity.getIntent().hasExtra(INTENT_DRAWER_ID))
        {
            // Save the drawer id and the icon id of the menu
            setDrawerID(activity.getIntent().getIntExtra(INTENT_DRAWER_ID, 0));
            // An icon id of 0 is passed to the toggle unchanged when the extra is absent.
            int drawerIconId = activity.getIntent().getIntExtra(INTENT_DRAWER_ICON_ID, 0);

            // Better have a drawer id at this point
            DrawerLayout rootLayout =  (DrawerLayout) activity.findViewById(mDrawerId);
            if (rootLayout == null)
            {
                throw new IllegalStateException("Drawer Id was passed, however we could not find the drawer layout");
            }

            // Create the toggle for this activity
            createToggle(activity, rootLayout, drawerIconId, (DrawerLayout.DrawerListener) activity);
        }
    }

    /**
     * Sets the id for the drawer layout that we are opening and closing
     *
     * @param drawerId  drawer id
     */
    public void setDrawerID(int drawerId)
    {
        mDrawerId = drawerId;
    }

    /**
     * Sets up the toggle to listen for drawer events
     */
    public void createToggle(final Activity activity, DrawerLayout drawerLayout, int drawerIconId, final DrawerLayout.DrawerListener listener)
    {
        // Setup the toggling for the drawer
        mToggle = new ActionBarDrawerToggle(activity, drawerLayout, drawerIconId, R.string.drawer_toggle_open, R.string.drawer_toggle_close)
        {
            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView)
            {
                // The activity's listener runs before isOpen changes, so inside the callback
                // isOpen still holds the old state.
                if (listener != null)
                    listener.onDrawerOpened(drawerView);

                isOpen = true;

                // The menu is rebuilt after isOpen is set, so fragments see the new drawer state.
                WrappingUtils.invalidateOptionsMenu(activity);
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView)
            {
                if (listener != null)
                    listener.onDrawerClosed(drawerView);

                isOpen = false;

                WrappingUtils.invalidateOptionsMenu(activity);
            }
        };
        // This replaces any drawer listener set earlier. Drawer events reach the activity only
        // through the toggle's callbacks.
        drawerLayout.setDrawerListener(mToggle);
    }

    /**
     * Fragments that want to control the action bar need to register here
     */
    public void registerFragment(ActionBarListener fragmentListener)
    {
        if(mCurrentFragments == null)
        {
            mCurrentFragments = new LinkedList<>();
        }
        // Duplicates are not checked. Registering twice adds two entries, and the fragment is then
        // called twice per menu build.
        mCurrentFragments.add(new WeakReference<>(fragmentListener));
    }

    /**
     * Fragments that no longer control the action bar unregister here
     */
    public void unregisterFragment(ActionBarListener fragmentListener)
    {
        if(mCurrentFragments != null)
        {
            for(int i = 0; i < mCurrentFragments.size(); i++)
            {
                final ActionBarListener fragment = mCurrentFragments.get(i).get();
                // Entries whose referent has been collected are skipped, not removed. Only the
                // first matching entry is removed.
                if(fragment != null && fragmentListener.equals(fragment))
                {
                    mCurrentFragments.remove(mCurrentFragments.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Clears the options menu and lets the visible registered fragments build it
     *
     * @param options_menu  if possible should be of type {@link android.view.Menu}
     */
    @Override
    public <MENU> void onCreateOptionsMenu(MENU options_menu)
    {
        super.onCreateOptionsMenu(options_menu);
        if(options_menu instanceof Menu)
        {
            ((Menu) options_menu).clear();
        }
        dispatchActionBarForFragment();
    }

    /**
     * Dispatches all of our fragments action bar methods
     */
    private void dispatchActionBarForFragment()
    {
        for(WeakReference<ActionBarListener> mCurrentFragment : mCurrentFragments)
        {
            final ActionBarListener frag = mCurrentFragment.get();
            if(frag != null){
                boolean isVisible = false;
                // Both framework and support fragments are checked for visibility. Any other
                // listener type counts as not visible and is never called.
                if(frag instanceof android.app.Fragment)
                {
                    final android.app.Fragment fragment = (android.app.Fragment) frag;
                    isVisible = fragment.isVisible();
                }else if(frag instanceof Fragment)
                {
                    final Fragment fragment = (Fragment) frag;
                    isVisible = fragment.isVisible();
                }
                if(isVisible)
                {
                    frag.actionBarForFragment(isOpen);
                }
            }
        }
    }

    /**
     * Lets the drawer toggle handle the item first, otherwise passes it on
     *
     * @param itemMenu  if possible should be of type {@link android.view.MenuItem}
     * @return true if the item was handled
     */
    @Override
    public <MENUITEM> boolean onOptionsItemSelected(MENUITEM itemMenu)
    {
        // This casts without an instanceof check, unlike onCreateOptionsMenu, so a non-MenuItem
        // throws here whenever a toggle exists.
        if (mToggle != null && mToggle.onOptionsItemSelected((MenuItem) itemMenu))
        {
            return true;
        }
        return super.onOptionsItemSelected(itemMenu);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if(mToggle != null)
        {
            // Syncs the drawer indicator with the drawer state restored after onCreate.
            mToggle.syncState();
        }
    }

    /**
     * Creates the menu fragment
     *
     * @param fragString    full class path of the menu fragment
     */
    public void createMenuFrag(String fragString, Bundle args)
    {
        createFrag(fragString, R.id.MenuView, mMenuFragTag, args);
    }

    /**
     * Returns whether or not we have a menu fragment in the drawer layout
     *
     * @return true if we have a menu fragment
     */
    public boolean hasMenuFragment()
    {
        final Context context = getContext();
        if (context == null)
        {
            return false;
        }
        // Gives a false result if setupContent has not yet set mMenuFragTag.
        return WrappingUtils.findFragmentByTag((Activity) getContext(), mMenuFragTag) != null;
    }

    /**
     * Creates the fragment we want in the layout specified.
     *
     * @param fragString    full class path of the fragment we want to create
     * @param frameId       [{@link android.support.annotation.IdRes}] frame layout we are placing the fragment in
     */
    @Override
    protected void createFrag(String fragString, int frameId, String tag, Bundle args)
    {
        // Create the class
        Object obj = null;
        try
        {
            Class objClass = Class.forName(fragString);

            // Any failure to load or instantiate the class is logged, and the fragment is quietly
            // not added.
            obj = ClassUtil.getPackageClassInstance(objClass);


        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        if (obj != null)
        {
            if(args != null){
                WrappingUtils.setFragmentArguments(obj, args);
            }
            // The new fragment replaces whatever occupies frameId.
            replaceFragment(obj, false, frameId, tag);
        }
    }

    /**
     * Returns the toggle for this drawer layout
     *
     * @return the drawer toggle, or null if none was created
     */
    public ActionBarDrawerToggle getToggle()
    {
        return mToggle;
    }

    /**
     * Sets whether or not we even allow the drawer to be opened
     *
     * @param isLocked  true to keep the drawer closed
     */
    public void setLocked(boolean isLocked)
    {
        // Just don't allow it to open
        try
        {
            // A missing view or unset mDrawerId is swallowed, so the call then does nothing.
            DrawerLayout drawerLayout = ((DrawerLayout) ((Activity) getContext()).findViewById(mDrawerId));
            if (isLocked)
            {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            else
            {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }catch(Throwable ignore){}
    }

    public LinkedList<WeakReference<ActionBarListener>> getCurrentFragments()
    {
        return mCurrentFragments;
    }

    public boolean isOpening() {
        return false;
    }

    public void closeMenu() {
    }

    public void addOnSlideListener(Object listener) {
    }
}
