package com.jallafen.android.common.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * App-side view helpers; the general ones live in the library's util.ViewUtils.
 */
public class ViewUtils {

    /**
     * Brings up the soft keyboard for the view that takes focus next.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // This toggles: a keyboard already showing may be hidden instead, though
            // HIDE_IMPLICIT_ONLY only hides one that was shown implicitly.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Shows one child per adapter item, each laid out with params as given (no weight is added),
     * and keeps the layout in step with the adapter: on a data change the present children are
     * handed back to the adapter to be reused and the surplus ones are removed.
     */
    public static void fillLinearLayout(final LinearLayout linearLayout, final BaseAdapter adapter, final LinearLayout.LayoutParams params) {
        fill(linearLayout, adapter, params);
        // Each data change refills the layout in place; invalidation drops every child and keeps
        // none for reuse.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                fill(linearLayout, adapter, params);
            }

            @Override
            public void onInvalidated() {
                linearLayout.removeAllViews();
            }
        });
    }

    private static void fill(LinearLayout linearLayout, BaseAdapter adapter, LinearLayout.LayoutParams params) {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A child at position i is offered for reuse only if one exists there; the adapter may
            // hand it back unchanged, which skips the remove and add.
            View old = i < linearLayout.getChildCount() ? linearLayout.getChildAt(i) : null;
            View view = adapter.getView(i, old, linearLayout);
            if (view != old) {
                if (old != null) {
                    // Removing and then adding at the same index keeps the children in adapter
                    // order.
                    linearLayout.removeViewAt(i);
                }
                linearLayout.addView(view, i, params);
            }
        }
        // Surplus children are trimmed from the end; e.g. going from 5 items to 3 removes the last
        // two.
        while (linearLayout.getChildCount() > count) {
            linearLayout.removeViewAt(linearLayout.getChildCount() - 1);
        }
    }

    /**
     * Pads a check box or radio button. Before Android 4.2 the left padding is measured from the
     * view's edge, under the button drawable, so it takes leftBelowJellyBeanMr1 there; from 4.2 on it
     * is measured from the drawable and takes left.
     */
    public static void setPadding(CompoundButton button, int left, int leftBelowJellyBeanMr1, int top, int right, int bottom) {
        int start = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? left : leftBelowJellyBeanMr1;
        button.setPadding(start, top, right, bottom);
    }
}
