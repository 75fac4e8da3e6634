/*
 * Signs in through User.login against a BackendServer started once for the class, then pumps the
 * main looper until UserRequest logs that the push token was registered. Success is detected
 * through Robolectric's ShadowLog, so the test depends on that exact log message and tag. A fresh
 * request queue before each test keeps a leftover request from blocking the sign-in's own calls.
 */
package com.jallafen.android.common.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.backend.BackendServer;
import com.lorretor.android.util.FZConfig;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.Promise;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushUtilsTest {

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

    /**
     * Returns true only if a log entry under the "UserRequest" tag matches the message exactly.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UserRequest")) {
            if (message.equals(item.msg)) return true;
        }
        return false;
    }

    /** A request an earlier test left in flight would make Volley hold back the same GET. */
    @Before
    public void freshRequestQueue() {
        AppRequest.clearExecutor();
    }

    @Test
    public void signingInRegistersThisDevicesToken() throws Exception {
        FZConfig.setDebugMode(true);
        UserSettingsCache.getSharedInstance().erase();
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("email", "user@example.com");
        credentials.put("password", "password1");
        // Sign-in ends with PushUtils.checkPushRegistration, which sends the token to the server.
        Promise promise = User.login(credentials);
        // Gives the whole chain from sign-in to registration 10 seconds. Each pass runs what has
        // been posted to the main looper, then sleeps 5 ms so the network threads can answer.
        long end = System.currentTimeMillis() + 10000;
        while (!logged("Push registered successfully") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The checks run after the loop, so a timeout shows up as a failed assertion on the log,
        // not as a hang.
        assertTrue(promise.isResolved());
        assertTrue(UserInfoCache.isLoggedIn());
        assertTrue(logged("Push registered successfully"));
    }
}
