/*
 * Robolectric tests for FuzzerExecutor, which answers a DataRequest from a JSON file in the app's
 * files directory instead of the network. setUp writes that file for user 5 before each test, and
 * the callback records data, error and message into mResult. Results are checked as soon as get
 * returns, so these tests rely on the answer being delivered synchronously. The tests also cover a
 * missing file, having no active network, and the default executor.
 */
package com.lorretor.android.network.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.network.DataRequestConfiguration;
import com.lorretor.android.network.Request;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.network.callbacks.JSONRequestCallback;
import com.lorretor.android.volley.VolleyExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FuzzerExecutorTest {

    /**
     * Slot 0 holds the response data, slot 1 the error and slot 2 the message from the last done
     * call. They are overwritten on each request.
     */
    private final Object[] mResult = new Object[3];

    private final RequestCallback mCallback = new RequestCallback() {
        @Override
        public void done(RequestResponse response, Throwable error, String message) {
            mResult[0] = response == null ? null : response.getData();
            mResult[1] = error;
            mResult[2] = message;
        }
    };

    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(context);
        DataRequest.setConfig(new DataRequestConfiguration());
        File file = new File(context.getFilesDir(), "api/v1/users/5.json");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("{\"name\":\"Ann\"}".getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void answersFromTheStoredFile() {
        new DataRequest("http://api.test/v1/users/5", new FuzzerExecutor()).get(mCallback);

        assertEquals("{\"name\":\"Ann\"}", mResult[0]);
        assertNull(mResult[1]);

        // A JSON callback gets its own parsed object, as from the network.
        final JSONObject[] parsed = new JSONObject[1];
        // A separate request is needed because a JSON callback parses the stored text into its own
        // JSONObject.
        new DataRequest("http://api.test/v1/users/5", new FuzzerExecutor()).get(new JSONRequestCallback.BaseJSONCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                parsed[0] = data;
            }
        });
        assertEquals("Ann", parsed[0].optString("name"));
    }

    @Test
    public void missingFileNoNetworkAndKnownExecutors() {
        FuzzerExecutor executor = new FuzzerExecutor();
        // User 6 has no file, so the request fails with a RuntimeException whose message names the
        // missing path.
        new DataRequest("http://api.test/v1/users/6", executor).get(mCallback);
        assertNull(mResult[0]);
        assertTrue(mResult[1] instanceof RuntimeException);
        assertTrue(((String) mResult[2]).contains("api/v1/users/6.json"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even user 5, whose file exists, fails with NoNetworkConnection.
        // Connectivity is therefore checked before the file is read.
        shadowOf(cm).setActiveNetworkInfo(null);
        new DataRequest("http://api.test/v1/users/5", executor).get(mCallback);
        assertNull(mResult[0]);
        assertTrue(mResult[1] instanceof Request.NoNetworkConnection);

        assertTrue(KnownExecutorCreator.create() instanceof VolleyExecutor);
    }
}
