/*
 * Runs a settings screen that edits working references to the cached user info and user settings,
 * binds them to rows and switches through PowerInflater-annotated setup and callback methods, and
 * saves them to the server. Each edit raises dirty flags that decide what is saved and whether
 * leaving asks for confirmation. updateUserSettings posts the user info first and, only when
 * settings changed, posts a flag map for notification and timer options; goBack then writes both
 * objects back to their caches and clears flags. Logout clears in-memory state at once, runs
 * database and network cleanup in the background, and restarts at the splash activity.
 */
package com.jallafen.android.common.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import com.activeandroid.manager.DBManagerRuntime;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.adapters.settings.EmailNotificationsAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.database.UserWorkoutManager;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.EmailNotificationObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseSetObject;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.responses.AppResponseHelper;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.TextSwitchView;
import com.jallafen.android.common.views.TwoTextView;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;

/**
 * Lifecycle order matters: onCreate loads the working objects before the annotated setup methods
 * read them, and the menu handlers and back handling depend on the dirty flags below.
 */
public class SettingsFragment extends AppFragment {

    private static final String TAG = "SettingsFragment";

    @PIView
    private TextSwitchView pushNotifications;

    @PIView
    private TypefacedTextView runKeeperDescription;

    @PIView
    private PressStateFrameLayout runKeeperFrame;

    @PIView
    private TextSwitchView vibrateWhenRestTimerExpires;

    private LoadingDialog mUpdateSettingsLoader;

    /**
     * Set by any edit except setRKId; gates saving on Done, the save prompt on back, and the cache
     * refresh of mTempInfoObject.
     */
    private boolean isChanged = false;
    /**
     * Marks edits to mTempSettingsObject; it selects the second settings request after a
     * successful save and stops mUserSettingsRunnable from replacing the edited object.
     */
    private boolean isSettingsChanged = false;
    /**
     * Set only by setRKId; onResume then saves without leaving the screen, since isChanged alone
     * would not catch it.
     */
    private boolean isRKChanged = false;
    /**
     * Makes goBack re-check push registration after a save that included a push toggle.
     */
    private boolean isPushChanged = false;

    /**
     * Objects obtained from the caches and mutated in place by the callbacks; goBack hands them
     * back to the caches after a successful save.
     */
    private UserInfoObject mTempInfoObject;
    private UserSettingsObject mTempSettingsObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_settings;
        mTitle = getString(R.string.menu_settings);

        // Built once per fragment and reused by every save; it shows a progress message and a
        // final message.
        mUpdateSettingsLoader = new LoadingDialog(getMainActivity())
                .setMessage(getString(R.string.alert_update_settings))
                .setFinalMessage(getString(R.string.alert_updated_settings));

        mTempInfoObject = UserInfoCache.getSharedInstance().getData();
        mTempSettingsObject = UserSettingsCache.getSharedInstance().getData();
        // Refreshes the info object from the cache only while nothing is unsaved, so a background
        // reload cannot discard the user's toggles.
        this.mUserInfoRunnable = new Runnable() {

            @Override
            public void run() {
                if (!isChanged){
                    mTempInfoObject = UserInfoCache.getSharedInstance().getData();
                    // The view field is injected later and may be gone after detach, so both
                    // checks keep the refresh from touching a missing view.
                    if(getActivity() != null && runKeeperDescription != null ) {
                        setupRunKeeperDescription(runKeeperDescription);
                    }
                }
            }
        };

        // Same guard for settings, keyed on isSettingsChanged, since info-only edits must not
        // block a settings refresh.
        this.mUserSettingsRunnable = new Runnable() {

            @Override
            public void run() {
                if(!isSettingsChanged){
                    mTempSettingsObject = UserSettingsCache.getSharedInstance().getData();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        hideBackCaret();
        getMainActivity().hideBottomBar();

        // After returning from the RunKeeper web flow, setRKId has set isRKChanged; saving with
        // false keeps the user on this screen.
        if (this.isRKChanged) {
            updateUserSettings(false);
        }

        // Analytics
        final DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @PIMethod(id = R.id.settingsfragment_time_zone)
    private void setupTimeZone(TwoTextView view) {
        // The sub text shows the stored zone name, which setTimeZone stores without its bracketed
        // offset prefix.
        view.setGravity(Gravity.LEFT);
        view.setMainText(getString(R.string.time_zone));
        view.setMainTextColor(getResources().getColor(android.R.color.black));
        view.setSubText(mTempInfoObject.getTime_zone());
        view.setSubTextColor(getResources().getColor(R.color.subtext_gray));

    }

    @PIMethod
    private void setupUnits(TextSwitchView view) {
        view.setText(getString(R.string.metric));
        view.setChecked(mTempInfoObject.isUses_metric());
    }

    @PIMethod
    private void setupDisplayStats(TextSwitchView view) {
        // Only privacy level 1 shows as checked; 0 or any other value shows the switch off.
        view.setChecked(mTempInfoObject.getPrivacy_level() == 1 ? true : false);
        view.setText(getString(R.string.display_stats_publicly));
    }

    @PIMethod
    private void setupReceiveNewsletter(TextSwitchView view) {
        view.setChecked(mTempInfoObject.isReceive_newsletter());
        view.setText(getString(R.string.receive_newsletter));
    }

    @PIMethod(id = R.id.settingsfragment_vibrate_timer_expired)
    private void setupVibrateWhenRestTimerExpires(TextSwitchView view) {
        view.setText(getString(R.string.vibrate_when_rest_timer_expires));
        view.setChecked(mTempSettingsObject.isVibrate_on_timer_expired());
    }

    @PIMethod(id = R.id.settingsfragment_push_notifications)
    private void setupPushNotifications(TextSwitchView view) {
        view.setText(getString(R.string.settings_push_notifications));
        view.setChecked(mTempSettingsObject.isPush_notifications());
    }

    @PIMethod(id = R.id.settingsfragment_runkeeper_frame)
    private void setupRunKeeperFrame(View view) {
        // The RunKeeper row is always hidden here, whatever the account state.
        view.setVisibility(View.GONE);
    }

    @PIMethod(id = R.id.settingsfragment_runkeeper_description)
    private void setupRunKeeperDescription(TypefacedTextView view) {
        // Also called again from goBack and mUserInfoRunnable, where it simply re-hides the
        // description.
        view.setVisibility(View.GONE);
    }

    @PIMethod
    private void onCheckedChangedUnits(Switch toggle, boolean isChecked){
        // Info-only toggles set just isChanged, so they travel in the saveUserData request and
        // never trigger the settings request.
        mTempInfoObject.setUsesMetric(isChecked);
        isChanged = true;
    }

    @PIMethod
    private void onCheckedChangedDisplayStats(Switch toggle, boolean isChecked){
        // Inverse of setupDisplayStats: checked stores 1, unchecked stores 0.
        mTempInfoObject.setPrivacyLevel(isChecked ? 1 : 0);
        isChanged = true;
    }

    @PIMethod
    private void onCheckedChangedReceiveNewsletter(Switch toggle, boolean isChecked){
        mTempInfoObject.setReceiveNewsletter(isChecked);
        isChanged = true;
    }

    @PIMethod(id = R.id.settingsfragment_vibrate_timer_expired)
    private void onCheckedChangedVibrateWhenRestTimerExpires(Switch toggle, boolean isChecked){
        // Settings toggles raise isSettingsChanged too, otherwise the save would skip the settings
        // request.
        mTempSettingsObject.setVibrate_on_timer_expired(isChecked);
        isChanged = true;
        isSettingsChanged = true;
    }

    @PIMethod(id = R.id.settingsfragment_push_notifications)
    private void onCheckedChangedPushNotifications(Switch toggle, boolean isChecked){
        // The extra push flag makes goBack re-check registration once the save succeeds.
        mTempSettingsObject.setPush_notifications(isChecked);
        isChanged = true;
        isSettingsChanged = true;
        isPushChanged = true;
    }

    @PIMethod(id = R.id.settingsfragment_runkeeper_frame)
    private void onClickRunKeeperFrame() {
        // An rk_id of 0 means no linked account, so the web connect flow opens; a non-zero id is
        // unlinked by zeroing id and token and saving immediately without navigating back.
        if (mTempInfoObject.getRk_id() == 0) {
            replaceFragment(WebFragment.class, WebViewRequestHelper.RUN_KEEPER.getIntent(),
                    true, getString(R.string.runkeeper));
        } else {
            // Erase RunKeeper credentials
            this.mTempInfoObject.setRk_id(0);
            this.mTempInfoObject.setRk_access_token("");
            updateUserSettings(false);
        }

    }

    @PIMethod(id = R.id.settingsfragment_email_notifications)
    private void onClickEmailNotifications(){
        replaceFragment(EmailNotificationsFragment.class, null, true, getString(R.string.tag_email_notifications));
    }

    @PIMethod(id = R.id.settingsfragment_time_zone)
    private void onClickTimeZone() {
        Bundle args = new Bundle();
        args.putString("SelectedZone", mTempInfoObject.getTime_zone());
        replaceFragment(SelectTimeZoneFragment.class, args, true, getString(R.string.tag_select_time_zone));
    }

    public void setTimeZone(String timeZone) {
        setLoadUserData(false);
        isChanged = true;
        // Keeps the text after the first ")" and trims it, e.g. "(GMT-05:00) Eastern Time" becomes
        // "Eastern Time"; with no ")" indexOf gives -1, so the whole string is kept, trimmed.
        String timeZoneName = timeZone.substring(timeZone.indexOf(")") + 1).trim();
        mTempInfoObject.setTimeZone(timeZoneName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items are added only when the drawer is closed; the PowerInflater call links them to the
        // @PIMenuMethod handlers below.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.logout, 0, getString(R.string.logout))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, R.id.done, 0, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickLogout() {
        getMainActivity()
                .getDialogModule()
                .makeQuestion(getString(R.string.logout_message), getString(R.string.yes), getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only when the user answers yes; in-memory caches,
                                // crash-report identity, shown notifications and any Facebook
                                // session are cleared on the UI thread before leaving.
                                UserInfoCache.getSharedInstance().erase();
                                Crashlytics.setUserEmail(null);
                                Crashlytics.setUserName(null);
                                Resource.getInstance().reset();
                                Cache.getInstance().reset();
                                UserPlan.resetCaches();
                                NotificationManagerCompat.from(getContext()).cancelAll();
                                if (AccessToken.getCurrentAccessToken() != null) {
                                    LoginManager.getInstance().logOut();
                                }
                                // Database and network cleanup runs in the background; the splash
                                // activity is started without waiting for it to finish.
                                BackgroundExecutor.processOnBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        PushUtils.deregister();
                                        UserWorkoutManager.getSharedInstance().deleteAll();
                                        UserWorkoutExerciseManager.getSharedInstance().deleteAll();
                                        SingleDBManager.getSharedInstance().deleteAll(UserWorkoutExerciseSetObject.class);
                                        InProgressWorkoutFormCache.getSharedInstance().erase();
                                        CalendarCache.clearMap();
                                        SingleDBManager.getSharedInstance().deleteAll(NotificationObject.class);
                                        NotificationDataCache.getSharedInstance().erase();
                                        // Tables are emptied before the database manager quits,
                                        // because the deletes need it open.
                                        DBManagerRuntime.quit();
                                        // Pending requests are cancelled and the response cache
                                        // and cookies cleared while the executor still exists;
                                        // clearExecutor is called last.
                                        AppRequest.getExecutor().cancelRequests();
                                        AppRequest.getExecutor().getQueue().getCache().clear();
                                        FuzzyCookieMonster.clearCookies();
                                        AppRequest.clearExecutor();
                                    }
                                });
                                Crashlytics.logException(new Error("SplashActivity 0"));
                                // The result code is set before finish so the calling activity
                                // receives it.
                                getActivity().setResult(666);
                                Intent loginIntent = new Intent(getMainActivity(), SplashActivity.class);
                                startActivity(loginIntent);
                                getActivity().finish();
                            }

                        }, null);
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // With nothing changed, Done acts as a plain back press and sends no request.
        if (isChanged) {
            updateUserSettings(true);
        } else {
            getMainActivity().onBackPressed();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press while the save question is shown; false lets
        // normal navigation go on.
        if (isChanged) {
            getMainActivity()
                    .getDialogModule()
                    .makeQuestion(getString(R.string.alert_save_settings),
                            getString(R.string.alert_save_settings_title),
                            getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateUserSettings(true);
                                }

                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing isChanged first means the following back press
                                    // reaches this method with no changes and returns false, so
                                    // navigation proceeds instead of prompting again.
                                    isChanged = false;
                                    getMainActivity().onBackPressed();
                                }
                            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves in two steps: user info first, then settings only when isSettingsChanged. When the
     * logged-in and network check fails nothing is sent and all flags stay set.
     */
    private void updateUserSettings(final boolean navigateBackOnDismiss) {
        if (canPerformActionWithLoggedInAndNetwork()) {
            mUpdateSettingsLoader.show();

            UserRequest.saveUserData(mTempInfoObject, new RequestReceiver<JSONObject, String>() {

                @Override
                public void onErrorReceived(String error) {
                    errorSaving(error);
                }

                @Override
                public void onObjectReceived(JSONObject object) {
                    if (UserResponseHelper.isSuccess(object)) {
                        // If this second request fails, the user info is already saved on the
                        // server but neither cache is updated and isChanged stays set.
                        if (isSettingsChanged) {
                            final EmailNotificationsAdapter adapter = new EmailNotificationsAdapter(mTempSettingsObject);
                            HashMap<String, Integer> params = new HashMap<String, Integer>();
                            // One entry per adapter item, keyed by its key, 1 when selected and 0
                            // otherwise.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                final EmailNotificationObject item = adapter.getItem(i);
                                params.put(item.getKey(), item.isSelected() ? 1 : 0);
                            }
                            // Put after the loop, so these two keys override any adapter item with
                            // the same key; e.g. push on and vibrate off send push_notifications=1
                            // and vibrate_on_timer_expired=0.
                            params.put("push_notifications", (mTempSettingsObject.isPush_notifications() ? 1 : 0));
                            params.put("vibrate_on_timer_expired", (mTempSettingsObject.isVibrate_on_timer_expired() ? 1 : 0));
                            UserRequest.updateUserSettings(new RequestReceiver<JSONObject, String>() {
                                @Override
                                public void onErrorReceived(String error) {
                                    mUpdateSettingsLoader.dismissSuper();
                                    if (getMainActivity() != null) {
                                        getMainActivity()
                                                .getDialogModule()
                                                .makeDialog(error, null);
                                    }
                                }

                                @Override
                                public void onObjectReceived(JSONObject object) {
                                    if (UserResponseHelper.isSuccess(object)) {
                                        // The settings cache is updated only after the server
                                        // accepts the settings, before goBack stores the info
                                        // object.
                                        UserSettingsCache.getSharedInstance().setData(mTempSettingsObject);
                                        goBack(navigateBackOnDismiss);
                                    } else {
                                        mUpdateSettingsLoader.dismissSuper();
                                        if (getMainActivity() != null) {
                                            getMainActivity()
                                                    .getDialogModule()
                                                    .makeDialog(Application.getResourceString(R.string.alert_updating_email_notifications_failed), null);
                                        }
                                    }
                                }
                            }, params);
                        } else {
                            goBack(navigateBackOnDismiss);
                        }
                    } else {
                        // A response that arrives but is not a success is reported with the error
                        // message taken from that response.
                        errorSaving(AppResponseHelper.getErrorMessage(object));
                    }

                }
            });


        }
    }

    private void goBack(boolean navigateBackOnDismiss) {
        mUpdateSettingsLoader.dismiss();
        // Push registration is re-checked only when the push switch was changed.
        if (isPushChanged) {
            PushUtils.checkPushRegistration();
        }
        // Flags are cleared before navigating back so onBackPressed does not ask to save again.
        isChanged = false;
        isRKChanged = false;
        // The info cache is updated only here, after the server save succeeded.
        UserInfoCache.getSharedInstance().setData(mTempInfoObject);
        if (navigateBackOnDismiss) {
            if (getMainActivity() != null) {
                getMainActivity().onBackPressed();
            }
        } else {
            // When staying on screen the description row is refreshed from the saved state.
            if (runKeeperDescription != null) {
                setupRunKeeperDescription(runKeeperDescription);
            }
        }
    }

    private void errorSaving(String error) {
        // Shared by the network-error and unsuccessful-response paths of the user info save; the
        // dialog is skipped once the fragment has no activity.
        mUpdateSettingsLoader.dismissSuper();
        if (getMainActivity() != null) {
            getMainActivity()
                    .getDialogModule()
                    .makeDialog(error, getString(R.string.alert_generic_error_title), null);
        }
    }

    /**
     * Setting the token marks the screen changed, so the token is saved with the next Done or back
     * confirmation.
     */
    public void setRKAccessToken(String rkAccessToken) {
        this.mTempInfoObject.setRk_access_token(rkAccessToken);
        isChanged = true;
    }

    /**
     * Sets isRKChanged rather than isChanged, so the id is saved automatically in onResume.
     */
    public void setRKId(int id) {
        this.mTempInfoObject.setRk_id(id);
        isRKChanged = true;
    }

}
