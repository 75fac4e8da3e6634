/*
 * Displays one workout plan and lets the user start or stop following it. The plan appears as a
 * stack of list headers (hero image, detail cell, a grid of checkmarked objectives, an optional
 * description and an "Included Workouts" label) above an expandable list of its workouts grouped
 * by week. The fragment keeps one PlanAdapter, built in onViewCreated, which fetches the plan and
 * the user's plans; canShowData turns true once both have arrived. When data is ready, showContent
 * rebuilds every header, sets a WorkoutsAdapter on the list and refreshes the options menu. The
 * menu offers Stop if a user plan matches this plan's id and Start otherwise, and stopping deletes
 * that user plan and builds a new PlanAdapter to reload.
 */
package com.jallafen.android.common.fragments.plans;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.HorizontalTwoTextView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

/*
    Shows the details of a workout plan and the workouts it includes.
 */

public class PlanFragment extends ContentFragment implements ExpandableListView.OnChildClickListener {
    private static final String TAG = "PlanFragment";
    /**
     * Fragment listView
     */
    @PIView private ExpandableListView listView;
    /**
     * PowerInflater URL argument
     */
    @PIArg private Object planIdOrSlug;
    /**
     * Every header that showContent adds is recorded here so that the next call can remove them
     * first. Without this, each redraw would stack a second set of headers above the workouts.
     */
    private List<View> headerViews = new ArrayList<>();

    /**
     * Google API client for the App Indexing API, built in onCreate and disconnected in onDestroy.
     */
    private GoogleApiClient mClient;
    /**
     * Filled by getDetailGroup before it calls findLongestLength, which measures objectives
     * against this width and metrics' height.
     */
    private int screenWidth;
    private DisplayMetrics metrics = new DisplayMetrics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the setting is already in effect while the base class runs
        // its create step.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        // The title comes from the i18n formatter, which resolves the %{...} placeholder into the
        // localized plan wording.
        mTitle = Settings.getInstance().getI18n().format("%{workout plan.one}");
        mLayout = R.layout.fragment_plan;

        // Built once per fragment instance, so the client outlives view recreation and is released
        // only in onDestroy.
        mClient = new GoogleApiClient.Builder(getContext()).addApi(AppIndex.API).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnect runs after the base teardown.
        mClient.disconnect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume restores the back caret and hides the bottom bar, because another screen may
        // have changed them while this one was paused.
        showBackCaret();
        getMainActivity().hideBottomBar();
        
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        // A screenView event named PlanFragment is pushed to the Tag Manager data layer on every
        // resume, not only on first display.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "PlanFragment"));

        Crashlytics.log("PlanFragment");
    }

    @Override
    public void actionBarForFragment(boolean actionBarDisplayed) {
        super.actionBarForFragment(actionBarDisplayed);
        // The back caret is shown again whenever the base class reports that the action bar is not
        // displayed.
        if (!actionBarDisplayed) {
            showBackCaret();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // No items are added until both requests have delivered data, and none while the drawer is
        // open or the loading view is up. showContent later invalidates the menu so this method
        // runs again with data ready.
        if (adapter == null || !adapter.canShowData() || getMainActivity().isDrawerOpen() || isShowingLoad()) {
            // No options menu when loading or drawer is visible
            return;
        }

        // A non-null user plan means the user already follows this plan, so Stop is offered;
        // otherwise Start.
        UserPlan userPlan = ((PlanAdapter) adapter).getUserPlan();
        MenuItem item;
        if (userPlan != null) {
            item = menu.add(0, R.id.stop, 0, getString(R.string.stop));
        } else {
            item = menu.add(0, R.id.start, 0, getString(R.string.start));
        }
        // Always shown in the bar with its text, so it is never moved into the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // PowerMenu item selected
        PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Empty text
        emptyTextView.setText(Settings.getInstance().getI18n().format("%{plan.one} Not Found"));

        // The adapter field outlives view recreation. A new adapter (which starts its own
        // requests) is built only the first time; after that the UI is rebuilt from data already
        // loaded.
        if (adapter == null) {
            // The fragment serves as both the data-source delegate and the selection delegate, so
            // it hears about request progress and selections.
            adapter = new PlanAdapter(listView.getContext(), this, this, this.planIdOrSlug);
        } else {
            updateMainUi();
        }
    }

    /**
     * Handler for the Start menu item, reached through the PowerMenu click wiring installed in
     * onCreateOptionsMenu.
     */
    @PIMenuMethod
    private void onMenuItemClickStart() {
        if (!adapter.canShowData()) {
            return;
        }

        final Plan plan = ((PlanAdapter) adapter).getPlan();

        // A free plan only needs the login check; otherwise the user must be logged in and pass
        // the authentication-and-network check. Example: premium plan, logged in, network up → the
        // second clause is true and the start screen opens.
        if ((!plan.getIsPremium() && canPerformActionWithLoggedIn()) ||
            (UserInfoCache.isLoggedIn() && canPerformActionWithAuthenticationAndNetwork())) {
            Bundle bundle = new Bundle();
            // The numeric plan id is passed under the key planIdOrSlug, even when this fragment
            // was opened with a slug.
            bundle.putLong("planIdOrSlug", plan.getPlanId());
            replaceFragment(PlanStartFragment.class, bundle, true,
                    getString(R.string.tag_start_plan));
        } else if (!UserInfoCache.isLoggedIn()) {
            // For a user who is not logged in, the login check is called again and its result
            // ignored; no navigation happens.
            canPerformActionWithLoggedIn();
        }
    }

    @PIMenuMethod
    private void onMenuItemClickStop() {
        if (!adapter.canShowData()) {
            return;
        }

        Plan plan = ((PlanAdapter) adapter).getPlan();

        // Premium plans must pass the authentication-and-network check before the dialog appears;
        // free plans skip it.
        if (plan.getIsPremium() && !canPerformActionWithAuthenticationAndNetwork()) {
            return;
        }

        String message = Settings.getInstance().getI18n().format(
                "Are you sure you want to stop following this %{plan.one}?");
        // Deletion happens only from the Yes button's listener; the cancel button gets a null
        // listener, so it just closes the dialog.
        getMainActivity().getDialogModule().makeQuestion(message,
                getString(R.string.stop_plan_title), getString(R.string.yes),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Stop item is only added when getUserPlan was non-null, which is what
                        // makes this dereference reachable.
                        UserPlan.delete(((PlanAdapter) adapter).getUserPlan().getUserPlanId())
                                .done(new DoneCallback() {
                                    @Override
                                    public void onDone(Object result) {
                                        // The request may finish after the fragment has left its
                                        // activity; the null check keeps the callback from showing
                                        // toasts or rebuilding without one.
                                        if (getMainActivity() == null) {
                                            return;
                                        }
                                        String message = Settings.getInstance().getI18n()
                                                .format("%{workout plan.one} was successfully stopped");
                                        // After the toast, a fresh PlanAdapter replaces the old
                                        // one and fetches again, so userPlan is re-matched and the
                                        // menu flips back to Start.
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                        // Regenerate
                                        adapter = new PlanAdapter(listView.getContext(), PlanFragment.this,
                                                PlanFragment.this, planIdOrSlug);
                                    }
                                })
                                .fail(new FailCallback() {
                                    @Override
                                    public void onFail(Object result) {
                                        if (getMainActivity() == null) {
                                            return;
                                        }
                                        String message = Settings.getInstance().getI18n()
                                                .format("There was a problem stopping this %{workout plan.one}.");
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .always(new AlwaysCallback() {
                                    @Override
                                    public void onAlways(Promise.State state, Object result, Object rejection) {
                                        if (getMainActivity() == null) {
                                            return;
                                        }
                                        // Runs on success and on failure alike, so the loading
                                        // state is cleared whichever way the delete ends.
                                        setShowLoad(false);
                                    }
                                });
                    }
                }, null);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // This local shadows the adapter field. The list's own adapter is the WorkoutsAdapter set
        // in showContent, not the PlanAdapter.
        WorkoutsAdapter adapter = (WorkoutsAdapter) listView.getExpandableListAdapter();

        // getGroup turns the position into the group key, and the key selects that week's list.
        // Example: keys 1 and 3 → groupPosition 1 gives key 3, and childPosition 0 is the first
        // workout of week 3.
        PlanWorkout workout =
            adapter.getGroupList(adapter.getGroup(groupPosition)).get(childPosition);

        Bundle bundle = new Bundle();
        // The current date-time is passed along with the workout's id.
        bundle.putSerializable("date", new DateTime());
        bundle.putLong("planWorkoutId", workout.getPlanWorkoutId());
        replaceFragment(PlanWorkoutFragment.class, bundle, true,
                getString(R.string.tag_plan_workout));

        // Returning true marks the click as handled.
        return true;
    }

    /**
     * Show main UI content
     */
    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Content is built only once both plan and user plans are loaded.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }

        showContent();
    }

    private void showContent() {
        // contentPanelView is absent before the view exists, and the plan can't be read until the
        // data is ready.
        if (contentPanelView == null || adapter == null || !adapter.canShowData()) {
            return;
        }

        Plan plan = ((PlanAdapter) adapter).getPlan();

        // Old headers are removed first, because this method can run more than once on the same
        // list.
        for (View view : headerViews) {
            listView.removeHeaderView(view);
        }
        headerViews = new ArrayList<>();

        // White background
        listView.setBackgroundResource(android.R.color.white);

        // Header sizes are worked out from the display width in pixels.
        float windowWidth = listView.getContext().getResources().getDisplayMetrics().widthPixels;
        // Heroshot
        StateImageView imageView = new StateImageView(listView.getContext());
        // The hero height is the width times this ratio. Example: 1080 px wide → 1080 × 0.84375 =
        // 911.25, cast to 911 px tall.
        double ratio = 0.84375;
        imageView.setLayoutParams(
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (windowWidth * ratio)));

        // FIT_XY stretches the image to exactly that box. The same default image serves as the
        // placeholder while loading and as the fallback on error.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY)
            .resize((int) windowWidth, (int) (windowWidth * ratio))
            .setError(R.drawable.default_image_lg)
            .setPlaceHolder(R.drawable.default_image_lg)
            .setImage(plan.getLargePlanImage()).load();

        headerViews.add(imageView);
        listView.addHeaderView(imageView);

        // Grey details cell
        GroupCell groupCell = new GroupCell(listView.getContext(), R.layout.view_detail_cell);
        groupCell.setPlan(plan);
        // Disabling the press state while keeping it clickable gives the cell no pressed
        // highlight.
        groupCell.setPressStateDisabled(true);
        groupCell.setClickable(true);

        // Removes the expand/collapse arrow for every group in the list, not just for this header.
        listView.setGroupIndicator(null);
        headerViews.add(groupCell);
        listView.addHeaderView(groupCell);

        LinearLayout detailGroup = getDetailGroup();

        headerViews.add(detailGroup);
        listView.addHeaderView(detailGroup);  // checkmark items

        // 8 dip converted to pixels for the current screen density.
        final int padding = DeviceInfo.dip(8, getMainActivity());

        final String planDescription = plan.getPlanDescription();

        // The description header and its click-through are added only when the text is non-null
        // and non-empty.
        if (StringUtils.stringNotNullOrEmpty(planDescription)) {

            // Description
            TextView descriptionView = new TextView(listView.getContext());

            headerViews.add(descriptionView);
            listView.addHeaderView(descriptionView);

            // Styling...
            descriptionView.setTextColor(getResources().getColor(R.color.exercise_detail_grey));
            descriptionView.setPadding(padding, padding, padding, padding);
            // Rendered as HTML and cut to four lines; tapping opens the full text in its own
            // screen.
            descriptionView.setText(Html.fromHtml(plan.getPlanDescription()));
            descriptionView.setMaxLines(4);

            // Open the full-screen description
            final Bundle args = new Bundle();
            // The raw description string is passed, not the rendered HTML, along with the plan
            // name as the title.
            args.putString("Description", planDescription);
            args.putString("Title", plan.getName());
            descriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replaceFragment(PlanDescriptionFragment.class, args, true,
                            getString(R.string.plan_description_filler));
                }
            });
        }

        // "Included Workouts" header
        TypefacedTextView typefacedTextView = new TypefacedTextView(getMainActivity());
        typefacedTextView.setText(R.string.included_workouts);
        typefacedTextView.setTextSize(14);
        typefacedTextView.setFontName(getResources().getString(R.string.font_roboto_light));
        typefacedTextView.setTextColor(getResources().getColor(
                R.color.workout_day_header_color));
        // 5 dip in pixels; the left side gets double, so the label is inset further than the other
        // edges.
        int secPad = DeviceInfo.dip(5, getMainActivity().getBaseContext());
        typefacedTextView.setPadding(secPad*2, secPad, secPad, secPad);
        typefacedTextView.setBackgroundColor(getResources()
                .getColor(R.color.section_header_light_color));
        typefacedTextView.setLayoutParams(new AbsListView.LayoutParams
                (AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        typefacedTextView.setGravity(Gravity.LEFT);

        headerViews.add(typefacedTextView);
        listView.addHeaderView(typefacedTextView);  // "INCLUDED WORKOUTS"

        // This local WorkoutsAdapter is what the list shows, while the adapter field keeps the
        // PlanAdapter that holds the data.
        WorkoutsAdapter adapter = new WorkoutsAdapter(plan.getWorkouts());

        // Show content (remove progress bar)
        listView.setAdapter(adapter);
        // Child clicks come back to onChildClick, which opens the tapped workout.
        listView.setOnChildClickListener(this);
        // Hides the loading and error panels and reveals the content in one step.
        loadingPanelView.setVisibility(View.GONE);
        errorPanelView.setVisibility(View.GONE);
        contentPanelView.setVisibility(View.VISIBLE);

        // Options menu
        Activity activity = getActivity();

        if (activity != null) {
            // Forces onCreateOptionsMenu to run again now that data is ready, so the Start or Stop
            // item appears.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Grey detail group that lists the objectives (Whys)
     */
    private LinearLayout getDetailGroup() {
        // Callers reach this only after canShowData, so the plan is loaded.
        Plan plan = ((PlanAdapter) adapter).getPlan();

        LinearLayout group = new LinearLayout(getActivity());
        group.setOrientation(LinearLayout.VERTICAL);
        group.setClickable(true);
        int groupPadding = DeviceInfo.dip(5, getActivity());
        group.setPadding(groupPadding, groupPadding, groupPadding, groupPadding);
        // The objectives are laid out as a grid. Each cell is as wide as the widest objective
        // allows, and each row has the same number of cells.
        List<String> objectives = plan.getObjectives();
        LinearLayout currentLayout;

        MainActivity mainActivity = getMainActivity();

        // getMainActivity could be null if the user switched views.
        if (mainActivity == null) {
            // The group is returned empty, with no objectives, when there is no activity to
            // measure against.
            return group;
        }

        // screenWidth and metrics must be set here before findLongestLength, which measures every
        // objective with them.
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // Cells per row is the screen width divided by the widest cell, rounded down. Example:
        // 1080 px wide, widest 250 px → 4.32 → 4 per row.
        int longestCell = findLongestLength(objectives);
        double cellCapacity = (double)screenWidth / (double)longestCell;
        cellCapacity = Math.floor(cellCapacity);
        // count is the number of cells in the current row.
        int count = 0;

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

        currentLayout = new LinearLayout(getMainActivity());
        for (int i = 0; i < objectives.size(); i++) {

            // The first row is attached on the first pass, even if that objective is null. With an
            // empty list the loop never runs, no row is attached and the group stays empty.
            if (i == 0){
                currentLayout.setOrientation(LinearLayout.HORIZONTAL);
                currentLayout.setLayoutParams(rowParams);
                group.addView(currentLayout);
            }

            TypefacedTextView tv = new TypefacedTextView(getMainActivity());
            // Null objectives produce no cell and don't count toward the row.
            if (objectives.get(i) != null) {
                tv.setText(objectives.get(i).trim());
                Drawable checkmarkDrawable = getCheckmarkDrawable();
                tv.setCompoundDrawablesWithIntrinsicBounds(checkmarkDrawable, null, null, null);
                // Padding here is 8 raw pixels, not dip, matching findLongestLength so that both
                // measure the same width.
                tv.setPadding(8,0,8,0);
                tv.setSingleLine(true);
                tv.measure(screenWidth, metrics.heightPixels);
                tv.setGravity(Gravity.LEFT);

                // Zero width with weight 1 makes every cell in a row share the row's width
                // equally, whatever its own text length.
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f );
                iconParams.gravity = Gravity.LEFT;

                // Example with capacity 3 and objectives a, b, c, d: a, b and c fill row one; d
                // starts a new row with count reset to 1. If capacity is 0 (widest cell wider than
                // the screen), each objective gets its own row.
                if (count < cellCapacity){
                    //add to current row
                    currentLayout.addView(tv, iconParams);
                    count++;
                } else {
                    //make new row
                    currentLayout = new LinearLayout(getMainActivity());
                    currentLayout.setOrientation(LinearLayout.HORIZONTAL);
                    currentLayout.setLayoutParams(rowParams);
                    group.addView(currentLayout);
                    currentLayout.addView(tv, iconParams);
                    count = 1;
                }
            }
        }



        // Only the last row can be short; it is padded so its cells keep the width of the full
        // rows above. Example: capacity 3, count 1 → two empty views.
        if (cellCapacity - (double)count > 0){

            // Fill the rest of the last row with empty cells
            int numEmpties = (int) (cellCapacity - (double)count);

            while (numEmpties > 0){
                View v = new View(getMainActivity());

                // Same 8 px side padding and weight as real cells, so each empty view takes one
                // equal share.
                v.setPadding(8, 0 ,8, 0);

                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f );
                iconParams.gravity = Gravity.LEFT;

                currentLayout.addView(v, iconParams);
                numEmpties--;

            }
        }

        return group;
    }

    /**
     * Calculate the length of longest objective so that we can use that width for the entire
     * cell and fit them in a clean grid.
     * @return int of longest length
     */
    private int findLongestLength(List<String> objectives){
        // Returns the widest measured single-line cell (text plus checkmark and padding) plus 10
        // px; null entries are skipped.
        int longestLength = 0;

        for (int i = 0; i < objectives.size(); i++){
            TypefacedTextView tv = new TypefacedTextView(getMainActivity());
            if (objectives.get(i) != null){
                tv.setText(objectives.get(i).trim());
                // The checkmark is included because a compound drawable adds to the measured
                // width.
                tv.setCompoundDrawablesWithIntrinsicBounds(getCheckmarkDrawable(), null, null, null);
                tv.setPadding(8,0,8,0);
                tv.setSingleLine(true);
                tv.measure(screenWidth, metrics.heightPixels);

                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f );
                iconParams.gravity = Gravity.LEFT;

                if (tv.getMeasuredWidth() > longestLength){
                    longestLength = tv.getMeasuredWidth();
                }
            }
        }
        // Adds 10 px of slack to the widest cell. Example: widest 240 → 250. With no non-null
        // objectives the result is 10.
        longestLength = longestLength+10;

        return longestLength;

    }
    /**
     * Get the checkmark icon used in Objectives cell
     */
    public Drawable getCheckmarkDrawable() {
        // SRC_ATOP paints the checkmark color over only the mask's opaque pixels, which tints the
        // icon.
        Drawable drawable = getResources().getDrawable(R.drawable.checkmark_mask);
        drawable.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public Action getAction(Plan plan) {
        if (plan == null)
            return null;
        // fetch plan properties
        String title = plan.getName(),
               description = plan.getPlanDescription();

        Uri mDeepLinkUri = Uri.parse("android-app://" + getContext().getPackageName() +
                "/http/workout-plans/" + plan.getSlug());

        Thing object = new Thing.Builder().setName(title).setDescription(description)
                .setUrl(mDeepLinkUri).build();

        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * Holds the data for the screen without drawing any rows: getCount is 0 and getView returns
     * null. It runs two requests, the plan and the user's plans, tracks loading, loaded and failed
     * flags for each, and finds the user plan that matches the loaded plan.
     */
    private class PlanAdapter extends ScreenDataSourceAdapter
            implements ScreenDataSourceAdapter.SelectionDelegate {
        // Data source requests
        private static final int DATA_SOURCE_REQUEST_PLAN = 1;
        /**
         * These ids key the per-request loading, loaded and failed flags kept by the base class.
         */
        private static final int DATA_SOURCE_REQUEST_USER_PLANS = 2;

        // Plan model
        private Plan plan;
        // List of all user's plans
        private List<UserPlan> userPlans;
        // Activated plans
        private UserPlan userPlan;

        /**
         * Either a numeric id or a slug, passed unchanged to Plan.show.
         */
        private Object planIdOrSlug;

        /**
         * Constructor
         */
        public PlanAdapter(Context context, ScreenDataSourceDelegate dataSourceDelegate,
                SelectionDelegate selectionDelegate, Object planIdOrSlug) {

            // The delegates passed here are told when each request starts, updates and resolves.
            super(context, dataSourceDelegate, selectionDelegate);

            this.planIdOrSlug = planIdOrSlug;

            // Request data shortly after construction
            final PlanAdapter instance = this;
            Runnable requestDataTask = new Runnable() {
                @Override
                public void run() {
                    instance.requestData();
                }
            };
            // The request is posted 10 ms later on the Handler of the thread that built the
            // adapter, so the constructor returns before any request starts.
            new Handler().postDelayed(requestDataTask, 10);
        }

        public Plan getPlan() {
            return plan;
        }

        public UserPlan getUserPlan() {
            return userPlan;
        }

        /**
         * Override the method in superclass, in order to request data
         */
        @Override
        public void requestData() {
            // Both requests start together, and either may finish first; the process methods
            // handle both orders.
            requestPlan();
            requestUserPlans();
        }

        /**
         * Request plan
         */
        private void requestPlan() {
            // Skip if loading
            if (isLoading(DATA_SOURCE_REQUEST_PLAN)) {
                // While a request of the same kind is in flight, a second call is dropped rather
                // than firing a duplicate.
                return;
            }

            // The loaded and failed flags are cleared on every new attempt, so only the latest
            // outcome counts.
            setLoading(DATA_SOURCE_REQUEST_PLAN);
            clearLoaded(DATA_SOURCE_REQUEST_PLAN);
            clearFailed(DATA_SOURCE_REQUEST_PLAN);

            final String name = "plan";
            // Every started notice is paired with a resolved notice in the always callback.
            notifyDelegateRequestStarted(name);

            Plan.show(planIdOrSlug, null, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {

                            // The flags are updated before the result is processed, so they are
                            // already in their final state during processing.
                            clearLoading(DATA_SOURCE_REQUEST_PLAN);
                            setLoaded(DATA_SOURCE_REQUEST_PLAN);

                            // The API response wraps the Plan model.
                            Plan plan = (Plan) ((Api.ApiResponse) result).getResult();
                            processPlanResponse(plan);
                            notifyDelegateDataUpdated(name);
                        }
                    }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_PLAN);
                    // On failure the plan field keeps its previous value (null on the first load),
                    // so canShowData stays false.
                    setFailed(DATA_SOURCE_REQUEST_PLAN);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object result, Object rejection) {
                    // Resolved is sent on both success and failure.
                    notifyDelegateRequestResolved(name);
                }
            });
        }

        /**
         * Request plans
         */
        private void requestUserPlans() {
            // Skip if loading
            if (isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) {
                return;
            }

            setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);

            final String name = "userPlans";
            notifyDelegateRequestStarted(name);

            // Fetches all of the user's plans; the one for this plan is picked out afterwards.
            UserPlan.index(null, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {

                            clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                            setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);

                            Api.ApiResponse response = (Api.ApiResponse) result;
                            // Unchecked cast: the response result is taken to be a list of
                            // UserPlan.
                            List<UserPlan> plans = (List<UserPlan>) response.getResult();
                            processUserPlansResponse(plans);
                            notifyDelegateDataUpdated(name);
                        }
                    }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                    setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object result, Object rejection) {
                    notifyDelegateRequestResolved(name);
                }
            });
        }

        private void processPlanResponse(Plan plan) {
            this.plan = plan;

            // Matching the user plan needs the loaded plan's id, so it is redone once the plan arrives.
            if (userPlans != null) {
                // processUserPlansResponse also calls generateViewModel, so returning here avoids
                // a second call.
                processUserPlansResponse(userPlans);
                return;
            }

            generateViewModel();
        }

        private void processUserPlansResponse(List<UserPlan> userPlans) {
            this.userPlans = userPlans;

            // Get activated user plan for this plan
            userPlan = null;
            for (UserPlan activePlan : this.userPlans) {
                // Ids are compared as text, which matches across numeric types: 42 and 42L both
                // give "42". While the plan is still null nothing matches, and processPlanResponse
                // reruns this once the plan arrives.
                if (plan != null && String.valueOf(activePlan.getWorkoutPlanId())
                        .equals(String.valueOf(plan.getPlanId()))) {
                    userPlan = activePlan;
                    break;
                }
            }

            generateViewModel();
        }

        /**
         * Override the method in superclass, in order to generate view model
         */
        @Override
        protected void generateViewModelDebounced() {
            // Nothing is refreshed until both results are in and a context still exists.
            if (!canShowData() || getContext() == null) {
                return;
            }
            notifyDataSetChanged();
        }

        //
        // Data source adapter
        //

        /**
         * Determine if data is ready to be shown
         */
        @Override
        public Boolean canShowData() {
            // An empty user-plan list still counts as loaded; only null means not yet arrived.
            return plan != null && userPlans != null;
        }

        //
        // Adapter methods
        //

        @Override
        public Object getItem(int i) {
            // Every position returns the plan itself; the data is held here, not in rows.
            return plan;
        }

        @Override
        public int getCount() {
            // Zero rows, so getView and getItemId are never needed for display.
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        // Selection delegate
        @Override
        public void selected(String identifier, String reuseIdentifier, String text) {
            // Forwards selections to the selection delegate given to the constructor.
            super.notifySelectionDelegate(identifier, reuseIdentifier, text);
        }
    }

    /**
     * Groups the plan's workouts by group id in ascending order. Each group is headed "Week <id>",
     * and each child is labeled with its day number and workout name.
     */
    private class WorkoutsAdapter
            extends PowerExpandableCollectionViewAdapter<
                    TreeMap<Integer, List<PlanWorkout>>,
                    List<PlanWorkout>,
                    Integer,
                    PlanWorkout,
                    HeaderView,
                    HorizontalTwoTextView> {

        /**
         * Constructor
         */
        public WorkoutsAdapter(List<PlanWorkout> list) {
            super(HeaderView.class, HorizontalTwoTextView.class);
            // Ascending natural order, so group ids 3, 1, 2 are shown as weeks 1, 2, 3.
            mMap = new TreeMap<>(new Comparator<Integer>() {
                @Override
                public int compare(Integer integer, Integer integer2) {
                    return integer.compareTo(integer2);
                }
            });

            for (PlanWorkout this_planWorkout : list) {
                // The group id is a Long and the map key is its int value.
                Long key = this_planWorkout.getGroupId();

                // Arrays for the key
                List<PlanWorkout> value = mMap.get(key.intValue());
                // The first workout with a given key creates its list; later ones append to it,
                // keeping their order within the input list.
                if (value == null) {
                    value = new ArrayList<>();
                }
                // Add group and child
                value.add(this_planWorkout);
                mMap.put(key.intValue(), value);
            }
        }

        /**
         * Returns null for a key that has no workouts.
         */
        public List<PlanWorkout> getGroupList(int groupKey) {
            return this.mMap.get(groupKey);
        }

        @Override
        public void setGroupViewData(
            int groupPosition, HeaderView treeView, Integer groupItem, boolean isExpanded) {
                // The label uses the group key, not the position. Example: key 2 → "Week 2", even
                // if it is the first group shown.
                treeView.setGroupMode(isExpanded, "Week " + groupItem);
                treeView.getGroupName().setTypeface(null, Typeface.BOLD);
        }

        @Override
        public void setChildViewData(
            int groupPosition, int childPosition, HorizontalTwoTextView listView,
            PlanWorkout planWorkout, boolean isSelected) {
                // The day number comes from the position within the group. Example: the third
                // workout in a week shows "Day 3: " followed by its name.
                listView.setTexts("Day " + (childPosition + 1) + ": ", planWorkout.getName());
                listView.getTextOne().setTypeface(null, Typeface.BOLD);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, which lets onChildClick fire for each workout.
            return true;
        }
    }
}
