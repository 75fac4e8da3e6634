// Stand-in for the drag-sort list's touch controller, written here from the app's calls: it
// decides which touches start a drag. A drag starts on a touch inside the row's view with the drag
// handle id.
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.View;

public class DragSortController {

    private final DragSortListView mListView;
    private int mDragHandleId;

    public DragSortController(DragSortListView listView) {
        mListView = listView;
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    /**
     * The list position of the row whose drag handle contains the point (in list coordinates), or
     * ListView.INVALID_POSITION.
     */
    int startDragPosition(int x, int y) {
        int position = mListView.pointToPosition(x, y);
        // In this stub, a handle id of 0 never starts a drag. In the library, id 0 makes the whole
        // row the handle.
        if (position == DragSortListView.INVALID_POSITION || mDragHandleId == 0) {
            return DragSortListView.INVALID_POSITION;
        }

        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        View handle = row != null ? row.findViewById(mDragHandleId) : null;
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return DragSortListView.INVALID_POSITION;
        }

        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        mListView.offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y) ? position : DragSortListView.INVALID_POSITION;
    }
}
