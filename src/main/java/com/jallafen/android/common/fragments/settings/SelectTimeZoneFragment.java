/*
 * Lists time zones with the zone passed in as an argument marked as selected. Search swaps in
 * filtered adapters and carries the selection across each swap. On back, the chosen zone is passed
 * to the settings fragment found by its tag.
 */
package com.jallafen.android.common.fragments.settings;

import android.os.Bundle;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.settings.TimeZoneAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

/**
 * Settings select time zone fragment
 */
public class SelectTimeZoneFragment extends AppFragment {

	private static final String TAG = "SelectTimeZoneFragment";

	@PIView
	private ListView listView;

	@PIArg
	private String mSelectedZone;

	/**
	 * The full, unfiltered adapter; each search installs a new adapter from filter, so the list
	 * may be showing a different object.
	 */
	private TimeZoneAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already in place when the base onCreate runs.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);
		mTitle = getString(R.string.select_time_zone);
		mLayout = R.layout.fragment_listview;

		setShowSearch(true);
		setLoadUserData(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		showBackCaret();

		TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView",
				DataLayer.mapOf("screenName", "SelectTimeZoneFragment"));
		Crashlytics.log(TAG);
	}

	@Override
	public void actionBarForFragment(boolean animate) {
		super.actionBarForFragment(animate);
		if (!animate) {
			showBackCaret();
		}
	}

	@PIMethod
	@SuppressWarnings("unused")
	private void setupListView(ListView listView) {
		// The adapter is also the click listener, so it records the picked zone itself.
		listView.setAdapter(mAdapter = new TimeZoneAdapter(mSelectedZone));
		listView.setOnItemClickListener(mAdapter);
	}

	@Override
	protected void onSearchAction(boolean open) {
		super.onSearchAction(open);
	}

	@Override
	protected void onQuery(String query) {
		// The shown adapter may be a filtered one, so its selection is copied into the full
		// adapter before filtering again; for example, a zone picked under one query stays
		// selected after the query changes.
		TimeZoneAdapter shownAdapter = (TimeZoneAdapter) listView.getAdapter();
		String selected = shownAdapter.getSelected();
		mAdapter.setSelected(selected);
		TimeZoneAdapter filteredAdapter = mAdapter.filter(query);
		listView.setAdapter(filteredAdapter);
		listView.setOnItemClickListener(filteredAdapter);
	}

	@Override
	public boolean onBackPressed() {
		// The chosen zone is passed on only when the base class did not handle back itself.
		boolean handled = super.onBackPressed();
		if (!handled) {
			TimeZoneAdapter adapter = (TimeZoneAdapter) listView.getAdapter();
			String selected = adapter.getSelected();
			// With no selection, null or empty, the settings fragment is left as it is; it is also
			// skipped when no fragment has the tag.
			if (StringUtils.stringNotNullOrEmpty(selected)) {
				SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_settings));

				if (fragment != null) {
					fragment.setTimeZone(selected);
				}
			}
		}

		return handled;
	}

}
