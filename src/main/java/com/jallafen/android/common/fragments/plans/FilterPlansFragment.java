/*
 * Shows an expandable list for editing a plan filter and returns the edited filter to the plans
 * list. The filter arrives as a fragment argument and is wrapped by FilterPlansAdapter, which also
 * handles child clicks. Apply passes the adapter's filter to the fragment registered under the
 * plans tag and then closes this screen. Clear all resets the adapter in place, and the screen
 * stays open.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.plans.FilterPlansAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class FilterPlansFragment extends AppFragment {

    private static final String TAG = "FilterPlansFragment";

    /**
     * Filled from the fragment arguments and handed to the adapter in onViewCreated.
     */
    @PIArg
    private PlanFilterObject mPlanFilter;

    @PIView
    private ExpandableListView expandableListView;

    private FilterPlansAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, so argument loading is on before the base class runs and
        // mPlanFilter is available once the view is built.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mTitle = Settings.getInstance().getI18n().format("Filter %{plan.other}");
        mLayout = R.layout.fragment_expandable_listview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is both the data source and the child-click listener, so selections edit the
        // filter the adapter holds.
        mAdapter = new FilterPlansAdapter(mPlanFilter);
        expandableListView.setAdapter(mAdapter);
        expandableListView.setOnChildClickListener(mAdapter);
        // A null indicator removes the default expand and collapse arrows from the group rows.
        expandableListView.setGroupIndicator(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bottom bar is hidden on every resume, and again in actionBarForFragment when the
        // action bar is hidden.
        getMainActivity().hideBottomBar();
        showBackCaret();

        // Sends a screenView analytics event named after TAG, and writes the same name to the
        // crash log.
        TagManager.getInstance(getContext()).getDataLayer().pushEvent(
            "screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void actionBarForFragment(boolean show) {
        super.actionBarForFragment(show);

        if (!show) {
            getMainActivity().hideBottomBar();
            showBackCaret();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Don't show menu items when drawer is open
        if (!getMainActivity().isDrawerOpen()) {
            MenuItem item;
            // Both actions are added only while the drawer is closed, so neither shows over an
            // open drawer.
            item = menu.add(0, R.id.apply, 0, getString(R.string.apply));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            item = menu.add(0, R.id.clear_all, 0, getString(R.string.clear_all));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Links the items just added to this fragment's annotated click methods.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickApply(final MenuItem item) {
        // If no fragment is found under the plans tag, the edited filter is dropped, but the
        // screen still closes.
        PlanFilterObject filter = mAdapter.getPlanFilterObject();

        // Update filter object in PlansAllFragment
        PlansAllFragment frag = (PlansAllFragment)getFragmentManager().findFragmentByTag(getString(R.string.tag_plans));

        if (frag != null) {
            frag.setPlanFilters(filter);
        }

        // Close fragment
        getMainActivity().onBackPressed();
    }

    @PIMenuMethod(menuId = R.id.clear_all)
    private void onMenuItemClickClearAll(final MenuItem item) {
        mAdapter.reset();
        // reset changes the adapter's data, and the list only redraws after this notification.
        mAdapter.notifyDataSetChanged();
    }
}
