/*
 * Drives the app through Robolectric from SplashActivity against a BackendServer that starts once
 * for the class and is reset before each test. The tests cover sign-in, sign-up, the drawer menu,
 * password recovery and form alerts. Each test builds SplashActivity, presses buttons and fills
 * fields with the click and type helpers, and signIn follows the started intent into a newly built
 * MainActivity. Answers from the network arrive on the paused main looper, so the helpers idle it,
 * and waitFor keeps polling it until a condition holds or 15 seconds pass. The start test also
 * writes each screen it visits under target/start.
 */
package com.jallafen.android.common.activities;

import static com.jallafen.android.common.fragments.AppScreens.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookSdk;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.utils.FastDateTimeZoneProvider;
import com.jallafen.android.common.views.LinePageIndicator;
import com.jallafen.backend.BackendServer;

import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The app from its launcher, against the backend stand-in. {@link #start()} is also the start
 * command (README): it signs in with the stand-in's account and writes each screen to
 * target/start/ as a PNG and as the text of its views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    /**
     * Output folder for screen(), relative to the working directory; mkdirs creates it on the
     * first write.
     */
    private static final File SCREENS = new File("target/start");

    /**
     * Shared by every test of the class. It is also the lock the password recovery test holds to
     * keep requests from being answered.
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
     * Runs before each test, so every test starts against a reset server and with no cached user.
     */
    @Before
    public void resetServer() throws Exception {
        server.reset();
        // The signed-in user is kept in memory across the tests of this class.
        UserInfoCache.getSharedInstance().erase();
    }

    /**
     * The screenshot names are numbered in the order they are taken, so the files sort in the
     * order of the flow.
     */
    @Test
    public void start() throws Exception {
        // Application.onCreate ran to its end: Joda's zone provider and the Facebook SDK come
        // late in its chain.
        assertNotNull(Application.getInstance());
        assertTrue(DateTimeZone.getProvider() instanceof FastDateTimeZoneProvider);
        assertTrue(FacebookSdk.isInitialized());

        // setup() takes the activity through create, start and resume so its views exist; idle()
        // then runs whatever it posted to the main looper meanwhile.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        screen(splash, "1-walkthrough");

        // The walkthrough pages turn, and the indicator follows them.
        ViewPager pager = (ViewPager) splash.findViewById(R.id.viewPager);
        // Index 2 is the third page; false turns it without the smooth scroll, so no animation
        // frames have to be run.
        pager.setCurrentItem(2, false);
        idle();
        assertEquals(2, ((LinePageIndicator) splash.findViewById(R.id.linePageIndicator)).getCurrentPage());
        screen(splash, "2-walkthrough-page-3");

        // Shows the login form, whose fields R.id.email and R.id.password resolve to.
        click(splash, R.id.login);
        type(splash, R.id.email, "user@example.com");
        type(splash, R.id.password, "password1");
        screen(splash, "3-login");
        MainActivity main = signIn(splash);
        screen(main, "4-home");
        assertTrue(content(main) instanceof DashboardParentFragment);

        // The drawer shows the menu the server sends.
        openDrawer(main);
        screen(main, "5-menu");
        // The expected names are read straight from the server. menuRows only sees rows the list
        // has laid out, so this holds while the whole menu fits on the 640dp-high screen.
        assertEquals(serverMenuNames(), menuRows(main));
    }

    @Test
    public void signUpMakesAnUnpaidAccountThatSignsIn() throws Exception {
        // nanoTime gives each run an address of its own, so the sign-up is never for an email
        // already registered in an earlier run.
        String email = "new" + System.nanoTime() + "@example.com";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        click(splash, R.id.signup);
        type(splash, R.id.nickname, "Newcomer");
        type(splash, R.id.email, email);
        type(splash, R.id.password, "secret12");
        type(splash, R.id.passwordConfirm, "secret12");
        // The returned MainActivity is not needed here; what is checked is the user that sign-up
        // cached.
        signIn(splash);

        // The trial is refused by the server; the app goes on with an unpaid account.
        assertEquals(email, UserInfoCache.getSharedInstance().getData().getEmail());
        assertFalse(UserInfoCache.getSharedInstance().getData().isPremium());

        // Erased so the second launch starts with no cached user and has to sign in with the new
        // account's password.
        UserInfoCache.getSharedInstance().erase();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        click(splash, R.id.login);
        type(splash, R.id.email, email);
        type(splash, R.id.password, "secret12");
        MainActivity main = signIn(splash);
        assertTrue(content(main) instanceof DashboardParentFragment);
    }

    @Test
    public void aMenuRowOpensItsScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        click(splash, R.id.login);
        type(splash, R.id.email, "user@example.com");
        type(splash, R.id.password, "password1");
        MainActivity main = signIn(splash);
        openDrawer(main);

        tapMenuRow(main, "Exercises");
        assertTrue(content(main) instanceof ExerciseHomeFragment);
        // Tapping the row also closed the drawer, whose slide tapMenuRow ran to its end.
        assertFalse(main.isDrawerOpen());

        // Dashboard goes back to the home screen.
        openDrawer(main);
        tapMenuRow(main, "Dashboard");
        assertTrue(content(main) instanceof DashboardParentFragment);
    }

    /**
     * Finds the row by its label and clicks it through the list, so the list's item click listener
     * runs as it would on a tap. getChildAt counts only laid-out rows, hence the subtraction of
     * the first visible position. menuRows numbers children from 0, so the label's index is the
     * adapter position only while the list is scrolled to the top.
     */
    private static void tapMenuRow(MainActivity main, String name) {
        ListView rows = menuList(main).getWrappedList();
        int position = menuRows(main).indexOf(name);
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        // The drawer's slide is not advanced by Robolectric on its own; it is run to the end
        // before the callers check content and isDrawerOpen.
        settleDrawer(main);
    }

    @Test
    public void passwordRecoveryAnswersForAKnownEmailAndRefusesAMalformedOne() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        click(splash, R.id.login);

        // Opens an alert with a text field. A malformed address only gives a toast, read back on
        // the next line.
        click(splash, R.id.forgot_password);
        answer(ShadowAlertDialog.getLatestAlertDialog(), "not-an-address");
        assertEquals(splash.getString(R.string.alert_invalid_email), ShadowToast.getTextOfLatestToast());

        // The loading dialog spins while the stand-in, held under its own lock, cannot answer.
        click(splash, R.id.forgot_password);
        View progress;
        // Requests reach the app only once this block lets go of the server's lock, so the loading
        // dialog is checked in its waiting state. Nothing inside may wait for a server answer, or
        // it would wait forever. progress is kept so the same view can be checked after the
        // answer.
        synchronized (server) {
            answer(ShadowAlertDialog.getLatestAlertDialog(), "user@example.com");
            assertEquals(splash.getString(R.string.recovering), loadingMessage());
            progress = ShadowDialog.getLatestDialog().findViewById(R.id.loadingDialogProgressView);
            assertEquals(View.VISIBLE, progress.getVisibility());
        }
        final String sent = splash.getString(R.string.recovery_email_sent_message);
        // Once the lock is released, the answer reaches the main looper; the dialog then shows the
        // sent message and hides its spinner.
        waitFor("the recovery answer", () -> sent.equals(loadingMessage()));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void emptyOrMismatchedFieldsGiveTheirAlerts() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        click(splash, R.id.login);
        // Submitting the empty login form gives the empty-field alert.
        click(splash, R.id.loginsignup);
        assertEquals(splash.getString(R.string.alert_login_empty_field), alertMessage());

        // From the login screen to signup, as its register button does.
        click(splash, R.id.fragment_signup_texbutton);
        click(splash, R.id.loginsignup);
        assertEquals(splash.getString(R.string.alert_no_nickname), alertMessage());

        type(splash, R.id.nickname, "Newcomer");
        type(splash, R.id.email, "newcomer@example.com");
        type(splash, R.id.password, "secret12");
        // Differs from the password only in its last character, so every other field is valid and
        // the mismatch alert is the one shown.
        type(splash, R.id.passwordConfirm, "secret13");
        click(splash, R.id.loginsignup);
        assertEquals(splash.getString(R.string.alert_error_password_match), alertMessage());
    }

    //==============================================================================================
    // Steps
    //==============================================================================================

    /** Submits the form shown and follows the started intent into MainActivity. */
    private static MainActivity signIn(final SplashActivity splash) throws Exception {
        // R.id.loginsignup is the submit button of both the login and the signup form, so signIn
        // serves both.
        click(splash, R.id.loginsignup);
        // The server's answer arrives on the main looper, so this polls until the splash screen
        // has asked to start an activity.
        waitFor("MainActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Unlike the peek above, this takes the intent off the queue.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Robolectric does not launch the started intent itself; MainActivity is built here with
        // that same intent, so it gets whatever extras the splash screen put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static void openDrawer(final MainActivity main) throws Exception {
        // false opens the drawer without its slide, so it is open at once; the menu rows arrive
        // later from the server.
        main.getDrawerLayout().openDrawer(GravityCompat.START, false);
        waitFor("the menu rows", () -> menuList(main).getAdapter() != null && menuList(main).getAdapter().getCount() > 0);
        // One more idle lays out the rows the adapter now holds, so menuRows can read them.
        idle();
        assertTrue(main.isDrawerOpen());
    }

    /** Robolectric draws no frames by itself, so the drawer's slide is run frame by frame. */
    private static void settleDrawer(MainActivity main) {
        // 100 frames of 16 ms move the looper clock on by 1.6 s; each computeScroll moves the
        // drawer to where its scroller is at that clock time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getDrawerLayout().computeScroll();
        }
    }

    private static StickyListHeadersListView menuList(MainActivity main) {
        // The list is searched for by type inside the MenuView subtree.
        return find(main.findViewById(R.id.MenuView), StickyListHeadersListView.class);
    }

    /** The labels of the menu rows as the list lays them out. */
    private static List<String> menuRows(MainActivity main) {
        ListView rows = menuList(main).getWrappedList();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each child of the wrapped list is a WrapperView; getItem is the row without any
            // header the wrapper adds, so section headers are left out of the labels.
            View row = ((WrapperView) rows.getChildAt(i)).getItem();
            labels.add(((TextView) row.findViewById(R.id.textLabelView)).getText().toString());
        }
        return labels;
    }

    private static List<String> serverMenuNames() throws Exception {
        // Fetches the settings JSON over HTTP outside the app and takes the name of each object in
        // its menu array, in order.
        try (InputStream in = new URL(BackendServer.API_BASE + "/settings").openStream()) {
            JSONArray menu = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("menu");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                names.add(((JSONObject) menu.get(i)).getString("name"));
            }
            return names;
        }
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String loadingMessage() {
        // Gives null when no dialog has been shown or the latest has no message view, so waitFor
        // keeps polling rather than failing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.loadingDialogMessageView);
        return message == null ? null : message.getText().toString();
    }

    /** Types into the dialog's text field and presses its positive button. */
    private static void answer(AlertDialog dialog, String text) {
        // The dialog's text field is found by type anywhere in its window.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    //==============================================================================================
    // Views, looper, screens
    //==============================================================================================

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The resource entry name is the failure message, so a missing view is reported by name,
        // such as loginsignup, rather than by a number.
        assertNotNull(activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs every task that is due now on the paused main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the network answers arrive, until the condition holds. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Real time, not looper time: the answers come from outside the looper being idled, so the
        // loop sleeps 10 ms between passes.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Checked after each failed test of the condition, so a condition still false after 15
            // s fails with the named wait in its message.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first with children in index order, the root included. Returns the first view of the
     * type, or null when there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes the activity's window as target/start/NAME.png and the text of its views as NAME.txt. */
    private static void screen(Activity activity, String name) throws Exception {
        idle();
        View decor = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor under the w360dp-h640dp qualifier; a width or
        // height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn because the class runs in the NATIVE graphics mode.
        decor.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(decor, text);
        Files.write(new File(SCREENS, name + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // Also printed, so each screen shows in the test output.
        System.out.println("== " + name + " (" + new File(SCREENS, name + ".png").getPath() + ")\n" + text);
    }

    private static void collectText(View view, StringBuilder out) {
        // Only what lies on the screen: pages and rows scrolled out of sight are left out.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Any text whose input type has the password variation bits is written as asterisks,
            // so the dump holds no typed password.
            boolean secret = (textView.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // Text is written as it is, with [field] before an EditText. An empty view with a hint
            // is written as [field] (hint), even if it is not an EditText. An empty view without a
            // hint adds nothing.
            if (textView.getText().length() > 0) {
                out.append(textView instanceof EditText ? "[field] " : "")
                   .append(secret ? "********" : textView.getText()).append('\n');
            } else if (textView.getHint() != null) {
                out.append("[field] (").append(textView.getHint()).append(")\n");
            }
        }
        // Buttons are TextViews, so their labels are listed too; each parent comes before its
        // children.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}
