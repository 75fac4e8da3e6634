/*
 * Calls TrialRequest, UserRequest and GymRequest against a BackendServer started once for the
 * class. Their answers are delivered on the main looper, so every test waits through await, which
 * keeps that looper running until a condition holds. signIn gives the user-specific tests a
 * logged-in session, and into turns a RequestReceiver's two callbacks into two slots of an array
 * that a test can poll.
 */
package com.jallafen.android.common.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.responses.AppResponseHelper;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.backend.BackendServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jdeferred.Promise;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Volley requests against the backend stand-in; their answers arrive on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestsTest {

    /**
     * One server shared by every test of the class. It starts before the first test and stops
     * after the last.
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

    /** A request an earlier test left in flight would make Volley hold back the same GET. */
    @Before
    public void freshRequestQueue() {
        AppRequest.clearExecutor();
    }

    /**
     * Polls the condition. Between polls it runs the main looper's queued callbacks and sleeps 5
     * ms. If 10 seconds pass without the condition holding, the test fails with "no answer in
     * time".
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Waits until the promise is no longer pending rather than until it resolves. A rejected
     * sign-in then fails at the isLoggedIn check instead of running into the timeout.
     */
    static void signIn() throws Exception {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("email", "user@example.com");
        credentials.put("password", "password1");
        Promise promise = User.login(credentials);
        await(() -> !promise.isPending());
        assertTrue(UserInfoCache.isLoggedIn());
    }

    /** Keeps what a request told its receiver: [object, error]. */
    static RequestReceiver<JSONObject, String> into(final Object[] outcome) {
        // Each callback fills only its own slot, so callers wait on slot 0, slot 1 or either one,
        // depending on the answer they expect.
        return new RequestReceiver<JSONObject, String>() {
            @Override
            public void onObjectReceived(JSONObject object) {
                outcome[0] = object;
            }

            @Override
            public void onErrorReceived(String error) {
                outcome[1] = error;
            }
        };
    }

    @Test
    public void trialIsRefusedAndTheUserStaysUnpaid() throws Exception {
        signIn();
        final Boolean[] started = new Boolean[1];
        // The callback gets a Boolean. The slot stays null until an answer arrives, which await
        // uses as its signal.
        TrialRequest.startUserOnTrial(success -> started[0] = success);
        await(() -> started[0] != null);

        // The server refuses the trial, so the callback gets false and the cached user stays
        // non-premium.
        assertFalse(started[0]);
        assertFalse(UserInfoCache.isPremium());
    }

    @Test
    public void settingsAreFetchedIntoTheCacheAndUpdated() throws Exception {
        signIn();
        // Erasing the cache first means hasData can only turn true through this fetch.
        UserSettingsCache.getSharedInstance().erase();
        // A null receiver is passed, so the result is observed only through the cache.
        UserRequest.getUserSettings(null);
        await(() -> UserSettingsCache.getSharedInstance().hasData());
        assertTrue(UserSettingsCache.getSharedInstance().getData().isPush_notifications());

        HashMap<String, Integer> values = new HashMap<>();
        // The setting is sent as the integer 0. The answer reports it back as boolean false.
        values.put("push_notifications", 0);
        final Object[] outcome = new Object[2];
        UserRequest.updateUserSettings(into(outcome), values);
        await(() -> outcome[0] != null || outcome[1] != null);
        assertTrue(UserResponseHelper.isSuccess((JSONObject) outcome[0]));
        assertFalse(((JSONObject) outcome[0]).getBooleanValue("push_notifications"));
    }

    @Test
    public void refusalsAndFailuresCarryTheServersMessage() throws Exception {
        signIn();
        UserInfoObject me = UserInfoCache.getSharedInstance().getData();
        me.setNickName("coach_tess");
        final Object[] refused = new Object[2];
        // The nickname is already taken. This refusal still reaches onObjectReceived, with a JSON
        // body whose success check is false and whose error message comes from that body.
        UserRequest.saveUserData(me, into(refused));
        await(() -> refused[0] != null);
        assertFalse(UserResponseHelper.isSuccess((JSONObject) refused[0]));
        assertEquals("Nickname has already been taken.", AppResponseHelper.getErrorMessage((JSONObject) refused[0]));

        JSONObject someoneElse = new JSONObject();
        someoneElse.put("id", 3);
        final Object[] failed = new Object[2];
        // Saving a profile with a different id (3) is the failure case. It ends in
        // onErrorReceived, whose string is the server's message.
        UserRequest.saveUserData(new UserInfoObject(someoneElse), into(failed));
        await(() -> failed[1] != null);
        assertEquals("You can only edit your own profile.", failed[1]);
    }

    @Test
    public void gymSearchGivesStoredGymsTheSameAsTheWorkoutsGym() throws Exception {
        final Object[] found = new Object[1];
        // The search callback gets the list of results. The slot stays null until the callback
        // runs.
        GymRequest.getGymsContainingTerm("harbour", gyms -> found[0] = gyms);
        await(() -> found[0] != null);
        List<GymSearchObject> gyms = (List<GymSearchObject>) found[0];

        assertEquals(1, gyms.size());
        assertEquals("Harbour Fitness", gyms.get(0).getTerm());
        // Stored for the recent gyms, read back on the database thread as TagGymAdapter reads them.
        await(() -> {
            final Object[] stored = new Object[1];
            SingleDBManager.getSharedInstance().fetchAllWithSort(GymSearchObject.class, "tagged_time DESC",
                    rows -> stored[0] = rows);
            await(() -> stored[0] != null);
            return ((List<?>) stored[0]).contains(gyms.get(0));
        });
        JSONObject gym = new JSONObject();
        gym.put("id", 1);
        gym.put("name", "Harbour Fitness");
        gym.put("city", "Bergen");
        // A GymSearchObject built from a Gym with id 1 and the same name and city must equal the
        // search result.
        assertEquals(new GymSearchObject(new Gym(gym)), gyms.get(0));
        // A gym known only by its text is no gym on the server.
        assertEquals(0L, Long.parseLong(new GymSearchObject("No gym selected").getId()));
    }
}
