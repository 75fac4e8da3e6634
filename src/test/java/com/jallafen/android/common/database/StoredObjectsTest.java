package com.jallafen.android.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.activeandroid.app.AAApplication;
import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.manager.DBManagerRuntime;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.activeandroid.interfaces.ObjectReceiver;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.plans.PlanObjectiveObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.userworkouts.UserRepMaxObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's stored objects through SingleDBManager and Select, as UserRequest, MenuFragment,
 * SettingsFragment and the managers use them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AAApplication.class)
public class StoredObjectsTest {
    private final SingleDBManager db = SingleDBManager.getSharedInstance();

    @Test
    public void notificationsFromTheServerAreSavedInTheBackgroundAndListed() throws Exception {
        final AtomicReference<List<NotificationObject>> saved = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        db.addAllInBackground(NotificationObject.class, notifications(100, 300, 200), new CollectionReceiver<NotificationObject>() {
            @Override
            public void onCollectionReceived(List<NotificationObject> objects) {
                assertFalse(Looper.getMainLooper().isCurrentThread());
                saved.set(objects);
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));

        List<NotificationObject> listed = db.getAll(NotificationObject.class);
        assertEquals(3, listed.size());
        assertTrue(listed.containsAll(saved.get()));
        assertEquals("level up", listed.get(0).getType());
    }

    @Test
    public void aNotificationIsFetchedByIdAndByQuery() throws Exception {
        db.addAllInBackground(NotificationObject.class, notifications(100, 300, 200));
        drain();

        assertEquals(300, db.getObjectById(NotificationObject.class, 300L).getTime());
        assertNull(db.getObjectById(NotificationObject.class, 400L));
        List<NotificationObject> newestFirst = new Select().from(NotificationObject.class).orderBy("time DESC").execute();
        assertEquals(Arrays.asList(300L, 200L, 100L), times(newestFirst));
        NotificationObject unread = new Select().from(NotificationObject.class).where("read = ? AND time > ?", false, 150).orderBy("time").executeSingle();
        assertEquals(200, unread.getTime());
    }

    @Test
    public void aNotificationMarkedReadIsUpdatedInPlace() throws Exception {
        db.addAllInBackground(NotificationObject.class, notifications(100, 200));
        drain();
        NotificationObject item = db.getObjectById(NotificationObject.class, 200);

        item.setRead(true);
        db.addInBackground(item);
        drain();

        assertEquals(2, db.getAll(NotificationObject.class).size());
        assertTrue(db.getObjectById(NotificationObject.class, 200).isRead());
        assertFalse(db.getObjectById(NotificationObject.class, 100).isRead());
    }

    @Test
    public void fetchAllWithSortAnswersOnTheMainThread() throws Exception {
        db.addAllInBackground(Arrays.asList(new PlanObjectiveObject("1", "Strength", 2), new PlanObjectiveObject("2", "Cardio", 1)));
        final AtomicReference<List<PlanObjectiveObject>> fetched = new AtomicReference<>();
        db.fetchAllWithSort(PlanObjectiveObject.class, "mOrder", new CollectionReceiver<PlanObjectiveObject>() {
            @Override
            public void onCollectionReceived(List<PlanObjectiveObject> objects) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                fetched.set(objects);
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (fetched.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("Cardio", fetched.get().get(0).getName());
        assertEquals("Strength", fetched.get().get(1).getName());
    }

    @Test
    public void deleteAllEmptiesOnlyThatClassesTable() throws Exception {
        db.addAllInBackground(NotificationObject.class, notifications(100, 200));
        db.addInBackground(new PlanObjectiveObject("1", "Strength", 1));
        drain();

        db.deleteAll(NotificationObject.class);

        assertTrue(db.getAll(NotificationObject.class).isEmpty());
        assertEquals(1, db.getAll(PlanObjectiveObject.class).size());
    }

    @Test
    public void quitStopsTheDatabaseThreadAndTheNextRequestStartsAnother() throws Exception {
        Thread first = drain();
        DBManagerRuntime.quit();
        first.join(5000);
        assertFalse(first.isAlive());

        db.addInBackground(new PlanObjectiveObject("1", "Strength", 1));
        assertNotSame(first, drain());
        assertEquals(1, db.getAll(PlanObjectiveObject.class).size());
    }

    @Test
    public void keyRules() throws Exception {
        // (uid, name) is the key: the same uid under another name is another row, the same pair
        // replaces the row.
        db.addAllInBackground(Arrays.asList(new PlanObjectiveObject("7", "Strength", 1), new PlanObjectiveObject("7", "Cardio", 2),
                new PlanObjectiveObject("7", "Strength", 3)));
        drain();
        assertEquals(2, db.getAll(PlanObjectiveObject.class).size());
        PlanObjectiveObject strength = new Select().from(PlanObjectiveObject.class).where("name = ?", "Strength").executeSingle();
        assertEquals("(7,Strength)", strength.getId());

        // an id alone is matched against the first key column, here name
        assertEquals("Cardio", db.getObjectById(PlanObjectiveObject.class, "Cardio").getName());

        // a manager matches its ids against all key columns, or against the columns it names
        DBManager<PlanObjectiveObject> manager = new DBManager<PlanObjectiveObject>(PlanObjectiveObject.class) {
            @Override
            public void requestObject(ObjectReceiver<PlanObjectiveObject> objectReceiver, Object... uids) {
            }
        };
        assertEquals("(7,Cardio)", manager.getObjectById("Cardio", "7").getId());
        assertNull(manager.getObjectById("Cardio", "8"));
        assertEquals("7", manager.getObjectById(new String[]{"uid"}, 7).getUid());
        try {
            manager.getObjectById("Cardio");
            fail("one id for a key of two columns");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void queryRules() throws Exception {
        // values are bound as parameters, so quotes in them are plain text
        db.addAllInBackground(Arrays.asList(new PlanObjectiveObject("1", "Women's \" strength", 1),
                new PlanObjectiveObject("2", "Cardio", 2), new PlanObjectiveObject("3", "Cardio", 3)));
        drain();
        assertEquals("1", new Select().from(PlanObjectiveObject.class).where("name = ?", "Women's \" strength").<PlanObjectiveObject>executeSingle().getUid());
        assertNull(new Select().from(PlanObjectiveObject.class).where("name = ?", "x' OR '1'='1").executeSingle());

        // group-by gives one row per value, and takes only the table's columns
        assertEquals(2, db.getAllWithGroupby(PlanObjectiveObject.class, "name").size());
        try {
            db.getAllWithGroupby(PlanObjectiveObject.class, "name; DROP TABLE PlanObjectiveObject");
            fail("unknown column");
        } catch (IllegalArgumentException expected) {
        }

        // an @Ignore class has no table: nothing is saved and nothing found
        UserRepMaxObject repMax = new UserRepMaxObject();
        repMax.setId("5");
        db.addInBackground(repMax);
        drain();
        assertTrue(db.getAll(UserRepMaxObject.class).isEmpty());

        // a high-priority request runs before the normal ones queued ahead of it
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        db.getQueue().add(new DBRequest() {
            @Override
            public void run() {
                await(release);
            }
        });
        db.getQueue().add(record(order, "normal", DBRequest.PRIORITY_NORMAL));
        db.getQueue().add(record(order, "high", DBRequest.PRIORITY_HIGH));
        release.countDown();
        drain();
        assertEquals(Arrays.asList("high", "normal"), order);
    }

    private static JSONArray notifications(long... times) {
        JSONArray array = new JSONArray();
        for (long time : times) {
            JSONObject json = new JSONObject();
            json.put("time", time);
            json.put("type", "level up");
            json.put("read", false);
            json.put("level", 3);
            array.add(json);
        }
        return array;
    }

    private static List<Long> times(List<NotificationObject> objects) {
        List<Long> times = new ArrayList<>();
        for (NotificationObject object : objects) times.add(object.getTime());
        return times;
    }

    private static DBRequest record(final List<String> order, final String name, int priority) {
        return new DBRequest(DBRequestInfo.create(name, priority)) {
            @Override
            public void run() {
                order.add(name);
            }
        };
    }

    /**
     * Waits until the database thread has run everything queued so far; returns that thread.
     */
    private Thread drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Thread> thread = new AtomicReference<>();
        db.getQueue().add(new DBRequest() {
            @Override
            public void run() {
                thread.set(Thread.currentThread());
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return thread.get();
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
