/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): base of
 * the stored objects. Each class not marked @Ignore is a table made from its own and its
 * superclasses' @Column fields, keyed by its @PrimaryKey fields; ids are the subclasses' own.
 */
package com.activeandroid;

import android.database.Cursor;

public abstract class Model {

    public abstract String getId();

    /**
     * Fills the @Column fields from the columns of the cursor's current row that carry their names.
     */
    public void loadFromCursor(Cursor cursor) {
        ModelTable.of(getClass()).load(this, cursor);
    }
}
