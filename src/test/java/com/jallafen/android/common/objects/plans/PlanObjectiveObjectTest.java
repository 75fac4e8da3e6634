package com.jallafen.android.common.objects.plans;

import static org.junit.Assert.*;

import android.os.Looper;

import com.activeandroid.app.AAApplication;
import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = AAApplication.class)
public class PlanObjectiveObjectTest {
    @Test
    public void savesAndFetches() throws Exception {
        SingleDBManager db = SingleDBManager.getSharedInstance();
        db.addAllInBackground(Arrays.asList(new PlanObjectiveObject("1", "Strength", 2), new PlanObjectiveObject("2", "Cardio", 1),
                new PlanObjectiveObject("3", "Strength", 3)));
        final AtomicReference<List<PlanObjectiveObject>> got = new AtomicReference<>();
        db.fetchAllWithSort(PlanObjectiveObject.class, "mOrder DESC", new CollectionReceiver<PlanObjectiveObject>() {
            @Override
            public void onCollectionReceived(List<PlanObjectiveObject> objects) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                got.set(objects);
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(3, got.get().size());
        assertEquals("(3,Strength)", got.get().get(0).getId());
        assertEquals(2, db.getAllWithGroupby(PlanObjectiveObject.class, "name").size());
        PlanObjectiveObject o = new Select().from(PlanObjectiveObject.class).where("uid = ?", 2).executeSingle();
        assertEquals("Cardio", o.getName());
    }
}
