package com.jallafen.android.common.adapters.settings;

import android.widget.CompoundButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.objects.EmailNotificationObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.views.TextSwitchView;
import com.lorretor.android.poweradapter.array.PowerArrayObjectViewAdapter;

/**
 * One switch row per e-mail notification setting, filled from a settings object (the cached one by
 * default). A switch a user flips changes its row object and tells the listener.
 */
public class EmailNotificationsAdapter extends PowerArrayObjectViewAdapter<EmailNotificationObject, TextSwitchView> {

    public interface EmailNotificationChangeListener {
        void onEmailNotificationChanged(EmailNotificationObject object);
    }

    private EmailNotificationChangeListener mListener;

    /**
     * Read once, when the adapter is made. Position i shows label i.
     */
    private final String[] mLabels = Application.getInstance().getResources().getStringArray(R.array.email_notification_labels);

    public EmailNotificationsAdapter() {
        // Uses the cached settings. UserSettingsCache gives an all-off object, not null, before
        // settings were fetched.
        this(UserSettingsCache.getSharedInstance().getData());
    }

    public EmailNotificationsAdapter(UserSettingsObject settings) {
        super(TextSwitchView.class, EmailNotificationObject.class);
        // The order matches the labels in email_notification_labels.
        setObjects(new EmailNotificationObject[]{
                new EmailNotificationObject("new_follower_notification", settings.isNew_follower_notification()),
                new EmailNotificationObject("high_five_notification", settings.isHigh_five_notification()),
                new EmailNotificationObject("comment_notification", settings.isComment_notification()),
                new EmailNotificationObject("upcoming_workout_notification", settings.isUpcoming_workout_notification()),
                new EmailNotificationObject("record_notification", settings.isRecord_notification()),
                new EmailNotificationObject("reminder_notification", settings.isReminder_notification()),
                new EmailNotificationObject("group_discussion_notification", settings.isGroup_discussion_notification()),
                new EmailNotificationObject("battle_notification", settings.isBattle_notification()),
                new EmailNotificationObject("weighttraining_staff_emails", settings.isWeighttraining_staff_emails())
        });
    }

    public void setEmailNotificationChangeListener(EmailNotificationChangeListener listener) {
        mListener = listener;
    }

    /**
     * True when every row is on: the state of the toggle-all header.
     */
    public boolean shouldCheck() {
        for (int i = 0; i < getCount(); i++) {
            if (!getItem(i).isSelected()) {
                return false;
            }
        }
        // With no rows the header stays unchecked, even though the loop found nothing off.
        return getCount() > 0;
    }

    /**
     * Sets every row without telling the listener; the header that calls this keeps its own state.
     */
    public void setAllChecked(boolean checked) {
        for (int i = 0; i < getCount(); i++) {
            // The row objects are changed directly. In the rebind that follows, setViewData drops
            // each switch's listener before setChecked, so the listener is not called.
            getItem(i).setSelected(checked);
        }
        notifyDataSetChanged();
    }

    @Override
    public void setViewData(TextSwitchView view, int position) {
        final EmailNotificationObject item = getItem(position);
        view.setBackgroundColor(view.getResources().getColor(android.R.color.white));
        // Rows beyond the label array show their key instead.
        view.setText(position < mLabels.length ? mLabels[position] : item.getKey());
        // A recycled row still holds the listener of its previous object, so it is dropped before
        // the state is set.
        view.setOnCheckedChangeListener(null);
        view.setChecked(item.isSelected());
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The item is captured at bind time, so this changes the object the row showed
                // when it was bound.
                item.setSelected(isChecked);
                if (mListener != null) {
                    mListener.onEmailNotificationChanged(item);
                }
            }
        });
    }
}
