package com.jallafen.android.common.services;

import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.AppScreens.idle;
import static com.jallafen.android.common.fragments.AppScreens.open;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.fragments.plans.PlansAllFragment;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

/**
 * The resources from the app's start: seeded from assets/seed.txt, then augmented and synced
 * against the stand-in when the connection comes back, so the exercises and plans screens answer
 * with the stand-in stopped; a seed file newer than the one seeded starts the steps over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ResourceTest {

    /** The first line of src/main/assets/seed.txt. */
    private static final long SEED_TIME = 1700000000000L;

    /**
     * One backend serves the test; it is stopped mid-test and again at the end.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void seededAugmentedAndSyncedTheScreensAnswerWithTheStandInStopped() throws Exception {
        // Clears backend state that earlier tests may have changed.
        server.reset();
        freshInstall();
        final MainActivity main = signIn("user@example.com", "password1");

        // Offline the seed alone runs; back online the augment and the sync follow.
        connect(false);
        // The run flag is checked as well, so the next step starts only once this run is over.
        waitFor("the seed", () -> StaticPrefs.getLong(Resource.RESOURCE_SEEDED_TIMESTAMP, 0L) == SEED_TIME && !running());
        assertTrue(Cache.getInstance().contains(BackendServer.API_BASE + "/exercises/1"));
        // Offline, the augment step does not run and its timestamp stays 0.
        assertEquals(0L, StaticPrefs.getLong(Resource.RESOURCE_AUGMENTED_TIMESTAMP, 0L));
        connect(true);
        waitFor("the sync", () -> StaticPrefs.getLong(Resource.RESOURCE_SYNCED_TIMESTAMP, 0L) > 0 && !running());
        assertTrue(StaticPrefs.getLong(Resource.RESOURCE_AUGMENTED_TIMESTAMP, 0L) > 0);

        // With the backend stopped and its port held, the screens can only answer from the cache.
        server.stop();
        ServerSocket closed = closedPort();
        try {
            final Fragment exercises = open(main, "${web}/exercises", "Exercises", true);
            assertTrue(exercises instanceof ExerciseHomeFragment);
            waitFor("the muscle groups", () -> texts(exercises).contains("Chest"));
            // The other plans, as the plans screen opens them.
            main.getDrawerLayoutModule().replaceFragment(PlansAllFragment.class, new Bundle(), true, R.id.ContentView, "plans");
            idle();
            final Fragment plans = content(main);
            assertTrue(plans instanceof PlansAllFragment);
            waitFor("the plans", () -> texts(plans).contains("5K Starter"));

            // A seed file newer than the one seeded clears every step before seeding again.
            StaticPrefs.putLong(Resource.RESOURCE_SEEDED_TIMESTAMP, SEED_TIME - 1);
            // The timestamps are asserted without waiting, so run() must clear them before it
            // returns.
            Resource.getInstance().run();
            assertEquals(0L, StaticPrefs.getLong(Resource.RESOURCE_AUGMENTED_TIMESTAMP, 0L));
            assertEquals(0L, StaticPrefs.getLong(Resource.RESOURCE_SYNCED_TIMESTAMP, 0L));
            waitFor("the new seed", () -> StaticPrefs.getLong(Resource.RESOURCE_SEEDED_TIMESTAMP, 0L) == SEED_TIME && !running());
        } finally {
            // Releases the port, so a later test can start the backend on it.
            closed.close();
        }
    }

    /**
     * As on a first install: nothing cached and no step done. The start's own run ends first (it
     * seeds and, signed out, stops); a run an earlier test of this JVM left unfinished is let go.
     */
    private static void freshInstall() throws Exception {
        // One second of main-looper time lets the start's own run finish before the state is
        // reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runningFlag().setBoolean(Resource.getInstance(), false);
        // The cache is cleared first, then the resource steps, so no step counts as done while its
        // data is gone.
        Cache.getInstance().reset();
        Resource.getInstance().reset();
    }

    private static boolean running() throws Exception {
        return runningFlag().getBoolean(Resource.getInstance());
    }

    /**
     * Reads the private field isRunning by reflection. Renaming that field breaks this test only
     * when it runs.
     */
    private static Field runningFlag() throws Exception {
        Field running = Resource.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        return running;
    }

    /**
     * Holds the stopped stand-in's port, closing each connection at once, so that no stand-in of
     * another test run answers in its place.
     */
    private static ServerSocket closedPort() throws Exception {
        final ServerSocket socket = new ServerSocket();
        // Lets the bind succeed while the stopped backend's socket is still lingering on the same
        // port.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(BackendServer.HOST, BackendServer.PORT));
        // Accepts and closes each connection at once. Once the socket is closed, accept throws and
        // the loop ends.
        Thread closer = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.accept().close();
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // A daemon thread never keeps the JVM alive after the tests.
        closer.setDaemon(true);
        closer.start();
        return socket;
    }

    /**
     * Unlike NetworkReceiverTest's broadcast, this does not idle the looper. The broadcast is
     * delivered when the caller next idles it.
     */
    private static void connect(boolean connected) {
        Context context = Application.getInstance();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(connected ? wifi : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Joins the text of every TextView, one per line, so contains() finds a label anywhere on the
     * screen.
     */
    private static String texts(Fragment fragment) {
        StringBuilder out = new StringBuilder();
        for (TextView view : findAll(fragment.getView(), TextView.class)) {
            out.append(view.getText()).append('\n');
        }
        return out.toString();
    }
}
