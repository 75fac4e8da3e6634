package com.jallafen.android.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beldafen.util.QueryString;
import com.jallafen.android.common.app.Application;
import com.jallafen.backend.BackendServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The cache policies of Api.get, against the backend stand-in's public settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiTest {

    /**
     * The settings call needs no sign-in, so every policy can be checked here without a token.
     */
    private static final String SETTINGS = BackendServer.API_BASE + "/settings";
    /** Nothing listens on port 1, so requests there fail in transport. */
    private static final String UNREACHABLE = "http://127.0.0.1:1/api/settings";
    /**
     * The string "stale" tells a cached answer apart from the network's, whose trainer_mode is the
     * boolean true.
     */
    private static final JSONObject STALE = JSON.parseObject("{\"trainer_mode\":\"stale\"}");

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // All tests in this class share one server, and they all talk to the same fixed port.
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The answers the callback got, in order: each is {error, response}. */
    private static List<Object[]> get(String url, Api.HTTPCachePolicy policy) throws InterruptedException {
        final List<Object[]> answers = new ArrayList<>();
        // There are no params, and every callback call is recorded, so the tests can tell when a
        // policy answers twice.
        Api.getInstance().get(url, null, policy, new Api.ApiResolvedCallback() {
            public void onResolved(Throwable e, Api.ApiResponse response) {
                answers.add(new Object[] {e, response});
            }
        });
        // Waits long enough for a network answer (and for a second one that must not come).
        for (int i = 0; i < 100; i++) {
            // Callbacks are posted to the main looper, so nothing arrives unless it is idled. 100
            // rounds of 10 ms give the network about a second.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers;
    }

    private static Object trainerMode(Object[] answer) {
        return ((JSONObject) ((Api.ApiResponse) answer[1]).getJson()).get("trainer_mode");
    }

    private static void cache(String url) {
        // Puts the same "stale" copy in with no headers, so a later read shows whether the network
        // overwrote it.
        Cache.getInstance().putJson(url, STALE, new HashMap<String, Serializable>());
    }

    @Test
    public void answersByCachePolicy() throws Exception {
        // Exclusive: only the cache, an error on a miss.
        List<Object[]> exclusive = get(SETTINGS, Api.HTTPCachePolicy.Exclusive);
        // This relies on nothing having cached SETTINGS before this point, so Exclusive misses.
        assertEquals(1, exclusive.size());
        assertTrue(exclusive.get(0)[0] instanceof Api.ApiErrorResponse);

        // Ignore: the network even with a cached copy, and the answer is cached.
        cache(SETTINGS);
        List<Object[]> ignore = get(SETTINGS, Api.HTTPCachePolicy.Ignore);
        assertEquals(1, ignore.size());
        assertEquals(true, trainerMode(ignore.get(0)));
        assertEquals(true, ((JSONObject) Cache.getInstance().getJson(SETTINGS)).get("trainer_mode"));

        // XOR: a cache hit wins without the network.
        cache(SETTINGS);
        assertEquals("stale", trainerMode(get(SETTINGS, Api.HTTPCachePolicy.XOR).get(0)));

        // PriorityCache: one answer from the cache, then the network refreshes the cache silently.
        List<Object[]> priorityCache = get(SETTINGS, Api.HTTPCachePolicy.PriorityCache);
        // The refresh must not call back a second time, which is why the helper waits about a
        // second.
        assertEquals(1, priorityCache.size());
        assertEquals("stale", trainerMode(priorityCache.get(0)));
        // The refresh ran anyway: the cache now holds the network's true.
        assertEquals(true, ((JSONObject) Cache.getInstance().getJson(SETTINGS)).get("trainer_mode"));

        // PriorityFresh: the network while it answers.
        cache(SETTINGS);
        assertEquals(true, trainerMode(get(SETTINGS, Api.HTTPCachePolicy.PriorityFresh).get(0)));
    }

    @Test
    public void transportFailuresFallBackOrFail() throws Exception {
        // PriorityFresh falls back to the cache when the network fails.
        cache(UNREACHABLE);
        List<Object[]> fresh = get(UNREACHABLE, Api.HTTPCachePolicy.PriorityFresh);
        // A fallback to the cache is not reported as an error.
        assertNull(fresh.get(0)[0]);
        assertEquals("stale", trainerMode(fresh.get(0)));

        // Without a cached copy the failure is reported with status 0 and no JSON.
        List<Object[]> ignore = get(UNREACHABLE, Api.HTTPCachePolicy.Ignore);
        assertTrue(ignore.get(0)[0] instanceof Api.ApiErrorResponse);
        // Status 0 marks a transport failure, as distinct from any HTTP status.
        assertEquals(Integer.valueOf(0), ((Api.ApiResponse) ignore.get(0)[1]).getStatusCode());
        assertNull(((Api.ApiResponse) ignore.get(0)[1]).getJson());
    }

    @Test
    public void httpErrorsCarryTheServersMessage() throws Exception {
        // Not signed in: the backend refuses workouts with 401 and a message.
        Object[] answer = get(BackendServer.API_BASE + "/workouts", Api.HTTPCachePolicy.Ignore).get(0);
        Api.ApiErrorResponse error = (Api.ApiErrorResponse) answer[0];

        assertEquals(Integer.valueOf(401), ((Api.ApiException) error.getCause()).getCode());
        // The error's message is whatever extractErrorMessage takes from the body, not a fixed
        // text.
        assertEquals(Api.extractErrorMessage(((Api.ApiResponse) answer[1]).getJson()), error.getMessage());
        assertTrue(error.getMessage().length() > 0);
    }

    @Test
    public void queryValuesKeepEqualsSignsAndRepeatedKeysMakeOneList() {
        // Only the first '=' splits a pair, so '=' inside the value is kept.
        assertEquals("abc==", QueryString.params("http://x/y?t=abc==").get("t"));
        assertEquals(Arrays.asList("1", "2", "3"), QueryString.params("http://x/y?a=1&a=2&a=3").get("a"));
    }
}
