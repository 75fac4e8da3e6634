/*
 * A numeric distance input that extends DSEditText with a tap-to-edit wrapper and a unit toggle
 * button. setupUI inflates the layout and limits the inherited input to numbers. The wrapper's
 * touch listener tells a tap from a horizontal drag, and only a tap focuses the field, clears it
 * and shows the keyboard. Presses of the toggle button reach the owner through a weakly held
 * EditTextDistanceDelegate, so registering one does not keep it alive.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.ref.WeakReference;

public class DSEditTextDistance extends DSEditText {

    @PIView
    private Button toggleButtonView;

    @PIView
    private ViewGroup inputWrapperView;

    private WeakReference<EditTextDistanceDelegate> delegateRef;

    public DSEditTextDistance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DSEditTextDistance(Context context) {
        super(context);
    }

    public DSEditTextDistance(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_edit_text_distance);
        setOrientation(LinearLayout.HORIZONTAL);

        // In the layout editor the rest is skipped, leaving only the inflated layout and the
        // orientation.
        if (isInEditMode()) {
            return;
        }

        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        getInputEditText().setFocusable(true);
    }

    @PIMethod
    private void setupInputWrapperView(ViewGroup viewGroup) {
        // The listener keeps state for each gesture: the DOWN position, and whether the finger has
        // moved past the paging touch slop.
        viewGroup.setOnTouchListener(new OnTouchListener() {
            private boolean wasFromMove = false;
            private float mPreviousX;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Stored as the raw getX value, the same units MOVE compares against.
                    mPreviousX = motionEvent.getX();
                    // Returning true on DOWN claims the gesture, so the MOVE and UP events of the
                    // same gesture reach this listener.
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // A gesture counts as a tap only if no MOVE went past the slop. The flag is
                    // reset only here on UP.
                    if (!wasFromMove) {
                        ViewUtils.showKeyboard(view.getContext());
                        DSEditText editText = (DSEditText) view;
                        editText.getInputEditText().requestFocus();
                        editText.getInputEditText().setText("");
                    }
                    wasFromMove = false;
                    return false;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                    // A DOWN exactly at x 0 leaves mPreviousX at 0, and then no MOVE of that
                    // gesture is measured.
                    if (mPreviousX != 0) {
                        float deltaX = motionEvent.getX() - mPreviousX;

                        // Distance is measured from the DOWN point, not from the previous MOVE, so
                        // a slow drag still adds up. For example, with a slop of 16 px, a finger
                        // that has moved 20 px marks the gesture as a drag.
                        if (Math.abs(deltaX) > ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()))) {
                            wasFromMove = true;
                        }
                    }

                    return false;
                }

                // Actions other than DOWN, UP and MOVE, such as CANCEL, are consumed without
                // changing wasFromMove.
                return true;
            }
        });
    }

    @PIMethod
    private void onClickToggleButtonView(Button button) {
        notifyDelegate();
    }

    @PIMethod
    private void onClickFocusButtonView(Button button) {
        // Does the same as a tap on the wrapper, but on this view's own input field.
        ViewUtils.showKeyboard(getContext());
        input.requestFocus();
        input.setText("");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercept; child views handle their own touches
        return false;
    }

    // Delegate
    public void setEditTextDistanceDelegate(EditTextDistanceDelegate delegate) {
        // Held weakly, so notifyDelegate silently does nothing once the delegate has been
        // collected or if none was ever set.
        delegateRef = new WeakReference<EditTextDistanceDelegate>(delegate);
    }

    private void notifyDelegate() {
        if (delegateRef == null) return;

        EditTextDistanceDelegate delegate = delegateRef.get();
        if (delegate == null) return;

        delegate.onDistanceUnitPress(this);

    }

    public interface EditTextDistanceDelegate {
        void onDistanceUnitPress(View view);
    }
}
