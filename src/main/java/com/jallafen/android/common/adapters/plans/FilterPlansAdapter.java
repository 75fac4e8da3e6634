/*
 * Backs an expandable list of plan filters. Each group is a filter name, its children are option
 * strings, and each child has a checked flag. Selection state lives in two PlanFilterObject
 * instances: mMap, which the views read, and filters, which getPlanFilterObject hands back. Every
 * click writes the same change to both. Child 0 of each group acts as the default option, and
 * onChildClick keeps it exclusive with the others.
 */
package com.jallafen.android.common.adapters.plans;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.PlansFilterCellView;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FilterPlansAdapter extends PowerExpandableCollectionViewAdapter<PlanFilterObject, ArrayList<String>, String, String, HeaderView, PlansFilterCellView>
        implements ExpandableListView.OnChildClickListener {

    /**
     * Holds the caller's filter object or a new one; reset replaces it, and onChildClick mirrors
     * every selection change into it.
     */
    PlanFilterObject filters;

    public FilterPlansAdapter(PlanFilterObject filters) {
        super(HeaderView.class, PlansFilterCellView.class);

        // With null input, the adapter starts from a new PlanFilterObject through reset().
        if (filters != null) {
            reset(filters);
        } else {
            reset();
        }

        UserInfoCache.isPremium();
    }

    @Override
    public void setGroupViewData(int groupPosition, HeaderView cellView, String s, boolean isExpanded) {
        String title = getGroup(groupPosition);
        // The group row reads as "name - summary", where the summary comes from
        // getSelectedChildrenString.
        title += " - " + getSelectedChildrenString(groupPosition);
        cellView.setGroupMode(isExpanded, title);
        cellView.setBackgroundColor(cellView.getResources().getColor(android.R.color.white));

    }

    @Override
    public void setChildViewData(int groupPosition, int childPosition, PlansFilterCellView cellView, String text, boolean isLastChild) {
        String key = getGroup(groupPosition);
        // The checked state comes from mMap rather than from the view, so each bind brings a
        // recycled child view back in line.
        boolean checked =  mMap.getSelectedItem(key, childPosition);
        cellView.setText(text);
        cellView.setChecked(checked);
    }

    @Override
    public HeaderView getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return super.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    private void reset(PlanFilterObject filterSet) {
        filters = filterSet;
        createViewModel(filters);
    }

    public void reset()
    {
        filters = new PlanFilterObject();
        createViewModel(filters);
    }

    private void createViewModel(PlanFilterObject filterSet)
    {
        // mMap is built as a new PlanFilterObject from filterSet and then trimmed for non-premium
        // users. The free/pro group is removed only from mMap, so filterSet still carries it.
        mMap = new PlanFilterObject(filterSet);
        if(!UserInfoCache.isPremium())
        {
            ((PlanFilterObject)mMap).remove(Application.getResourceString(R.string.free_pro));
        }
    }

    /**
     * Summarises a group's checked children. More than one gives "N selected"; otherwise it gives
     * the text of the last checked child, or of child 0 when none is checked. Example: flags
     * [false, true, false, true] give "2 selected", and [false, false, true] give child 2's text.
     */
    public String getSelectedChildrenString(int groupPosition) {
        String groupName = getGroup(groupPosition);
        ArrayList<Boolean> children = mMap.getSelected(groupName);
        String string = "";
        int index = 0;
        int selected = 0;
        for(int i = 0; i < children.size(); i++)
        {
            if(children.get(i)) {
                selected++;
                index = i;
            }
        }
        if(selected > 1)
        {
            string = selected + " selected";
        } else {
            string = getChild(groupPosition, index);
        }
        return string;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The tapped view's current checked state decides whether this click turns the option on
        // or off.
        PlansFilterCellView view = (PlansFilterCellView) v;
        String groupName = getGroup(groupPosition);
        // selected is fetched from mMap before this click's change is written; the branches below
        // read it to see which non-default options are on.
        ArrayList<Boolean> selected = mMap.getSelected(groupName);
        if (!view.isChecked()) {
            // Turning on desired item
            view.setChecked(true);
            mMap.setSelectedItem(groupName, childPosition, true);
            filters.setSelectedItem(groupName, childPosition, true);
            // Both scans start at index 1, so they only look at the non-default options.
            boolean allOthersSelected = true;
            for(int i = 1; i < selected.size(); i++)
            {
                if(!selected.get(i))
                {
                    allOthersSelected = false;
                    break;
                }
            }
            boolean noneOthersSelected = true;
            for(int i = 1; i < selected.size(); i++)
            {
                if(selected.get(i))
                {
                    noneOthersSelected = false;
                    break;
                }
            }
            // There are three outcomes. If every non-default option is on, the group falls back to
            // just the default. If the default was tapped while others were on, the others are
            // cleared. If a non-default option was tapped, the default is cleared. Tapping the
            // default with nothing else on just checks it.
            if(allOthersSelected)
            {
               // every other option is on, so switch to the default and turn the rest off
                mMap.setSelectedItem(groupName, 0, true);
                filters.setSelectedItem(groupName, 0, true);
                for(int i = 1; i < selected.size(); i++)
                {
                    mMap.setSelectedItem(groupName, i, false);
                    filters.setSelectedItem(groupName, i, false);
                }
            } else if(childPosition == 0 && !noneOthersSelected)
            { // turn off any non zero positions (but only do this if there were others selected)
                mMap.setSelectedItem(groupName, 0, true);
                filters.setSelectedItem(groupName, 0, true);
                for(int i = 1; i < selected.size(); i++)
                {
                    mMap.setSelectedItem(groupName, i, false);
                    filters.setSelectedItem(groupName, i, false);
                }
            } else if(childPosition > 0){
                // turn off zero position
                mMap.setSelectedItem(groupName, 0, false);
                filters.setSelectedItem(groupName, 0, false);
            }



        } else {
            // Turning off desired item
            view.setChecked(false);
            mMap.setSelectedItem(groupName, childPosition, false);
            filters.setSelectedItem(groupName, childPosition, false);
            // Gathers the non-default options that are still on. If any remain, the default is
            // cleared and those options are set on again in both objects.
            boolean nonSelected = true;
            List<Integer> items = new ArrayList<Integer>();
            for(int i = 1; i < selected.size(); i++)
            {
                if(selected.get(i))
                {
                    nonSelected = false;
                    items.add(i);
                }
            }
            if(!nonSelected) {
                // other options are still on, so turn off the default and keep them on
                mMap.setSelectedItem(groupName, 0, false);
                filters.setSelectedItem(groupName, 0, false);
                for(int i : items )
                {
                    mMap.setSelectedItem(groupName, i, true);
                    filters.setSelectedItem(groupName, i, true);
                }

            } else if(nonSelected) {
                // there are no other options turned on, so we need to turn on the first one
                mMap.setSelectedItem(groupName, 0, true);
                // Example: unchecking the default when nothing else is on lands here and checks it
                // again, so this branch cannot leave the group with no option on.
                filters.setSelectedItem(groupName, 0, true);

            } else {
                // this should never get called
                mMap.setSelectedItem(groupName, 0, true);
                filters.setSelectedItem(groupName, 0, true);
                for(int i = 1; i < selected.size(); i++)
                {
                    mMap.setSelectedItem(groupName, 0, false);
                    filters.setSelectedItem(groupName, 0, false);
                    selected.set(i, false);
                }
            }
        }

        // Redraws the group rows so their summaries pick up the new selection; returning true
        // marks the click as handled.
        notifyDataSetChanged();
        return true;
    }

    /**
     * Returns filters, not mMap, so it keeps the free/pro group even when mMap has dropped it for
     * a non-premium user.
     */
    public PlanFilterObject getPlanFilterObject(){
        return filters;
    }

}
