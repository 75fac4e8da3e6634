/*
 * Fills a grid view from a BadgeAdapter and, on each resume, titles the screen with a back caret,
 * hides the bottom bar and reports a screen view to Tag Manager and Crashlytics. The grid's
 * spacing and adapter are set at once, while its column count is set later in a posted runnable.
 */
package com.jallafen.android.common.fragments.userprof;

import android.os.Bundle;
import android.widget.GridView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.profile.BadgeAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.util.ViewUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class ProfileBadgesFragment extends AppFragment {
    private final static String TAG = "ProfileBadgesFragment";
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        mLayout = R.layout.fragment_gridview;
    }

    @PIMethod
    private void setupGridView (final GridView gridView) {
        final BadgeAdapter badgeAdapter = new BadgeAdapter();

        // Posting defers the column count until the grid has been laid out, so
        // ViewUtils.getNumberThatFits works from the grid's real size rather than the zero size a
        // view has before layout.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridView.setNumColumns(ViewUtils.getNumberThatFits(gridView, badgeAdapter.getCount(), (int) getResources().getDimension(R.dimen.view_badge_height), 2));
            }
        });

        // Converts dp to pixels for this device: 5 dp between rows and along the top, 10 dp
        // between columns and on both sides, and no bottom padding.
        int verticalSpacing = DeviceInfo.dip (5, getActivity());
        int horizontalSpacing = DeviceInfo.dip(10, getActivity());
        gridView.setPadding (horizontalSpacing, verticalSpacing, horizontalSpacing, 0);
        gridView.setVerticalSpacing (verticalSpacing);
        gridView.setHorizontalSpacing (horizontalSpacing);
        gridView.setAdapter (badgeAdapter);
    }

    @Override
    public void onResume () {
        super.onResume ();
        showBackCaret (getString (R.string.badges));
        getMainActivity ().hideBottomBar ();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ProfileBadgesFragment"));
        Crashlytics.log("ProfileBadgesFragment");
    }
}
