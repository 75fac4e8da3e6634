/*
 * Hosts DrawerLayoutModule in a small FragmentActivity that forwards its create steps to the
 * module. The activity is started with an intent naming a content fragment with extras, a menu
 * fragment, a drawer id and a drawer icon. The test checks that both fragments land in their
 * containers and that the home item opens the drawer and then closes it. settle steps the drawer's
 * slide by hand after each toggle.
 */
package com.lorretor.android.drawerlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorretor.android.activities.ActivityModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerLayoutModuleTest {

    /**
     * Nothing here adds the activity to the drawer, so the open and close counts rise only if the
     * module registers it as the drawer's listener.
     */
    public static class HostActivity extends FragmentActivity implements DrawerLayout.DrawerListener {
        final DrawerLayoutModule module = new DrawerLayoutModule();
        int opened;
        int closed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Each create step runs super first and then passes the same saved state to the
            // module.
            super.onCreate(savedInstanceState);
            module.onCreate(this, savedInstanceState);
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            module.onPostCreate(savedInstanceState);
        }

        @Override public void onDrawerSlide(View drawerView, float slideOffset) {}
        @Override public void onDrawerOpened(View drawerView) { opened++; }
        @Override public void onDrawerClosed(View drawerView) { closed++; }
        @Override public void onDrawerStateChanged(int newState) {}
    }

    public static class LabelFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getActivity());
            // Shows the "label" argument when arguments exist, else the class's simple name. That
            // fallback is why MenuFragment, which gets no extras, shows "MenuFragment".
            text.setText(getArguments() != null ? getArguments().getString("label") : getClass().getSimpleName());
            return text;
        }
    }

    /**
     * Exists only to give the menu slot a class distinct from the content fragment, with the same
     * view.
     */
    public static class MenuFragment extends LabelFragment {
    }

    /** Robolectric does not draw, so the drawer's slide is advanced frame by frame here. */
    private static void settle(DrawerLayout drawer) {
        // 100 frames of 16 ms, about 1.6 s of virtual time. Each frame runs due looper tasks, then
        // computeScroll lets the drawer continue its settle.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void showsContentAndMenuFragmentsAndTogglesTheDrawer() {
        Bundle extras = new Bundle();
        extras.putString("label", "content");
        // The content fragment gets the "label" extras; the menu fragment gets none.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra(ActivityModule.INTENT_FRAGMENT_TO_LOAD, LabelFragment.class.getName())
                .putExtra(ActivityModule.INTENT_FRAGMENT_EXTRAS, extras)
                .putExtra(ActivityModule.INTENT_MENU_FRAGMENT_LOAD, MenuFragment.class.getName())
                .putExtra(DrawerLayoutModule.INTENT_DRAWER_ID, R.id.drawer_layout)
                .putExtra(DrawerLayoutModule.INTENT_DRAWER_ICON_ID, android.R.drawable.ic_menu_more);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, intent).setup();
        HostActivity activity = controller.get();
        // Idling runs posted work, such as pending fragment transactions, before the containers
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(R.id.ContentView);
        ViewGroup menu = activity.findViewById(R.id.MenuView);
        assertEquals("content", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("MenuFragment", ((TextView) menu.getChildAt(0)).getText().toString());
        assertTrue(activity.module.hasMenuFragment());
        assertNotNull(activity.module.getToggle());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        RoboMenuItem home = new RoboMenuItem(android.R.id.home);
        // The home item is consumed (true) and opens the start drawer, and onDrawerOpened fires
        // once.
        assertTrue(activity.module.onOptionsItemSelected(home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(1, activity.opened);

        // The same item closes the drawer again, and onDrawerClosed fires once.
        assertTrue(activity.module.onOptionsItemSelected(home));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(1, activity.closed);
    }
}
