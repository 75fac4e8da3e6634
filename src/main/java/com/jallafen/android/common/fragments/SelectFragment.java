/*
 * Shows a single-choice list of options passed in the fragment arguments and forwards the chosen
 * option to its selection delegate. onViewStateRestored copies each option map from the "options"
 * argument, marks it "selected" when its "value" equals the "selection" argument, and gives the
 * list to SelectDataSource, which renders each map with a SelectOptionView. Taps with action
 * "selected" and type "option" go to notifySelectionDelegate; anything else goes to the base
 * class.
 */
package com.jallafen.android.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.SelectOptionView;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFragment extends ContentFragment {
    private static final String TAG = "SelectFragment";
    @PIView
    private ListView listView;

    protected String selection;
    protected List<Map> options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack = true;
        // Requires a logged-in user; the title depends on whether the user has a trainer or is
        // one.
        if (!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer()) {
            mTitle = getString(R.string.menu_conversations_default);
        } else {
            mTitle = getString(R.string.menu_conversations_trainer);
        }
        mLayout = R.layout.fragment_select;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Bundler.loadBundle(this, savedInstanceState);

        Bundle args = getArguments();

        // The options list is rebuilt on every restore from copies of the argument maps, so the
        // arguments keep their original flags.
        options = new ArrayList<Map>();
        selection = args.getString("selection");
        for(Map option : (List<Map>)(List)args.getSerializable("options")) {
            Map tOption = new HashMap(option);
            // Each option needs a String "value": with selection "kg", an option valued "kg" gets
            // true and one valued "lb" gets false.
            tOption.put("selected", ((String)(tOption.get("value"))).equals(selection));
            options.add(tOption);
        }

        updateMainUi();

        // The fragment is both delegate and selection delegate, so option taps come back to
        // selected.
        adapter = new SelectDataSource(listView.getContext(), this, this, options, selection);
        listView.setAdapter((ListAdapter) adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dl = tagManager.getDataLayer();

        dl.pushEvent("screenView", DataLayer.mapOf("screenName", "SelectFragment"));

        Crashlytics.log(TAG);
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("selected") && type.equals("option")) {
            notifySelectionDelegate(action, type, value);
        }
        else
        {
            super.selected(action, type, value);
        }


    }

    private class SelectDataSource extends ScreenDataSourceAdapter {
        /// Our Options
        private List<Map> options;

        /// The current selection
        protected String selection;

        /// Our main constructor
        public SelectDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, List<Map> _options, String _selection) {
            super(context, delegate, selectionDelegate);
            options = _options; selection = _selection;

            // Push the update to the next processing cycle
            Runnable resolver = new Runnable() {
                @Override
                public void run() {
                    notifyDelegateDataUpdated("options");
                }
            };
            // The 10 ms post delivers the "options" update after the constructor returns and the
            // adapter is on the list.
            new Handler().postDelayed(resolver, 10);
        }

        @Override
        public Boolean canShowData() {
            return options != null;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectOptionView i;

            // Positions past the end produce no view.
            if (position >= options.size()) { return null; }

            // Recycled views are reused; a new view gets the selection delegate so its taps reach
            // the fragment.
            if (convertView == null) {
                convertView = new SelectOptionView(getContext(), getSelectionDelegate());
            }
            Map data = (Map) getItem(position);
            i = (SelectOptionView) convertView;
            i.setData(data);

            return convertView;
        }

        @Override
        protected void generateViewModelDebounced() {}
    }
}
