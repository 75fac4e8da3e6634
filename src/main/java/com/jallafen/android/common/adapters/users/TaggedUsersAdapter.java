package com.jallafen.android.common.adapters.users;

import android.view.View;
import android.widget.AdapterView;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;
import com.lorretor.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Users to tag in a workout, each with a check box: either the users tagged before, most recent
 * first, or the results of a user search. A tap toggles the user's check and is then handed to the
 * listener set with setOnItemClickListener.
 */
public class TaggedUsersAdapter extends PowerObjectViewAdapter<ArrayList<UserObject>, UserObject, GroupCell> implements AdapterView.OnItemClickListener {

    private ArrayList<UserObject> mSelected = new ArrayList<UserObject>();
    private AdapterView.OnItemClickListener mListener;
    private String mTerm;

    public TaggedUsersAdapter(boolean recent) {
        super(GroupCell.class);
        // Starts empty, so counting works before any data arrives.
        setObjects(new ArrayList<UserObject>());
        if (recent) {
            // Users are stored with their tagging time when a workout's tags are saved.
            SingleDBManager.getSharedInstance().fetchAllWithSort(UserObject.class, "tagged_time DESC", new CollectionReceiver<UserObject>() {
                @Override
                public void onCollectionReceived(List<UserObject> objects) {
                    // Copied, so later changes to the adapter's list do not touch the list it was
                    // given.
                    setObjects(new ArrayList<UserObject>(objects));
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Starts a search; its results replace the rows when they arrive, unless a later search was
     * started meanwhile.
     */
    public void setTerm(final String term) {
        mTerm = term;
        UserRequest.getUsersContainingTerm(term, new CollectionReceiver<UserObject>() {
            @Override
            public void onCollectionReceived(List<UserObject> objects) {
                // The term is captured per request. An answer for an older search is dropped, so
                // results that arrive late never overwrite newer ones.
                if (!term.equals(mTerm)) return;
                setObjects(objects == null ? new ArrayList<UserObject>() : new ArrayList<UserObject>(objects));
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Checks the users already tagged. The list is copied, so the caller's list and the checks
     * change apart.
     */
    public void setTagged(ArrayList<UserObject> tagged) {
        mSelected = tagged == null ? new ArrayList<UserObject>() : new ArrayList<UserObject>(tagged);
        notifyDataSetChanged();
    }

    public ArrayList<UserObject> getSelected() {
        // The live list, which later taps keep changing.
        return mSelected;
    }

    public ArrayList<UserObject> getObjects() {
        // The live list the rows are drawn from; changing it changes the rows.
        return mObjects;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void setViewData(GroupCell cell, int position) {
        UserObject user = getItem(position);
        cell.setSelectMode(true);
        // The check box only shows the state; taps on it go to the row like any other.
        cell.findViewById(R.id.checkContainer).setClickable(false);
        cell.setUserObject(user);
        // A user row has no rating or details.
        ViewUtils.setViewsGone(cell.findViewById(R.id.detailRating), cell.findViewById(R.id.objDetailsComplex));
        // List.contains uses equals, so a user shows as checked when an equal object was tagged,
        // even if it is not the same instance.
        cell.setChecked(mSelected.contains(user));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserObject user = getItem(position);
        // The check toggles before the listener runs, so the listener already sees the new
        // selection.
        if (mSelected.contains(user)) {
            mSelected.remove(user);
        } else {
            mSelected.add(user);
        }
        notifyDataSetChanged();
        if (mListener != null) mListener.onItemClick(parent, view, position, id);
    }
}
