package com.jallafen.android.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import com.activeandroid.DatabaseHelper;
import com.activeandroid.app.AAApplication;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.jallafen.android.common.objects.plans.PlanObjectiveObject;
import com.lorretor.android.poweradapter.TextRowView;
import com.lorretor.android.poweradapter.cursor.PowerCursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = AAApplication.class)
public class CursorWrapperForAdapterTest {

    @Test
    public void storedRowsWithoutAnIdColumnFillACursorAdapterList() throws Exception {
        SingleDBManager db = SingleDBManager.getSharedInstance();
        db.addAllInBackground(Arrays.asList(new PlanObjectiveObject("12", "Strength", 2), new PlanObjectiveObject("11", "Cardio", 1)));
        final CountDownLatch saved = new CountDownLatch(1);
        db.getQueue().add(new DBRequest() {
            @Override
            public void run() {
                saved.countDown();
            }
        });
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        Cursor rows = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM PlanObjectiveObject ORDER BY mOrder", null);
        CursorWrapperForAdapter cursor = new CursorWrapperForAdapter(rows);

        ListView list = new ListView(RuntimeEnvironment.getApplication());
        PowerCursorAdapter<TextRowView> adapter = new PowerCursorAdapter<>(TextRowView.class, RuntimeEnvironment.getApplication(), cursor, 0);
        list.setAdapter(adapter);

        assertEquals(Arrays.asList("Cardio", "Strength"), TextRowView.shownTexts(list));
        cursor.moveToPosition(1);
        assertEquals("12", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
        assertEquals(11, adapter.getItemId(0));
    }
}
