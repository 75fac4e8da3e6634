/*
 * Robolectric tests that sign in through the app's main activity, open the group screens and check
 * what they show against a BackendServer that is started once for the class and reset before each
 * test. The first test follows a group row to its web page and checks the URL and the API-TOKEN
 * header. It then checks the public group list and that list's row leading back to the user's
 * list. The second test drives the user's list through its error, loading, content and empty
 * panels. The two private helpers read the visible panel and the row names, so waitFor conditions
 * can poll them until the asynchronous load settles.
 */
package com.jallafen.android.common.fragments.groups;

import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.AppScreens.idle;
import static com.jallafen.android.common.fragments.AppScreens.open;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitFor;
import static com.jallafen.android.common.fragments.ListScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.ListScreens;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.jallafen.android.common.views.groups.GroupsGroupCellView;
import com.jallafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The group lists from the app's start, signed in as the stand-in's user, and a group's page; the
 * user's list in each state its data source reaches (error, loading, rows, empty).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GroupsTest {

    /**
     * Shared by both tests; the second test stops it and assigns a newly started instance, so
     * stopServer stops whichever instance is current.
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
        // Runs before each test, so the second test's posted user and other changes start from the
        // server's reset state rather than from what an earlier test left.
        server.reset();
    }

    @Test
    public void theGroupListsOpenAGroupsPageWithTheUsersToken() throws Exception {
        final MainActivity main = signIn("user@example.com", "password1");
        final MyGroupsFragment mine = (MyGroupsFragment) open(main, "${web}/groups", "Groups", true);
        // The list loads asynchronously, so waitFor polls names until it equals exactly this
        // one-row list instead of reading it once.
        waitFor("the user's groups", () -> names(mine).equals(Arrays.asList("Morning Lifters")));

        // The first GroupsGroupCellView is the only row here; idle runs the queued work so the
        // fragment transaction has finished before content reads the new screen.
        findAll(mine.getView(), GroupsGroupCellView.class).get(0).findViewById(R.id.itemButtonView).performClick();
        idle();
        WebFragment page = (WebFragment) content(main);
        ShadowWebView web = shadowOf((WebView) page.getView().findViewById(R.id.webView));
        assertEquals(BackendServer.WEB_BASE + "/groups/1", web.getLastLoadedUrl());
        // The expected token is read from UserInfoCache at assertion time, so it is whatever token
        // the sign-in stored.
        assertEquals(UserInfoCache.getSharedInstance().getData().getAuth_token(), web.getLastAdditionalHttpHeaders().get("API-TOKEN"));

        // The public groups, premium ones left out, under a row that leads to the user's own.
        main.getDrawerLayoutModule().replaceFragment(GroupsHomeFragment.class, null, true, R.id.ContentView, "groups");
        idle();
        final Fragment home = content(main);
        waitFor("the public groups", () -> names(home).equals(Arrays.asList("Morning Lifters", "Run Club")));
        // The "My Groups" entry is an ExerciseHomeGroupCellView, so names, which reads only
        // GroupsGroupCellView rows, does not count it.
        ExerciseHomeGroupCellView myGroups = findAll(home.getView(), ExerciseHomeGroupCellView.class).get(0);
        assertEquals("My Groups", ((TextView) myGroups.findViewById(R.id.nameLabelView)).getText().toString());
        myGroups.findViewById(R.id.itemButtonView).performClick();
        idle();
        assertEquals(MyGroupsFragment.class, content(main).getClass());
    }

    @Test
    public void myGroupsShowTheirErrorLoadingRowsUnderTheirHeaderOrEmptyPanel() throws Exception {
        // No server: the network error.
        MainActivity main = signIn("user@example.com", "password1");
        // With the server stopped, the list's request cannot connect; the finally block starts a
        // new instance even when an assertion fails, so later steps and stopServer have a running
        // server.
        server.stop();
        try {
            final MyGroupsFragment failed = (MyGroupsFragment) open(main, "${web}/groups", "Groups", true);
            waitFor("the error panel", () -> shown(failed) == R.id.errorPanelView);
            assertEquals(main.getString(R.string.generic_network_error), ((TextView) failed.getView().findViewById(R.id.errorTextView)).getText().toString());
        } finally {
            // A new start forgets the sessions: sign in again.
            server = BackendServer.start();
        }

        // The stand-in answers under its own lock: while the test holds it, the request stays open.
        // Then the rows under their section's header, and a row's tap reaches the screen.
        main = signIn("user@example.com", "password1");
        final MyGroupsFragment mine;
        synchronized (server) {
            mine = (MyGroupsFragment) open(main, "${web}/groups", "Groups", true);
            waitFor("the loading panel", () -> shown(mine) == R.id.loadingPanelView);
        }
        // Both conditions are checked so the wait does not end on a visible content panel whose
        // rows are not yet in the view.
        waitFor("the rows", () -> shown(mine) == R.id.contentPanelView && !names(mine).isEmpty());
        SectionHeaderView header = findAll(mine.getView(), SectionHeaderView.class).get(0);
        GroupsGroupCellView row = findAll(mine.getView(), GroupsGroupCellView.class).get(0);
        assertEquals("My Groups", text(header));
        assertEquals("Morning Lifters | Lifting before work.", text(row));
        // getBottom and getTop are each relative to the view's parent, so this checks the header
        // ends at or above the row's top within that layout.
        assertTrue(header.isShown() && header.getBottom() <= row.getTop());
        row.findViewById(R.id.itemButtonView).performClick();
        idle();
        // This time the tapped screen is checked through its "Url" argument rather than through a
        // WebView's last loaded URL.
        assertEquals(BackendServer.WEB_BASE + "/groups/1", content(main).getArguments().getString("Url"));

        // A new user in no group: the empty text.
        ListScreens.post("/users", "{\"user\":{\"email\":\"new@example.com\",\"password\":\"secret1\",\"nickname\":\"newbie\"}}");
        // A separate MainActivity signed in as the user just posted, who belongs to no group.
        final MainActivity newcomer = signIn("new@example.com", "secret1");
        final MyGroupsFragment none = (MyGroupsFragment) open(newcomer, "${web}/groups", "Groups", true);
        waitFor("the empty panel", () -> shown(none) == R.id.emptyPanelView);
        assertEquals("No Groups Found", ((TextView) none.getView().findViewById(R.id.emptyTextView)).getText().toString());
    }

    /** The panel a list screen shows: loading, content, empty or error. */
    private static int shown(Fragment screen) {
        // Checks the four panels in this order and returns the first visible one's id; it returns
        // 0 while the fragment has no view or none is visible, so a comparison with any panel id
        // stays false until the screen is built.
        for (int id : new int[] {R.id.loadingPanelView, R.id.contentPanelView, R.id.emptyPanelView, R.id.errorPanelView}) {
            if (screen.getView() != null && screen.getView().findViewById(id).getVisibility() == View.VISIBLE) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Collects each group row's name label in view order; it returns an empty list when the
     * fragment has no view yet, so it is safe to poll before the screen exists.
     */
    private static List<String> names(Fragment list) {
        List<String> names = new ArrayList<>();
        View root = list.getView();
        if (root != null) {
            for (GroupsGroupCellView cell : findAll(root, GroupsGroupCellView.class)) {
                names.add(((TextView) cell.findViewById(R.id.nameTextView)).getText().toString());
            }
        }
        return names;
    }
}
