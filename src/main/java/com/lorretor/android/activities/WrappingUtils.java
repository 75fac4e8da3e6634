/*
 * Lets callers drive fragments without knowing whether the activity uses support-library or
 * platform fragments. The two private helpers choose the support manager or transaction when the
 * activity is a FragmentActivity, choose the platform one on Honeycomb or later, and throw
 * otherwise. The public methods test the returned Object with instanceof and cast the caller's
 * fragment to the matching Fragment type. Each transaction method follows the same order: begin a
 * transaction, optionally set animations, add, replace or remove, optionally push a back-stack
 * entry named by the tag, then commit. All members are static and hold no state between calls.
 */
package com.lorretor.android.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorretor.android.device.DeviceInfo;

public class WrappingUtils {

    /**
     * The name and flags go straight to FragmentManager.popBackStack, which is asynchronous, so
     * the stack has not changed yet when this returns.
     */
    public static void popBackStack(Activity activity, String name, int flags) {
        Object fm = getFragmentManager(activity);
        // getFragmentManager returns one of the two manager types or throws, so the final else
        // only runs if it returns neither, for example null.
        if(fm instanceof  FragmentManager){
            ((FragmentManager) fm).popBackStack(name, flags);
        } else if (fm instanceof android.app.FragmentManager) {
            ((android.app.FragmentManager) fm).popBackStack(name, flags);
        } else {
            throw new IllegalArgumentException("Somehow the fragment manager is not a FragmentManager of type support or regular.");
        }
    }

    /**
     * The fragment must be a support or platform Fragment. A null fragment fails both checks and
     * then throws NullPointerException while the message is built from fragment.getClass().
     */
    public static void setFragmentArguments(Object fragment, Bundle args) {
        if (fragment instanceof Fragment) {
            ((Fragment) fragment).setArguments(args);
        } else if (fragment instanceof android.app.Fragment) {
            ((android.app.Fragment) fragment).setArguments(args);
        } else {
            throw new IllegalArgumentException("Class of type: " + fragment.getClass() + " is not of type " + Fragment.class + " or of type: Fragment");
        }
    }

    /**
     * Returns the fragment as Object, so the caller casts it to the right Fragment type. The
     * result is null when no fragment has this tag.
     */
    public static Object findFragmentByTag(Activity activity, String tag) {
        Object fm = getFragmentManager(activity);
        if(fm instanceof  FragmentManager){
            return ((FragmentManager) fm).findFragmentByTag(tag);
        } else if (fm instanceof android.app.FragmentManager) {
            return ((android.app.FragmentManager) fm).findFragmentByTag(tag);
        } else {
            throw new IllegalArgumentException("Somehow the fragment manager is not a FragmentManager of type support or regular.");
        }
    }

    /**
     * The FragmentActivity check runs first, so a FragmentActivity on API 21 still gets the
     * support manager. A plain Activity on API 21 gets the platform manager, and a plain Activity
     * below API 11 gets an IllegalStateException.
     */
    private static Object getFragmentManager(Activity activity) {
        if (activity instanceof FragmentActivity) {
            return ((FragmentActivity) activity).getSupportFragmentManager();
        } else if (DeviceInfo.isAboveOrEqualToApiLevel(Build.VERSION_CODES.HONEYCOMB)){
            return activity.getFragmentManager();
        } else {
            throw new IllegalStateException("Activity must be of type FragmentActivity or be above or equal to API level " + Build.VERSION_CODES.HONEYCOMB);
        }
    }

    /**
     * Uses the same selection order as getFragmentManager and starts a new, uncommitted
     * transaction on each call, so the caller must commit it.
     */
    private static Object getFragmentTransaction(Activity activity) {
        if (activity instanceof FragmentActivity) {
            return ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
        } else if (DeviceInfo.isAboveOrEqualToApiLevel(Build.VERSION_CODES.HONEYCOMB)) {
            return activity.getFragmentManager().beginTransaction();
        } else {
            throw new IllegalStateException("Activity must be of type FragmentActivity or be above or equal to API level " + Build.VERSION_CODES.HONEYCOMB);
        }
    }

    /**
     * A null activity makes this a silent no-op. The fragment must match the chosen manager type,
     * or the cast throws ClassCastException.
     */
    public static void replaceFragment(Activity activity, Object fragment, boolean addToBackStack, int containerId, String tag,
                                       int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        if (activity == null) {
            return;
        }
        Object fragmentTransaction = getFragmentTransaction(activity);
        if (fragmentTransaction instanceof FragmentTransaction) {
            FragmentTransaction ft = (FragmentTransaction) fragmentTransaction;
            // Custom animations affect only the operations added after them, so this call has to
            // come before replace.
            ft.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
            ft.replace(containerId, (Fragment) fragment, tag);
            if (addToBackStack) {
                // The tag names both the fragment and its back-stack entry, so popBackStack(tag,
                // flags) can later return to this state.
                ft.addToBackStack(tag);
            }
            ft.commit();
        } else if(fragmentTransaction instanceof android.app.FragmentTransaction){
            android.app.FragmentTransaction ft = (android.app.FragmentTransaction) fragmentTransaction;
            ft.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
            ft.replace(containerId, (android.app.Fragment) fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        }
    }

    /**
     * Same as the animated overload, but without setCustomAnimations, so the default transitions
     * apply.
     */
    public static void replaceFragment(Activity activity, Object fragment, boolean addToBackStack, int containerId, String tag) {
        if (activity == null) {
            return;
        }
        Object fragmentTransaction = getFragmentTransaction(activity);
        if (fragmentTransaction instanceof FragmentTransaction) {
            FragmentTransaction ft = (FragmentTransaction) fragmentTransaction;
            ft.replace(containerId, (Fragment) fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        } else if(fragmentTransaction instanceof  android.app.FragmentTransaction){
            android.app.FragmentTransaction ft = (android.app.FragmentTransaction) fragmentTransaction;
            ft.replace(containerId, (android.app.Fragment) fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        }
    }

    /**
     * Empties the whole back stack before replacing, so the new fragment becomes the root of the
     * navigation history.
     */
    public static void clearStackAndReplaceFragment(Activity activity, Object fragment, boolean addToBackStack, int containerId, String tag) {
        if (activity == null) {
            return;
        }
        // Repeats getFragmentManager's first check, so each cast matches the manager that
        // getFragmentManager will return.
        if(activity instanceof FragmentActivity){
            FragmentManager fm = (FragmentManager)getFragmentManager(activity);
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry. The
            // immediate variant finishes this before the replace transaction below is built.
            fm.popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            android.app.FragmentManager fm = (android.app.FragmentManager)getFragmentManager(activity);
            fm.popBackStackImmediate(null,android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Object fragmentTransaction = getFragmentTransaction(activity);
        if (fragmentTransaction instanceof FragmentTransaction) {
            FragmentTransaction ft = (FragmentTransaction) fragmentTransaction;
            ft.replace(containerId, (Fragment) fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        } else if(fragmentTransaction instanceof  android.app.FragmentTransaction){
            android.app.FragmentTransaction ft = (android.app.FragmentTransaction) fragmentTransaction;
            ft.replace(containerId, (android.app.Fragment) fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        }
    }

    /**
     * Adds on top of whatever the container holds; the animations are fixed rather than passed in
     * (slides for support fragments, fades for platform fragments).
     */
    public static void addFragment(Activity activity, Object fragment, boolean addToBackStack, int containerId, String tag) {
        if (activity == null) {
            return;
        }
        Object fragmentTransaction = getFragmentTransaction(activity);
        if (fragmentTransaction instanceof FragmentTransaction) {
            FragmentTransaction ft = (FragmentTransaction) fragmentTransaction;
            // The two-argument form sets only enter and exit animations, so popping this entry
            // uses no custom animation.
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            ft.add(containerId, (Fragment) fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        } else if(fragmentTransaction instanceof  android.app.FragmentTransaction){
            android.app.FragmentTransaction ft = (android.app.FragmentTransaction) fragmentTransaction;
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.add(containerId, (android.app.Fragment) fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        }
    }

    /**
     * Removes the fragment without recording the removal on the back stack.
     */
    public static void removeFragment(Activity activity, Object fragment, boolean back) {
        if (activity == null) {
            return;
        }
        Object fragmentTransaction = getFragmentTransaction(activity);
        if (fragmentTransaction instanceof FragmentTransaction) {
            FragmentTransaction ft = (FragmentTransaction) fragmentTransaction;
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            ft.remove((Fragment) fragment);
            // popBackStack is requested before commit, so the pop is queued ahead of the removal
            // and runs first.
            if(back) {
                ((FragmentManager)getFragmentManager(activity)).popBackStack();
            }
            ft.commit();
        } else if(fragmentTransaction instanceof  android.app.FragmentTransaction){
            android.app.FragmentTransaction ft = (android.app.FragmentTransaction) fragmentTransaction;
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.remove((android.app.Fragment) fragment);
            if(back) {
                ((android.app.FragmentManager)getFragmentManager(activity)).popBackStack();
            }
            ft.commit();
        }
    }

    /**
     * Uses the same order as getFragmentManager: support invalidation for a FragmentActivity,
     * platform invalidation on Honeycomb or later, otherwise IllegalStateException.
     */
    public static void invalidateOptionsMenu(Activity activity) {
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).supportInvalidateOptionsMenu();
        } else if (DeviceInfo.isAboveOrEqualToApiLevel(Build.VERSION_CODES.HONEYCOMB)) {
            activity.invalidateOptionsMenu();
        } else {
            throw new IllegalStateException("Attempted to invalidate optionsmenu in a non-support fragmentactivity or native activity of api larger than " + Build.VERSION_CODES.HONEYCOMB );
        }
    }
}
