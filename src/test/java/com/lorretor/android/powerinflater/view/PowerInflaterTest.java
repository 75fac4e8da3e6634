/*
 * Robolectric tests of PowerInflater's annotation binding. Fields marked @PIView get the inflated
 * views, matched by field name or by an explicit id. Methods marked @PIMethod or @PIMenuMethod are
 * either run once as setup or wired up as listeners. Three kinds of host are covered: a support
 * Fragment that inflates through PowerInflater in onCreateView, a RelativeLayout subclass that
 * inflates into itself, and a plain object bound to a menu. Each host records its handler calls in
 * a list, and the tests compare that list with the expected calls and their order.
 */
package com.lorretor.android.powerinflater.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.menuitem.PIMenuItem;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerInflaterTest {

    /**
     * The field and the setup method sit in a superclass, so the fragment test also shows that
     * annotated members inherited from a parent class are bound.
     */
    public static class BaseFragment extends Fragment {
        final List<Object> calls = new ArrayList<>();
        @PIView ListView listView;

        @PIMethod
        private void setupListView(ListView view) {
            // Records whether the view passed in is the one already stored in the field, so the
            // trace proves fields are filled before setup methods run.
            calls.add("setupListView " + (view == listView));
        }
    }

    public static class TagUsersLikeFragment extends BaseFragment {
        /**
         * Matched by the explicit id instead of by the field name.
         */
        @PIView(id = R.id.horizontalScroll) HorizontalScrollView strip;
        /**
         * No view in the layout matches this name, and the test expects the field to stay null
         * rather than inflation failing.
         */
        @PIView View missingView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The test expects the returned root to be the layout's RelativeLayout, with this
            // fragment's fields already bound.
            return PowerInflater.inflate(this, inflater.getContext(), R.layout.fragment_tag_users);
        }

        @PIMethod(id = R.id.horizontalScroll)
        private void setupStrip(View view) {
            calls.add("setupStrip");
        }

        @PIMethod
        private void onClickClearAll() {
            calls.add("onClickClearAll");
        }

        /**
         * Declares fewer parameters than OnItemSelectedListener.onItemSelected, yet the test
         * expects the position to arrive here.
         */
        @PIMethod
        private void onItemSelectedListView(AdapterView<?> parent, int position) {
            calls.add("onItemSelected " + position);
        }
    }

    public static class SwitchRow extends RelativeLayout {
        final List<Boolean> changes = new ArrayList<>();
        @PIView Switch amPmSwitch;

        public SwitchRow(Context context) {
            super(context);
            // Inflates the layout into this view itself: the test expects four direct children,
            // the switch bound, and setup already run once the constructor returns.
            PowerInflater.inflate(this, context, R.layout.view_workout_time_picker);
        }

        @PIMethod
        private void setupAmPmSwitch(Switch view) {
            // Checking the switch here must not reach onCheckedChangedAmPmSwitch, since the test
            // expects changes to be empty; the listener is therefore attached only after setup
            // runs.
            view.setChecked(true);
        }

        @PIMethod
        private void onCheckedChangedAmPmSwitch(CompoundButton button, boolean checked) {
            changes.add(checked);
        }
    }

    public static class MenuScreen {
        final List<Object> calls = new ArrayList<>();
        @PIMenuItem MenuItem clearAll;

        /**
         * Has no parameters and returns void, yet the test expects performIdentifierAction to
         * report this click as handled.
         */
        @PIMenuMethod
        private void onMenuItemClickClearAll() {
            calls.add("clearAll");
        }

        /**
         * Bound by menuId; returning false makes performIdentifierAction report the click as not
         * handled, which the test asserts.
         */
        @PIMenuMethod(menuId = R.id.horizontalScroll)
        private boolean onMenuItemClickScroll(MenuItem item) {
            calls.add(item.getItemId());
            return false;
        }

        @PIMethod
        private void onMenuItemClickListView(MenuItem item) {
            calls.add("listView");
        }
    }

    @Test
    public void fragmentViewBindsFieldsByNameAndIdAndEveryViewHandler() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        TagUsersLikeFragment fragment = new TagUsersLikeFragment();
        // commitNow runs onCreateView at once, so the view and the bound fields exist when the
        // assertions below run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View root = fragment.getView();
        assertTrue(root instanceof RelativeLayout);
        assertSame(root.findViewById(R.id.listView), fragment.listView);
        assertSame(root.findViewById(R.id.horizontalScroll), fragment.strip);
        assertNull(fragment.missingView);

        root.findViewById(R.id.clearAll).performClick();
        AdapterView.OnItemSelectedListener selected = fragment.listView.getOnItemSelectedListener();
        selected.onItemSelected(fragment.listView, null, 2, 2L);
        // Expected to reach the same handler with position -1.
        selected.onNothingSelected(fragment.listView);
        // The order is fixed: the subclass's setupStrip, then the inherited setupListView, then
        // the click, then positions 2 and -1.
        assertEquals(Arrays.asList("setupStrip", "setupListView true", "onClickClearAll", "onItemSelected 2", "onItemSelected -1"), fragment.calls);

        // Expected to set the bound view fields back to null.
        PowerInflater.nullOutViews(fragment);
        assertNull(fragment.listView);
        assertNull(fragment.strip);
    }

    @Test
    public void customViewInflatesIntoItselfAndSetupRunsBeforeCheckedChangeIsBound() {
        SwitchRow row = new SwitchRow(Robolectric.setupActivity(Activity.class));

        assertEquals(4, row.getChildCount());
        assertSame(row.getChildAt(3), row.amPmSwitch);
        assertTrue(row.amPmSwitch.isChecked());
        assertTrue(row.changes.isEmpty());

        // Only this later change is recorded, which shows the listener is live after construction.
        row.amPmSwitch.setChecked(false);
        assertEquals(Arrays.asList(false), row.changes);
    }

    @Test
    public void menuClicksReachHandlersByIdNameAndMenuId() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        menu.add(0, R.id.clearAll, 0, "Clear");
        menu.add(0, R.id.horizontalScroll, 0, "Scroll");
        menu.add(0, R.id.listView, 0, "List");
        MenuScreen screen = new MenuScreen();

        // The items are added beforehand so they exist when the fields and handlers are bound.
        PowerInflater.setNativeOnMenuItemClicks(screen, activity, menu);

        assertSame(menu.findItem(R.id.clearAll), screen.clearAll);
        assertTrue(menu.performIdentifierAction(R.id.clearAll, 0));
        assertFalse(menu.performIdentifierAction(R.id.horizontalScroll, 0));
        assertTrue(menu.performIdentifierAction(R.id.listView, 0));
        assertEquals(Arrays.<Object>asList("clearAll", R.id.horizontalScroll, "listView"), screen.calls);
    }
}
