/*
 * Runs the notification badge and popup against a BackendServer started once for the class and
 * reset before each test, so messages and read states from one test never reach the next. The test
 * seeds a notification over HTTP before signing in. It then waits on the badge and the popup while
 * their network loads arrive, taps a row, and checks both the screen that opens and the server's
 * own notification list.
 */
package com.jallafen.android.common.fragments;

import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.getArray;
import static com.jallafen.android.common.fragments.AppScreens.idle;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.conversations.ConversationFragment;
import com.jallafen.android.common.views.notifications.NotificationBadgeView;
import com.jallafen.android.common.views.notifications.NotificationPopupListView;
import com.jallafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * In-app notifications from the app's start: the menu's badge counts the unread ones the stand-in
 * holds, its popup lists them, and a tap marks one read on the stand-in and opens its link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NotificationsTest {

    /**
     * Shared by every test in the class; started and stopped by the class hooks below.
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
        // Clears what the last test left behind, such as a sent message or a notification marked
        // read.
        server.reset();
    }

    @Test
    public void theBadgeCountsTheUnreadAndATapReadsOneAndOpensItsLink() throws Exception {
        // The trainer's message gives the user a second unread notification, linking to the thread.
        long conversationId = TrainerMessages.send("2", "Leg day moves to Friday");
        // Signing in after the message is sent lets the first load already include its
        // notification.
        final MainActivity main = signIn("user@example.com", "password1");
        // The false skips the open animation, so no animation time has to pass.
        main.getDrawerLayout().openDrawer(GravityCompat.START, false);

        // Polled, since the count arrives with a network answer after sign-in.
        waitFor("the badge to count 2", () -> "2".equals(badgeCount(main)));
        badge(main).performClick();
        idle();
        // The badge's click shows the popup as a dialog, so the popup is the latest dialog.
        final NotificationPopupListView popup = (NotificationPopupListView) ShadowDialog.getLatestDialog();
        final ListView list = (ListView) popup.findViewById(R.id.listView);
        waitFor("the popup's rows", () -> list.getChildCount() == 2);

        // Newest first: the message.
        View row = list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.message)).getText().toString().contains("Leg day moves to Friday"));
        // Passes the row's own id, as a real tap on the list would.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        idle();

        assertTrue(!popup.isShowing());
        assertTrue(content(main) instanceof ConversationFragment);
        // The screen that opens carries the same id the message send returned.
        assertEquals(conversationId, content(main).getArguments().getLong("conversationId"));
        // The server's list drops from two to one once the read reaches it.
        waitFor("the stand-in to hold it read", () -> getArray("/notifications").size() == 1);
        main.getDrawerLayout().openDrawer(GravityCompat.START, false);
        waitFor("the badge to count 1", () -> "1".equals(badgeCount(main)));
    }

    /** The badge the menu puts in the action bar, as the action bar builds it. */
    private static NotificationBadgeView badge(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // A fresh menu on each call builds a fresh badge, so each poll reads the current count.
        return (NotificationBadgeView) menu.findItem(R.id.notification).getActionView();
    }

    private static String badgeCount(MainActivity main) {
        TextView count = (TextView) badge(main).findViewById(R.id.badgeImage);
        // A hidden count reads as an empty string, so the waits match only a shown number.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }
}
