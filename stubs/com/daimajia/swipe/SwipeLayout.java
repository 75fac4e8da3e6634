// Stand-in for a swipe-to-reveal row layout, written here from the app's calls. The first child is
// the bottom view, the last child the surface view drawn over it. Dragging the surface to the left
// reveals the bottom view at the right edge; when released past half of the bottom view's width
// the row opens, otherwise it closes. open/close move the surface from code.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum Status {
        Middle,
        Open,
        Close
    }

    private static final int ANIMATION_DURATION = 200;

    private final int mTouchSlop;

    private boolean mSwipeEnabled = true;
    private Status mStatus = Status.Close;

    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mDownTranslation;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Open or Close once the row has settled (or is moving there), Middle while it is dragged.
     */
    public Status getOpenStatus() {
        return mStatus;
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    /**
     * Tells no swipe listeners, unlike the real layout.
     */
    public void open(boolean smooth) {
        moveSurface(-getOpenDistance(), smooth);
        // Open is set at once; the real layout reports Middle until a smooth move ends.
        mStatus = Status.Open;
    }

    public void close(boolean smooth) {
        moveSurface(0, smooth);
        mStatus = Status.Close;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getSurfaceView() == null) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(ev);
            default:
                mDragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getSurfaceView() == null) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || checkDragStart(ev)) {
                    float translation = mDownTranslation + ev.getX() - mDownX;
                    translation = Math.max(-getOpenDistance(), Math.min(0, translation));
                    getSurfaceView().animate().cancel();
                    getSurfaceView().setTranslationX(translation);
                    mStatus = Status.Middle;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (-getSurfaceView().getTranslationX() > getOpenDistance() / 2f) {
                        open(true);
                    } else {
                        close(true);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownTranslation = getSurfaceView().getTranslationX();
        mDragging = false;
    }

    /**
     * A horizontal move past the touch slop starts a drag and keeps the parent (a list) from
     * taking the gesture.
     */
    private boolean checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    /**
     * Moves the surface by translationX, so its getLeft never changes; the real layout moves the
     * child's position.
     */
    private void moveSurface(float translation, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }

        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(translation).setDuration(ANIMATION_DURATION).start();
        } else {
            surface.setTranslationX(translation);
        }
    }

    private View getSurfaceView() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getOpenDistance() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }
}
