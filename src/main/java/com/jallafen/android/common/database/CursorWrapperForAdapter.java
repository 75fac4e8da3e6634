/*
 * Adds a column named _id after the wrapped cursor's own columns and serves its values from the
 * uid column. The count, the name and index lookups, and the string, long and type getters all
 * send that one extra index to uid; every other index goes to the wrapped cursor.
 */
package com.jallafen.android.common.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class CursorWrapperForAdapter extends CursorWrapper {
    /**
     * The wrapped cursor's column count, which is also the extra column's index. For example, 3
     * real columns put _id at index 3, and getColumnCount reports 4.
     */
    private final int columnCount;
    
    public CursorWrapperForAdapter(final Cursor cursor) {
        super(cursor);
        columnCount = cursor.getColumnCount();
    }
    
    @Override
    public int getColumnCount() {
        return columnCount + 1;
    }
    
    @Override
    public int getColumnIndex(final String columnName) {
        // Answers for _id before the wrapped cursor is asked, so any real _id column in the
        // wrapped cursor is hidden.
        if (columnName.equals("_id"))
            return columnCount;
        return super.getColumnIndex(columnName);
    }
    
    @Override
    public String getColumnName(final int columnIndex) {
        if (columnIndex == columnCount)
            return "_id";
        return super.getColumnName(columnIndex);
    }
    
    @Override
    public String getString(final int columnIndex) {
        if (columnIndex == columnCount)
            return getString(getColumnIndex("uid"));
        return super.getString(columnIndex);
    }
    
    @Override
    public long getLong(final int columnIndex) {
        if (columnIndex == columnCount)
            return getLong(getColumnIndex("uid"));
        return super.getLong(columnIndex);
    }
    
    @Override
    public int getType(final int columnIndex) {
        if (columnIndex == columnCount)
            return Cursor.FIELD_TYPE_STRING;
        return super.getType(columnIndex);
    }
    
    @Override
    public int getColumnIndexOrThrow(final String columnName)
            throws IllegalArgumentException {
        if (columnName.equals("_id"))
            return columnCount;
        return super.getColumnIndexOrThrow(columnName);
    }
}
