/*
 * Detects a long press in each touch sequence with one delayed Runnable on the main looper. The
 * Runnable is posted on down and removed on up, on cancel, or when a move leaves the view's
 * bounds. When it runs, it sets mFired and calls the delegate. Every event returns false except
 * the release after a fired press, so the view handles touches as usual.
 */
package com.jallafen.android.common.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that reports a press held for the long-press timeout to its delegate. The
 * view keeps its normal press and click handling for a short tap; after a long press the
 * release is swallowed, so no click follows it.
 */
public class LongPressGestureRecognizer implements View.OnTouchListener {

    public interface LongPressDelegate {
        void onButtonLongPress(View view);
    }

    private final LongPressDelegate mDelegate;
    /**
     * Main looper, so the delegate is called on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Rect mBounds = new Rect();
    /**
     * Non-null only while a press is waiting to fire.
     */
    private Runnable mPendingPress;
    private boolean mFired;

    public LongPressGestureRecognizer(LongPressDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears a Runnable left over from an earlier sequence that ended without an up or
                // cancel.
                cancel();
                mFired = false;
                mPendingPress = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the delegate call, so later calls to cancel have nothing
                        // to remove. mFired tells the next up to swallow the release.
                        mPendingPress = null;
                        mFired = true;
                        mDelegate.onButtonLongPress(view);
                    }
                };
                mHandler.postDelayed(mPendingPress, ViewConfiguration.getLongPressTimeout());
                return false;
            case MotionEvent.ACTION_MOVE:
                // Bounds are in the view's own coordinates. Leaving them before the timeout
                // cancels the press, while a press that already fired stays fired.
                mBounds.set(0, 0, view.getWidth(), view.getHeight());
                if (!mBounds.contains((int) event.getX(), (int) event.getY())) {
                    cancel();
                }
                return false;
            case MotionEvent.ACTION_UP:
                cancel();
                if (mFired) {
                    mFired = false;
                    // The view never sees this release, so its pressed state is cleared here by
                    // hand.
                    view.setPressed(false);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                mFired = false;
                return false;
            default:
                return false;
        }
    }

    private void cancel() {
        if (mPendingPress != null) {
            mHandler.removeCallbacks(mPendingPress);
            mPendingPress = null;
        }
    }
}
