package com.lorretor.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorretor.android.device.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * View utilities
 * 
 */
public class ViewUtils {
    // Observer registered by fillLinearLayout for each adapter, so a later call can replace it
    private static final Map<BaseAdapter, DataSetObserver> sLinearLayoutObservers = new WeakHashMap<BaseAdapter, DataSetObserver>();

    /**
     * Takes in an object that can either be an Activity, Fragment, or View and returns a View of that object.
     * 
     * @param container
     *            The object to retrieve a view from
     * @return
     */
    public static View getParentView(Object container) {
        View parentView = null;

        if (container instanceof View) {
            parentView = (View)container;
        } else if (container instanceof Activity) {
            // For an Activity, the search root is the whole window decor, so lookups can find
            // views outside the content layout.
            parentView = ((Activity)container).getWindow().getDecorView();
        } else if (container instanceof Fragment) {
            // Returns null until the fragment has created its view. The callers below check for
            // that and then do nothing.
            parentView = ((Fragment)container).getView();
        } else if (DeviceInfo.isAboveOrEqualToApiLevel(11) && container instanceof android.app.Fragment) {
            parentView = ((android.app.Fragment)container).getView();
        } else {
            // Callers pass a non-null container, so any other type reaches this point and throws.
            throw new IllegalArgumentException("Object passed in ViewUtils method was not an instance of Activity, Fragment, or View");
        }

        return parentView;
    }

    /**
     * Allows setting the visibility of many views at the same time, given the supplied container
     * 
     * @param container
     *            either a View, Activity, or Fragment
     * @param visibility
     *            View.GONE/INVISIBLE/VISIBLE
     * @param view1
     *            R.id of a view
     * @param otherViews
     *            unlimited amount of other views
     */
    public static void setViewVisibility(Object container, int visibility, int view1, int... otherViews) {
        if (container != null) {
            View view = getParentView(container);

            if (view != null) {
                // An id that is missing from the hierarchy is skipped silently.
                View v = view.findViewById(view1);
                if (v != null) v.setVisibility(visibility);

                for (int viewId : otherViews) {
                    v = view.findViewById(viewId);
                    if (v != null) v.setVisibility(visibility);
                }
            }
        }
    }

    public static void setViewVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void startViewAnimation(Object container, AnimationListener listener, int anim, int view) {
        if (container != null) {
            View v = getParentView(container);
            if (v != null) {
                v = v.findViewById(view);
                // If the id is not found, v is null, and the overload does nothing.
                startViewAnimation(v, listener, anim);
            }
        }
    }

    public static void startViewAnimation(Object container, int anim, int view) {
        startViewAnimation(container, null, anim, view);
    }

    public static void startViewAnimation(View view, int anim) {
        startViewAnimation(view, null, anim);
    }

    public static void startViewAnimation(View view, AnimationListener listener, int anim) {
        if (view != null) {
            Animation a = AnimationUtils.loadAnimation(view.getContext(), anim);
            if (listener != null) a.setAnimationListener(listener);
            view.startAnimation(a);
        }
    }

    /**
     * Swaps the visibility between the two views specified
     * 
     * @param swap1
     * @param swap2
     */
    public static void swapViewVisibility(final View swap1, final View swap2) {
        // Both views must be non-null. The container overload passes findViewById results as they
        // are, so an id that is missing throws here.
        final int visibility = swap1.getVisibility();
        swap1.setVisibility(swap2.getVisibility());
        swap2.setVisibility(visibility);
    }

    /**
     * Swaps the visibility between the two views in the container specified
     * 
     * @param container
     * @param swap1
     * @param swap2
     */
    public static void swapViewVisibility(Object container, int swap1, int swap2) {
        if (container != null) {
            final View v = getParentView(container);
            if (v != null) {
                swapViewVisibility(v.findViewById(swap1), v.findViewById(swap2));
            }
        }
    }

    /**
     * Allows setting the visibilities of many views to invisible
     * 
     * @param views
     */
    public static void setViewsInvisible(View... views) {
        ViewUtils.setViewVisibility(View.INVISIBLE, views);
    }

    /**
     * Allows setting the visibilities of many views to invisible, given a specified container (ie Fragment or Activity)
     * 
     * @param container
     *            either a View, Activity, or Fragment
     * @param view1
     *            R.id of a view
     * @param otherViews
     *            unlimited amount of other views
     */
    public static void setViewsInvisible(Object container, int view1, int... otherViews) {
        ViewUtils.setViewVisibility(container, View.INVISIBLE, view1, otherViews);
    }

    /**
     * Allows setting the visibilities of many views to visible
     * 
     * @param views
     */
    public static void setViewsVisible(View... views) {
        ViewUtils.setViewVisibility(View.VISIBLE, views);
    }

    /**
     * Allows setting the visibilities of many views to visible, given a specified container (ie Fragment or Activity)
     * 
     * @param container
     *            either a View, Activity, or Fragment
     * @param view1
     *            the R.id of a view
     * @param otherViews
     *            unlimited amount of other views
     */
    public static void setViewsVisible(Object container, int view1, int... otherViews) {
        ViewUtils.setViewVisibility(container, View.VISIBLE, view1, otherViews);
    }

    /**
     * Allows setting the visibilities of many views to Gone
     * 
     * @param views
     */
    public static void setViewsGone(View... views) {
        ViewUtils.setViewVisibility(View.GONE, views);
    }

    /**
     * Allows setting the visibilities of many views to Gone, given a specified container (ie Fragment or Activity)
     * 
     * @param container
     *            either a View, Activity, or Fragment
     * @param view1
     *            the R.id of a view
     * @param otherViews
     *            unlimited amount of other views
     */
    public static void setViewsGone(Object container, int view1, int... otherViews) {
        ViewUtils.setViewVisibility(container, View.GONE, view1, otherViews);
    }

    /**
     * Allows setting the visibilities of many views to either visible or gone based on the isVisible boolean
     * 
     * @param container
     * @param isVisible
     *            Visible if true, gone if false
     * @param view1
     *            the R.id of a view
     * @param otherViews
     *            R.id's of other views
     */
    public static void setViewVisibilityWithCondition(Object container, boolean isVisible, int view1, int... otherViews) {
        setViewVisibility(container, isVisible ? View.VISIBLE : View.GONE, view1, otherViews);
    }

    /**
     * Allows setting the visibilities of many views to either visible or gone based on the isVisible boolean
     * 
     * @param isVisible
     *            Visible if true, gone if false
     * @param views
     *            Array of views who's visibility will be set
     */
    public static void setViewVisibilityWithCondition(boolean isVisible, View... views) {
        ViewUtils.setViewVisibility(isVisible ? View.VISIBLE : View.GONE, views);
    }

    /**
     * Allows setting the onClickListeners of many views to one OnClickListener, given the container specified
     * 
     * @param container
     *            either a View, Activity, or Fragment
     * @param listener
     *            the onClickListener
     * @param view1
     *            the R.id
     * @param otherViews
     *            R.id's of various other views
     */
    public static void setViewOnClickListeners(Object container, OnClickListener listener, int view1, int... otherViews) {
        if (container != null) {
            final View view = getParentView(container);
            if (view != null) {
                View v = view.findViewById(view1);
                if (v != null) v.setOnClickListener(listener);
                for (int viewId : otherViews) {
                    v = view.findViewById(viewId);
                    if (v != null) v.setOnClickListener(listener);
                }
            }
        }
    }

    /**
     * Allows setting the onClickListeners of many views to one OnClickListener
     * 
     * @param listener
     *            the onClickListener
     * @param views
     *            various views
     */
    public static void setViewOnClickListeners(OnClickListener listener, View... views) {
        for (View v : views) {
            if (v != null) v.setOnClickListener(listener);
        }
    }

    /**
     * Sets margins on this view.
     * 
     * @param layout
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public static void adjustLayoutMargins(View layout, int left, int top, int right, int bottom) {
        if (layout != null) {
            try {
                MarginLayoutParams params = ((MarginLayoutParams)layout.getLayoutParams());
                params.setMargins(left, top, right, bottom);
                layout.setLayoutParams(params);
            } catch (Throwable t) {
                // Both a null result and a non-margin result from getLayoutParams end up here. The
                // original exception is discarded.
                throw new AssertionError("This view doesn't contain a margin layout");
            }
        }
    }

    /**
     * Sets margins on a child view. This takes in the parentView along with the int id of the child view rather than
     * requireing u to have a reference to the view
     * 
     * @param parentView
     * @param layoutId
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public static void adjustLayoutMargins(View parentView, int layoutId, int left, int top, int right, int bottom) {
        if (parentView != null) {
            adjustLayoutMargins(parentView.findViewById(layoutId), left, top, right, bottom);
        }
    }

    /**
     * Workarounds for setting transparency on android versions lower than HoneyComb
     */
    @SuppressLint("NewApi")
    public static void setViewAlpha(float value, View view) {
        if (DeviceInfo.isAboveOrEqualToApiLevel(11)) {
            view.setAlpha(value);
        } else {
            // Below API 11 the alpha is applied by an animation that persists after it ends.
            // Calling clearAnimation or starting another animation on this view will reset it.
            AlphaAnimation alpha = new AlphaAnimation(value, value);
            alpha.setDuration(0); // Make animation instant
            alpha.setFillAfter(true); // Tell it to persist after the animation ends
            view.startAnimation(alpha);
        }
    }

    /**
     * Retrieves the number of views that fit into a view container. 
     * 
     * @param container
     * @return
     */
    public static int getNumberThatFits(ViewGroup container, int minCount, int itemWidth, int maxCount) {
    	// Integer width over itemWidth, rounded down. For example, a width of 1000 with items 300
    	// wide gives 3. A width of 0 before measure gives 0, which is then raised to minCount.
    	int itemsThatFit = (int)Math.floor(container.getMeasuredWidth() / (double)itemWidth);
    	// The cap applies only when maxCount exceeds minCount. If maxCount < minCount, the result
    	// can be above maxCount.
    	if(itemsThatFit > maxCount && itemsThatFit > minCount) {
    		itemsThatFit = maxCount;
    	} else if(itemsThatFit < minCount) {
    		itemsThatFit = minCount;
    	}
    	return itemsThatFit;
    }
    
    /**
     * Sets the text of the textview from the specified String to the parent view given.
     * @param parentView
     * @param viewId
     * @param stringToSet
     */
    public static void setText(View parentView, int viewId, CharSequence stringToSet) {
    	if(stringToSet != null && parentView != null) {
    		// Throws ClassCastException if the id refers to a view that is not a TextView. A null
    		// CharSequence leaves the existing text unchanged.
    		TextView textView = (TextView) parentView.findViewById(viewId);
    		if(textView != null) {
    			textView.setText(stringToSet);
    		}
    	}
    }
    
    /**
     * Sets the text of the textview from the specified string resource to the parent view given.
     * @param parentView
     * @param viewId
     * @param stringResId
     */
    public static void setText(View parentView, int viewId, int stringResId) {
    	if(parentView != null) {
    		TextView textView = (TextView) parentView.findViewById(viewId);
    		if(textView != null) {
    			textView.setText(stringResId);
    		}
    	}
    }
    
    /**
     * Sets checked for the CompoundButton
     * @param isChecked
     * @param buttons
     */
    public static void setChecked(boolean isChecked, CompoundButton ... buttons) {
    	for(CompoundButton button : buttons) {
    		if(button != null) {
    			button.setChecked(isChecked);
    		}
    	}
    }
    
    /**
     * Sets checked for the given compound buttons if you pass in the object (Activity, Fragment, etc..)
     * @param container
     * @param isChecked
     * @param buttonIds
     */
    public static void setChecked(Object container, boolean isChecked, int ... buttonIds) {
    	if(container != null) {
    		View view = getParentView(container);
    		if(view != null) {
    			for(int buttonId : buttonIds) {
    				View possibleButton = view.findViewById(buttonId);
    				if(possibleButton != null && possibleButton instanceof CompoundButton) {
    					((CompoundButton) possibleButton).setChecked(isChecked);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Fills a linear layout with the adapter passed in
     * @param linearLayout
     * @param baseAdapter
     * @param params
     */
    public static void fillLinearLayout(final LinearLayout linearLayout, final BaseAdapter baseAdapter, final LinearLayout.LayoutParams params) {
    	// Throws only when the NullUtils check on the pair fails. A null params is not checked and
    	// fails later, in addView.
    	if(NullUtils.objectNull(linearLayout, baseAdapter)) {
    		throw new RuntimeException("Both the linearLayout and baseAdapter were null when filling the linear layout");
    	} 
    	
    	fillLinearLayoutInternal(linearLayout, baseAdapter, params);
    	
    	// One observer is kept per adapter. Calling this again with the same adapter replaces the
    	// previous observer, so only the latest layout is rebuilt on changes.
    	final WeakReference<BaseAdapter> adapterRef = new WeakReference<BaseAdapter>(baseAdapter);
    	DataSetObserver observer = new DataSetObserver(){
    		@Override
    		public void onChanged() {
    			super.onChanged();
    			BaseAdapter adapter = adapterRef.get();
    			if(adapter != null) {
    				fillLinearLayoutInternal(linearLayout, adapter, params);
    			}
    		}
    	};
    	DataSetObserver previous = sLinearLayoutObservers.put(baseAdapter, observer);
    	if(previous != null) {
    		baseAdapter.unregisterDataSetObserver(previous);
    	}
    	baseAdapter.registerDataSetObserver(observer);
    }
    
    /**
     * Should only called from within fillLinearLayouts publicly exposed method
     * @param linearLayout
     * @param baseAdapter
     * @param params
     */
    private static void fillLinearLayoutInternal(LinearLayout linearLayout, BaseAdapter baseAdapter, LinearLayout.LayoutParams params) {
    	linearLayout.removeAllViews();
    	// Every view is inflated fresh with no convertView. The shared params object is set to
    	// weight 1, so every child gets equal weight.
    	for(int i = 0; i < baseAdapter.getCount(); i++) {
        	params.weight = 1f;
        	linearLayout.addView(baseAdapter.getView(i, null, linearLayout), params);
        }
    }
    
    /**
     * @return new ViewGroup.LayoutParams with both wrap_content
     */
    public static ViewGroup.LayoutParams newWrapContent() {
    	return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * @return new ViewGroup.LayoutParams with both match_parent
     */
    public static ViewGroup.LayoutParams newMatchParent() {
    	return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
    /**
     * @return new ViewGroup.LayoutParams with match_parent width and wrap_content height
     */
    public static ViewGroup.LayoutParams newMatchWrap() {
    	return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * @return new ViewGroup.LayoutParams with wrap_content width and match_parent height
     */
    public static ViewGroup.LayoutParams newWrapMatch() {
    	return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static ViewGroup.LayoutParams newLayoutParams(int desiredWidth, int desiredHeight) {
        // Positive values are converted through the screen size; others are used as they are
        if(desiredWidth > 0) {
            desiredWidth = DeviceInfo.getScreenWidth(desiredWidth);
        }

        if(desiredHeight > 0) {
            desiredHeight = DeviceInfo.getScreenHeight(desiredHeight);
        }

        return new ViewGroup.LayoutParams(desiredWidth, desiredHeight);
    }
    
    /**
     * Ellipsizes either the end, middle, start of the string dependent on the TruncateAt parameter passed in
     * @param textView
     * @param lines
     * @param flag
     */
    public static void ellipsizeText(final TextView textView, final int lines, final TruncateAt flag) {
    	if(textView == null || lines == 0) {
    		return;
    	}
    	
    	textView.setEllipsize(flag);
    	textView.setMaxLines(lines);
    	
    	// Deferred with post, so getWidth() reflects the laid-out size. Before layout it is 0.
    	textView.post(new Runnable(){
    	    @Override
    	    public void run() {
    	            // Treats the text as one long line spread over the given number of lines. For
    	            // example, width 200 with 2 lines allows 400px of text.
    	            float textWidthToDisplay = textView.getWidth() * lines; 
    	            TextPaint textPaint = textView.getPaint();
    	            // The text is replaced with a plain String, so spans are lost. Blank text, or
    	            // the text "null", becomes "".
    	            String textStringToEllipsize = StringUtils.stringNotNullOrEmpty(String.valueOf(textView.getText())) ? textView.getText().toString() : "";
    	            textView.setText(TextUtils.ellipsize(textStringToEllipsize, textPaint, textWidthToDisplay, flag));
    	      }
    	 });
    }
    
    /**
     * Ellipsizes the end of the string if possible
     * @param textView
     * @param lines
     */
    public static void ellipsizeText(TextView textView, int lines) {
    	ellipsizeText(textView, lines, TruncateAt.END);
    }

    /**
     * Sets each of the given views to visible or gone depending on isVisible
     *
     * @param obj
     * @param isVisible
     * @param ids
     */
    public static void setVisibleOrGone(Object obj, boolean isVisible, int... ids) {
        if(isVisible) {
            for(int id: ids) {
                setViewsVisible(obj, id);
            }
        } else {
            for(int id: ids) {
                setViewsGone(obj, id);
            }
        }
    }
}
