/*
 * Shows the email notification toggles in a list under a master switch header. Each toggle is kept
 * as a 0 or 1 value in a key map, and when Done is tapped the whole map is sent to the user
 * settings request. Header and rows drive each other: a row change recomputes the header's checked
 * state, and a user tap on the header sets every row, with a guard flag telling the two cases
 * apart. The map also carries two device flags read from the user settings cache. Pressing back
 * with an unsaved row change asks before leaving.
 */
package com.jallafen.android.common.fragments.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.settings.EmailNotificationsAdapter;
import com.jallafen.android.common.adapters.settings.EmailNotificationsAdapter.EmailNotificationChangeListener;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.EmailNotificationObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.TextSwitchView;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;

/**
 * Settings email notifications fragment
 */
public class EmailNotificationsFragment extends AppFragment implements EmailNotificationChangeListener, OnCheckedChangeListener {

	private static final String TAG = "EmailNotificationsFragment";

	/**
	 * Maps each key to 1 or 0; the whole map is sent on save, so unchanged keys go out too.
	 */
	private HashMap<String, Integer> notificationMap = new HashMap<>();
	/**
	 * Set by a row change and cleared after a successful save or when the user declines to save;
	 * only this flag makes back press prompt.
	 */
	private boolean isChanged = false;
	/**
	 * Set by a user tap on the header and cleared when the header flips because of a row change.
	 */
	private boolean isAllChanged = false;
	private EmailNotificationsAdapter mAdapter = new EmailNotificationsAdapter();
	private TextSwitchView emailNotificationsHeader;
	/**
	 * True only while a row change sets the header's state, so onCheckedChanged does not treat
	 * that as a user tap and reset every row.
	 */
	private boolean wasFromEmailNotificationChange = false;
	private LoadingDialog mEmailDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayout = R.layout.fragment_listview;

		mTitle = getString(R.string.settings_email_notification);

		mEmailDialog = new LoadingDialog(getMainActivity()).setMessage(getString(R.string.alert_save_email_notifications)).setFinalMessage(getString(R.string.alert_saved_email_notifications));

		// Refreshes the rows and rereads the two device flags, so the map matches the cache when
		// this runnable runs.
		mUserSettingsRunnable = new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				notificationMap.put("push_notifications", UserSettingsCache.getSharedInstance().getData().isPush_notifications() ? 1 : 0);
				notificationMap.put("vibrate_on_timer_expired", UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired() ? 1 : 0);
			}
		};
	}

	@Override
	public void actionBarForFragment(boolean animate) {
		super.actionBarForFragment(animate);
		// When the action bar does not animate, the back caret is shown at once; onResume shows it
		// too.
		if (!animate) {
			showBackCaret();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		showBackCaret();

		TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView",
				DataLayer.mapOf("screenName", "EmailNotificationsFragment"));
		Crashlytics.log(TAG);
	}

	/**
	 * Called through the PIMethod annotation rather than directly. The header is added before
	 * setAdapter, which older ListView versions require.
	 */
	@PIMethod
	@SuppressWarnings("unused")
	private void setupListView(ListView listview) {
		emailNotificationsHeader = new TextSwitchView(listview.getContext());
		emailNotificationsHeader.setText(Application.getResourceString(R.string.settings_email_notification));
		emailNotificationsHeader.setChecked(mAdapter.shouldCheck());
		emailNotificationsHeader.setBackgroundColor(getResources().getColor(android.R.color.white));
		emailNotificationsHeader.setOnCheckedChangeListener(this);

		listview.addHeaderView(emailNotificationsHeader);

		listview.setAdapter(mAdapter);
		mAdapter.setEmailNotificationChangeListener(this);

		// Seeds the map from the rows; for example, rows a (selected) and b give {a:1, b:0}, and
		// then the two device flags are added.
		for (int index = 0; index < mAdapter.getCount(); index++) {
			EmailNotificationObject object = mAdapter.getItem(index);
			notificationMap.put(object.getKey(), object.isSelected() ? 1 : 0);
		}

		notificationMap.put("push_notifications", UserSettingsCache.getSharedInstance().getData().isPush_notifications() ? 1 : 0);
		notificationMap.put("vibrate_on_timer_expired", UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired() ? 1 : 0);
	}

	@Override
	public void onEmailNotificationChanged(EmailNotificationObject object) {
		notificationMap.put(object.getKey(), object.isSelected() ? 1 : 0);
		// setChecked can call onCheckedChanged at once, so the guard must be raised before it.
		wasFromEmailNotificationChange = true;
		// For example, if the rows' new state makes shouldCheck differ from the header, the header
		// flips without resetting any row.
		emailNotificationsHeader.setChecked(mAdapter.shouldCheck());
		wasFromEmailNotificationChange = false;
		isChanged = true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Done is added only while the drawer is closed.
		if (!getMainActivity().isDrawerOpen()) {
			MenuItem item = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done));
			item.setIcon(R.drawable.ic_white_check);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
		}
	}

	@SuppressWarnings("unused")
	@PIMenuMethod
	private void onMenuItemClickDone() {
		// With nothing changed, the screen closes without a request.
		if (!isChanged && !isAllChanged) {
			getMainActivity().onBackPressed();
			return;
		}
		mEmailDialog.show();

		// The map already holds what is shown: a header tap writes every email key, a row its own,
		// and the two device flags keep their own values.

		UserRequest.updateUserSettings(new RequestReceiver<JSONObject, String>() {
			@Override
			public void onErrorReceived(String error) {
				mEmailDialog.dismissSuper();
				// The callback can arrive after the fragment has left its activity, so every
				// activity use is null-checked.
				if (getMainActivity() != null) {
					getMainActivity().getDialogModule().makeDialog(error, null);
				}
			}

			@Override
			public void onObjectReceived(JSONObject json) {
				if (UserResponseHelper.isSuccess(json)) {
					mEmailDialog.dismiss();
					// isChanged is cleared before going back, so onBackPressed lets the activity
					// close the screen instead of asking again.
					isChanged = false;
					if (getMainActivity() != null) {
						getMainActivity().onBackPressed();
					}
				} else {
					mEmailDialog.dismissSuper();
					if (getMainActivity() != null) {
						getMainActivity().getDialogModule().makeDialog(Application.getResourceString(R.string.alert_updating_email_notifications_failed), null);
					}
				}
			}
		}, notificationMap);
	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes back and shows the question. Yes runs the same save as Done. No
		// clears isChanged and calls back again, which now returns false and lets the activity go
		// back.
		if (isChanged) {
			getMainActivity().getDialogModule().makeQuestion(getString(R.string.alert_unfinished_changes), "", getString(R.string.yes), getString(R.string.no), (validate, which) -> onMenuItemClickDone(), (cancel, which) -> {
				isChanged = false;

				getMainActivity().onBackPressed();
			});

			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A user tap sets every row and writes each row's key; for example, three rows and the
		// switch off give three keys set to 0, while the device flags stay as they are.
		if (!wasFromEmailNotificationChange) {
			mAdapter.setAllChecked(isChecked);
			for (int index = 0; index < mAdapter.getCount(); index++) {
				notificationMap.put(mAdapter.getItem(index).getKey(), isChecked ? 1 : 0);
			}
			isAllChanged = true;
		} else {
			isAllChanged = false;
		}
		// Always lowered here as well, since both paths finish with the flag down.
		wasFromEmailNotificationChange = false;
	}

}
