package com.jallafen.android.common.fragments.groups;

import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.AppScreens.idle;
import static com.jallafen.android.common.fragments.AppScreens.open;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.WebFragment;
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
 * The group lists from the app's start, signed in as the stand-in's user, and a group's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GroupsTest {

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
        server.reset();
    }

    @Test
    public void theGroupListsOpenAGroupsPageWithTheUsersToken() throws Exception {
        final MainActivity main = signIn("user@example.com", "password1");
        final MyGroupsFragment mine = (MyGroupsFragment) open(main, "${web}/groups", "Groups", true);
        waitFor("the user's groups", () -> names(mine).equals(Arrays.asList("Morning Lifters")));

        findAll(mine.getView(), GroupsGroupCellView.class).get(0).findViewById(R.id.itemButtonView).performClick();
        idle();
        WebFragment page = (WebFragment) content(main);
        ShadowWebView web = shadowOf((WebView) page.getView().findViewById(R.id.webView));
        assertEquals(BackendServer.WEB_BASE + "/groups/1", web.getLastLoadedUrl());
        assertEquals(UserInfoCache.getSharedInstance().getData().getAuth_token(), web.getLastAdditionalHttpHeaders().get("API-TOKEN"));

        // The public groups, premium ones left out, under a row that leads to the user's own.
        main.getDrawerLayoutModule().replaceFragment(GroupsHomeFragment.class, null, true, R.id.ContentView, "groups");
        idle();
        final Fragment home = content(main);
        waitFor("the public groups", () -> names(home).equals(Arrays.asList("Morning Lifters", "Run Club")));
        ExerciseHomeGroupCellView myGroups = findAll(home.getView(), ExerciseHomeGroupCellView.class).get(0);
        assertEquals("My Groups", ((TextView) myGroups.findViewById(R.id.nameLabelView)).getText().toString());
        myGroups.findViewById(R.id.itemButtonView).performClick();
        idle();
        assertEquals(MyGroupsFragment.class, content(main).getClass());
    }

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
