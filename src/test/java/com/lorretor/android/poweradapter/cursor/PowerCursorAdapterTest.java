/*
 * Checks that PowerCursorAdapter builds one TextRowView per cursor row, and that each row shows
 * the row's name column through setCursor.
 */
package com.lorretor.android.poweradapter.cursor;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.widget.ListView;

import com.lorretor.android.poweradapter.TextRowView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerCursorAdapterTest {

    @Test
    public void rowsShowTheCursorRows() {
        // The rows carry an "_id" column beside "name". TextRowView reads only "name", looking up
        // the column index by that name.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        cursor.addRow(new Object[]{1, "bench"});
        cursor.addRow(new Object[]{2, "deadlift"});
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // The last argument, 0, passes no flags.
        list.setAdapter(new PowerCursorAdapter<>(TextRowView.class, RuntimeEnvironment.getApplication(), cursor, 0));

        assertEquals(Arrays.asList("bench", "deadlift"), TextRowView.shownTexts(list));
    }
}
