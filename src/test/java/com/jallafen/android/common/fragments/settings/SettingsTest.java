/*
 * Drives the settings screens of the signed-in app under Robolectric and checks what a
 * BackendServer started by the class then stores. The static server starts once for the class, is
 * reset before each test and stops after the last one, so every test begins from the same data.
 * Each test opens screens through the AppScreens helpers and flips switches. It then presses a
 * menu action and runs the main looper with waitFor until the saving screen has gone, before
 * reading the stored JSON back with get. The first test calls settle before it touches any switch.
 */
package com.jallafen.android.common.fragments.settings;

import static com.jallafen.android.common.fragments.AppScreens.alertMessage;
import static com.jallafen.android.common.fragments.AppScreens.answer;
import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.AppScreens.get;
import static com.jallafen.android.common.fragments.AppScreens.idle;
import static com.jallafen.android.common.fragments.AppScreens.open;
import static com.jallafen.android.common.fragments.AppScreens.pressAction;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitFor;
import static com.jallafen.android.common.fragments.AppScreens.waitForRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;

import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.services.Cache;
import com.jallafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Settings and logout from the app's start, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {

    /**
     * Shared by every test in the class; it is set in startServer and replaced by nothing else
     * here.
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

    @Before
    public void resetServer() throws Exception {
        // Runs before each test, so changes saved by one test are not seen by the next.
        server.reset();
    }

    @Test
    public void changedSettingsAreSavedAndLoadAgain() throws Exception {
        final MainActivity main = signIn("riley@example.com", "password1");
        // The last argument is passed as false to open here and in every other call in this file.
        SettingsFragment settings = (SettingsFragment) open(main, "${web}/settings", "Settings", false);
        settle();
        // Push notifications start on in the reset data; the test later turns them off and reads
        // the saved flag.
        assertTrue(toggle(settings, R.id.settingsfragment_push_notifications).isChecked());

        // Four switches change here, and the save is only checked after Done, so nothing is sent
        // while they are flipped.
        toggle(settings, R.id.units).setChecked(false);
        toggle(settings, R.id.displayStats).setChecked(true);
        toggle(settings, R.id.settingsfragment_vibrate_timer_expired).setChecked(false);
        toggle(settings, R.id.settingsfragment_push_notifications).setChecked(false);

        // The time zone comes from the searchable list, handed back on leaving it.
        settings.getView().findViewById(R.id.settingsfragment_time_zone).performClick();
        idle();
        // The time zone row replaces the content with the zone list, which is filtered by query
        // text before a row is tapped.
        SelectTimeZoneFragment zones = (SelectTimeZoneFragment) content(main);
        zones.onQueryTextChange("tokyo");
        ListView list = (ListView) zones.getView().findViewById(R.id.listView);
        // Exactly one zone must match the query, so the row at position 0 is the one chosen.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        main.onBackPressed();
        idle();
        // Back must return to the same settings fragment instance, because the other switch
        // changes live only in its views.
        assertTrue(content(main) == settings);

        pressAction(main, R.id.done);
        // Done leaves the settings screen only once the save is done, so waiting for it to go is
        // how the test knows the server has the data.
        waitFor("the save", () -> !(content(main) instanceof SettingsFragment));
        JSONObject user = get("/users/3");
        assertFalse(user.getBooleanValue("uses_metric"));
        // The stats switch turned on is expected to be stored as privacy level 1 on the user.
        assertEquals(1, user.getIntValue("privacy_level"));
        assertEquals("Asia/Tokyo", user.getString("time_zone"));
        // Device flags such as vibrate and push are stored on the settings resource, not on the
        // user.
        JSONObject flags = get("/users/settings");
        assertFalse(flags.getBooleanValue("vibrate_on_timer_expired"));
        assertFalse(flags.getBooleanValue("push_notifications"));

        // A fresh settings screen shows them; leaving it with a change asks first.
        settings = (SettingsFragment) open(main, "${web}/settings", "Settings", false);
        assertFalse(toggle(settings, R.id.units).isChecked());
        assertTrue(toggle(settings, R.id.displayStats).isChecked());
        assertFalse(toggle(settings, R.id.settingsfragment_vibrate_timer_expired).isChecked());
        toggle(settings, R.id.receiveNewsletter).setChecked(true);
        // Back with the newsletter switch changed brings up the save prompt instead of leaving at
        // once.
        main.onBackPressed();
        idle();
        assertEquals(main.getString(R.string.alert_save_settings), alertMessage());
        // The negative button leaves without saving, so the server still has the newsletter off.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(content(main) instanceof SettingsFragment);
        assertFalse(get("/users/3").getBooleanValue("receive_newsletter"));

        // E-mail notifications: the header turns every one on, the two device flags keep their
        // own values; a single switch turns one off.
        emailNotifications(main).get(0).setChecked(true);
        pressAction(main, R.id.done);
        waitFor("the header's save", () -> !(content(main) instanceof EmailNotificationsFragment));
        flags = get("/users/settings");
        // Each key in the settings JSON is checked, so a flag added to the server is covered too.
        for (String key : flags.keySet()) {
            boolean device = key.equals("push_notifications") || key.equals("vibrate_on_timer_expired");
            // Every key except the two device flags must now be true; those two keep the false
            // values saved earlier.
            assertEquals(key, !device, flags.get(key));
        }
        // The cache is reloaded after the save. Waiting for it makes the reopened screen show the
        // saved values rather than the old ones.
        waitFor("the settings to load again", () -> UserSettingsCache.getSharedInstance().getData().isWeighttraining_staff_emails());
        // Index 3 is the switch that the assertions below show to be stored as
        // comment_notification.
        emailNotifications(main).get(3).setChecked(false);
        pressAction(main, R.id.done);
        waitFor("the switch's save", () -> !(content(main) instanceof EmailNotificationsFragment));
        flags = get("/users/settings");
        assertFalse(flags.getBooleanValue("comment_notification"));
        assertTrue(flags.getBooleanValue("high_five_notification"));

        // The header turns every one on again, then a single switch turns another off: the rest
        // keep the header's choice.
        waitFor("the settings to load again", () -> !UserSettingsCache.getSharedInstance().getData().isComment_notification());
        List<Switch> switches = emailNotifications(main);
        switches.get(0).setChecked(true);
        // The looper runs between the two changes so the header's effect on the other switches is
        // applied before one is turned off.
        idle();
        switches.get(2).setChecked(false);
        pressAction(main, R.id.done);
        waitFor("the last save", () -> !(content(main) instanceof EmailNotificationsFragment));
        flags = get("/users/settings");
        assertTrue(flags.getBooleanValue("comment_notification"));
        // Index 2 is stored as high_five_notification: it alone ends off, while the header's
        // choice holds for the rest.
        assertFalse(flags.getBooleanValue("high_five_notification"));

        // The header turns every one off, then a single switch turns one back on; the header stays
        // off, and that switch is saved on.
        waitFor("the settings to load once more", () -> !UserSettingsCache.getSharedInstance().getData().isHigh_five_notification());
        switches = emailNotifications(main);
        // Checking and then unchecking the header makes sure a change to off fires whatever state
        // the header was loaded in.
        switches.get(0).setChecked(true);
        switches.get(0).setChecked(false);
        idle();
        // Turning one switch back on after the header goes off does not turn the header on again,
        // and that switch is saved on.
        switches.get(2).setChecked(true);
        pressAction(main, R.id.done);
        waitFor("the save after the header", () -> !(content(main) instanceof EmailNotificationsFragment));
        flags = get("/users/settings");
        assertTrue(flags.getBooleanValue("high_five_notification"));
        assertFalse(flags.getBooleanValue("comment_notification"));
    }

    @Test
    public void logoutClearsTheUserAndReturnsToTheLauncher() throws Exception {
        MainActivity main = signIn("user@example.com", "password1");
        final String profile = BackendServer.API_BASE + "/users/2";
        // Sign-in fetches this user's notifications and stores them. The test waits until exactly
        // one is in the database, so the later empty check means logout removed it.
        waitFor("the stored notification", () -> SingleDBManager.getSharedInstance().getAll(NotificationObject.class).size() == 1);
        // The user's profile URL is in the HTTP cache before logout, so its absence afterwards
        // shows that logout cleared it.
        assertTrue(Cache.getInstance().contains(profile));

        open(main, "${web}/settings", "Settings", false);
        pressAction(main, R.id.logout);
        // The positive button confirms the logout prompt that the logout action opens.
        answer(AlertDialog.BUTTON_POSITIVE);

        assertFalse(UserInfoCache.isLoggedIn());
        assertFalse(Cache.getInstance().contains(profile));
        // Robolectric records started activities rather than launching them, so the next one is
        // read from the shadow.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The database is emptied off the main thread, so this is polled rather than asserted at
        // once.
        waitFor("the database to empty", () -> SingleDBManager.getSharedInstance().getAll(NotificationObject.class).isEmpty());

        // The menu asks for a new sign-in.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With no user signed in, tapping the profile view shows the not-logged-in alert instead
        // of opening a profile.
        again.findViewById(R.id.userProfileView).performClick();
        idle();
        assertEquals(again.getString(R.string.not_logged_in_message), alertMessage());
    }

    /**
     * Each screen reloads the user as it opens, into the very object the settings screen edits, and
     * then the settings: waits until the settings are there and no reload is still out.
     */
    private static void settle() throws Exception {
        // Once settings data is cached, waitForRequests then holds until the user reload that
        // follows is also answered.
        waitFor("the settings", () -> UserSettingsCache.getSharedInstance().hasData());
        waitForRequests();
    }

    /**
     * Each settings row holds its switch under the same inner id, so the row id picks the switch.
     */
    private static Switch toggle(SettingsFragment settings, int row) {
        return (Switch) settings.getView().findViewById(row).findViewById(R.id.textSwitchSwitchView);
    }

    /** Opens the e-mail notifications; answers the switches, the toggle-all header first. */
    private static List<Switch> emailNotifications(MainActivity main) {
        // The settings screen is opened again each time, so the list is built from the values
        // cached at that moment.
        SettingsFragment settings = (SettingsFragment) open(main, "${web}/settings", "Settings", false);
        settings.getView().findViewById(R.id.settingsfragment_email_notifications).performClick();
        idle();
        // findAll walks the view tree depth first, so the switches come back in on-screen order.
        return findAll(content(main).getView(), Switch.class);
    }
}
