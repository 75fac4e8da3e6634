/*
 * Backs a sticky-header list for choosing a gym. Row 0 shows the current selection under a "my
 * gym" header, and the rows after it show recently tagged gyms from the local database or search
 * results for a term under a second header. getCount and getItem shift the loaded list down one
 * row whenever a selection exists, so every position the list passes in, clicks included, is
 * resolved through getItem. The starting selection comes from the cached user's gym id; when no
 * stored gym matches, a placeholder holding the "no gym selected" string stands in, and rows with
 * that text show no check box and ignore taps. The recent load and setTerm both replace the list
 * from a callback and redraw when it runs.
 */
package com.jallafen.android.common.adapters.workouts;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.requests.GymRequest;
import com.jallafen.android.common.views.TagGymCellView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TagGymAdapter extends PowerObjectViewAdapter<List<GymSearchObject>, GymSearchObject, FrameLayout> implements StickyListHeadersAdapter, AdapterView.OnItemClickListener {
    /**
     * Set in the constructor to a real gym or to the placeholder; it becomes null only if
     * setSelected is passed null.
     */
    private GymSearchObject mSelected;
    /**
     * Picks the label of the second header and decides whether the constructor loads recent gyms.
     */
    private boolean isRecent = false;

    public TagGymAdapter(boolean recent) {
        super(FrameLayout.class);
        isRecent = recent;
        // The database lookup uses the cached user's gym id converted to a string key.
        GymObject selected = SingleDBManager.getSharedInstance().getObjectById(GymObject.class, String.valueOf(UserInfoCache.getSharedInstance().getData().getGym_id()));
        if (selected != null) {
            mSelected = new GymSearchObject(selected);
        } else {
            mSelected = new GymSearchObject(Application.getResourceString(R.string.no_gym_selected));
        }
        if (isRecent) {
            // Sorting on tagged_time descending puts the most recently tagged gym first; when
            // recent is false the list stays empty until setTerm supplies results.
            SingleDBManager.getSharedInstance().fetchAllWithSort(GymSearchObject.class, "tagged_time DESC", new CollectionReceiver<GymSearchObject>() {
                @Override
                public void onCollectionReceived(List<GymSearchObject> values) {
                    setObjects(values);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Passing null removes the leading selection row, and getItem then maps positions straight
     * onto the loaded list.
     */
    public void setSelected(GymSearchObject selected) {
        mSelected = selected;
        notifyDataSetChanged();
    }

    public void setTerm(String term) {
        // Each result set replaces the whole list and triggers a redraw.
        GymRequest.getGymsContainingTerm(term, new CollectionReceiver<GymSearchObject>() {
            @Override
            public void onCollectionReceived(List<GymSearchObject> values) {
                setObjects(values);
                notifyDataSetChanged();
            }
        });
    }

    public void setViewData(FrameLayout container, int index) {
        container.setBackgroundResource(android.R.color.white);
        final TagGymCellView view;
        if (container.getChildCount() > 0) {
            view = (TagGymCellView) container.getChildAt(0);
        } else {
            view = new TagGymCellView(container.getContext());
            container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        GymSearchObject object = getItem(index);
        view.setText(object.getTerm());
        // The placeholder row gets no check box, so the empty choice is never shown as ticked.
        if(object.getTerm().equals(Application.getResourceString(R.string.no_gym_selected))) {
            view.setCheckboxVisible(false);
        } else {
            view.setCheckboxVisible(true);
        }
        // The tick depends on GymSearchObject.equals against the selection, so rows equal to the
        // selection are ticked.
        view.setChecked(object.equals(mSelected));
    }

    /**
     * Builds a new header view on every call without reusing convertView. Position 0 gets the "my
     * gym" label, and any other position gets the recent or search label according to isRecent.
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TypefacedTextView textView = new TypefacedTextView(parent.getContext());
        if (position == 0) {
            textView.setText(parent.getContext().getString(R.string.my_gym));
        } else {
            textView.setText(parent.getContext().getString(isRecent ? R.string.recent_gyms : R.string.search_results));
        }
        textView.setTextSize(14);
        textView.setFontName(parent.getResources().getString(R.string.font_roboto_light));
        textView.setTextColor(parent.getResources().getColor(R.color.workout_day_header_color));
        int dp = DeviceInfo.dip(5, parent.getContext());
        textView.setPadding(dp * 2, dp, dp, dp);
        textView.setBackgroundColor(parent.getResources().getColor(R.color.section_header_light_color));
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.LEFT);
        return textView;
    }

    @Override
    public int getCount() {
        // Adds one row for the selection: 3 loaded gyms plus a selection give a count of 4.
        return super.getCount() + (mSelected == null ? 0 : 1);
    }

    @Override
    public GymSearchObject getItem(int position) {
        // The selected gym, when present, occupies the first row.
        if (mSelected == null) {
            return super.getItem(position);
        }
        // With a selection present, position 3 maps to list index 2.
        if (position == 0) {
            return mSelected;
        }
        return super.getItem(position - 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
        GymSearchObject object = getItem(position);
        // A tap on the placeholder does nothing. Tapping the selected gym resets the selection to
        // a new placeholder, and tapping any other gym selects it.
        if (!object.getTerm().equals(Application.getResourceString(R.string.no_gym_selected)))
            if (!object.equals(mSelected)) {
                mSelected = object;
                notifyDataSetChanged();
            } else {
                mSelected = new GymSearchObject(Application.getResourceString(R.string.no_gym_selected));
                notifyDataSetChanged();
            }
    }

    public GymSearchObject getSelected() {
        return mSelected;
    }

    /**
     * Row 0 gets header id 0 and every other row gets 1, forming exactly two sections that match
     * the labels in getHeaderView.
     */
    public long getHeaderId(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }
}
