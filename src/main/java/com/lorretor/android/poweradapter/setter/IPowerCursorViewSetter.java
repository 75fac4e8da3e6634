package com.lorretor.android.poweradapter.setter;

import android.database.Cursor;

/**
 * View that shows the row the cursor is positioned on.
 */
public interface IPowerCursorViewSetter {
    /**
     * The view reads the row the cursor points at during this call.
     */
    void setCursor(Cursor cursor);
}
