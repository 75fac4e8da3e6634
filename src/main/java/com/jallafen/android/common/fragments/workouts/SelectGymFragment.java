/*
 * Lets the user pick the gym for the workout being edited in a `UserWorkoutFragment`, which is
 * found by fragment tag, and writes the chosen id back to it. Two adapters share one sticky list:
 * a recent list and a search list, swapped whenever the search view opens or closes. An observer
 * on the recent adapter copies its selection into the search adapter, so the Done action can
 * always read the search adapter's selection. The `gym` argument, if given, preselects that gym in
 * both adapters.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.workouts.TagGymAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectGymFragment extends AppFragment {

    private static final String TAG = "SelectGymFragment";

    /**
     * Gym the workout already has when this screen opens; null means nothing is preselected.
     */
    @PIArg private Gym gym;     // CURRENT GYM SELECTION

    @PIView private StickyListHeadersListView stickyList;

    /**
     * `mRecentAdapter` is shown while search is closed and `mSearchAdapter` while it is open;
     * `mSearchAdapter` holds the selection that Done submits.
     */
    private TagGymAdapter mRecentAdapter, mSearchAdapter;

    @Override public void onCreate(Bundle savedInstanceState) {
        // Requested before `super.onCreate` runs, so keep this order.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_sticky_listview;
        mTitle = getString(R.string.tag_gym);
        setShowSearch(true);
    }

    @Override
    public void actionBarForFragment(boolean launchState) {
        super.actionBarForFragment(launchState);
        if (!launchState) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @PIMenuMethod
    private void setupStickyList(StickyListHeadersListView stickyList) {
        mRecentAdapter = new TagGymAdapter(true);
        // Keeps the search adapter's selection in step with each change to the recent adapter, so
        // Done reads one selection in either mode.
        mRecentAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mSearchAdapter.setSelected(mRecentAdapter.getSelected());
            }
        });
        // The observer above reads `mSearchAdapter`, so it must be assigned before anything
        // changes `mRecentAdapter`'s data, including the `setSelected` call below.
        mSearchAdapter = new TagGymAdapter(false);

        if (gym != null) {
            // Each adapter gets its own `GymSearchObject` wrapping the same `Gym`.
            mRecentAdapter.setSelected(new GymSearchObject(gym));
            mSearchAdapter.setSelected(new GymSearchObject(gym));
        }
        stickyList.setAdapter(mRecentAdapter);
        stickyList.setOnItemClickListener(mRecentAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();
        // On each resume, pushes a screenView event to the Tag Manager data layer and logs the
        // screen name to Crashlytics.
        TagManager.getInstance(getContext()).getDataLayer().pushEvent(
                "screenView",
                DataLayer.mapOf("screenName", "SelectGymFragment"));
        Crashlytics.log("SelectGymFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The Done item is added only while the navigation drawer is closed.
        if (!getMainActivity().isDrawerOpen()) {
            MenuItem item = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done));
            item.setIcon(R.drawable.ic_white_check);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // While searching, Done only commits the search pick into the recent list and closes the
        // search view, leaving the user on this screen.
        if (mSearchView != null && isSearchViewOpen) {
            mRecentAdapter.setSelected(mSearchAdapter.getSelected());
            search.collapseActionView();
            supportInvalidateOptionsMenu();
        } else {
            // No selection (the adapter's "no gym" row, id 0): the user is asked to confirm
            // leaving without a gym, and "yes" goes back without setting one.
            if (mSearchAdapter.getSelected() == null || "0".equals(mSearchAdapter.getSelected().getId())) {
                getMainActivity().getDialogModule().makeQuestion("",
                        getString(R.string.alert_no_gym_selected),
                        getString(R.string.yes),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goBack();
                            }
                        }, null);
            } else {
                // The id must be a decimal number string, or `Long.parseLong` throws
                // `NumberFormatException`; for example "42" sets gym 42 on the parent.
                long ret = Long.parseLong(mSearchAdapter.getSelected().getId());
                getWorkoutSummaryParent().setGym(ret);
                goBack();
            }
        }
    }

    private void goBack() {
        // Collapses an open search view before popping back.
        if (mSearchView != null) mSearchView.onActionViewCollapsed();
        getMainActivity().onBackPressed();
    }

    @Override
    protected void onQuery(String query) {
        // A null or empty query is ignored, so the search adapter keeps its previous term.
        if (StringUtils.stringNotNullOrEmpty(query)) {
            mSearchAdapter.setTerm(query);
        }
    }

    @Override
    protected void onSearchAction(boolean showing) {
        if (showing) {
            stickyList.setAdapter(mSearchAdapter);
            stickyList.setOnItemClickListener(mSearchAdapter);
        } else {
            stickyList.setAdapter(mRecentAdapter);
            stickyList.setOnItemClickListener(mRecentAdapter);
        }
    }

    protected UserWorkoutFragment getWorkoutSummaryParent() {
        // `findFragmentByTag` returns null when no fragment has the workout-details tag, and a
        // fragment of another type makes this cast throw; callers dereference the result directly.
        return ((UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details)));
    }
}
