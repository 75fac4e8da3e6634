package com.jallafen.android.common.database;

import static com.jallafen.android.common.database.DBThread.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.objects.plans.PlanObjectiveObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.userworkouts.UserRepMaxObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * How rows are keyed and queried, through the app's objects and managers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreRulesTest {
    /**
     * The one shared manager; every step below reads and writes the same store through it.
     */
    private final SingleDBManager db = SingleDBManager.getSharedInstance();

    @Test
    public void keyRules() throws Exception {
        // an AppObject's key is (uid, name): the same uid under another name is another row, the
        // same pair replaces the row
        db.addAllInBackground(Arrays.asList(exercise("{id:7, name:'Squat', rank:1}"), exercise("{id:7, name:'Front Squat', rank:2}"),
                exercise("{id:7, name:'Squat', rank:3}")));
        // The adds are queued in the background, so the rows are counted only after drain().
        drain();
        assertEquals(2, db.getAll(ExerciseObject.class).size());
        ExerciseObject squat = exercise("{id:7, name:'Squat'}").getObjectByIdAndName();
        // Rank 3 shows that the later of the two ('7', 'Squat') rows replaced the first.
        assertEquals(3, squat.getRank());

        // an id alone is matched against the first key column, uid
        assertEquals("7", db.getObjectById(ExerciseObject.class, 7).getUId());
        // "Squat" is the name, not the uid, so a lookup by id alone finds nothing.
        assertNull(db.getObjectById(ExerciseObject.class, "Squat"));

        // a manager matches ids against all key columns, or those it names, in pairs
        db.addAllInBackground(NotificationObject.class, JSON.parseArray("[{time:300}]"));
        drain();
        // The notification row is found by its time, 300, through its manager's key columns.
        assertEquals(300, NotificationManager.getSharedInstance().getObjectById(300).getTime());
        try {
            // ExerciseManager names one column, so a pair of two ids must throw rather than match.
            ExerciseManager.getSharedInstance().getObjectById("7", "Squat");
            fail("two ids for the one column ExerciseManager names");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void queryRules() throws Exception {
        // values are bound as parameters, so quotes in them are plain text
        db.addAllInBackground(Arrays.asList(exercise("{id:1, name:'Women\\'s \"Pull\"-up'}"), exercise("{id:2, name:'Row'}")));
        drain();
        assertEquals("1", exercise("{id:1, name:'Women\\'s \"Pull\"-up'}").<ExerciseObject>getObjectByIdAndName().getUId());
        // The quoted OR clause is compared as a literal name, so it matches no row.
        assertNull(exercise("{id:2, name:\"x' OR '1'='1\"}").getObjectByIdAndName());

        // group-by gives one row per value (the plan filter's objectives), and takes only columns
        db.addAllInBackground(Arrays.asList(new PlanObjectiveObject("1", "Strength", 1), new PlanObjectiveObject("2", "Cardio", 2),
                new PlanObjectiveObject("3", "Strength", 3)));
        drain();
        List<String> objectives = PlanFilterObject.getChildList(PlanFilterObject.PLAN_OBJECTIVE);
        // "All" always leads. The objectives after it come in no set order, hence the set compare.
        assertEquals("All", objectives.get(0));
        assertEquals(new HashSet<>(Arrays.asList("Cardio", "Strength")), new HashSet<>(objectives.subList(1, objectives.size())));
        try {
            // The group-by argument must name a column; anything else throws instead of reaching
            // the SQL.
            db.getAllWithGroupby(PlanObjectiveObject.class, "name; DROP TABLE PlanObjectiveObject");
            fail("not a column");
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
        // This request holds the queue so both requests below are queued before either runs.
        // Without it the normal one could run first and the order would prove nothing.
        db.getQueue().add(new DBRequest() {
            @Override
            public void run() {
                try {
                    // Bounded, so a lost countDown ends the request after 5 s instead of hanging
                    // the queue.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        db.getQueue().add(record(order, "saving", DBRequest.PRIORITY_NORMAL));
        db.getQueue().add(record(order, "marking notifications read", DBRequest.PRIORITY_HIGH));
        // Released only after both requests are queued.
        release.countDown();
        drain();
        assertEquals(Arrays.asList("marking notifications read", "saving"), order);
    }

    private static ExerciseObject exercise(String json) {
        return new ExerciseObject(JSON.parseObject(json));
    }

    private static DBRequest record(final List<String> order, final String name, int priority) {
        return new DBRequest(DBRequestInfo.create(name, priority)) {
            @Override
            public void run() {
                order.add(name);
            }
        };
    }
}
