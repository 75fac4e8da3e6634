/*
 * Lets the user choose a mood for the workout being edited. The current mood, a required non-null
 * argument, seeds a `MoodAdapter` that also handles row clicks. The Done action reads the
 * adapter's selection, hands it to the workout-details fragment found by tag, and goes back.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.workouts.MoodAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class SelectMoodFragment extends AppFragment {

    private static final String TAG = "SelectMoodFragment";
    /**
     * Marked required and non-null, so the argument must be supplied when this fragment is
     * created.
     */
    @PIArg(nonNull = true, required = true) private Long mood;
    private MoodAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_listview;
        mTitle = getString(R.string.mood);
    }

    @PIMethod
    private void setupListView(ListView listView) {
        // The adapter starts with the passed mood selected and then tracks the user's choice
        // itself.
        mAdapter = new MoodAdapter(mood);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();
        TagManager.getInstance(getContext()).getDataLayer().pushEvent(
                "screenView",
                DataLayer.mapOf("screenName", "SelectMoodFragment"));
        Crashlytics.log("SelectMoodFragment");
    }

    @Override
    public void actionBarForFragment(boolean launchState) {
        super.actionBarForFragment(launchState);
        if (!launchState) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Done appears only while the drawer is closed; `PowerInflater` then takes over click
        // handling for the menu.
        if (!getMainActivity().isDrawerOpen()) {
            MenuItem item = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done));
            item.setIcon(R.drawable.ic_white_check);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            PowerInflater.setNativeOnMenuItemClicks(this,getActivity(),menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // Whatever the adapter holds is sent as is, with no check that it changed from the initial
        // mood.
        getWorkoutSummaryParent().setMood(mAdapter.getSelected());
        getMainActivity().onBackPressed();
    }

    protected UserWorkoutFragment getWorkoutSummaryParent() {
        // Returns null if no fragment carries the workout-details tag, and the line above would
        // then throw.
        return ((UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details)));
    }
}
