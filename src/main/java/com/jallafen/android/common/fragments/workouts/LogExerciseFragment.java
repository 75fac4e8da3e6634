/*
 * Logs a workout one exercise page at a time, using a pager whose pages are a flat list of
 * exercise forms built from the workout's blocks. Superset and circuit blocks repeat their
 * exercises once per remaining set. The inner adapter builds the pages and their button labels
 * from workoutForm, tracks the page on screen and passes view events up to the fragment. The
 * fragment keeps the current page in position and exerciseForm, raises view counts as pages are
 * left, and runs an edit mode that locks paging. Favorite changes are made in the favorites map at
 * once and undone if the API call fails.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHistoryFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.NonSwipeableViewPager;
import com.jallafen.android.common.views.log.LogExerciseView;
import com.lorretor.android.poweradapter.pager.PowerPagerAdapter;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Listens to its own pager for page changes and serves as the adapter's selection delegate,
 * passing most events on to the log workout fragment.
 */
public class LogExerciseFragment extends ContentFragment implements ViewPager.OnPageChangeListener  {

    private static final String TAG = "LogExerciseFragment";
    /**
     * Fields marked PIArg are declared as required, non-null arguments for the powerinflater
     * library; onCreate turns argument loading on with setLoadArgs(true) before calling super.
     */
    @PIArg(nonNull = true, required = true) private User user;
    /**
     * Keyed by exercise id; setViewData looks up each page's exercise here by its form's exercise
     * id.
     */
    @PIArg(nonNull = true, required = true) private HashMap<Long, Exercise> exercises;
    /**
     * Keyed by exercise id. Any entry, even an empty placeholder Favorite, makes the menu show the
     * exercise as favorited.
     */
    @PIArg(nonNull = true, required = true) private HashMap<Long, Favorite> favorites;
    /**
     * Form of the page on screen; onPageSelected reassigns it, and setupViewPager matches it by
     * identity to find the starting page.
     */
    @PIArg(nonNull = true, required = true) private UserWorkoutBlockExerciseForm exerciseForm;
    /**
     * Shared with the adapter, which derives every page and label from its blocks.
     */
    @PIArg(nonNull = true, required = true) private UserWorkoutFormObject workoutForm;
    /**
     * Block letters, picked by block index modulo 15, so the sixteenth block (index 15) wraps back
     * to A and index 16 gives B.
     */
    private final List<String> blockNumberLetters = new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O"));
    @PIView private NonSwipeableViewPager viewPager;
    /**
     * Built once in setupViewPager and reused after that, so its page list survives view
     * recreation.
     */
    private LogExercisePagerDataSource adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate so the arguments are loaded during it.
        this.setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_viewpager;
        mTitle = getString(R.string.log_exercise);
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        TagManager.getInstance(getContext()).getDataLayer().pushEvent(
                "screenView",
                DataLayer.mapOf("screenName", "LogExerciseFragment"));
        Crashlytics.log(TAG);

        // Refreshes the bottom button label for the current page whenever the fragment comes back.
        updateBottomBarUi();
    }

    @Override
    public boolean onBackPressed() {
        // When the page's sets can end editing, the block's first exercise gets its view count
        // raised to its set count and false is returned. Otherwise a dialog is shown and true is
        // returned. Raising the count means the next generateViewModel computes sets minus views
        // as zero or less and clamps it to one round. Example: 3 sets viewed once becomes 3,
        // giving 3 - 3 = 0 and then 1.
        if(getCurrentView().getAdapter().canEndEditing()) {
            UserWorkoutBlockExerciseForm form = this.getAdapter().getDataObject(position);
            Integer globalExerciseIndex = this.getAdapter().indexOfExerciseForm(form);
            UserWorkoutBlockForm blockForm = this.getAdapter().blockAtIndex(workoutForm, globalExerciseIndex);
            // Uses the block's first exercise because generateViewModel reads the round count only
            // from that form.
            form = blockForm.getExercises().get(0);

            if(form != null) {
                if (form.getBlockViewCount() < form.getSetForms().size()) {
                    form.setBlockViewCount(form.getSetForms().size());
                }
            }
            return false;
        } else {
            getMainActivity().getDialogModule().makeDialog("You must keep at least one entry in each set.", "Empty Set Detected", null);
            return true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // With the drawer open, no menu items beyond those from super are added.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // setNativeOnMenuItemClicks at the end hands this menu to powerinflater; the PIMethod
        // handlers below are named after these item ids (edit, history, info, notes, star).
        menu.add(Menu.NONE, R.id.edit, Menu.NONE, getString(R.string.edit))
                .setIcon(R.drawable.ic_wrench)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(Menu.NONE, R.id.history, Menu.NONE, getString(R.string.history))
                .setIcon(R.drawable.ic_history)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(Menu.NONE, R.id.info, Menu.NONE, getString(R.string.info))
                .setIcon(R.drawable.ic_info)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, R.id.notes, Menu.NONE, getString(R.string.notes))
                .setIcon(R.drawable.ic_notes)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Star label and tint follow whether favorites holds the current exerciseForm's exercise.
        // onPageSelected and the star handler call updateToolbarUi, which rebuilds this menu.
        Drawable starDrawable = getResources().getDrawable(R.drawable.favorite_mask);
        String label = "";

        if (favorites != null && favorites.get(exerciseForm.getExerciseId()) != null) {
            label = getString(R.string.unfavorite);

            starDrawable.setColorFilter(getResources().getColor(R.color.star_rating_on_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            label = getString(R.string.favorite);

            starDrawable.setColorFilter(getResources().getColor(R.color.main_foreground_color), PorterDuff.Mode.SRC_ATOP);
        }

        menu.add(Menu.NONE, R.id.star, Menu.NONE, label)
                .setIcon(starDrawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void actionBarForFragment(boolean isDrawerOpen) {
        super.actionBarForFragment(isDrawerOpen);
        updateActionBarUi();
    }

    protected void updateToolbarUi() {
        // Call onCreateOptionsMenu() to recreate menu
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, which can happen before an async
        // favorite callback runs.
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * While the page is being edited, the bottom bar shows Done, which calls stopEditing;
     * otherwise it shows the label for moving to the next page.
     */
    protected void updateActionBarUi() {
        if (viewPager == null) {
            return;
        }
        // currentView is null until the pager has set a primary item.
        if(getCurrentView() != null && getCurrentView().getAdapter().isEditing()) {
            getMainActivity().showBottomBar(getString(R.string.done), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopEditing();
                }
            });
            return;
        }
        updateBottomBarUi();
    }

    protected void updateBottomBarUi() {
        // Shows the label of the next page, not the current one. Example: on page 0 of a
        // two-exercise superset A, label 1 reads "Go to A2". Past the last page, getPageLabel
        // returns "Next".
        String label = this.getAdapter().getPageLabel(viewPager.getCurrentItem() + 1);
        getMainActivity().showBottomBar(label, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getCurrentView().getAdapter().canEndEditing()) {
                    // On the last page, the button calls the activity's back handling instead of
                    // paging forward.
                    if (viewPager.getCurrentItem() == getAdapter().getCount() - 1) {
                        getMainActivity().onBackPressed();
                        return;
                    }
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    getMainActivity().getDialogModule().makeDialog("You must keep at least one entry in each set.", "Empty Set Detected", null);
                }
            }
        });
    }

    @PIMethod
    private void setupViewPager(ViewPager viewPager) {
        // The adapter is created only once, so a re-run of this method keeps the existing pages
        // and selection delegate.
        if (adapter == null) {
            adapter = new LogExercisePagerDataSource(user, workoutForm);
            adapter.setSelectionDelegate(this);
        }

        // A position of -1 means no page was chosen yet. The first page holding exerciseForm by
        // identity wins, which is the first round of a looped block.
        if(position < 0) {
            for (int i = 0; i < this.getAdapter().getCount(); i++) {
                UserWorkoutBlockExerciseForm form = this.getAdapter().getDataObject(i);
                if (form == exerciseForm) {
                    position = i;
                    break;
                }
            }
        }
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        // The listener is attached after setCurrentItem, so the manual onPageSelected call does
        // the setup for the first page: form, started flag, bars and hint.
        viewPager.setOnPageChangeListener(this);
        onPageSelected(position);
    }

    @PIMethod
    private void onMenuItemClickHistory(MenuItem item) {
        Bundle args = new Bundle();
        args.putLong("userId", user.getUserId());
        // The exercise id comes from the pager's current page rather than from the exerciseForm
        // field.
        args.putLong("exerciseIdOrSlug", this.getAdapter().getDataObject(viewPager.getCurrentItem()).getExerciseId());
        replaceFragment(ExerciseHistoryFragment.class, args, true, getString(R.string.tag_exercise_history));
    }

    @PIMethod
    private void onMenuItemClickInfo() {
        Bundle args = new Bundle();
        args.putLong("userId", user.getUserId());
        args.putLong("exerciseIdOrSlug", this.getAdapter().getDataObject(viewPager.getCurrentItem()).getExerciseId());
        replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
    }

    @PIMethod
    private void onMenuItemClickEdit() {
        if(getCurrentView().getAdapter().isEditing()) {
            stopEditing();
        } else {
            startEditing();
        }
    }

    @PIMethod
    private void onMenuItemClickNotes() {
        Bundle args = new Bundle();
        // Passes the current page's exercise form to NotesFragment under the key ExerciseForm.
        args.putSerializable("ExerciseForm", this.getAdapter().getDataObject(viewPager.getCurrentItem()));
        replaceFragment(NotesFragment.class, args, true, getString(R.string.tag_notes));
    }

    @PIMethod
    private void onMenuItemClickStar() {
        Favorite favorite = (favorites == null ? null : favorites.get(exerciseForm.getExerciseId()));
        if (favorite != null) {
            favorites.remove(exerciseForm.getExerciseId());

            final Favorite favoriteCopy = favorite;
            Favorite.delete(favorite.getFavoriteId())
                    .fail(new FailCallback<Object>() {
                        @Override
                        public void onFail(Object result) {
                            favorites.put(exerciseForm.getExerciseId(), favoriteCopy);

                            updateToolbarUi();
                        }
                    });
        } else {
            favorites.put(exerciseForm.getExerciseId(), new Favorite());

            Map<String, Object> params = new HashMap<>();
            params.put("favorite_type", "exercise");
            params.put("favorite_id", exerciseForm.getExerciseId());

            Favorite.create(params)
                    .done(new DoneCallback<Api.ApiResponse<Favorite>>() {
                        @Override
                        public void onDone(Api.ApiResponse<Favorite> result) {
                            favorites.put(exerciseForm.getExerciseId(), result.getResult());
                        }
                    }).fail(new FailCallback<Object>() {
                        @Override
                        public void onFail(Object result) {
                            favorites.remove(exerciseForm.getExerciseId());

                            updateToolbarUi();
                        }
                    });
        }
        updateToolbarUi();
    }

    @Override
    public void selected(String action, String selectedObject, String itemId) {
        // For a view/exercise event, itemId is parsed with new Long, so a non-numeric id throws
        // NumberFormatException.
        if (action.equals("view") && selectedObject.equals("exercise")) {
            Bundle args = new Bundle();
            args.putLong("userId", user.getUserId());
            args.putLong("exerciseIdOrSlug", new Long(itemId));

            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else {
            // An added/set event first extends the current block's loop in the pager. Then this
            // event, like every other one except view/exercise, is passed to the log workout
            // fragment found by its tag.
            if (action.equals("added") && selectedObject.equals("set")) {
                this.getAdapter().addSet();
            }

            LogWorkoutFragment logWorkout = (LogWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_log_workout));
            logWorkout.selected(action, selectedObject, itemId);
        }
    }

    /**
     * Stays -1 until setupViewPager picks the starting page; after that it tracks the selected
     * page.
     */
    private int position = -1;

    @Override
    public void onPageSelected(int position) {
        // this.position still holds the previous page here. On the call from setupViewPager it
        // already holds the starting page.
        LogExerciseView view = (LogExerciseView) viewPager.getChildAt(this.position);
        if(view != null) {
            view.getAdapter().setEditing(false);
        }

        // The outgoing form's view count goes up before exerciseForm moves to the new page. The
        // call from setupViewPager counts nothing, as the page does not change.
        if (this.position != position) {
            exerciseForm.setBlockViewCount(exerciseForm.getBlockViewCount() + 1);
        }
        this.position = position;
        // exerciseForm now points at the new page's form, which is marked as started.
        this.exerciseForm = this.getAdapter().getDataObject(this.position);
        exerciseForm.setDidStartExercise(true);
        updateActionBarUi();
        updateToolbarUi();

        // Runs on every page change, but the stored preference keeps the hint to one display.
        showBlockHint();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void startEditing() {
        // Paging is locked while editing so the user cannot swipe away from a half-edited page.
        // stopEditing unlocks it only when canEndEditing allows.
        viewPager.setPagingEnabled(false);
        getCurrentView().getAdapter().setEditing(true);
        updateActionBarUi();
    }

    private void stopEditing() {
        if(getCurrentView().getAdapter().canEndEditing()) {
            viewPager.setPagingEnabled(true);
            getCurrentView().getAdapter().setEditing(false);
            updateActionBarUi();
        } else {
            getMainActivity().getDialogModule().makeDialog("You must keep at least one entry in each set.", "Empty Set Detected", null);
        }
    }

    private LogExercisePagerDataSource getAdapter() {
        return adapter;
    }

    public LogExerciseView getCurrentView() {
        // The pager's primary page is the current one, whether or not a view on it holds focus.
        return getAdapter().currentView;
    }

    /**
     * An inner class, so it reads the fragment's exercises, blockNumberLetters and position. Pages
     * live in the base class's mObjects.
     */
    public class LogExercisePagerDataSource extends PowerPagerAdapter<ArrayList<UserWorkoutBlockExerciseForm>, UserWorkoutBlockExerciseForm, LogExerciseView> implements ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Holds the delegate weakly; events are dropped once it is gone or was never set.
         */
        private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;
        private User user;
        private UserWorkoutFormObject workoutForm;
        /**
         * Same length and order as the page list. Entry i is the label for moving onto page i, so
         * the button on page i-1 shows it.
         */
        private List<String> pageLabels;
        /**
         * Set in setPrimaryItem to the view the pager marks as primary.
         */
        private LogExerciseView currentView;

        public LogExercisePagerDataSource(User user, UserWorkoutFormObject workoutForm) {
            // Starts with no data; generateViewModel supplies the pages through setObjects.
            super(LogExerciseView.class, null);
            this.user = user;
            this.workoutForm = workoutForm;
            generateViewModel();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentView = (LogExerciseView) object;
        }

        @Override
        protected void setViewData(LogExerciseView view, int position) {
            HashMap<String, Object> params = new HashMap<>();

            UserWorkoutBlockExerciseForm form = this.getDataObject(position);
            // Example: blocks A [e1, e2] and B [e3]. Form e3 has flat index 2, which maps to block
            // B, giving blockIndex 1 and exerciseIndex 0.
            Integer globalExerciseIndex = this.indexOfExerciseForm(form);
            UserWorkoutBlockForm blockForm = this.blockAtIndex(workoutForm, globalExerciseIndex);
            Integer blockIndex = workoutForm.getBlocks().indexOf(blockForm);
            Integer exerciseIndex = blockForm.getExercises().indexOf(form);
            Exercise exercise = exercises.get(form.getExerciseId());
            params.put("blockIndex", blockIndex);
            params.put("exerciseIndex", exerciseIndex);
            params.put("blockForm", blockForm);
            params.put("exerciseForm", form);
            params.put("exercise", exercise);
            params.put("user", user);
            view.setData(params);
            // Events from the view come back through this adapter to the fragment.
            view.setSelectionDelegate(this);
        }

        @Override
        public void selected(String action, String selectedObject, String itemId) {
            notifySelectionDelegate(action, selectedObject, itemId);
        }

        /**
         * Example: superset A with exercises e1 and e2, 3 sets on e1 and view count 0, gives pages
         * e1, e2, e1, e2, e1, e2. Each round is labeled "Go to A1" and "Go to A2". A block of any
         * other type gives one round labeled "Next". Blocks with no exercises add no pages.
         */
        public void generateViewModel() {
            pageLabels = new ArrayList<>();

            ArrayList<UserWorkoutBlockExerciseForm> pages = new ArrayList<>();
            for(int i = 0; i < workoutForm.getBlocks().size(); i++) {
                UserWorkoutBlockForm blockCopy = workoutForm.getBlocks().get(i);
                if (blockCopy.getExercises().size() < 1) {
                    continue;
                }
                UserWorkoutBlockExerciseForm topExerciseForm = blockCopy.getExercises().get(0);
                // Rounds left are the first exercise's set count minus its view count, raised to
                // at least 1. Example: 3 sets and 2 views gives 1; 3 sets and 5 views gives -2,
                // raised to 1. Blocks that don't loop always get 1.
                Integer cycleThroughCount = Integer.valueOf(topExerciseForm.getSetForms().size()) - topExerciseForm.getBlockViewCount();
                if(cycleThroughCount < 1) {
                    cycleThroughCount = 1;
                }
                if(!shouldCycleThroughSets(blockCopy)) {
                    cycleThroughCount = 1;
                }
                for(int j = 0; j < cycleThroughCount; j++) {
                    for (int k = 0; k < blockCopy.getExercises().size(); k++) {
                        UserWorkoutBlockExerciseForm exercise = blockCopy.getExercises().get(k);
                        // i counts every block, empty ones included, so a block's letter follows
                        // its place in the workout.
                        Integer letterIndex = i % blockNumberLetters.size();
                        String letter = blockNumberLetters.get(letterIndex);
                        if(!shouldCycleThroughSets(blockCopy)) {
                            pageLabels.add("Next");
                        } else {
                            pageLabels.add("Go to " + letter + (k + 1));
                        }
                        pages.add(exercise);
                    }
                }
            }

            setObjects(pages);
            notifyDataSetChanged();
        }

        // Blocks like Superset and Circuit should have their loop labeled, so "Go to B2" ect.
        private Boolean shouldCycleThroughSets(UserWorkoutBlockForm blockForm) {
            if(blockForm.getBlockType().equals("superset")) {
                return true;
            } else if (blockForm.getBlockType().equals("circuit")) {
                return true;
            }
            return false;
        }

        /**
         * Adds one more round of the current block when its first exercise now has more sets than
         * rounds in the pager. The new round goes right after the last page of the block's last
         * exercise. Example: A [e1, e2] over pages 0–5 gives 6 / 2 = 3 rounds. With 4 sets, 3 < 4,
         * so e1 goes in at 6 and e2 at 7.
         */
        public void addSet() {
            Integer globalExerciseIndex = this.indexOfExerciseForm(this.getDataObject(position));
            UserWorkoutBlockForm blockForm = this.blockAtIndex(workoutForm, globalExerciseIndex);

            UserWorkoutBlockExerciseForm first = blockForm.getExercises().get(0);
            UserWorkoutBlockExerciseForm last = blockForm.getExercises().get(blockForm.getExercises().size() - 1);

            if (first == null || last == null) {
                return;
            }

            Integer start = this.indexOfExerciseForm(first);
            Integer end = this.indexOfExerciseForm(last);

            // Number of exercises in the block, taken from their flat indices across the workout.
            Integer dataLength = end - start + 1;

            // Start and end are reused here as page positions: the first page of the first
            // exercise and the last page of the last one.
            start = mObjects.indexOf(first);
            end = mObjects.lastIndexOf(last);

            // Integer division gives the whole rounds currently in the pager.
            if((end - start + 1) / dataLength < first.getSetForms().size()) {

                if (!shouldCycleThroughSets(blockForm)) {
                    // Do nothing when adding sets for single exercise blocks.
                } else {
                    for (int k = 0; k < blockForm.getExercises().size(); k++) {
                        UserWorkoutBlockExerciseForm exercise = blockForm.getExercises().get(k);
                        Integer letterIndex = workoutForm.getBlocks().indexOf(blockForm) % blockNumberLetters.size();
                        mObjects.add(end + k + 1, exercise);
                        String letter = blockNumberLetters.get(letterIndex);
                        // Labels are added at the same indices as the pages so both lists stay
                        // aligned.
                        pageLabels.add(end + k + 1, "Go to " + letter + (k + 1));
                    }
                }
                // Runs in both branches, including when the block does not loop and nothing was
                // added.
                notifyDataSetChanged();
            }
        }

        protected void notifySelectionDelegate(String action, String selectedObject, String itemId) {
            if (selectionDelegateRef == null) {
                return;
            }

            ScreenDataSourceAdapter.SelectionDelegate delegate = selectionDelegateRef.get();
            if (delegate == null) {
                return;
            }

            delegate.selected(action, selectedObject, itemId);
        }

        public UserWorkoutBlockExerciseForm getDataObject(int index) {
            return mObjects.get(index);
        }

        public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate delegate) {
            this.selectionDelegateRef = new WeakReference<>(delegate);
        }

        public String getPageLabel (Integer position) {
            // Any position from the page count upward gets "Next".
            if(position < this.getCount()) {
                return pageLabels.get(position);
            }
            return "Next";
        }

        // Exercise form index in a flattened list of exercises across all blocks within a workout
        public Integer indexOfExerciseForm(UserWorkoutBlockExerciseForm exerciseForm) {
            // Compares by identity, not equals, and returns -1 when the form is in no block.
            Integer index = 0;
            for (Integer i = 0; i < workoutForm.getBlocks().size(); i++) {
                UserWorkoutBlockForm block = workoutForm.getBlocks().get(i);
                for(Integer j = 0; j < block.getExercises().size(); j++) {
                    UserWorkoutBlockExerciseForm exercise = block.getExercises().get(j);
                    if(exercise == exerciseForm) {
                        return index;
                    }
                    index++;
                }
            }
            return -1;
        }

        /**
         * Walks the same flat order as indexOfExerciseForm. It returns null for a negative index,
         * for a workout with no block list, or for an index past the last exercise.
         */
        public UserWorkoutBlockForm blockAtIndex(UserWorkoutFormObject workoutForm, Integer seekIndex) {
            if(workoutForm.getBlocks() == null || seekIndex < 0) {
                return null;
            }
            Integer index = 0;
            for (Integer i = 0; i < workoutForm.getBlocks().size(); i++) {
                UserWorkoutBlockForm block = workoutForm.getBlocks().get(i);
                for(Integer j = 0; j < block.getExercises().size(); j++) {
                    if(index.intValue() == seekIndex.intValue()) {
                        return block;
                    }
                    index++;
                }
            }
            return null;
        }
    }

    private void showBlockHint() {
        // get prefs
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Stored in the default shared preferences, so once it is set the hint never appears again
        // for this install.
        Boolean didShow = settings.getBoolean("didShowBlockHint", false);

        if(didShow) {
            return;
        }

        // create alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Head's Up: New Superset Format");
        alertDialogBuilder.setMessage("Supersets will now \"loop\" back to the beginning based on the number of sets in the superset. Tap Go to A1, A2, B1, B2... etc. to go to the next exercise.\n\nTap back to cancel the loop at any time and return to the Log Workout view.");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // close the hint
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
        // commit writes the flag right away, just after the dialog is shown, so the hint is marked
        // as shown even if it is never dismissed.
        settings.edit().putBoolean("didShowBlockHint", true).commit();
    }
}
