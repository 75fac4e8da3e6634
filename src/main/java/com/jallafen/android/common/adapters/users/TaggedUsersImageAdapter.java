package com.jallafen.android.common.adapters.users;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.RequestBase;
import com.jallafen.android.common.requests.UserRequest;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;
import com.lorretor.android.widget.StateImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Avatars of the users tagged in a workout. The ids given are resolved to users, from the stored
 * ones first and else from the server, and the receiver hears of every user that arrives. A tap on
 * an avatar takes the user out of the strip and hands the tap, with the user as the view's tag, to
 * the listener.
 */
public class TaggedUsersImageAdapter extends PowerObjectViewAdapter<ArrayList<UserObject>, UserObject, StateImageView> {

    private final CollectionReceiver<UserObject> mReceiver;
    private final AdapterView.OnItemClickListener mListener;

    public TaggedUsersImageAdapter(final ArrayList<Long> userIds, CollectionReceiver<UserObject> receiver, AdapterView.OnItemClickListener listener) {
        super(StateImageView.class);
        setObjects(new ArrayList<UserObject>());
        mReceiver = receiver;
        mListener = listener;

        // Copied at once, so later changes to the caller's list do not affect the lookup.
        final List<Long> ids = userIds == null ? new ArrayList<Long>() : new ArrayList<Long>(userIds);
        // Resolved on the database thread and answered on the main one, never while the caller is
        // still setting up.
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                final List<UserObject> stored = new ArrayList<UserObject>();
                final List<Long> missing = new ArrayList<Long>();
                for (Long id : ids) {
                    // Stored users are looked up by the id as a string.
                    UserObject user = SingleDBManager.getSharedInstance().getObjectById(UserObject.class, String.valueOf(id));
                    if (user != null) stored.add(user);
                    else missing.add(id);
                }
                RequestBase.processOnForeground(new Runnable() {
                    @Override
                    public void run() {
                        // Stored users come in one batch; each missing one is fetched on its own.
                        // The strip's order follows arrival, not the order of the ids.
                        addLoaded(stored);
                        for (Long id : missing) {
                            UserRequest.getUserWithId(String.valueOf(id), new ObjectReceiver<UserInfoObject>() {
                                @Override
                                public void onObjectReceived(UserInfoObject info) {
                                    List<UserObject> fetched = new ArrayList<UserObject>();
                                    // Each fetched user is added and reported as soon as it
                                    // arrives, so the receiver may be called once per user.
                                    fetched.add(new UserObject(info));
                                    addLoaded(fetched);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    private void addLoaded(List<UserObject> users) {
        for (UserObject user : users) {
            // Skips users already present, so an id given twice or a user already inserted shows
            // only once.
            if (!mObjects.contains(user)) mObjects.add(user);
        }
        notifyDataSetChanged();
        // The receiver gets the live list, not a copy.
        if (mReceiver != null) mReceiver.onCollectionReceived(mObjects);
    }

    public ArrayList<UserObject> getObjects() {
        return mObjects;
    }

    /**
     * Adds the users not yet in the strip, at its end.
     */
    public void insertAll(Collection<UserObject> users) {
        if (users == null) return;
        for (UserObject user : users) {
            if (!mObjects.contains(user)) mObjects.add(user);
        }
        notifyDataSetChanged();
    }

    /**
     * Stamps every user in the strip as tagged now, which orders the recent users.
     */
    public void markRecentTime() {
        long now = System.currentTimeMillis();
        for (UserObject user : mObjects) {
            // Only the objects change here; nothing is written to storage.
            user.setTaggedTime(now);
        }
    }

    @Override
    public void setViewData(final StateImageView view, final int position) {
        final UserObject user = getItem(position);
        // 2dp on each side keeps neighbouring avatars apart.
        int padding = DeviceInfo.dip(2, view.getContext());
        view.setPadding(padding, 0, padding, 0);
        // The tag holds the user, so a tap finds the user's current index even after earlier
        // avatars were removed.
        view.setTag(user);
        view.setImage(user.getImage())
                .setScaleType(ImageView.ScaleType.CENTER_CROP)
                .setPlaceHolder(R.drawable.profile_image_placeholder)
                .setError(R.drawable.profile_image_placeholder)
                .load();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserObject tapped = (UserObject) v.getTag();
                int index = mObjects.indexOf(tapped);
                // A tap on a view whose user already left the strip does nothing.
                if (index < 0) return;
                mObjects.remove(index);
                notifyDataSetChanged();
                // The parent is null; position and id both carry the index the user had before
                // removal.
                if (mListener != null) mListener.onItemClick(null, v, index, index);
            }
        });
    }
}
