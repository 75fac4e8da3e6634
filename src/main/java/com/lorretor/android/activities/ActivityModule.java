package com.lorretor.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lorretor.android.activitymodule.R;
import com.lorretor.android.module.FuzzModule;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;

/**
 * Convenience class for catching backstack events, provide boilerplate, more legible functionality, animation packages, etc.
 * 
 */
public class ActivityModule extends FuzzModule {

    /**
     * If true, we disable layered window transition animations
     */
    public static boolean DISABLE_ANIMATION = false;

    public static final String INTENT_LAYOUT_TO_LOAD = "layout_load";

    public static final String INTENT_FRAGMENT_TO_LOAD = "fragment_load";

    public static final String INTENT_FRAGMENT_EXTRAS = "fragment_extras";

    public static final String INTENT_MENU_FRAGMENT_LOAD = "menu_fragment_load";

    public static final String INTENT_LEFT_PANE_TAG = "lpt";

    public static final String INTENT_MENU_FRAGMENT_EXTRAS = "menu_fragment_extras";

    /**
     * Key for Intent request to set the activities background <p/> - integer color
     */
    public static final String INTENT_BACKGROUND_COLOR = "$bgc";

    public static final String INTENT_FRAGMENT_TAG = "$tag";

    private static final String TAG = "ActivityModule";

    private int MAIN_LAYOUT = R.layout.rootlayer;

    Handler mHandler = new Handler();

    public ActivityModule() {}

    /**
     * You can set this to generate a new base layout. Instead of inflating the default in setContentView
     * onCreate
     * 
     * @param layoutId
     */
    public void setMainLayout(int layoutId) {
        MAIN_LAYOUT = layoutId;
    }

    @Override
    public void onCreate(Context context, Bundle savedInstanceState) {
        super.onCreate(context, savedInstanceState);

        Activity act = (Activity)getContext();
        // allows oGL (transparent areas) to draw
        act.getWindow().setFormat(PixelFormat.RGBA_8888);

        // An explicit layout extra wins over a fragment extra; in that case no fragment is loaded
        // from the intent.
        if (act.getIntent().hasExtra(INTENT_LAYOUT_TO_LOAD)) {
            act.setContentView(act.getIntent().getIntExtra(INTENT_LAYOUT_TO_LOAD, MAIN_LAYOUT));
        } else if (act.getIntent().hasExtra(INTENT_FRAGMENT_TO_LOAD)) {
            act.setContentView(MAIN_LAYOUT);
            setupContent(context);
        } else {
            act.setContentView(MAIN_LAYOUT);
        }

        Intent i = act.getIntent();

        if (i.hasExtra(ActivityModule.INTENT_BACKGROUND_COLOR)) {
            View root = act.findViewById(R.id.ContentView);
            if (root != null) {
                // Only applied when the layout contains R.id.ContentView; otherwise the color
                // extra is silently ignored.
                root.setBackgroundColor(i.getIntExtra(ActivityModule.INTENT_BACKGROUND_COLOR, 0));
            }
        }
    }

    protected void setupContent(Context context) {
        // The left pane is only filled when the column layout is active, since only that layout is
        // expected to hold R.id.leftPane.
        if (MAIN_LAYOUT == R.layout.toc) {
            Bundle lpe = null;
            String lp = null;
            String lpt = null;
        	if(((FragmentActivity)getContext()).getIntent().hasExtra(INTENT_MENU_FRAGMENT_LOAD)){
        		try {
                    lp = ((FragmentActivity)getContext()).getIntent().getStringExtra(INTENT_MENU_FRAGMENT_LOAD);
                    lpe = ((FragmentActivity)getContext()).getIntent().getBundleExtra(INTENT_MENU_FRAGMENT_EXTRAS);
                    lpt = ((FragmentActivity)getContext()).getIntent().getStringExtra(INTENT_LEFT_PANE_TAG);

                    // Without an explicit pane tag, the fragment class path doubles as its tag.
                    lpt = (lpt == null ? lp : lpt);
                } catch (Throwable t) {
                    FZLog.throwable(TAG, t);
                    lpt = null;
                }
        	}        	

            // A failure while reading the extras leaves lp null or set, and the pane is only
            // created for a non-empty class path.
            if (StringUtils.stringNotNullOrEmpty(lp)) {
                createFrag(lp, R.id.leftPane, lpt, lpe);
            }
        }

        try {
            FragmentActivity activity = (FragmentActivity)context;

            String fragPath = activity.getIntent().getStringExtra(INTENT_FRAGMENT_TO_LOAD);

            // A missing or unknown class name throws here and is only logged, leaving the content
            // area empty.
            Class c = Class.forName(fragPath);

            // The class path is used as the tag, so a fragment already restored under that tag is
            // not created again.
            if (activity.getSupportFragmentManager().findFragmentByTag(fragPath) == null) {
                Fragment f = (Fragment)c.newInstance();

                if (activity.getIntent().hasExtra(INTENT_FRAGMENT_EXTRAS)) {
                    f.setArguments(activity.getIntent().getBundleExtra(INTENT_FRAGMENT_EXTRAS));
                }

                // Clears the whole back stack so the intent fragment becomes the root entry.
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                replaceFragment(f, false, R.id.ContentView, fragPath);
            }
        } catch (Throwable t) {
            FZLog.throwable(TAG, t);
        }

    }

    protected void createFrag(String path, int id, String label, Bundle extra) {
        Fragment f = null;

        try {
            Class c = Class.forName(path);
            f = (Fragment)c.newInstance();
        } catch (Throwable t) {
            FZLog.throwable(TAG, t);
        }

        if (f != null) {
            if (extra != null) {
                f.setArguments(extra);
            }

            // Added without back stack and without animation.
            replaceFragment(f, false, id, label, false);
        }
    }

    /**
     * This is a preferred method for adding fragments. This allows fragments to be created from their package
     * paths.
     * 
     * @param classType
     * @param bundle
     * @param tag
     * @param toBackStack
     * @param layoutId
     */
    public void addFragment(Class classType, Bundle bundle, String tag, boolean toBackStack, int layoutId) {
        Activity act = (Activity)getContext();

        Object frag = ClassUtil.getPackageClassInstance(classType);
        // Returns when the activity or the created instance is null.
        if (NullUtils.objectNull(act, frag)) {
            return;
        }
        if (frag == null) {
            return;
        }

        if (bundle != null) {
            WrappingUtils.setFragmentArguments(frag, bundle);
        }

        WrappingUtils.addFragment(act, frag, toBackStack, layoutId, tag);
    }

    /**
     * This is a preferred method for adding fragments. This allows fragments to be created from their package
     * paths.
     * 
     * @param classType
     * @param tag
     * @param toBackStack
     * @param layoutId
     */
    public void addFragment(Class classType, String tag, boolean toBackStack, int layoutId) {
        addFragment(classType, null, tag, toBackStack, layoutId);
    }

    /**
     * Adds a fragment on top of the current layout, using the new layout id as a container.
     * 
     * @param f
     * @param toBackStack
     * @param layoutId
     * @param tag
     */
    public void addFragment(Object f, boolean toBackStack, int layoutId, String tag) {
        Activity act = (Activity)getContext();
        WrappingUtils.addFragment(act, f, toBackStack, layoutId, tag);
    }

    /**
     * This is a preferred method for adding fragments. This allows fragments to be created from their package
     * paths.
     * 
     * @param frag
     * @param bundle
     * @param toBackStack
     * @param layoutId
     * @param tag
     */
    public void replaceFragment(Class frag, Bundle bundle, boolean toBackStack, int layoutId, String tag) {
        Activity act = (Activity)getContext();

        Object fInst = ClassUtil.getPackageClassInstance(frag);
        if (NullUtils.objectNull(act, fInst)) {
            return;
        }
        if (fInst == null) {
            return;
        }

        if (bundle != null) {
            WrappingUtils.setFragmentArguments(fInst, bundle);
        }
        WrappingUtils.replaceFragment(act, fInst, toBackStack, layoutId, tag);

    }

    /**
     * Reset the number of fragments available
     * 
     * @param frag fragment class to instantiate
     * @param bundle fragment bundle
     * @param toBackStack true if you want to put your object on the activity's backstack
     * @param layoutId container layout if you using raw layout containers
     * @param tag unique name for fragment, use in conjunction with findFragmentByTag
     */
    public void clearStackAndReplaceFragment(Class frag, Bundle bundle, boolean toBackStack, int layoutId, String tag) {
        Activity act = (Activity)getContext();

        Object fInst = ClassUtil.getPackageClassInstance(frag);
        if (NullUtils.objectNull(act, fInst)) {
            return;
        }
        if (fInst == null) {
            return;
        }

        if (bundle != null) {
            WrappingUtils.setFragmentArguments(fInst, bundle);
        }

        WrappingUtils.clearStackAndReplaceFragment(act, fInst, toBackStack, layoutId, tag);
    }

    /**
     * Replaces the content with a new instance of the given fragment class
     * 
     * @param frag fragment class to instantiate
     * @param toBackStack
     * @param layoutId
     * @param tag
     */
    public void replaceFragment(Class frag, boolean toBackStack, int layoutId, String tag) {
        replaceFragment(frag, null, toBackStack, layoutId, tag);
    }

    /**
     * Instead of adding the fragment onto the stack, replace the view
     * 
     * @param f
     * @param toBackStack
     * @param layoutId
     * @param tag
     */
    public void replaceFragment(Object f, boolean toBackStack, int layoutId, String tag) {
        Activity act = (Activity)getContext();

        WrappingUtils.replaceFragment(act, f, toBackStack, layoutId, tag);
    }

    public void goToFragment(String tag) {
        FragmentActivity activity = (FragmentActivity)getContext();
        if (activity != null) {
            // Flag 0 pops down to the named entry but keeps it; an unknown tag pops nothing.
            activity.getSupportFragmentManager().popBackStackImmediate(tag, 0);
        }
    }

    /**
     * Receives a (replacement) new layer that will be used to cover the previous. Does not pop the backstack.
     * 
     * @param f
     * @param toBackStack
     */
    public void phantomReplaceFragment(Fragment f, boolean toBackStack, int layoutId, String tag) {
        FragmentActivity activity = (FragmentActivity)getContext();

        if (activity == null) {
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // If fragment transitions disabled, don't animate
        if (!DISABLE_ANIMATION) {

            // Default animation for phantom
            ft.setCustomAnimations(R.anim.none, R.anim.none, R.anim.slide_in_right, R.anim.slide_out_left);
        }

        ft.replace(layoutId, f, tag);

        if (toBackStack) {
            ft.addToBackStack(tag);
        }

        ft.commit();
    }

    /**
     * Remove fragment and return to the backstack. Basically pops the set fragment.
     * 
     * @param tag
     */
    public void removeFragment(String tag, boolean stateLoss) {
        Activity act = (Activity)getContext();
        if (act == null) {
            return;
        }

        Object f = WrappingUtils.findFragmentByTag(act, tag);
        // A tag with no matching fragment is ignored.
        if (f != null) {
            removeFragment(f, stateLoss);
        }
    }

    /**
     * Replace the current layer for a new layer. Animates using a fade in/out with slide in transition
     * 
     * @param f
     * @param toBackStack
     */
    public void replaceFragmentWithFadeAnimation(Object f, boolean toBackStack, int layoutId, String tag) {
        Activity act = (Activity)getContext();

        if (act instanceof FragmentActivity) {
            WrappingUtils.replaceFragment(act, f, toBackStack, layoutId, tag, android.R.anim.fade_in, android.R.anim.fade_out,
                R.anim.slide_out_left, R.anim.slide_in_right);
        } else {
            // Platform fragments take animator resources only.
            WrappingUtils.replaceFragment(act, f, toBackStack, layoutId, tag, android.R.animator.fade_in, android.R.animator.fade_out, 0, 0);
        }
    }

    public void removeFragment(Object f) {
        removeFragment(f, false);
    }

    /**
     * Call this if want to remove a previous fragment and return to it
     * 
     * @param f
     * @param allowStateLoss
     */
    public void removeFragment(Object f, boolean allowStateLoss) {
        Activity act = (Activity)getContext();

        WrappingUtils.removeFragment(act, f, allowStateLoss);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Only takes effect for later onCreate calls, since the layout is chosen there.
     */
    public void setTOCLayout(boolean isColumnLayout) {

        if (isColumnLayout) {
            MAIN_LAYOUT = R.layout.toc;
        } else {
            MAIN_LAYOUT = R.layout.rootlayer;
        }

    }

    // Receives a (replacement) new layer that will be used to cover the previous. Does not pop the backstack.
    public void replaceFragment(Fragment f, boolean toBackStack, int layoutId, String tag, boolean animate) {
        FragmentActivity activity = (FragmentActivity)getContext();

        if (activity == null) {
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The global switch overrides the animate argument.
        if (animate && !DISABLE_ANIMATION) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }

        ft.replace(layoutId, f, tag);

        if (toBackStack) {
            ft.addToBackStack(tag);
        }

        ft.commit();
    }

    public void replaceFragment(Fragment f, boolean toBackStack, int layoutId, String tag) {
        replaceFragment(f, toBackStack, layoutId, tag, true);
    }

}
