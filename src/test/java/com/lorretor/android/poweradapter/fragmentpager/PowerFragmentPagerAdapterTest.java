/*
 * Checks that PowerFragmentPagerAdapter and PowerFragmentStatePagerAdapter each create one
 * DayFragment per list object, passing the object through setFragmentArguments. The same steps run
 * once for each adapter in a fresh FragmentActivity. After the looper idles, the fragment
 * manager's fragments are read in order and the texts of their views are compared with the first
 * two days.
 */
package com.lorretor.android.poweradapter.fragmentpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorretor.android.poweradapter.setter.IPowerFragmentSetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerFragmentPagerAdapterTest {

    /**
     * Public and static so it can be created from its class without an outer instance;
     * onCreateView reads the day back from the arguments.
     */
    public static class DayFragment extends Fragment implements IPowerFragmentSetter<String> {
        @Override
        public void setFragmentArguments(Bundle bundle, String day) {
            // The day is stored in the given bundle and the bundle is set as the arguments, so it
            // is in place before onCreateView runs.
            bundle.putString("day", day);
            setArguments(bundle);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(inflater.getContext());
            view.setText(getArguments().getString("day"));
            return view;
        }
    }

    @Test
    public void bothFragmentPagersShowOneFragmentPerObject() {
        // Runs the check on PowerFragmentPagerAdapter first and on PowerFragmentStatePagerAdapter
        // second, each with its own activity and list.
        for (int kind = 0; kind < 2; kind++) {
            FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
            FragmentManager fm = activity.getSupportFragmentManager();
            List<String> days = new ArrayList<>(Arrays.asList("mon", "tue", "wed"));
            PagerAdapter adapter = kind == 0
                    ? new PowerFragmentPagerAdapter<>(fm, days, DayFragment.class)
                    : new PowerFragmentStatePagerAdapter<>(fm, days, DayFragment.class);
            ViewPager pager = new ViewPager(activity);
            // Fragment pager adapters add their fragments to the pager's container by view id, so
            // the pager needs an id before setAdapter.
            pager.setId(View.generateViewId());
            activity.setContentView(pager);
            pager.setAdapter(adapter);
            // Running the looper lets the pager lay out and commit the fragment transactions, so
            // each fragment has a view.
            shadowOf(Looper.getMainLooper()).idle();

            List<String> shown = new ArrayList<>();
            for (Fragment fragment : fm.getFragments()) {
                shown.add(((TextView) fragment.getView()).getText().toString());
            }
            // Only the current page and its neighbour are built, so "wed" has no fragment yet.
            assertEquals(Arrays.asList("mon", "tue"), shown);
        }
    }
}
