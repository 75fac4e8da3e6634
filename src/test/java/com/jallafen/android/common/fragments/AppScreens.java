package com.jallafen.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.models.User;
import com.android.volley.RequestQueue;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Steps shared by the screen tests: the app from its launcher, signed in against the backend
 * stand-in, screens reached as the drawer's rows reach them, action items pressed, and the
 * stand-in's state read back.
 */
public final class AppScreens {

    private AppScreens() {
    }

    /** Signs in from the launcher and starts the main screen that the login opens. */
    public static MainActivity signIn(String email, String password) throws Exception {
        // The caches and the request queue are static and outlive a test: each sign-in starts as
        // after a logout.
        UserInfoCache.getSharedInstance().erase();
        UserSettingsCache.getSharedInstance().erase();
        Cache.getInstance().reset();
        // The queue may not exist before the first request; only an existing one is cancelled and
        // cleared.
        if (AppRequest.getExecutor().getQueue() != null) {
            AppRequest.getExecutor().cancelRequests();
            AppRequest.getExecutor().getQueue().getCache().clear();
        }
        AppRequest.clearExecutor();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        splash.findViewById(R.id.login).performClick();
        idle();
        ((EditText) splash.findViewById(R.id.email)).setText(email);
        ((EditText) splash.findViewById(R.id.password)).setText(password);
        splash.findViewById(R.id.loginsignup).performClick();
        // Robolectric records the login's intent without starting it, so MainActivity is built
        // from that intent next.
        waitFor("MainActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        // Screens such as the messages read the signed-in user's cached profile unchecked.
        waitFor("the user's profile", () -> User.currentUser() != null);
        return main;
    }

    /** Opens a menu target as a drawer row does. */
    public static Fragment open(MainActivity main, String target, String title, boolean isPublic) {
        NavigationMediator.navigate(main, target.replace("${web}", BackendServer.WEB_BASE), title, isPublic, true);
        idle();
        return content(main);
    }

    public static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
    }

    /** Presses an action item of the screen shown, as the action bar does. */
    public static void pressAction(MainActivity main, int id) {
        RoboMenu menu = new RoboMenu(main);
        // Built fresh on each call, so the items match the screen shown now.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        RoboMenuItem item = (RoboMenuItem) menu.findItem(id);
        assertNotNull("action " + main.getResources().getResourceEntryName(id), item);
        item.click();
        idle();
    }

    /** Presses the button of the latest alert (AlertDialog.BUTTON_POSITIVE or _NEGATIVE). */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    public static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The stand-in's answer to a GET with the signed-in user's token. */
    public static JSONObject get(String path) throws Exception {
        return JSON.parseObject(fetch(path));
    }

    public static JSONArray getArray(String path) throws Exception {
        return JSON.parseArray(fetch(path));
    }

    private static String fetch(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.API_BASE + path).openConnection();
        connection.setRequestProperty("API-TOKEN", UserInfoCache.getSharedInstance().getData().getAuth_token());
        // Any status but 200 fails the test here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper over the next moments: the screens post their first loads and layouts. */
    public static void idle() {
        // idleFor also runs tasks posted with a delay of up to 50 ms, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits until no request is out and the answers' background work is done, on two checks in a row. */
    public static void waitForRequests() throws Exception {
        // Read by reflection from a private static field; the name must match the field in
        // BackgroundExecutor.
        final ThreadPoolExecutor background = ReflectionHelpers.getStaticField(BackgroundExecutor.class, "sExecutor");
        final int[] quiet = {0};
        waitFor("the requests", () -> {
            final int[] out = {0};
            RequestQueue queue = AppRequest.getExecutor().getQueue();
            // cancelAll with a filter visits every request out. Returning false only counts them.
            if (queue != null) queue.cancelAll(request -> {
                out[0]++;
                return false; // counts the requests out, cancels none
            });
            // One quiet check can fall between a finished step and the work it posts next. Only
            // two quiet checks in a row count as done.
            quiet[0] = out[0] == 0 && background.getActiveCount() == 0 && background.getQueue().isEmpty() ? quiet[0] + 1 : 0;
            return quiet[0] > 1;
        });
    }

    /** Runs the main looper, where the network answers arrive, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A fixed 15 s limit; the assert names what was awaited.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The answers are delivered on the main looper, so it must run. The sleep gives the
            // network and background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The views of a type under root, in layout order. */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A view that matches is taken whole; its children are not searched.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
