package com.lorretor.android.module;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Part of an activity's behaviour, kept in its own object. The host activity forwards its
 * lifecycle calls to each module it holds; the module keeps the host as its context from onCreate
 * until onDestroy.
 */
public class FuzzModule {

    private Context mContext;

    /**
     * The host this module was created with, or null before onCreate and after onDestroy.
     */
    public Context getContext() {
        return mContext;
    }

    public void onCreate(Context context, Bundle savedInstanceState) {
        // Kept until onDestroy. getContext and isVisible read it.
        mContext = context;
    }

    /**
     * Empty hooks. A subclass overrides the ones it needs.
     */
    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * The menu type is left open so a module works with either menu class.
     */
    public <MENU> void onCreateOptionsMenu(MENU menu) {
    }

    /**
     * @return true when the module handled the item
     */
    public <MENUITEM> boolean onOptionsItemSelected(MENUITEM item) {
        // By default the item is not handled.
        return false;
    }

    /**
     * True while the module is attached to its host.
     */
    public boolean isVisible() {
        // Reflects attachment between onCreate and onDestroy, not whether the host is on screen.
        return mContext != null;
    }

    public void onDestroy(Context context) {
        // Drops the host so the module does not hold a destroyed activity.
        mContext = null;
    }
}
