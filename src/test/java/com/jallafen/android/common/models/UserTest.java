/*
 * Signs in against a local BackendServer and checks both the accepted and the refused outcome, and
 * it also provides the settle and login helpers that ModelsApiTest imports. The server is shared
 * by the class, started before its first test and stopped after its last. After a successful login
 * the tests read the user back through User.currentUser and check UserInfoCache's signed-in state.
 */
package com.jallafen.android.common.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.services.Api;
import com.jallafen.backend.BackendServer;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.Promise;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where Api answers, until the promise settles; returns its value. */
    static Object settle(Promise promise) throws InterruptedException {
        final Object[] value = new Object[1];
        // Registered before waiting, so the value is captured whichever way the promise settles; a
        // resolved null falls through to rejected, which is then null.
        promise.always((state, resolved, rejected) -> value[0] = resolved != null ? resolved : rejected);
        long end = System.currentTimeMillis() + 10000;
        // Idles in 5 ms steps for at most 10 s.
        while (promise.isPending() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A promise still pending after the 10 s fails the test here instead of returning null.
        assertFalse("promise still pending", promise.isPending());
        return value[0];
    }

    /**
     * Builds the credentials map User.login takes, keyed "email" and "password".
     */
    static Promise login(String email, String password) {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("email", email);
        credentials.put("password", password);
        return User.login(credentials);
    }

    @Test
    public void signsInAndLoadsTheProfile() throws Exception {
        Promise promise = login("user@example.com", "password1");
        // A successful login resolves with an ApiResponse wrapping the User.
        User user = ((Api.ApiResponse<User>) settle(promise)).getResult();

        assertTrue(promise.isResolved());
        assertEquals("user@example.com", user.getEmail());
        assertTrue(UserInfoCache.isLoggedIn());
        // The profile fetched after sign-in is what currentUser reads back from the cache.
        assertEquals(user.getUserId(), User.currentUser().getUserId());
        // The seeded profile's first trainer id is expected to be 1.
        assertEquals(Long.valueOf(1), User.currentUser().getTrainerIds().get(0));
    }

    @Test
    public void refusedSignInRejectsWithTheServersMessage() throws Exception {
        Promise promise = login("user@example.com", "wrong");
        // A refused login rejects with a Throwable whose message is checked below.
        Throwable error = (Throwable) settle(promise);

        assertTrue(promise.isRejected());
        assertTrue(error.getMessage().length() > 0);
        // The refusal leaves UserInfoCache reporting no signed-in user.
        assertFalse(UserInfoCache.isLoggedIn());
    }
}
