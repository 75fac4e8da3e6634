/*
 * Lets the user tag other users on a workout. Tagged users appear in a horizontal image strip
 * backed by `TaggedUsersImageAdapter`, which is seeded from the `users` id list and reports the
 * loaded users back to both list adapters. Recent and search lists take turns in one `ListView`
 * depending on whether search is open, and clicking a row toggles that user in or out of the
 * strip. On Done, list selections are merged into the strip, the strip's users are saved in the
 * background, and they are passed to the workout-details fragment before going back.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.users.TaggedUsersAdapter;
import com.jallafen.android.common.adapters.users.TaggedUsersImageAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.List;

public class TagUsersFragment extends AppFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "TagUsersFragment";
	/**
	 * Ids of users already tagged on the workout; these seed the image strip.
	 */
	@PIArg ArrayList<Long> users;

	@PIView private ListView listView;
	private TaggedUsersAdapter mSearchAdapter, mRecentAdapter;
	private TaggedUsersImageAdapter mImageAdapter;

	/**
	 * Handles search-row clicks: a user already in the strip is removed and the strip redrawn,
	 * otherwise the user is inserted at position 0, the front.
	 */
	private AdapterView.OnItemClickListener mSearchUserTagListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			UserObject item = mSearchAdapter.getItem(position);
			if (mImageAdapter.getObjects().contains(item)) {
				mImageAdapter.getObjects().remove(item);
				mImageAdapter.notifyDataSetChanged();
			} else {
				mImageAdapter.insertObject(item, 0);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLoadArgs(true);
		super.onCreate(savedInstanceState);
		setShowSearch(true);
		mLayout = R.layout.fragment_tag_users;
	}

	/**
	 * The recent adapter reports row clicks back to this fragment's `onItemClick`, while the
	 * search adapter uses `mSearchUserTagListener`.
	 */
	@PIMethod private void setupListView(ListView listView) {
		mSearchAdapter = new TaggedUsersAdapter(false);
		mRecentAdapter = new TaggedUsersAdapter(true);
		mRecentAdapter.setOnItemClickListener(this);
		mSearchAdapter.setOnItemClickListener(mSearchUserTagListener);
		listView.setAdapter(mRecentAdapter);
		listView.setOnItemClickListener(mRecentAdapter);
	}

	/**
	 * This reads `listView` for its context, so `listView` must already be injected before this
	 * runs.
	 */
	@PIMethod(id = R.id.horizontalScroll) private void setupScrollView(HorizontalScrollView scrollView) {
		// Horizontal padding is 20dp and vertical padding is half that; at density 2 this gives
		// 40px sides and 20px top and bottom.
		int padding = DeviceInfo.dip(20, listView.getContext());
		int side = padding / 2;
		scrollView.setPadding(padding, side, padding, side);

		RelativeLayout.LayoutParams params;
		// The strip's height is one tagged-user cell plus 20dp, which matches the vertical padding
		// of 10dp above and 10dp below.
		final int height = (int) getResources().getDimension(R.dimen.tagged_user_height)+DeviceInfo.dip(20, scrollView.getContext());
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,height);
		// Places the strip to the left of the Clear All view, which must share this
		// `RelativeLayout` parent.
		params.addRule(RelativeLayout.LEFT_OF,R.id.clearAll);
		scrollView.setLayoutParams(params);
		final LinearLayout imageLayout = new LinearLayout(listView.getContext());
		imageLayout.setOrientation(LinearLayout.HORIZONTAL);

		final int width = (int) Application.getDimension(R.dimen.tagged_user_width);
        // When the seeded users load, both list adapters learn who is already tagged; the cast
        // requires the delivered list to be an `ArrayList`.
        mImageAdapter = new TaggedUsersImageAdapter(users, new CollectionReceiver<UserObject>() {
            @Override
            public void onCollectionReceived(List<UserObject> objects) {
                mRecentAdapter.setTagged((ArrayList<UserObject>) objects);
                mSearchAdapter.setTagged((ArrayList<UserObject>) objects);
            }
        },this);
        // Each strip cell gets a fixed width of `tagged_user_width` and fills the strip's height.
        ViewUtils.fillLinearLayout(imageLayout, mImageAdapter, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		scrollView.addView(imageLayout);
	}

	@Override
	public void onResume() {
		super.onResume();
		showBackCaret();
		getMainActivity().hideBottomBar();
		TagManager.getInstance(getContext()).getDataLayer().pushEvent(
				"screenView",
				DataLayer.mapOf("screenName", "TagUsersFragment"));
		Crashlytics.log("TagUsersFragment");
	}

	@Override
	public void actionBarForFragment(boolean launchState) {
		super.actionBarForFragment(launchState);
		if (!launchState) {
			showBackCaret();
			getMainActivity().hideBottomBar();
		}
	}

	@PIMethod private void onClickClearAll() {
		mImageAdapter.clear();
		// Both list selections are emptied, but only the recent adapter is notified.
		mSearchAdapter.getSelected().clear();
		mRecentAdapter.getSelected().clear();
		mRecentAdapter.notifyDataSetChanged();
	}

	//
	// SUPER MENU METHODS
	//

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!getMainActivity().isDrawerOpen()) {
			MenuItem item = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done));
			item.setIcon(R.drawable.ic_white_check);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			// Title counts the strip's users, for example "3 Selected"; it is skipped until the
			// strip exists.
			if (mImageAdapter != null) mTitle = mImageAdapter.getCount() + " Selected";
			PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
		}
	}

	//
	// SAVE LIST TO WORKOUT SUMMARY
	//

	@PIMenuMethod
	private void onMenuItemClickDone() {
		if (mSearchView != null && isSearchViewOpen) {
			// While searching, Done only merges the search selection into the strip and closes
			// search, so the user stays here.
			mImageAdapter.insertAll(mSearchAdapter.getSelected());
			search.collapseActionView();
			supportInvalidateOptionsMenu();
		} else {
			mImageAdapter.insertAll(mRecentAdapter.getSelected());
            // The strip's users are stamped as recent and saved in the background before being
            // handed to the parent.
            mImageAdapter.markRecentTime();
            SingleDBManager.getSharedInstance().addAllInBackground(mImageAdapter.getObjects());
			getWorkoutSummaryParent().setTaggedUsers(mImageAdapter.getObjects());
			getMainActivity().onBackPressed();
		}
	}

	//
	// SEARCH
	//

	@Override
	protected void onSearchAction(boolean showing) {
		if (showing) {
			listView.setAdapter(mSearchAdapter);
			listView.setOnItemClickListener(mSearchAdapter);
		} else {
			listView.setAdapter(mRecentAdapter);
			listView.setOnItemClickListener(mRecentAdapter);
		}
	}

	@Override
	protected void onQuery(String query) {
        mSearchAdapter.setTerm(query);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks coming from the recent list toggle that user in the strip, the same way search
		// clicks do.
		if(parent != null && parent.getAdapter().equals(mRecentAdapter)){
			UserObject item = mRecentAdapter.getItem(position);
			if (mImageAdapter.getObjects().contains(item)) {
				mImageAdapter.getObjects().remove(item);
				mImageAdapter.notifyDataSetChanged();
			} else {
				mImageAdapter.insertObject(item, 0);
			}
		} else {
			// Any other source, where `parent` may be null, must carry the `UserObject` as the
			// view's tag; that user is removed from the recent selection only if it appears in the
			// recent list.
			UserObject item = (UserObject) view.getTag();
			if(mRecentAdapter.getObjects().contains(item)){
				mRecentAdapter.getSelected().remove(item);
				mRecentAdapter.notifyDataSetChanged();
			}
		}
	}

	protected UserWorkoutFragment getWorkoutSummaryParent() {
		// Returns null when no fragment has the workout-details tag, and Done would then throw.
		return ((UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details)));
	}
}
