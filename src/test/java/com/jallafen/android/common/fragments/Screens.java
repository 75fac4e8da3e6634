package com.jallafen.android.common.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.SplashActivity;

import org.jdeferred.Promise;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Steps the screen tests share: signing in from the launcher, the screen's menu, and
 * running the main looper until the network's answers have arrived.
 */
public final class Screens {

    private Screens() {
    }

    /** Signs in with the stand-in's account from the launcher and opens the home screen it starts. */
    public static MainActivity signIn() throws Exception {
        // setup() only runs the activity's start; idle() then runs what it posted to the main
        // looper before the first click.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        splash.findViewById(R.id.login).performClick();
        idle();
        ((EditText) splash.findViewById(R.id.email)).setText("user@example.com");
        ((EditText) splash.findViewById(R.id.password)).setText("password1");
        splash.findViewById(R.id.loginsignup).performClick();
        // Sign-in answers over the network, so one idle() is not enough. peek leaves the intent in
        // place for getNextStartedActivity below.
        waitFor("MainActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Robolectric does not start activities by itself, so the intent the splash started is
        // built into a MainActivity here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    public static Menu menu(MainActivity main) {
        idle();
        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull("options menu", menu);
        return menu;
    }

    /** Taps the menu item as the action bar does. */
    public static void click(MainActivity main, int id) {
        // The entry name makes a missing item fail with its resource name. Each menu() call idles
        // first.
        assertNotNull(main.getResources().getResourceEntryName(id), menu(main).findItem(id));
        assertTrue(menu(main).performIdentifierAction(id, 0));
        idle();
    }

    /**
     * Fails the test if the promise is rejected, showing the rejection value, and otherwise
     * answers the resolved value. The one-slot array lets the callback store a value from inside
     * the lambda.
     */
    public static Object settle(final Promise promise) throws Exception {
        final Object[] value = new Object[1];
        promise.always((state, resolved, rejected) -> value[0] = resolved != null ? resolved : rejected);
        waitFor("the request", () -> !promise.isPending());
        assertTrue("rejected: " + value[0], promise.isResolved());
        return value[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 15 s limit in real time. Each round moves the looper clock 50 ms, so delayed posts
        // fire, and sleeps 10 ms so other threads can deliver. An exception from the condition
        // ends the wait at once and is not retried.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
