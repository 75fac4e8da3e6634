/*
 * Keeps one stack of saved fragment states per navigation tab, keyed by tab titles from a typed
 * array resource, and tracks the current tab and the fragment last requested. goToFragment pushes
 * onto the current tab's stack, switchContent clears the fragment manager's back stack and shows
 * the top or the root of the stack, and onBackPressed pops. Subclasses supply replaceContent and
 * replaceFragment, which are called once a fragment has been chosen. The stacks and
 * current-fragment fields go into the saved instance state and are rebuilt in onCreate, which has
 * to run first because most methods use mActivity and mStacks.
 */
package com.lorretor.android.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lorretor.android.module.FuzzModule;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.ListUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

/**
 * Stores a stack of layered fragments for each tab. <p> addFragment pushes onto the current tab's stack <p>
 * removeLastFragment removes the last item
 * 
 */
public abstract class SaveNavigationModule extends FuzzModule implements BackstackHandler {
    private FragmentActivity mActivity;

    protected HashMap<String, Stack<SaveFragmentState>> mStacks;

    protected String mCurrentTab;

    // Save fragment name and information
    private Class mCurrentFragmentClass;

    private String mCurrentFragmentName;

    private Bundle mCurrentBundle;

    /**
     * Initialize data structures
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Context context, Bundle savedInstanceState) {
        super.onCreate(context, savedInstanceState);
        mActivity = (FragmentActivity)context;

        // The intent must carry "nav_titles" as the resource id of a typed array; each entry's
        // string becomes a tab key.
        TypedArray tabs = context.getResources().obtainTypedArray(mActivity.getIntent().getIntExtra("nav_titles", -1));

        mStacks = new HashMap<String, Stack<SaveFragmentState>>();
        if (savedInstanceState == null) {
            for (int i = 0; i < tabs.length(); i++) {
                String key = tabs.getString(i);
                mStacks.put(key, new Stack<SaveFragmentState>());
            }
            // set the current tab
            int initTab = mActivity.getIntent().getIntExtra("nav_tab", 0);
            // "nav_tab" is an index into that array and defaults to the first tab.
            mCurrentTab = tabs.getString(initTab);
        } else {
            // restore stacks
            for (int i = 0; i < tabs.length(); i++) {
                String key = tabs.getString(i);
                Stack<SaveFragmentState> st = new Stack<SaveFragmentState>();
                st = ListUtils.resolveSerializedList(st, (Collection<SaveFragmentState>)savedInstanceState.getSerializable(key));
                mStacks.put(key, st);
            }

            mCurrentTab = savedInstanceState.getString("CurrentTab");
            mCurrentFragmentClass = (Class)savedInstanceState.get("CurrentFragmentClass");
            mCurrentFragmentName = savedInstanceState.getString("CurrentFragmentName");
            mCurrentBundle = savedInstanceState.getBundle("CurrentBundle");

            // Shows the restored top of the current tab's stack, or a new instance if that stack
            // is empty, because toRoot is false.
            switchContent(mCurrentFragmentName, mCurrentFragmentClass, mCurrentBundle, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        for (String key : mStacks.keySet()) {
            // Each stack is stored under its tab title, the same key that onCreate reads back.
            outState.putSerializable(key, mStacks.get(key));
        }
        outState.putString("CurrentTab", mCurrentTab);
        outState.putSerializable("CurrentFragmentClass", mCurrentFragmentClass);
        outState.putString("CurrentFragmentName", mCurrentFragmentName);
        outState.putBundle("CurrentBundle", mCurrentBundle);
        super.onSaveInstanceState(outState);
    }

    /**
     * Catch back button
     */
    @Override
    public boolean onBackPressed() {
        boolean virtualPop = false;

        Stack<SaveFragmentState> bs = mStacks.get(mCurrentTab);
        // With one entry or none, nothing is popped and false is returned, so a tab's root is
        // never removed here.
        if (bs.size() > 1) {
            // The top fragment may consume the back press itself; getFragmentInstance reuses a
            // fragment found by its saved tag or else builds a new one.
            Fragment currentFrag = bs.lastElement().getFragmentInstance(mActivity.getSupportFragmentManager());

            if (currentFrag instanceof BackstackHandler) {
                virtualPop = ((BackstackHandler)currentFrag).onBackPressed();
            }

            if (!virtualPop) {
                bs.pop();
                Fragment f = bs.lastElement().getFragmentInstance(mActivity.getSupportFragmentManager());
                // The previous entry is shown directly only when the fragment manager has no back
                // stack of its own; if it has entries, the saved stack is still popped but false
                // is returned. Example: stack [A, B] with zero back stack entries pops B, shows A
                // and returns true.
                if (mActivity.getSupportFragmentManager().getBackStackEntryCount() == 0 && bs.size() > 0) {
                    replaceFragment(f, false, f.getTag());
                    virtualPop = true;
                }
            }
        }

        return virtualPop;
    }

    public void putStack(String key) {
        mStacks.put(key, new Stack<SaveFragmentState>());
    }

    @Override
    public <MENUITEM> boolean onOptionsItemSelected(MENUITEM item) {
        // True when either the fragment manager or the current tab's stack holds any entry; the
        // item itself is not examined.
        boolean result = mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0 || mStacks.get(mCurrentTab).size() > 0;

        return result;
    }

    public void setInitialFragment(Fragment fragment) {
        if (mStacks == null) {
            mStacks = new HashMap<String, Stack<SaveFragmentState>>();
        }
        if (mStacks.get(mCurrentTab) == null) {
            mStacks.put(mCurrentTab, new Stack<SaveFragmentState>());
        }
        // Seeds the stack only when it is empty, so repeated calls leave a single initial entry.
        if (mStacks.get(mCurrentTab).size() == 0) {
            mStacks.get(mCurrentTab).add(new SaveFragmentState(fragment));
        }
    }

    /**
     * Add to Stack
     */
    public void addFragment(Fragment fragment) {
        mStacks.get(mCurrentTab).push(new SaveFragmentState(fragment));
    }

    public void removeLastFragment() {
        // Stack.remove(Object) drops the first equal entry, and SaveFragmentState uses identity
        // equality, so this removes the top unless the same object also sits lower. An empty stack
        // makes lastElement throw NoSuchElementException.
        mStacks.get(mCurrentTab).remove(mStacks.get(mCurrentTab).lastElement());
    }

    public boolean setCurrentTab(String tab) {
        // Returns true if the tab was already current and false after switching; the tab should be
        // a key of mStacks, because the stack getters dereference its entry.
        if (mCurrentTab.equals(tab)) {
            return true;
        }

        mCurrentTab = tab;

        return false;
    }

    public abstract void replaceContent(Fragment fragment, String tag);

    public abstract void replaceFragment(Fragment fragment, boolean toStack, String tag);

    public Stack<SaveFragmentState> getCurrentStack() {
        return mStacks.get(mCurrentTab);
    }

    public int getCurrentStackSize() {
        return mStacks.get(mCurrentTab).size();
    }

    public void clearStack(String tabName) {
        mStacks.get(tabName).clear();
    }

    public void goToFragment(String fragmentName, Class fragmentClass, Bundle fragmentBundle, boolean toStack) {
        goToFragment(fragmentName, fragmentClass, fragmentBundle, toStack, false);
    }

    public void goToFragment(String fragmentName, Class fragmentClass, Bundle fragmentBundle) {
        goToFragment(fragmentName, fragmentClass, fragmentBundle, false);
    }

    public void goToFragment(String fragmentName, Class fragmentClass, Bundle fragmentBundle, boolean toStack, boolean skipStack) {
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(fragmentName);
        // Nothing happens if a fragment with this tag is visible; otherwise a new instance is
        // always created, even if an invisible one with the tag exists.
        if (fragment == null || !fragment.isVisible()) {
            // Any Throwable is caught and discarded without logging, so a failure after the stack
            // push leaves that entry in place.
            try {
                fragment = (Fragment)ClassUtil.getPackageClassInstance(fragmentClass);
                if (fragmentBundle != null) {
                    // The tag is kept in the arguments so getFragmentInstance and switchContent
                    // can find the fragment later; a null bundle keeps no tag.
                    fragmentBundle.putString("FragmentName", fragmentName);
                    fragment.setArguments(fragmentBundle);
                }
                if (!skipStack) {
                    mStacks.get(mCurrentTab).add(new SaveFragmentState(fragment));
                }
                mCurrentFragmentName = fragmentName;
                mCurrentFragmentClass = fragmentClass;
                mCurrentBundle = fragmentBundle;
                replaceFragment(fragment, toStack, fragmentName);
            } catch (Throwable t) {}
        }
    }

    /**
     * Switches the current fragment
     * 
     * @param fragmentName
     * @param fragmentClass
     * @param fragmentBundle
     * @param toRoot
     */
    public void switchContent(String fragmentName, Class fragmentClass, Bundle fragmentBundle, boolean toRoot) {
        String tag;

        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(fragmentName);
        if (fragment == null || !fragment.isVisible()) {
            mActivity.getSupportFragmentManager();
            try {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry of the fragment
                // manager's back stack.
                mActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                Stack<SaveFragmentState> stack = mStacks.get(mCurrentTab);
                // The fragment is chosen in this order: a missing tab throws, which is caught and
                // logged below; an empty stack builds a new fragmentClass instance; toRoot takes
                // the bottom entry; otherwise the top entry is used.
                if (stack == null) {
                    throw new IllegalStateException("Tab " + mCurrentTab + " not found for: " + fragmentClass);
                } else if (stack.size() == 0) {
                    fragment = (Fragment)ClassUtil.getPackageClassInstance(fragmentClass);
                } else if (toRoot) {
                    fragment = stack.get(0).getFragmentInstance(mActivity.getSupportFragmentManager());
                } else {
                    fragment = stack.lastElement().getFragmentInstance(mActivity.getSupportFragmentManager());
                }

                // Showing the top keeps its saved arguments and its "FragmentName" tag; a new or
                // root fragment instead gets fragmentBundle, tagged with fragmentName.
                if (stack.size() > 0 && !toRoot) {
                    Bundle bundle = stack.lastElement().getBundle();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }

                    if (bundle.containsKey("FragmentName")) {
                        tag = bundle.getString("FragmentName");
                    } else {
                        tag = fragmentName;
                    }
                    fragment.setArguments(bundle);
                } else {
                    tag = fragmentName;
                    if (fragmentBundle == null) {
                        fragmentBundle = new Bundle();
                    }

                    fragmentBundle.putString("FragmentName", fragmentName);
                    fragment.setArguments(fragmentBundle);
                }

                // Only an empty stack or a switch to the root changes the stack: toRoot clears it
                // and pushes the root state, so [A, B, C] becomes [A]. Showing the top leaves the
                // stack as it was.
                if (stack.size() == 0) {
                    stack.add(new SaveFragmentState(fragment));
                } else if (toRoot) {
                    stack.clear();
                    stack.push(new SaveFragmentState(fragment));
                }

                // These fields record the request rather than the fragment taken from the stack,
                // and they are what onSaveInstanceState writes.
                mCurrentFragmentName = fragmentName;
                mCurrentFragmentClass = fragmentClass;
                mCurrentBundle = fragmentBundle;

                replaceContent(fragment, tag);
            } catch (Throwable t) {
                FZLog.throwable("SaveNavigationModule", t);
            }
        }
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        // Once this runs, the methods that use mActivity must not be called again.
        mActivity = null;
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}
