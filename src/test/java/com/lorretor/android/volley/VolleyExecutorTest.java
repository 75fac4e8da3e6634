/*
 * Robolectric tests that send DataRequest calls through VolleyExecutor to a local HttpServer and
 * check both ends. setUp starts the server on a free port. For each exchange, the server stores
 * the method, raw query, headers and body in mReceived under the request path. It answers with a
 * fixed JSON object, except for a 404 on /missing and a 600 ms delay on /slow. Callbacks store
 * their outcome in mResult and set mDone. awaitDone drains the main looper until mDone is set and
 * then clears it, so one test can make several requests in turn. tearDown stops the server and the
 * executor's queue.
 */
package com.lorretor.android.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.network.DataRequestConfiguration;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.network.RequestTimerCallback;
import com.lorretor.android.network.SetHeaders;
import com.lorretor.android.network.authorization.ParamAuthorization;
import com.lorretor.android.network.callbacks.JSONArrayRequestCallback;
import com.lorretor.android.network.callbacks.JSONRequestCallback;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolleyExecutorTest {

    /** What the server received on a path. */
    static class Received {
        String method;
        String query;
        Headers headers;
        String body;
    }

    /**
     * A ConcurrentHashMap because the server's handler thread writes entries while the test thread
     * reads them; a later request to the same path replaces the earlier entry.
     */
    private final Map<String, Received> mReceived = new ConcurrentHashMap<>();
    private HttpServer mServer;
    private String mBase;
    private VolleyExecutor mExecutor;

    /** data, error, message of the last finished request */
    private final Object[] mResult = new Object[3];
    /**
     * Set by every callback and cleared by awaitDone; the slow-connection test also reads it to
     * tell whether the answer had already arrived.
     */
    private volatile boolean mDone;

    private final RequestCallback mCallback = new RequestCallback() {
        @Override
        public void done(RequestResponse response, Throwable error, String message) {
            // A failed request gives a null response, which leaves the data slot null, as the 404
            // check expects.
            mResult[0] = response == null ? null : response.getData();
            mResult[1] = error;
            mResult[2] = message;
            mDone = true;
        }
    };

    @Before
    public void setUp() throws IOException {
        GlobalContext.initialize(RuntimeEnvironment.getApplication());
        // Replaces the shared configuration before each test, so the X-Auth header added in one
        // test does not leak into later tests.
        DataRequest.setConfig(new DataRequestConfiguration());
        // Port 0 lets the system pick a free port; the actual port is read back into mBase after
        // start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Received received = new Received();
                received.method = exchange.getRequestMethod();
                received.query = exchange.getRequestURI().getRawQuery();
                received.headers = exchange.getRequestHeaders();
                received.body = read(exchange.getRequestBody());
                String path = exchange.getRequestURI().getPath();
                // The entry is stored before the response is sent, so it is in place by the time
                // the client's callback fires.
                mReceived.put(path, received);

                int status = 200;
                String answer = "{\"ok\":true,\"items\":[1,2]}";
                if (path.equals("/missing")) {
                    status = 404;
                    answer = "{\"message\":\"missing\"}";
                } else if (path.equals("/slow")) {
                    try {
                        // Long enough for the 50 ms slow-connection timer in
                        // errorStatusAndSlowConnection to fire well before the answer.
                        Thread.sleep(600);
                    } catch (InterruptedException ignored) {
                    }
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().add("X-Server", "test");
                // Giving the exact byte count sends a fixed-length body rather than a chunked one.
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mExecutor = new VolleyExecutor();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        if (mExecutor.getQueue() != null) {
            mExecutor.getQueue().stop();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1 at end of stream, writing only the n bytes each read
        // filled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Volley delivers on the main looper. */
    private void awaitDone() throws InterruptedException {
        // The deadline is ten seconds; each round idles the main looper so that posted deliveries
        // run, and the assert below fails the test if no callback ever set mDone.
        long end = System.currentTimeMillis() + 10000;
        while (!mDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("request finished", mDone);
        // Cleared so that a later awaitDone in the same test waits for its own request.
        mDone = false;
    }

    @Test
    public void getWithParamsDeliversTheParsedAnswer() throws Exception {
        DataRequest request = new DataRequest(mBase + "/items", mExecutor);
        // The space is expected to arrive form-encoded as '+', giving the raw query q=a+b.
        request.addParam("q", "a b");
        // The preprocessor parses the body into a fastjson JSONObject, which becomes the response
        // data read from mResult[0].
        request.addPreprocessor(new FastJSONPreprocessor<JSONObject>());
        request.get(mCallback);
        awaitDone();

        assertEquals(2, ((JSONObject) mResult[0]).getJSONArray("items").size());
        Received received = mReceived.get("/items");
        assertEquals("GET", received.method);
        assertEquals("q=a+b", received.query);
    }

    @Test
    public void postFormCarriesParamsHeadersAndAuthorization() throws Exception {
        // A global header from the shared configuration, expected on the request alongside the
        // per-request X-Extra header.
        DataRequest.getConfig().addHeader("X-Auth", "secret");
        // The POST: prefix on the URL picks the method; the server is expected to record POST.
        DataRequest request = new DataRequest("POST:" + mBase + "/form", mExecutor);
        request.addParam("weight", "100");
        request.addHeader("X-Extra", "1");
        // The test expects this authorization to travel as token=t1 in the form body, not as a
        // header.
        request.setAuthorization(new ParamAuthorization("token", "t1"));
        // A one-element array so the local class can hand out the response headers it is given.
        final Map<String, String>[] headers = new Map[1];
        // Implementing SetHeaders is how this callback receives the response headers.
        class Callback extends JSONRequestCallback implements SetHeaders {
            @Override
            public void setHeaders(HashMap<String, String> h) {
                headers[0] = h;
            }

            @Override
            public void onSuccess(org.json.JSONObject data) {
                mResult[0] = data;
                mDone = true;
            }

            @Override
            public void onFailure(Throwable exception, String error) {
                mResult[1] = exception;
                mDone = true;
            }
        }
        request.execute(new Callback());
        awaitDone();

        assertTrue(((org.json.JSONObject) mResult[0]).getBoolean("ok"));
        boolean serverHeader = false;
        // Header name case is not fixed on the way back, so the search compares names without
        // regard to case.
        for (String key : headers[0].keySet()) {
            serverHeader |= "X-Server".equalsIgnoreCase(key) && "test".equals(headers[0].get(key));
        }
        assertTrue(serverHeader);
        Received received = mReceived.get("/form");
        assertEquals("POST", received.method);
        assertTrue(received.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertTrue(received.body.contains("weight=100"));
        assertTrue(received.body.contains("token=t1"));
        assertEquals("secret", received.headers.getFirst("X-Auth"));
        assertEquals("1", received.headers.getFirst("X-Extra"));
        // This test never sets this header, so it shows the request carries PLATFORM-NAME by
        // default.
        assertEquals("android", received.headers.getFirst("PLATFORM-NAME"));
    }

    @Test
    public void anArrayCallbackFailsOnAnObjectAnswer() throws Exception {
        // /items answers with a JSON object, so a callback that expects an array should fail.
        new DataRequest(mBase + "/items", mExecutor).execute(new JSONArrayRequestCallback() {
            @Override
            public void onSuccess(org.json.JSONArray data) {
                mResult[0] = data;
                mDone = true;
            }

            @Override
            public void onFailure(Throwable exception, String error) {
                mResult[1] = exception;
                mDone = true;
            }
        });
        awaitDone();

        assertNull(mResult[0]);
        // Reading the object as an array should reach onFailure with org.json's JSONException, and
        // onSuccess never runs.
        assertTrue(mResult[1] instanceof org.json.JSONException);
    }

    @Test
    public void multipartSendsTextPartsThenTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A cache file with a known payload that can be found later in the multipart body.
        File file = new File(context.getCacheDir(), "pic.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("PIXELS".getBytes("UTF-8"));
        out.close();

        DataRequest request = new DataRequest(mBase + "/upload", mExecutor);
        // The third argument marks the value as a file path, so the file's content is sent under
        // its file name; the caption below is a plain text part.
        request.getRequest().addPart("photo", file.getPath(), true);
        request.getRequest().addPart("caption", "hello");
        request.post(mCallback);
        awaitDone();

        assertNull(mResult[1]);
        Received received = mReceived.get("/upload");
        assertTrue(received.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        String body = received.body;
        int caption = body.indexOf("name=\"caption\"");
        int photo = body.indexOf("name=\"photo\"; filename=\"pic.txt\"");
        // The photo part was added first, yet it is expected after the caption, so text parts are
        // written before file parts.
        assertTrue(caption >= 0 && photo > caption);
        assertTrue(body.indexOf("hello") > caption);
        assertTrue(body.indexOf("PIXELS") > photo);
    }

    @Test
    public void errorStatusAndSlowConnection() throws Exception {
        new DataRequest(mBase + "/missing", mExecutor).get(mCallback);
        awaitDone();
        assertNull(mResult[0]);
        // The 404 arrives as a VolleyError that carries the status, and the response body becomes
        // the message.
        assertEquals(404, ((VolleyError) mResult[1]).networkResponse.statusCode);
        assertEquals("{\"message\":\"missing\"}", mResult[2]);

        final boolean[] slowTold = new boolean[1];
        DataRequest slow = new DataRequest(mBase + "/slow", mExecutor);
        slow.setSlowConnectionCallback(new RequestTimerCallback() {
            @Override
            public long getSlowConnectionTimeInMilliseconds() {
                // 50 ms, well under the server's 600 ms delay on /slow.
                return 50;
            }

            @Override
            public void onSlowConnection() {
                // True only if the timer fires while the request is still pending.
                slowTold[0] = !mDone;
            }
        });
        slow.get(mCallback);
        awaitDone();
        assertTrue("told before the answer came", slowTold[0]);
    }
}
