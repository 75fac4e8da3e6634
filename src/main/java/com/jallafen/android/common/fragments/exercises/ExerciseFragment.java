/*
 * Shows the detail screen for one exercise. It fetches the exercise by the ID-or-slug argument and
 * switches between loading, error and content panels. The content is built as list headers above
 * an ExerciseDetailsAdapter: a video, thumbnail or default image, then a detail cell, then a grid
 * of muscle-group labels. After each successful load it fetches the user's exercise favorites to
 * set the star state, and the options menu offers a star toggle and a history entry. The first
 * successful load also connects a GoogleApiClient and starts an App Indexing view action, which
 * onDestroy disconnects only when an exercise was loaded.
 */
package com.jallafen.android.common.fragments.exercises;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.exercise.ExerciseDetailsAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.NetworkUtils;
import com.lorretor.android.widget.StateImageView;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class ExerciseFragment extends AppFragment
{
    private static final String TAG = "ExerciseFragment";

    /**
     * Headers currently attached to listView; showContent removes each of these before adding new
     * ones, so repeated loads don't stack duplicate headers.
     */
    private List<View> headerViews = new ArrayList<>();

    /**
     * Passed as is to Exercise.show; while it is null, loadData does nothing and the screen stays
     * as first laid out.
     */
    @PIArg
    private Object exerciseIdOrSlug;
    /**
     * May arrive null; the history action then falls back to the current user's ID.
     */
    @PIArg
    private Long userId;

    @PIView
    private View contentPanelView;
    @PIView
    private View loadingPanelView;
    @PIView
    private View errorPanelView;
    @PIView
    private TextView errorTextView;
    @PIView
    private ExpandableListView listView;
    /**
     * Null means "not favorited" and drives the star's title and tint; the star action changes it
     * before the server answers and restores it on failure.
     */
    private Favorite favorite;
    /**
     * True from the start of a fetch until its always-callback runs, so overlapping loadData calls
     * are dropped.
     */
    private boolean isLoadingData;
    /**
     * Filled from the display metrics in getDetailGroup before findLongestLength reads both values
     * to measure labels.
     */
    private int screenWidth;
    private DisplayMetrics metrics = new DisplayMetrics();
    private boolean isFullScreen = false;
    /**
     * Stays null until the first successful load; the menu, the loading panel and the App Indexing
     * connect/disconnect all check it.
     */
    private Exercise mExercise;
    /**
     * Set only when the header shows an embedded video; otherwise it stays null.
     */
    private WebView webView;
    // Client for the App Indexing API
    private GoogleApiClient mClient;

    @Override
    protected void onCreateFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the superclass's onCreate already sees it.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = "";
        mLayout = R.layout.fragment_exercise;
        // Only built here; connect() happens on the first successful load, so disconnect in
        // onDestroy is guarded the same way.
        mClient = new GoogleApiClient.Builder(getContext()).addApi(AppIndex.API).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the connect in loadData, which runs only when the first exercise arrives, so the
        // client is disconnected only if it was connected.
        if (mExercise != null) {
            mClient.disconnect();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Calls WebView.onPause by reflection; when no video header exists webView is null, the
        // invoke throws, and the exception is ignored.
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause")
                    .invoke(webView);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();
        // Reports a screen view to Tag Manager and leaves a Crashlytics breadcrumb each time the
        // screen returns to the foreground.
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", "ExerciseFragment"));
        Crashlytics.log("ExerciseFragment");
        try {
            // Same reflective call as onPause, resuming the video page; a null webView is again
            // absorbed by the catch.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume")
                    .invoke(webView);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void actionBarForFragment(boolean showBackButton)
    {
        super.actionBarForFragment(showBackButton);
        // When the superclass is told not to show a back button, the back caret is shown anyway.
        if (showBackButton == false) {
            showBackCaret();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Loads on every new view; if an exercise is already held, the old content stays visible
        // instead of the loading panel.
        loadData();
    }

    @Override
    public boolean onBackPressed()
    {
        // While the full-screen flag is set, Back only clears it and forces portrait, consuming
        // the press instead of leaving the screen.
        if (isFullScreen) {
            isFullScreen = false;
            getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // No star or history items until an exercise is loaded, since both actions need its ID.
        if (mExercise == null) return;
        // Items are added only while the drawer is closed.
        if (getMainActivity().isDrawerOpen() == false) {
            Drawable favoriteMask = getResources().getDrawable(R.drawable.favorite_mask);
            String title = "";
            // A held favorite gives the "unfavorite" title with the rating color; otherwise the
            // "favorite" title with the foreground color.
            if (favorite != null) {
                title = getString(R.string.unfavorite);
                favoriteMask.setColorFilter(getResources().getColor(R.color.star_rating_on_color), PorterDuff.Mode.SRC_ATOP);
            }
            else {
                title = getString(R.string.favorite);
                favoriteMask.setColorFilter(getResources().getColor(R.color.main_foreground_color), PorterDuff.Mode.SRC_ATOP);
            }
            MenuItem starMenuItem = menu.add(Menu.NONE, R.id.star, Menu.NONE, title);
            starMenuItem.setIcon(favoriteMask);
            starMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            MenuItem item = menu.add(Menu.NONE, R.id.history, Menu.NONE, getString(R.string.history));
            item.setIcon(R.drawable.ic_history);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Hands the built menu and this fragment to PowerMenu, which handles clicks on these
            // items.
            PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickHistory()
    {
        // A logged-out user is only shown the login prompt.
        if (UserInfoCache.isLoggedIn() == false) {
            canPerformActionWithLoggedIn();
            return;
        }
        if (userId == null && User.currentUser() != null) {
            userId = User.currentUser().getUserId();
        }
        if (userId == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putLong("userId", userId);
        // The loaded exercise's numeric ID is sent under the "exerciseIdOrSlug" key, even when
        // this screen was opened by slug.
        bundle.putLong("exerciseIdOrSlug", mExercise.getExerciseId());

        replaceFragment(ExerciseHistoryFragment.class, bundle, true, getString(R.string.tag_exercise_history));
    }


    @PIMethod
    private void onMenuItemClickStar()
    {
        // Captures the state before toggling so a failed request can put it back.
        final Favorite backupFavorite = favorite;

        // Offline or logged-out users get an OK-only dialog and the favorite state stays
        // unchanged.
        if (NetworkUtils.haveNetworkConnection(getMainActivity()) == false) {
            if (getMainActivity() == null) return;
            getMainActivity().getDialogModule().makeDialog("You must be online to favorite or unfavorite an exercise", getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            return;
        }

        if (User.currentUser() == null) {
            if (getMainActivity() == null) return;
            getMainActivity().getDialogModule().makeDialog("Please Log in to favorite an exercise", getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            return;
        }

        // Unfavorite is optimistic: the star clears at once, and only a failed delete restores the
        // old favorite and redraws the menu.
        if (backupFavorite != null) {
            favorite = null;
            Favorite.delete(backupFavorite.getFavoriteId())
                    .fail(new FailCallback()
                    {
                        @Override
                        public void onFail(Object result)
                        {
                            favorite = backupFavorite;
                            refreshOptionsMenu();
                        }
                    });
        } else {
            // Favorite is optimistic too: an empty Favorite marks the star as on until the server
            // returns the real record.
            favorite = new Favorite();
            Map<String, Object> params = new HashMap<>();
            params.put("favorite_type", "exercise");
            params.put("favorite_id", mExercise.getExerciseId());
            Favorite.create(params)
                    .done(new DoneCallback()
                    {
                        @Override
                        public void onDone(Object result)
                        {
                            Api.ApiResponse resp = (Api.ApiResponse) result;
                            // Swaps the placeholder for the server's record so a later unfavorite
                            // has its favorite ID; the menu already shows the starred state, so no
                            // redraw is needed.
                            favorite = (Favorite) resp.getResult();
                        }
                    })
                    .fail(new FailCallback()
                    {
                        @Override
                        public void onFail(Object result)
                        {
                            favorite = null;
                            refreshOptionsMenu();
                        }
                    });
        }
        // Redraws right away so the star reflects the optimistic state before either request
        // finishes.
        refreshOptionsMenu();
    }

    private void loadData()
    {
        // A fetch already in flight wins; this call is dropped rather than queued.
        if (isLoadingData) {
            return;
        }
        if (exerciseIdOrSlug == null) return;
        isLoadingData = true;

        // The loading panel appears only for the first load; a reload keeps showing the current
        // content.
        if (mExercise == null) {
            showLoading();
        }

        Exercise.show(exerciseIdOrSlug, null, Api.HTTPCachePolicy.XOR)
                .done(new DoneCallback()
                {
                    @Override
                    public void onDone(Object result)
                    {
                        Api.ApiResponse resp = (Api.ApiResponse) result;
                        Exercise exercise = (Exercise) resp.getResult();
                        // Only the first exercise loaded connects the client and starts the
                        // indexing action; later reloads just replace mExercise.
                        if (mExercise == null) {
                            mClient.connect();
                            AppIndex.AppIndexApi.start(mClient, getAction(exercise));
                        }
                        mExercise = exercise;
                        showContent();
                        // Favorites are fetched after the content is built because the match needs
                        // mExercise's ID.
                        loadFavorite();
                    }
                })
                .always(new AlwaysCallback()
                {
                    @Override
                    public void onAlways(Promise.State state, Object result, Object reject)
                    {
                        // Clears the guard on success or failure so the next loadData can fetch
                        // again.
                        isLoadingData = false;
                    }
                })
                .fail(new FailCallback()
                {
                    @Override
                    public void onFail(Object result)
                    {
                        // On failure the error panel replaces whatever was shown, even content
                        // from an earlier load.
                        showError(getString(R.string.exercise_loading_failure));
                    }
                });
    }

    private void showLoading()
    {
        // Does nothing while the panels are unbound, so a callback that arrives without a bound
        // view changes nothing.
        if (contentPanelView == null) return;
        loadingPanelView.setVisibility(View.VISIBLE);
        errorPanelView.setVisibility(View.GONE);
        contentPanelView.setVisibility(View.GONE);
    }

    private void showError(String text)
    {
        // Same unbound-view guard as showLoading.
        if (contentPanelView == null) return;
        errorTextView.setText(text);
        loadingPanelView.setVisibility(View.GONE);
        errorPanelView.setVisibility(View.VISIBLE);
        contentPanelView.setVisibility(View.GONE);

    }

    private void showContent()
    {
        // Same guard; without bound views none of the header work below can run.
        if (contentPanelView == null) return;

        // Detaches the previous load's headers and starts a fresh list, so the headers added below
        // are the only ones.
        for (View headerView : headerViews) {
            listView.removeHeaderView(headerView);
        }
        headerViews = new ArrayList<>();
        listView.setBackgroundResource(android.R.color.white);

        // Headers stack in insertion order: media on top, then the detail cell, then the
        // muscle-group grid, with the adapter rows below them.
        FrameLayout frameLayout = getGraphicGroup();
        headerViews.add(frameLayout);
        listView.addHeaderView(frameLayout);

        GroupCell cell = new GroupCell(listView.getContext(), R.layout.view_detail_cell);
        cell.setDetailExerciseObject(mExercise);
        cell.setPressStateDisabled(true);
        cell.setClickable(true);
        listView.setGroupIndicator(null);
        headerViews.add(cell);
        listView.addHeaderView(cell);

        LinearLayout layoutDetail = getDetailGroup();
        headerViews.add(layoutDetail);
        listView.addHeaderView(layoutDetail);

        ExerciseDetailsAdapter adapter = new ExerciseDetailsAdapter(mExercise);
        listView.setAdapter(adapter);

        // Opens the first group; any throwable here is printed and ignored so the panels still
        // switch to content.
        try {
            listView.expandGroup(0);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        loadingPanelView.setVisibility(View.GONE);
        errorPanelView.setVisibility(View.GONE);
        contentPanelView.setVisibility(View.VISIBLE);
        // The share text is the exercise name and link on two lines, and sharing is switched on
        // only once content exists.
        mShareText = mExercise.getName() + "\n" + mExercise.getLink();
        setShowShare(true);
        refreshOptionsMenu();
        mTitle = mExercise.getName();
        // The support menu is rebuilt only when the search view is closed.
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    private void loadFavorite()
    {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "exercise");
        params.put("fetch_all", true);
        // Fetches every exercise favorite of the user, preferring cached data, to find one for
        // this exercise.
        Favorite.index(params, Api.HTTPCachePolicy.PriorityCache)
                .done(new DoneCallback()
                {
                    @Override
                    public void onDone(Object result)
                    {
                        Api.ApiResponse resp = (Api.ApiResponse) result;
                        List<Favorite> favorites = (List<Favorite>) resp.getResult();
                        // The first match is stored and ends the scan; if nothing matches, the
                        // current favorite value is left as it was.
                        for (Favorite favorite : favorites) {
                            String favoriteId = "" + favorite.getFavoriteableId();
                            // Both IDs are compared as strings, using the loaded exercise's
                            // numeric ID so a slug argument still finds its favorite.
                            if (favoriteId.equals("" + mExercise.getExerciseId())) {
                                ExerciseFragment.this.favorite = favorite;
                                refreshOptionsMenu();
                                return;
                            }
                        }
                    }
                })
                .fail(new FailCallback()
                {
                    @Override
                    public void onFail(Object result)
                    {
                        // A failed fetch clears the star state rather than keeping an older value.
                        favorite = null;
                        refreshOptionsMenu();
                    }
                })
                .always(new AlwaysCallback()
                {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected)
                    {
                    }
                });
    }

    private LinearLayout getDetailGroup()
    {
        // Vertical container whose children are horizontal rows of muscle-group labels.
        LinearLayout layoutDetails = new LinearLayout(getActivity());
        layoutDetails.setOrientation(LinearLayout.VERTICAL);
        layoutDetails.setClickable(true);
        int padding = DeviceInfo.dip(5, getActivity());
        layoutDetails.setPadding(padding, padding, padding, padding);
        List<String> groups = mExercise.getMuscleGroups();

        final MainActivity activity = getMainActivity();
        // Without the main activity the container is returned empty, with no rows.
        if (activity == null) {
            return layoutDetails;
        }

        // Screen width and metrics must be stored before findLongestLength, which measures each
        // label against them.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        int longestLength = findLongestLength(groups);
        // Integer division sets the column count: a 1080 px screen and a widest label of 250 px
        // give 1080 / 250 = 4 columns.
        double columnsToFit = Math.floor(screenWidth / longestLength);

        LinearLayout layoutDetailsSub = new LinearLayout(getMainActivity());
        LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // add all of the groups, wrapping into a new row once a row is full
        int counter = 0;
        for (int i = 0; i < groups.size(); i++) {
            // The first row is created and attached on index 0, even if that entry is null.
            if (i == 0) {
                layoutDetailsSub.setOrientation(LinearLayout.HORIZONTAL);

                layoutDetailsSub.setLayoutParams(layoutParams);

                layoutDetails.addView(layoutDetailsSub);
            }
            TypefacedTextView title = new TypefacedTextView(getMainActivity());
            // Null entries get no label and don't count toward a row.
            if (groups.get(i) != null) {
                title.setText(groups.get(i).trim());
                title.setCompoundDrawablesWithIntrinsicBounds(getCheckmarkDrawable(), null, null, null);
                title.setPadding(8, 0, 8, 0);
                title.setSingleLine(true);
                title.measure(screenWidth, metrics.heightPixels);
                title.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                        LayoutParams.MATCH_PARENT, 1);
                p.gravity = Gravity.LEFT;
                // A row takes labels until it holds columnsToFit of them; the next one starts a
                // new row. With 4 columns and 10 labels the rows hold 4, 4 and 2.
                if (counter < columnsToFit) {
                    layoutDetailsSub.addView(title, p);
                    counter++;
                } else {
                    layoutDetailsSub = new LinearLayout(getMainActivity());
                    layoutDetailsSub.setOrientation(LinearLayout.HORIZONTAL);
                    layoutDetailsSub.setLayoutParams(layoutParams);
                    layoutDetails.addView(layoutDetailsSub);
                    layoutDetailsSub.addView(title, p);
                    counter = 1;
                }
            }
        }
        // fill the rest of the last row with empty views to keep the columns aligned
        int emptyPlaceholders = (int) (columnsToFit - counter);
        // Pads the last row with empty weighted views: in the 4, 4, 2 example, 4 - 2 = 2
        // placeholders keep its two labels at column width.
        if (emptyPlaceholders > 0) {
            while (emptyPlaceholders > 0) {
                View myTitle = new View(getMainActivity());
                myTitle.setPadding(8, 0, 8, 0);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                        LayoutParams.MATCH_PARENT, 1);
                p.gravity = Gravity.LEFT;
                layoutDetailsSub.addView(myTitle, p);
                emptyPlaceholders--;
            }
        }
        return layoutDetails;
    }

    private FrameLayout getGraphicGroup()
    {
        FrameLayout frameLayout = new FrameLayout(listView.getContext());
        // Picks the header media in order: a non-empty video embed URL, else a non-empty
        // thumbnail, else the bundled default image.
        if (mExercise.getVideoEmbedUrl() != null && mExercise.getVideoEmbedUrl().length() > 0) {
            float width = listView.getContext().getResources().getDisplayMetrics().widthPixels;
            // The header height is the screen width times 0.84375, truncated to int: 1080 px wide
            // gives 911 px tall.
            float scale = (float) (width * 0.84375);

            webView = new WebView(getContext());
            webView.setBackgroundColor(Color.BLACK);
            // Custom-view show and hide are no-ops, so a page request to show its own view changes
            // nothing; console messages are logged with line and source.
            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback)
                {
                }

                @Override
                public void onHideCustomView()
                {
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage)
                {
                    Log.d(TAG, consoleMessage.message() + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                    return super.onConsoleMessage(consoleMessage);
                }
            });

            // JavaScript is enabled for the embedded video page.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.loadUrl(mExercise.getVideoEmbedUrl());
            webView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) scale));
            frameLayout.addView(webView);
        } else if (mExercise.getThumbnail() != null && mExercise.getThumbnail().length() > 0) {
            float width = listView.getContext().getResources().getDisplayMetrics().widthPixels;
            float scale = (float) (width * 0.84375);
            StateImageView image = new StateImageView(getContext());

            // The thumbnail is loaded into a StateImageView, sized like the video.
            image.setImage(mExercise.getThumbnail())
                    .load();
            image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) scale));
            frameLayout.addView(image);
        } else {
            float width = listView.getContext().getResources().getDisplayMetrics().widthPixels;
            float scale = (float) (width * 0.84375);
            ImageView image = new ImageView(getContext());

            // No video or thumbnail: the bundled default image, at the same height.
            image.setImageResource(R.drawable.default_image_lg);
            image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) scale));
            frameLayout.addView(image);
        }
        return frameLayout;
    }

    private int findLongestLength(List<String> groups)
    {
        // use to scale text
        int longestLength = 0;
        // Sets up each non-null label the same way getDetailGroup does (text, checkmark, padding,
        // single line) so the widths measured here match the real labels.
        for (int i = 0; i < groups.size(); i++) {
            TypefacedTextView title = new TypefacedTextView(getMainActivity());
            if (groups.get(i) != null) {
                title.setText(groups.get(i).trim());
                title.setCompoundDrawablesWithIntrinsicBounds(getCheckmarkDrawable(), null, null, null);
                title.setPadding(8, 0, 8, 0);
                title.setSingleLine(true);
                title.measure(screenWidth, metrics.heightPixels);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                        LayoutParams.MATCH_PARENT, 1);
                p.gravity = Gravity.LEFT;
                if (title.getMeasuredWidth() > longestLength) {
                    longestLength = title.getMeasuredWidth();
                }
            }
        }
        // Adds 10 px of slack to the widest label: widths 180 and 240 give 250, and an empty list
        // gives 10, so the later division never divides by zero.
        longestLength += 10;
        return longestLength;
    }

    public Drawable getCheckmarkDrawable()
    {
        // Each call loads the checkmark drawable and tints it with the checkmark color.
        Drawable checkmarkMask = getResources().getDrawable(R.drawable.checkmark_mask);
        checkmarkMask.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
        return checkmarkMask;
    }

    private void refreshOptionsMenu()
    {
        // Skipped when the fragment has no activity, e.g. when a request finishes while it is
        // detached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Builds the App Indexing view action for the given exercise.
     */
    public Action getAction(Exercise exercise)
    {
        // With no exercise there is no action to build.
        if (exercise == null) return null;
        String name = exercise.getName();
        String description = "";
        // Steps, variations and tips are appended in that order; each non-null list goes through
        // StringUtils.join and is followed by a blank line.
        if (exercise.getSteps() != null) {
            description += StringUtils.join("\n\n", exercise.getSteps()) + "\n\n";
        }
        if (exercise.getVariations() != null) {
            description += StringUtils.join("\n\n", exercise.getVariations()) + "\n\n";
        }
        if (exercise.getTips() != null) {
            description += StringUtils.join("\n\n", exercise.getTips()) + "\n\n";
        }

        Uri url = Uri.parse("android-app://" + getContext().getPackageName() + "/http/exercises/" + exercise.getSlug());
        Thing webThing = new Thing.Builder()
                .setName(name)
                .setDescription(description)
                .setUrl(url)
                .build();
        // A view action whose object is the exercise, marked completed.
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(webThing)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }
}
