// Stand-in for a drag-to-reorder ListView, written here from the app's calls. Every row is wrapped
// in a DragSortItemView. A touch on a row's drag handle (see DragSortController) lifts the row; it
// follows the finger while the rows it passes make room, and on release the move is reported to
// the DropListener as drop(from, to) in adapter positions (headers not counted). An adapter that
// implements DropListener is registered by setAdapter.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private final DragSortController mController;
    private DropListener mDropListener;

    private boolean mDragging;
    private int mSrcPos;
    private int mTargetPos;
    private float mDownY;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mController = new DragSortController(this);
    }

    public DragSortController getDragSortController() {
        return mController;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only a DropListener is taken from the adapter here. The library's setAdapter also picks
        // up a DragListener or RemoveListener that the adapter implements, and it watches the
        // adapter's data so that a change cancels a running drag.
        mDropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
        super.setAdapter(adapter != null ? new AdapterWrapper(adapter) : null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = mController.startDragPosition((int) ev.getX(), (int) ev.getY());
            if (isDataPosition(position)) {
                startDrag(position, ev.getY());
                return true;
            }
        }
        return mDragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                dragTo(ev.getY());
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    private boolean isDataPosition(int position) {
        return position != INVALID_POSITION
                && position >= getHeaderViewsCount()
                && position < getCount() - getFooterViewsCount();
    }

    private View getViewAtPosition(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    private void startDrag(int position, float y) {
        mDragging = true;
        mSrcPos = position;
        mTargetPos = position;
        mDownY = y;

        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Moves the lifted row by the finger's travel and picks the row under its centre as the
     * target; the rows between source and target shift by the lifted row's height.
     */
    private void dragTo(float y) {
        View dragView = getViewAtPosition(mSrcPos);
        if (dragView == null) {
            return;
        }

        float dy = y - mDownY;
        // The lifted row itself is moved with setTranslationY. The library instead draws a
        // floating copy of the row over the list and leaves a gap where the row was.
        dragView.setTranslationY(dy);
        float centre = dragView.getTop() + dy + dragView.getHeight() / 2f;

        int first = getFirstVisiblePosition();
        int target = mTargetPos;
        int firstData = -1;
        int lastData = -1;
        for (int i = 0; i < getChildCount(); i++) {
            int position = first + i;
            if (!isDataPosition(position)) {
                continue;
            }
            if (firstData < 0) {
                firstData = position;
            }
            lastData = position;

            View child = getChildAt(i);
            if (centre >= child.getTop() && centre < child.getBottom()) {
                target = position;
            }
        }
        // The target can only be a row on screen, and the list never scrolls during a drag. The
        // library, unlike this stub, scrolls the list when the finger nears its top or bottom
        // edge.
        if (firstData >= 0 && centre < getViewAtPosition(firstData).getTop()) {
            target = firstData;
        } else if (lastData >= 0 && centre >= getViewAtPosition(lastData).getBottom()) {
            target = lastData;
        }
        mTargetPos = target;

        int height = dragView.getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            int position = first + i;
            if (position == mSrcPos || !isDataPosition(position)) {
                continue;
            }
            float shift = 0;
            if (mSrcPos < mTargetPos && position > mSrcPos && position <= mTargetPos) {
                shift = -height;
            } else if (mTargetPos < mSrcPos && position >= mTargetPos && position < mSrcPos) {
                shift = height;
            }
            getChildAt(i).setTranslationY(shift);
        }
    }

    private void stopDrag(boolean drop) {
        mDragging = false;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(0);
        }

        if (drop && mTargetPos != mSrcPos && mDropListener != null) {
            int headers = getHeaderViewsCount();
            mDropListener.drop(mSrcPos - headers, mTargetPos - headers);
        }
    }

    /**
     * Hands the rows of the app's adapter to the list, each wrapped in a DragSortItemView.
     */
    private static class AdapterWrapper extends BaseAdapter {
        private final ListAdapter mAdapter;

        AdapterWrapper(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DragSortItemView item;
            View oldChild = null;
            if (convertView instanceof DragSortItemView) {
                item = (DragSortItemView) convertView;
                oldChild = item.getChildAt(0);
            } else {
                // Every row gets a plain DragSortItemView. The library uses a checkable wrapper
                // when the app's row implements Checkable, so here a row's checked state in a
                // choice mode is not passed through the wrapper.
                item = new DragSortItemView(parent.getContext());
            }
            item.setTranslationY(0);

            View child = mAdapter.getView(position, oldChild, item);
            if (child != oldChild) {
                if (oldChild != null) {
                    item.removeView(oldChild);
                }
                if (child != null) {
                    if (child.getParent() instanceof ViewGroup) {
                        ((ViewGroup) child.getParent()).removeView(child);
                    }
                    item.addView(child);
                }
            }
            return item;
        }
    }
}
