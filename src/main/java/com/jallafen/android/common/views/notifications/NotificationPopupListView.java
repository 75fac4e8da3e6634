/*
 * Builds a titleless dialog around a list view and forwards the adapter and the click listener to
 * it, so the owner supplies the rows and handles the taps.
 */
package com.jallafen.android.common.views.notifications;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jallafen.android.common.R;

/**
 * The notifications list, dropped from the top right corner under the menu's badge. A tap outside
 * closes it.
 */
public class NotificationPopupListView extends Dialog {

    private ListView mListView;

    public NotificationPopupListView(Context context) {
        super(context);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_notification_popup_list);
        setCanceledOnTouchOutside(true);
        // Pins the window to the top right corner instead of the dialog's default center.
        getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);

        mListView = (ListView) findViewById(R.id.listView);
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }
}
