/*
 * Checks that FuzzyCookieMonster keeps one cookie session across Volley's HTTP stack and the
 * WebView CookieManager. A local HttpServer sets a session cookie when /users/sign_in is requested
 * and echoes back whatever Cookie header each request carries, so each GET shows what the shared
 * client sent. The test then copies the cookies to the WebView and back, calls initialize again to
 * read the saved jar, and finally clears everything.
 */
package com.jallafen.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.HttpClientStack;
import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.network.DataRequestConfiguration;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.volley.VolleyExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FuzzyCookieMonsterTest {

    /**
     * A fresh server for each test, stopped in tearDown.
     */
    private HttpServer mServer;
    /**
     * Base URL built from the port the operating system assigned.
     */
    private String mBase;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the operating system choose a free port, read back once the server has
        // started.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Signing in sets the session; every answer echoes the cookies it was sent.
                if (exchange.getRequestURI().getPath().equals("/users/sign_in")) {
                    // Max-Age makes this a persistent cookie (one hour) rather than a session
                    // cookie, which the check after initialize relies on.
                    exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/; Max-Age=3600");
                }
                String cookies = exchange.getRequestHeaders().getFirst("Cookie");
                // Without a Cookie header the echo is an empty string, so "no cookies" compares as
                // "".
                byte[] body = JSON.toJSONString(Collections.singletonMap("cookie", cookies == null ? "" : cookies))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();

        // The request layer's context and configuration are set up before the cookie store is
        // initialized.
        GlobalContext.initialize(RuntimeEnvironment.getApplication());
        DataRequest.setConfig(new DataRequestConfiguration());
        FuzzyCookieMonster.initialize(RuntimeEnvironment.getApplication());
        FuzzyCookieMonster.setDomain("");
    }

    @After
    public void tearDown() {
        // Clearing the jar after each test keeps a saved session from reaching the next one.
        FuzzyCookieMonster.clearCookies();
        mServer.stop(0);
    }

    /** A GET through Volley on the shared client, as AppRequest sends it; answers the cookies the server got. */
    private String get(String path) throws InterruptedException {
        // Each GET uses a new executor on the shared HttpClient, so the cookie jar is the only
        // state the requests share.
        VolleyExecutor executor = new VolleyExecutor(new HttpClientStack(FuzzyCookieMonster.getClient()));
        DataRequest request = new DataRequest(mBase + path, executor);
        request.addPreprocessor(new FastJSONPreprocessor<JSONObject>());
        final Object[] result = new Object[1];
        request.get(new RequestCallback() {
            @Override
            public void done(RequestResponse response, Throwable error, String message) {
                // Stores either the error or the parsed data, so the wait loop stops on whichever
                // comes first.
                result[0] = error != null ? error : response.getData();
            }
        });
        // Allows 10 seconds. Each pass runs the main looper's queued callbacks and sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Stops this executor's queue so its threads do not outlive the request.
        executor.getQueue().stop();
        // On failure the message shows what actually came back, whether an error or a timeout's
        // null.
        assertTrue(String.valueOf(result[0]), result[0] instanceof JSONObject);
        return ((JSONObject) result[0]).getString("cookie");
    }

    @Test
    public void sharesTheSessionBetweenHttpClientAndWebView() throws InterruptedException {
        // The sign-in request carries no cookie yet. Its answer sets the session, which the next
        // request sends.
        assertEquals("", get("/users/sign_in"));
        assertEquals("session=abc", get("/users/1"));

        FuzzyCookieMonster.asyncToWebview();
        CookieManager cookieManager = CookieManager.getInstance();
        // After the copy to the WebView, the CookieManager reports the same session for the host.
        assertEquals("session=abc", cookieManager.getCookie("http://127.0.0.1/"));

        // A cookie the web page set comes back to the HTTP stack.
        cookieManager.setCookie("http://127.0.0.1", "seen_tour=1");
        // Copies the cookies back from the WebView, including the one the page set.
        FuzzyCookieMonster.webviewToAsync();
        String sent = get("/users/1");
        // Both cookies must be sent. The check uses contains because their order in the header is
        // not fixed.
        assertTrue(sent, sent.contains("session=abc") && sent.contains("seen_tour=1"));

        // The jar outlives the process.
        FuzzyCookieMonster.initialize(RuntimeEnvironment.getApplication());
        // After initialize runs again, the cookies still come back, read from where the jar was
        // saved.
        sent = get("/users/1");
        assertTrue(sent, sent.contains("session=abc") && sent.contains("seen_tour=1"));

        // Logout forgets it on both sides, also after a restart.
        FuzzyCookieMonster.clearCookies();
        // After clearCookies the WebView side returns null for the host.
        assertNull(cookieManager.getCookie("http://127.0.0.1/"));
        FuzzyCookieMonster.initialize(RuntimeEnvironment.getApplication());
        // A restart after the logout finds an empty jar, so the echoed header is empty.
        assertEquals("", get("/users/1"));
    }
}
