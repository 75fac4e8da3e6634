/*
 * Starts BackendServer once for the class and talks to it over real HTTP through
 * HttpURLConnection, parsing each reply with fastjson. The tests cover sign-up and sign-in, token
 * checks, the premium gate, and how one posted workout appears in listings, exercise history, the
 * calendar and user points. The second test signs in as an account it does not create and uses
 * user id 2 in its paths, so it relies on the server starting with that account.
 */
package com.jallafen.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BackendServerTest {

    /**
     * Shared by every test: started once before the class and stopped once after it.
     */
    private static BackendServer server;
    /**
     * Status code of the latest call. Each check reads it right after its request, before the next
     * call overwrites it.
     */
    private int mStatus;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Sends one request and returns the parsed reply, a JSONObject or a JSONArray, which the
     * caller casts. A non-null token goes in the API-TOKEN header. A non-null body is written as
     * UTF-8 JSON, which needs setDoOutput before getOutputStream.
     */
    private Object call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.API_BASE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("API-TOKEN", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        mStatus = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so those bodies
        // are read from the error stream; both are parsed the same way.
        try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the reply's auth_token, or null when the reply has none, as with the wrong password
     * below.
     */
    private String signIn(String email, String password) throws Exception {
        JSONObject reply = (JSONObject) call("POST", "/users/sign_in", null,
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        return reply.getString("auth_token");
    }

    @Test
    public void signUpSignInTokenAndPremium() throws Exception {
        JSONObject up = (JSONObject) call("POST", "/users", null,
                "{\"user\":{\"email\":\"New@Example.com\",\"password\":\"secret1\",\"nickname\":\"newbie\"}}");
        long id = up.getLongValue("id");
        assertTrue(id > 0);
        // This email differs from the first only in letter case and the sign-up is refused, so the
        // server treats emails without regard to case.
        JSONObject again = (JSONObject) call("POST", "/users", null,
                "{\"user\":{\"email\":\"new@example.com\",\"password\":\"secret1\",\"nickname\":\"other\"}}");
        assertFalse(again.getBooleanValue("success"));
        assertNull(again.get("auth_token"));

        String token = signIn("new@example.com", "secret1");
        // Signing in with the lower-case email returns the same token that sign-up gave.
        assertEquals(up.getString("auth_token"), token);
        assertNull(signIn("new@example.com", "wrong"));

        // Without a token the workout list answers 401; with the token it answers 200.
        call("GET", "/workouts", null, null);
        assertEquals(401, mStatus);
        call("GET", "/workouts", token, null);
        assertEquals(200, mStatus);

        // The trial cannot start for this account, so premium stays 0 until the server's
        // setPremium hook changes it.
        JSONObject trial = (JSONObject) call("POST", "/users/start_trial", token, null);
        assertFalse(trial.getBooleanValue("success"));
        assertEquals(0, ((JSONObject) call("GET", "/users/" + id, token, null)).getIntValue("premium"));
        // Creating a user plan is refused with 403 while premium is 0 and accepted with 200 once
        // the account is marked premium.
        call("POST", "/user_plans", token, "{\"user_plan\":{\"workout_plan_id\":3,\"workout_days\":[\"monday\"]}}");
        assertEquals(403, mStatus);
        server.setPremium(id, true);
        assertEquals(1, ((JSONObject) call("GET", "/users/" + id, token, null)).getIntValue("premium"));
        call("POST", "/user_plans", token, "{\"user_plan\":{\"workout_plan_id\":3,\"workout_days\":[\"monday\"]}}");
        assertEquals(200, mStatus);
    }

    @Test
    public void postedWorkoutIsListedWithTotalsFromItsSets() throws Exception {
        String token = signIn("user@example.com", "password1");
        String sets = "[{\"reps\":10,\"weight\":30},{\"reps\":8,\"weight\":35}]";
        JSONObject posted = (JSONObject) call("POST", "/workouts", token, "{\"workout\":{\"name\":\"Rows\","
                + "\"workout_date\":1765670400,\"blocks_attributes\":[{\"name\":\"Main\",\"exercises_attributes\":"
                + "[{\"exercise_id\":4,\"workout_exercise_sets_attributes\":" + sets + "}]}]}}");
        // Total weight is reps times weight summed over the sets: 10×30 + 8×35 = 300 + 280 = 580.
        assertEquals(580.0, posted.getDoubleValue("total_weight"), 0.001);

        // Exactly one entry is expected, so user 2 must have no other workouts when this test
        // runs.
        JSONArray listed = (JSONArray) call("GET", "/workouts?per=30&user_id=2", token, null);
        assertEquals(1, listed.size());
        assertEquals(posted.getLongValue("id"), listed.getJSONObject(0).getLongValue("id"));
        assertEquals("Rows", listed.getJSONObject(0).getString("name"));

        // The history is queried by the slug "bent-over-row" while the workout used exercise_id 4,
        // so the test expects the server to match that slug to exercise 4.
        JSONArray history = (JSONArray) call("GET", "/users/2/workout_exercises?exercise_id=bent-over-row&per=1", token, null);
        assertEquals(posted.getLongValue("id"), history.getJSONObject(0).getLongValue("workout_id"));
        // The window runs from the workout_date to 86400 seconds (one day) later, and object_type
        // keeps only logged workouts.
        JSONArray events = (JSONArray) call("GET", "/calendar?start=1765670400&end=1765756800&object_type=logged-workout", token, null);
        assertEquals(posted.getLongValue("id"), events.getJSONObject(0).getLongValue("object_id"));
        assertEquals(76, ((JSONObject) call("GET", "/users/2", token, null)).getLongValue("points"));
    }
}
