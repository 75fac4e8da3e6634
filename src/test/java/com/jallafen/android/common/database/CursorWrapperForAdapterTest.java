/*
 * Stores two exercises through ExerciseManager's background insert, queries the raw table with
 * SELECT *, wraps the cursor in CursorWrapperForAdapter and binds it to GroupCell rows through
 * PowerCursorAdapter in a laid-out ListView. It checks the names in rank order, that the item id
 * is the exercise id, and that each row's details text arrives later from the database thread.
 * DBThread.drain and awaitMain keep the steps in order.
 */
package com.jallafen.android.common.database;

import static com.jallafen.android.common.database.DBThread.awaitMain;
import static com.jallafen.android.common.database.DBThread.drain;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.DatabaseHelper;
import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.poweradapter.cursor.PowerCursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CursorWrapperForAdapterTest {

    @Test
    public void storedExercisesWithoutAnIdColumnFillGroupCellsThroughACursorAdapter() throws Exception {
        // Inserted as id 12 rank 2, then id 11 rank 1; ordering by rank puts Row first.
        ExerciseManager.getSharedInstance().addAllInBackground(JSON.parseArray("[{id:12, name:'Squat', rank:2, types:['strength'],"
                + " difficulty_level:'Beginner'}, {id:11, name:'Row', rank:1, types:['strength', 'cardio'], difficulty_level:'Expert'}]"));
        // Waits for the queued insert to finish before the table is queried.
        drain();
        Cursor rows = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM ExerciseObject ORDER BY rank", null);
        final CursorWrapperForAdapter cursor = new CursorWrapperForAdapter(rows);

        final ListView list = new ListView(RuntimeEnvironment.getApplication());
        PowerCursorAdapter<GroupCell> adapter = new PowerCursorAdapter<>(GroupCell.class, RuntimeEnvironment.getApplication(), cursor, 0);
        list.setAdapter(adapter);
        // A ListView creates its children only once measured and laid out; without this,
        // getChildCount is 0 and both lists read empty.
        layOut(list);

        assertEquals(Arrays.asList("Row", "Squat"), texts(list, R.id.objNameComplex));
        assertEquals(11, adapter.getItemId(0));
        // each cell's details come from the database thread
        drain();
        // Details join the types and then the difficulty with " / "; awaitMain keeps pumping the
        // main looper until the posted results have reached both rows.
        awaitMain(() -> texts(list, R.id.objDetailsComplex).equals(Arrays.asList("strength / cardio / Expert", "strength / Beginner")));
    }

    /**
     * An exact 480x800 size is tall enough for both rows to be created.
     */
    private static void layOut(ListView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Reads the text of the given view id from each visible child in row order.
     */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
