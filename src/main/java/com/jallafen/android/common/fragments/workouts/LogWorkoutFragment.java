/*
 * Drives the screen where a user logs a new workout or updates an existing one. It builds an
 * editable workout form from a plan workout, from an existing user workout or from a form passed
 * in, shows it as a sticky-header list and submits it. The inner LogWorkoutDataSource loads in a
 * chain: the user and the favorites first, then the plan or user workout, then each exercise's
 * latest history entry, then the exercises themselves, and only then builds the form and the list
 * rows. Row taps and swipes come back as selected(action, type, value) calls that open, replace,
 * add or delete exercises. After most changes the form is written to the shared
 * InProgressWorkoutFormCache so that an unfinished workout can be offered again on a later visit.
 * That copy is erased once the workout is sent or queued offline.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.log.LogWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutHeaderView;
import com.jallafen.android.common.views.plans.PlanWorkoutDescriptionCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NetworkUtils;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as the edit delegate for LogWorkoutEditFragment through workoutDidChange. It is also
 * passed to its own data source as both the screen delegate and the selection delegate, so list
 * selections arrive in selected below.
 */
public class LogWorkoutFragment extends ContentFragment implements LogWorkoutEditFragment.EditWorkoutDelegate{
	private static final String TAG = "LogWorkoutFragment";
	
	/**
	 * Tells the seven-argument LogWorkoutDataSource constructor whether the id it receives is a
	 * plan workout id or a user workout id.
	 */
	public enum ObjectType {
		USER_WORKOUT,
		PLAN_WORKOUT
	}
	
	/**
	 * These are the possible sources of the workout. initDataSource checks planWorkoutId first,
	 * then userWorkoutId, then workoutForm, so when several are set the earlier one wins.
	 */
	@PIArg private Long userWorkoutId;
	@PIArg private Long planWorkoutId;
	/**
	 * Identifies the owner of the workout. In onCreate it is replaced by the form's own user id
	 * when a form is passed in, and updateUserUi compares it with the current user.
	 */
	@PIArg private Long userId;
	@PIArg private UserWorkoutFormObject workoutForm;
	/**
	 * Shows the workout totals; updateStatsUi returns early while this is still null.
	 */
	@PIView private LogWorkoutHeaderView logWorkoutHeaderView;
    @PIView
    private StickyListHeadersListView listView;
    @PIView
    private UserMnemonicView userMnemonicView;
	@PIView private View emptyHintView;
	/**
	 * Handed to the data source. When combined with a user workout, it turns the load into a fresh
	 * copy dated on this day (see processExercisesResponse).
	 */
	@PIArg private DateTime date;
	/**
	 * One progress dialog shared by the create and update requests. Each request shows it and
	 * dismisses it in its always callback.
	 */
	private LoadingDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate. The @PIArg field workoutForm is read right after super
    	// returns, so the arguments must be in place by then.
    	setLoadArgs(true);
        super.onCreate(savedInstanceState);
        
        // The navigation drawer stays locked for as long as this screen exists; onDestroy unlocks
        // it.
        getMainActivity().getDrawerLayoutModule().setLocked(true);
        
        // A passed-in form carries its own owner, and that owner takes precedence over the userId
        // argument.
        if(this.workoutForm != null){
    		this.userId = this.workoutForm.getUserId();
        }
        
        mLayout = R.layout.fragment_log_workout;
        mTitle = getString(R.string.log_workout);
        
        // Built once here with the long request timeout and reused by both submit paths.
        mDialog = new LoadingDialog(getMainActivity())
                						.setMessage(getString(R.string.logging_workout))
                						.setFinalMessage(getString(R.string.workout_logged))
                						.setTimeOut(AppRequest.LONG_TIMEOUT);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		// Clears the base class's empty-state text. This screen uses emptyHintView instead when
		// the form has no exercises.
		emptyTextView.setText("");
		
		
		// An adapter that can already show data means the fragment is getting its view back, for
		// example after returning from LogExerciseFragment. The adapter is reattached rather than
		// reloaded, and the current form is written to the cache again.
		if(adapter != null && adapter.canShowData()) {
			listView.setAdapter(adapter);
			saveUserWorkoutForm(getAdapter().workoutForm);
			updateMainUi();
		}
		else if((this.loadSavedUserWorkoutForm()) != null){
			getMainActivity().getDialogModule().makeQuestion(getString(R.string.saved_workout_message), 
															 getString(R.string.saved_workout_title), 
															 getString(R.string.yes), 
															 getString(R.string.no), 
															 new DialogInterface.OnClickListener() {
																 @Override
																 public void onClick(DialogInterface dialog, int which) {
																     if (which == DialogInterface.BUTTON_POSITIVE) {
				            											 // Both ids are cleared so that initDataSource falls
				            											 // through to its third branch and builds the data
				            											 // source from the saved form.
				            											 planWorkoutId = null;
				            											 userWorkoutId = null;
				            											 workoutForm = loadSavedUserWorkoutForm();
				            											 initDataSource();
				            											 updateMainUi();
					            									 }
					            									 else {
					            										 // Declining erases the saved form and then loads
					            										 // from the fragment's own arguments as usual.
					            										 removeSavedUserWorkoutForm();
					            										 initDataSource();
					            										 updateMainUi();
					            									 }
				             									}
															 });
		}
		else {
			initDataSource();
			updateMainUi();
		}
    }
	
	@Override
	public void onDestroy(){
		// Resets the header view's class-level state. updateStatsUi compares against that state to
		// choose between initialize and resume, so it must not outlive this screen.
		LogWorkoutHeaderView.destroy();
		getMainActivity().getDrawerLayoutModule().setLocked(false);
		super.onDestroy();
	}
    
    @Override
    public void onResume() {
		super.onResume();
		
		this.showBackCaret();

		// Track the screen for this fragment
		TagManager tagManager = TagManager.getInstance(this.getContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "LogWorkoutFragment"));
		// Leaves the screen name as a breadcrumb in the Crashlytics log on every resume.
		Crashlytics.log("LogWorkoutFragment");
		
		// The bottom bar's title depends on whether the form already has a user workout id, so it
		// is rebuilt on every resume.
		this.updateBottomBarUi();
	}
    
    @Override
    public boolean onBackPressed() {
    	// Back is only intercepted while an in-progress form is cached. Returning false leaves
    	// back handling to the caller.
    	if(loadSavedUserWorkoutForm() != null) {
    		getMainActivity().getDialogModule().makeQuestion(getString(R.string.save_workout_message), 
    														 getString(R.string.save_workout_title), 
    														 getString(R.string.yes), 
    														 getString(R.string.no),
    														 getString(R.string.cancel),
    														 new DialogInterface.OnClickListener() {
    															 @Override
    															 public void onClick(DialogInterface dialog, int which) {
    																 // Yes keeps the current form in the cache before
    																 // leaving and No erases it before leaving. Any other
    																 // button, the third one labelled cancel, only closes
    																 // the dialog and the user stays on this screen.
    																 if (which == DialogInterface.BUTTON_POSITIVE) {
	    																 saveUserWorkoutForm(getAdapter().workoutForm);
	    																 
																		 FragmentManager fm = getFragmentManager();
																		 
																		 // getFragmentManager returns null once the fragment
																		 // is detached, and in that case the pop is skipped.
																		 if (fm != null) {
																		     fm.popBackStack();
																		 }
    								 								}
    								 								else if (which == DialogInterface.BUTTON_NEGATIVE) {
									    								 removeSavedUserWorkoutForm();
									    								 
		    												 			 FragmentManager fm = getFragmentManager();
		    												 			 
		    												 			 if (fm != null) {
		    												 			     fm.popBackStack();
		    												 			 }
    								 								}
									    							else {
												 						dialog.cancel();
    								 								}
	 															}
    														 });
    		// Returning true consumes this back press; leaving the screen is left to the dialog's
    		// buttons.
    		return true;
    	}
    	else
    		return false;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
		
		// With the drawer open, only the base class's items are added, so the index-based lookups
		// below are never reached.
		if(getMainActivity().isDrawerOpen())
			return;
    	
    	// These four items must stay in this order, because edit, add, notes and favorite are
    	// addressed later by position 0 to 3.
    	menu.add(0, R.id.edit, 0, getString(R.string.edit)).setIcon(R.drawable.ic_wrench).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
    	menu.add(0, R.id.add, 0, getString(R.string.add)).setIcon(R.drawable.ic_nav_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
    	menu.add(0, R.id.notes, 0, getString(R.string.notes)).setIcon(R.drawable.ic_notes).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	
    	// One mask drawable is tinted to either the star's on colour or the foreground colour, and
    	// the title switches between unfavorite and favorite, both following the form's favorite
    	// flag.
    	Drawable icon = getResources().getDrawable(R.drawable.favorite_mask);
    	String favTitle;
    	
		if (getAdapter() != null && getAdapter().workoutForm != null && getAdapter().workoutForm.isFavorite()) {
			favTitle = getString(R.string.unfavorite);
			icon.setColorFilter(getResources().getColor(R.color.star_rating_on_color), PorterDuff.Mode.SRC_ATOP);
		}
		else {
			favTitle = getString(R.string.favorite);
			icon.setColorFilter(getResources().getColor(R.color.main_foreground_color), PorterDuff.Mode.SRC_ATOP);
		}
		
    	menu.add(0, R.id.star, 0, favTitle).setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	
    	// All four icons start fully opaque. The checks below then dim the disabled ones to alpha
    	// 126 out of 255.
    	menu.getItem(0).getIcon().setAlpha(255); // Edit
    	menu.getItem(1).getIcon().setAlpha(255); // Add
    	menu.getItem(2).getIcon().setAlpha(255); // Notes
    	menu.getItem(3).getIcon().setAlpha(255); // Favorite
    	
    	// disable relevant options when no data is available
		if (adapter != null && adapter.canShowData()) {
    		// When the form is loaded but empty, edit, notes and favorite are disabled, while add
    		// stays enabled so that the first exercise can be added.
    		if (this.getAdapter().workoutForm.allExerciseIds().size() < 1) {
    			menu.getItem(0).setEnabled(false);
    			menu.getItem(0).getIcon().setAlpha(126);
    			menu.getItem(2).setEnabled(false);
    			menu.getItem(2).getIcon().setAlpha(126);
    			menu.getItem(3).setEnabled(false);
    			menu.getItem(3).getIcon().setAlpha(126);
    		}
    	}
    	else {
    		// While data is still loading or missing, every item is disabled.
    		menu.getItem(0).setEnabled(false);
    		menu.getItem(0).getIcon().setAlpha(126);
    		menu.getItem(1).setEnabled(false);
    		menu.getItem(1).getIcon().setAlpha(126);
    		menu.getItem(2).setEnabled(false);
    		menu.getItem(2).getIcon().setAlpha(126);
    		menu.getItem(3).setEnabled(false);
    		menu.getItem(3).getIcon().setAlpha(126);
    	}

    	// Hands the menu to PowerInflater for click dispatch; the @PIMethod handlers below have no
    	// other caller in this class.
    	PowerInflater.setNativeOnMenuItemClicks(this, this.getActivity(), menu);
    }
    
    @Override
    public void actionBarForFragment(boolean toolbarAnimation){
    	super.actionBarForFragment(toolbarAnimation);
    	
    	this.showBackCaret(getString(R.string.log_workout));
    	
    	this.updateBottomBarUi();
    }
    
    /*
     * Listeners
     * */
    
    // Menu options
    @PIMethod
    private void onMenuItemClickEdit(MenuItem menuItem){
    	// Passes the current form to the edit screen, which reports the edited form back through
    	// workoutDidChange.
    	Bundle args = new Bundle();
		args.putSerializable("workoutForm", getAdapter().workoutForm);

		replaceFragment(LogWorkoutEditFragment.class, args, true, this.getString(R.string.tag_log_workout_edit));
    }
    
    @PIMethod
    private void onMenuItemClickAdd(){
		Bundle args = new Bundle();
		// The delegate tag lets the exercise picker reach this fragment. The add/exercises branch
		// of selected expects its value as a comma-separated list of ids.
		args.putString("delegateTagName", getTag());
		args.putBoolean("browsing", false);
		
		this.replaceFragment(ExerciseHomeFragment.class, args, true, this.getString(R.string.tag_exercises));
    }
    
    @PIMethod
    private void onMenuItemClickNotes(){
    	Bundle extras = new Bundle();
    	
    	extras.putBoolean("workout", true);
    	extras.putSerializable("WorkoutForm", getAdapter().workoutForm);
    	
		replaceFragment(NotesFragment.class, extras, true, this.getString(R.string.tag_notes));
    }
    
    @PIMethod
    private void onMenuItemClickStar(){
    	// Flips the flag on the form itself, so the change travels with both the cached and the
    	// submitted form. Invalidating the menu then redraws the star.
    	if(getAdapter().workoutForm.isFavorite()){
    		getAdapter().workoutForm.setFavorite(false);
    	}
    	else{
    		getAdapter().workoutForm.setFavorite(true);
    	}
    	
    	this.updateToolbarUi();
    }
	
    
	/*
     * Interface
     * */
	
	@Override
	protected void updateMainUi() {
		super.updateMainUi();
		
		// Each of the sub-updates reads the form, so they run only once the data source can show
		// data.
		if (adapter != null && adapter.canShowData()) {
			this.updateToolbarUi();
			this.updateEmptyHintUi();
			this.updateStatsUi();
			this.updateStatusUi();
			this.updateUserUi();
		}
	}
	
	protected void updateToolbarUi() {
		Activity a = this.getActivity();
		
		if (a != null) {
			// Invalidating the options menu makes onCreateOptionsMenu run again, which rebuilds
			// the enabled states and the favorite star.
			a.invalidateOptionsMenu();
		}
	}
	
	protected void updateEmptyHintUi() {
		if (emptyHintView != null && listView != null) {
	        // The empty hint replaces the list only when the loaded form has no exercise ids. In
	        // every other case, including before the data has loaded, the list is shown.
	        if (adapter.canShowData() && this.getAdapter().workoutForm.allExerciseIds().size() < 1) {
	        	emptyHintView.setVisibility(View.VISIBLE);
	        	listView.setVisibility(View.GONE);
	        }
	        else {
	        	emptyHintView.setVisibility(View.GONE);
	        	listView.setVisibility(View.VISIBLE);
	        }
		}
	}
	
	protected void updateStatsUi() {
		if (this.getAdapter() != null && this.getAdapter().workoutForm != null) {
			if (adapter != null && adapter.canShowData()) {
				// Totals are recomputed only when the data is complete, but the header is given
				// the current form in either case.
				this.getAdapter().workoutForm.calculateTotals();
			}
			
			if (logWorkoutHeaderView == null) {
				return;
			}
			
			logWorkoutHeaderView.setStats(this.getAdapter().workoutForm);
			
			UserWorkoutFormObject form = this.getAdapter().workoutForm;
			UserWorkoutFormObject oldForm = LogWorkoutHeaderView.getWorkoutForm();
			
			// Compares references with the form held by LogWorkoutHeaderView. A different form
			// object restarts the header through initialize, while the same one continues through
			// resume, so replacing the form in workoutDidChange leads to initialize.
			if (oldForm != form) {
				logWorkoutHeaderView.initialize(form);
			}
			else {
				logWorkoutHeaderView.resume();
			}
		}
	}
	
	protected void updateStatusUi() {
		// Only rows on screen are rebound. For example, with positions 5 to 9 visible, children 0
		// to 4 are each given their own data again, so the exercise cells redraw their status
		// after the form has changed.
		int startIndex = listView.getFirstVisiblePosition();
	    int endIndex = listView.getLastVisiblePosition();
	    View v;
	     
        for (int i=startIndex; i <= endIndex; i++) {
            // child views are indexed relative to the first visible position
            v = listView.getChildAt(i - startIndex);
     
            // Other rows, such as the plan description cell, are left as they are.
            if (v instanceof LogWorkoutBlockExerciseCellView) {
            	ItemView itemView = (ItemView) v;
            	itemView.setData(itemView.getData());
            }
        }
	}
	
	protected void updateBottomBarUi(){
		String buttonTitle = null;

		// A user workout id of 1 or more means the form edits an existing workout, so the button
		// reads update. Id 0, which a dated copy is given, reads log. logButtonTapped applies the
		// same test to choose between update and create.
		if (this.getAdapter() != null && this.getAdapter().workoutForm != null && this.getAdapter().workoutForm.getUserWorkoutId() >= 1) {
			buttonTitle = getString(R.string.update);
		}
		else {
			buttonTitle = getString(R.string.log);
		}
		
		getMainActivity().showBottomBar(buttonTitle, new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	LogWorkoutFragment.this.logButtonTapped();
            }
        });
	}
	
	protected void updateUserUi() {
		Long userId = this.userId;
		// A null userId counts as the current user. The two ids are compared as int values.
		Boolean isSelf = (userId == null || userId.intValue() == User.currentUser().getUserId().intValue());
		
		this.userMnemonicView.setVisibility( isSelf ? View.GONE : View.VISIBLE);
		this.userMnemonicView.setUser(this.getAdapter().user);
	}
	
	/*
     * Delegates
     * */
	
	@Override
    public void selected(String action, String type, String value){
    	// The value for log is "block:exercise". For example, "1:2" is the third exercise of the
    	// second block, which matches the tap payload built in generateViewModelDebounced.
    	if (action.equals("log") && type.equals("exercise")) {
    		String[] valueParts = value.split(":");
    		Integer blockIndex = Integer.parseInt(valueParts[0]);
    		Integer exerciseIndex = Integer.parseInt(valueParts[1]);
    		
    		UserWorkoutBlockForm blockForm = getAdapter().workoutForm.getBlocks().get(blockIndex);
    		UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);
    		
    		Bundle extras = new Bundle();
    		extras.putSerializable("user", getAdapter().user);
    		extras.putSerializable("workoutForm", getAdapter().workoutForm);
    		extras.putSerializable("exerciseForm", exerciseForm);
    		// The casts to HashMap let the maps go into the Bundle as Serializable values. Both
    		// maps are created as HashMap in the data source, so the casts hold.
    		extras.putSerializable("exercises", (HashMap<Long, Exercise>) getAdapter().getExercises());
    		extras.putSerializable("favorites", (HashMap<Long, Favorite>) getAdapter().getFavorites());
    		
    		replaceFragment(LogExerciseFragment.class, extras, true, getString(R.string.tag_log_exercise));
    		
    		// Saves the form when leaving for the exercise screen, so the cached copy holds any
    		// replacement or added exercises.
    		saveUserWorkoutForm(getAdapter().workoutForm);
    	}
    	else if (action.equals("use") && type.equals("exercise")) {
    		// The value here is "block:exercise:newExerciseId". For example, "0:3:42" swaps the
    		// fourth exercise of the first block for alternate 42.
    		String[] valueParts = value.split(":");
    		Integer blockIndex = Integer.parseInt(valueParts[0]);
    		Integer exerciseIndex = Integer.parseInt(valueParts[1]);
    		Long newExerciseId = Long.parseLong(valueParts[2]);
    		
    		this.getAdapter().replaceExerciseIndex(blockIndex, exerciseIndex, newExerciseId);
    		
    		// Pops the top screen synchronously, then re-enters the log branch with "0:3", so the
    		// log screen reopens for the replacement exercise.
    		getActivity().getSupportFragmentManager().popBackStackImmediate();
    		
    		selected("log","exercise",blockIndex + ":" + exerciseIndex);
        	
        	saveUserWorkoutForm(getAdapter().workoutForm);
        	updateStatsUi();
        	updateStatusUi();
    	}
    	else if (action.equals("add") && type.equals("exercises")) {
    		// The value is comma-separated ids such as "12,15". The form is saved and the menu and
    		// empty hint are refreshed only after all lookups for those ids finish.
    		final List<String> exerciseIds = Arrays.asList(value.split(","));
    		
    		this.getAdapter().addExercises(exerciseIds).done(new DoneCallback(){
    			@Override
				public void onDone(Object result){
    				saveUserWorkoutForm(getAdapter().workoutForm);
    				updateToolbarUi();
    				updateEmptyHintUi();
				}
    		});
    	}
    	else if (action.equals("delete") && type.equals("exercise")) {
    		// The value comes from a row's swipe payload, "block:exercise". The data source
    		// removes the exercise and rebuilds the rows itself.
    		String[] valueParts = value.split(":");
    		Integer blockIndex = Integer.parseInt(valueParts[0]);
    		Integer exerciseIndex = Integer.parseInt(valueParts[1]);
    		
    		this.getAdapter().removeExercise(blockIndex, exerciseIndex);
    	}
    	else {
    		// Any other action and type pair is handled by the base fragment.
    		super.selected(action, type, value);
    	}
    }

	@Override
	public void workoutDidChange(UserWorkoutFormObject workoutForm) {
		// The edited form replaces the adapter's form object, and updateBlockState runs on it
		// before the rows are rebuilt from it.
		this.getAdapter().workoutForm = workoutForm;
		this.getAdapter().workoutForm.updateBlockState();
		this.getAdapter().generateViewModel();
		
		// The back press closes the edit screen before this screen refreshes and caches the new
		// form.
		getMainActivity().onBackPressed();
		this.updateMainUi();

		saveUserWorkoutForm(this.getAdapter().workoutForm);
	}
	
	/*
     * Log button tapped
     * */
	
	public void logButtonTapped() {
		
		// Logging needs at least one COMPLETED exercise; this first pass only looks for one.
		Boolean hasCompletedExercise = false;
    	
    	for (UserWorkoutBlockForm blockForm : getAdapter().workoutForm.getBlocks()) {
    		for (UserWorkoutBlockExerciseForm exerciseForm : blockForm.getExercises()) {
    			if ((exerciseForm.formStatus() == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED)) {
    				hasCompletedExercise = true;
					break;
    			}
    		}
    	}
    	if (!hasCompletedExercise) {
    		getMainActivity().getDialogModule().makeDialog("You haven't completed any exercises.", "Unable to log workout", null);
    	}
    	else {
    		// In the second pass, the first exercise that is not COMPLETED brings up a
    		// confirmation and this call returns, so submission waits for the user's answer.
    		for (UserWorkoutBlockForm blockForm : getAdapter().workoutForm.getBlocks()) {
        		for (UserWorkoutBlockExerciseForm exerciseForm : blockForm.getExercises()) {
        			if ((exerciseForm.formStatus() != UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED)) {
        				getMainActivity().getDialogModule().makeQuestion("There are one or more exercise(s) that are not yet complete. Continue logging will remove those exercise(s)",
        																 "Continue Logging?",
        																 getString(R.string.log),
        																 getString(R.string.cancel),
        																 new DialogInterface.OnClickListener() {
        																	 @Override
        																	 public void onClick(DialogInterface dialog, int which) {
        																	     if (which == DialogInterface.BUTTON_POSITIVE) {
        																	    	 	// On confirmation, every exercise that is not
        																	    	 	// completed is dropped and the trimmed form is
        																	    	 	// cached. The recursive logButtonTapped call then
        																	    	 	// finds only completed exercises, skips this dialog
        																	    	 	// and goes on to submit.
        																	    	 	getAdapter().workoutForm.removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED);
        																	    	 	saveUserWorkoutForm(getAdapter().workoutForm);
        																	    	 	updateToolbarUi();
    												updateEmptyHintUi();
        																	     		logButtonTapped();
        																	    	 	getAdapter().generateViewModel();
	                									}
	               									}
	            								});
            					return;
        			}	
        		}	
    		}
    		
    		// When offline, the form is queued in OfflineWorkoutsCache and the in-progress copy is
    		// erased, so the saved-workout prompt does not offer it again.
    		if (!NetworkUtils.haveNetworkConnection(getMainActivity())) {
    			OfflineWorkoutsCache.getSharedInstance().append(getAdapter().workoutForm);
    			this.removeSavedUserWorkoutForm();
    			
    			// The fragment may already be detached at this point, in which case nothing more
    			// is shown.
    			if (this.getMainActivity() == null) {
    				return;
    			}
    			
    	        this.getMainActivity().getDialogModule().makeDialog(getString(R.string.alert_offline_message),
    	        													getString(R.string.alert_ok),
    	        													new DialogInterface.OnClickListener() {
    	            													@Override
    	            													public void onClick(DialogInterface dialog, int which) {
    	            														if (LogWorkoutFragment.this.getMainActivity() == null) {
    	            															return;
    	            														}
    	            														
    	            														// Clears this fragment's child back stack and then
    	            														// leaves the screen through the activity's back
    	            														// handling.
    	            														LogWorkoutFragment.this.getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                                            LogWorkoutFragment.this.getMainActivity().onBackPressed();
    	            													}
    	        													});
    	        
    	        return;
    		}

    		// Stops the header view before the request goes out.
    		logWorkoutHeaderView.stop();
    		
    		// The request JSON is built from a deep copy made through Java serialization, so
    		// building it does not touch the form the list still shows.
    		UserWorkoutFormObject sendForm = SerializationUtils.clone(this.getAdapter().workoutForm);
    		JSONObject params = sendForm.getSubmissionJson();
			Log.i(TAG, "params: " + params);
    		
    		// An id greater than 0 updates that workout, and anything else creates a new one. A
    		// dated copy of a user workout has id 0, so it is created as a new workout.
    		if (this.getAdapter() != null && this.getAdapter().workoutForm != null && this.getAdapter().workoutForm.getUserWorkoutId() > 0) {
    			this.updateWorkoutWithId(this.getAdapter().workoutForm.getUserWorkoutId(), params);
    		}
    		else {
    			this.createWorkoutWithParams(params);
    		}
    	}
	}
	
	/*
     * Data source
     * */
	
    protected void initDataSource() {
        // A plan id wins over a user workout id, which wins over a passed-in form. When none of
        // them is set, no adapter is made and adapter keeps its value.
        if (this.planWorkoutId != null) {
        	adapter = new LogWorkoutDataSource(listView.getContext(), this, this, this.userId, this.date, this.planWorkoutId, ObjectType.PLAN_WORKOUT);
        	listView.setAdapter(adapter);
        } else if (this.userWorkoutId != null) {
        	adapter = new LogWorkoutDataSource(listView.getContext(), this, this, this.userId, this.date, this.userWorkoutId, ObjectType.USER_WORKOUT);
        	listView.setAdapter(adapter);
        } else if (this.workoutForm != null) {
        	adapter = new LogWorkoutDataSource(listView.getContext(), this, this, this.workoutForm);
        	listView.setAdapter(adapter);
        }
    }
	
	/*
     * API
     * */
	
	protected void createWorkoutWithParams(JSONObject params){
		// The dialog shows now and is dismissed in the always callback, whatever the outcome.
		mDialog.show();
	
		UserWorkout.create(params)
			.done(new DoneCallback() {
				@Override
				public void onDone(Object result) {
					// The cached copy is erased before the attachment check, so it is cleared even
					// when the fragment is gone by the time the response arrives.
					LogWorkoutFragment.this.removeSavedUserWorkoutForm();
					
					if (LogWorkoutFragment.this.getMainActivity() == null) {
        				return;
        			}
					
			    	Api.ApiResponse response = (Api.ApiResponse) result;
			        UserWorkout workout = (UserWorkout)response.getResult();
			        
			    	Bundle args = new Bundle();
					args.putLong("userWorkoutId", workout.getUserWorkoutId());
					// Moves to UserWorkoutFragment through clearStackAndReplaceFragment, using the
					// id of the workout returned by the server.
					LogWorkoutFragment.this.clearStackAndReplaceFragment(UserWorkoutFragment.class, args, false, LogWorkoutFragment.this.getString(R.string.tag_workout_details));
				}
			})
			.fail(new FailCallback() {
				@Override
				public void onFail(Object result) {
					// On failure the error is logged and the cached form is left in place, so the
					// user's entries remain available.
					Log.e(TAG, "" + result);
					
					if (LogWorkoutFragment.this.getMainActivity() == null) {
						return;
					}
					
					LogWorkoutFragment.this.getMainActivity().getDialogModule().makeDialog(getString(R.string.logging_workout_failed),
                                                                               getString(R.string.logging_workout_failed_title),
                                                                               null);
				}
			})
			.always(new AlwaysCallback() {
				@Override
				public void onAlways(Promise.State state, Object resolved, Object rejected) {
					mDialog.dismiss();
				}
			});
	}
	
	/**
	 * Follows the same flow as createWorkoutWithParams, but sends the request for the existing
	 * workout id and uses the update failure texts.
	 */
	protected void updateWorkoutWithId(Long userWorkoutId, JSONObject params){
		mDialog.show();
		
		UserWorkout.update(userWorkoutId, params)
			.done(new DoneCallback() {
				@Override
				public void onDone(Object result) {
					LogWorkoutFragment.this.removeSavedUserWorkoutForm();
					
					if (LogWorkoutFragment.this.getMainActivity() == null) {
        				return;
        			}
					
			    	Api.ApiResponse response = (Api.ApiResponse) result;
			        UserWorkout workout = (UserWorkout)response.getResult();
			        
					Bundle args = new Bundle();
					args.putLong("userWorkoutId", workout.getUserWorkoutId());
					LogWorkoutFragment.this.clearStackAndReplaceFragment(UserWorkoutFragment.class, args, false, LogWorkoutFragment.this.getString(R.string.tag_workout_details));
				}
			})
			.fail(new FailCallback() {
				@Override
				public void onFail(Object result) {
					Log.e(TAG, "" + result);
					
					if (LogWorkoutFragment.this.getMainActivity() == null) {
						return;
					}
					
					LogWorkoutFragment.this.getMainActivity().getDialogModule().makeDialog(LogWorkoutFragment.this.getString(R.string.updating_workout_failed),
                                                                                           getString(R.string.update_failure_title),
                                                                                           null);
				}
			})
			.always(new AlwaysCallback() {
				@Override
				public void onAlways(Promise.State state, Object resolved, Object rejected) {
					mDialog.dismiss();
				}
			});
	}
	
	/*
	 * Other
	 * */
	private LogWorkoutDataSource getAdapter(){
    	// In this class, adapter is only ever assigned LogWorkoutDataSource instances, all of them
    	// in initDataSource.
    	return (LogWorkoutDataSource)adapter;
    }
	
	public void saveUserWorkoutForm(UserWorkoutFormObject workoutForm) {
		// Writes go to the shared cache instance that loadSavedUserWorkoutForm reads and
		// removeSavedUserWorkoutForm erases.
		InProgressWorkoutFormCache.getSharedInstance().setData(workoutForm);
	}
	
	protected void removeSavedUserWorkoutForm() {
		InProgressWorkoutFormCache.getSharedInstance().erase();
	}
	
	protected UserWorkoutFormObject loadSavedUserWorkoutForm() {
		// A non-null result means an unfinished workout exists; both onViewCreated and
		// onBackPressed branch on it.
		return InProgressWorkoutFormCache.getSharedInstance().getData();
	}
	
	
	
	/*
	 * ScreenDataSourceAdapter
	 */
	
	private class LogWorkoutDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
		
		/**
		 * One flag per request kind. Each is a distinct power of two (1, 2, 4, 8, 16, 32), so any
		 * combination of them fits in one int without overlap.
		 */
		private static final int REQUEST_USER = 1;
		private static final int REQUEST_PLAN_WORKOUT = 2;
		private static final int REQUEST_USER_WORKOUT = 4;
		private static final int REQUEST_USER_WORKOUT_BLOCK_EXERCISES = 8;
		private static final int REQUEST_EXERCISES = 16;
		private static final int REQUEST_FAVORITES = 32;
		
		/**
		 * Which of planWorkoutId, userWorkoutId or a passed-in workoutForm is set decides the
		 * loading path in processUserResponse and processExercisesResponse.
		 */
		private Long planWorkoutId;
		private Long userWorkoutId;
		private Long userId;
		private UserWorkoutFormObject workoutForm;
		private DateTime date;
		
		private PlanWorkout planWorkout;
		private UserWorkout userWorkout;
		/**
		 * Holds the latest logged entry for each exercise id. It is filled by the history requests
		 * and extended by addExercises.
		 */
		private Map<Long, UserWorkoutBlockExercise> exerciseHistory;
		private Map<Long, Exercise> exercises;
		private Map<Long, Favorite> favorites;
		private User user;
	
		
		/**
		 * Stores the id under the field that objectType names. requestData is then posted 10 ms
		 * later on a Handler bound to the constructing thread, so it runs only after
		 * initDataSource has set this adapter on the list.
		 */
		public LogWorkoutDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long userId, DateTime date, Long workoutId, ObjectType objectType) {
			super(context, delegate, selectionDelegate);
			
			this.userId = userId;
			this.date = date;
			// The map starts empty so that lookups made before loading finishes return null.
			this.exercises = new HashMap<>();
			
			if (objectType == ObjectType.PLAN_WORKOUT) {
				this.planWorkoutId = workoutId;
				
				Runnable requestPlanWorkoutRunnable = new Runnable() {
					@Override
					public void run() {
						requestData();
					}
				};
				
				Handler handler = new Handler();
				handler.postDelayed(requestPlanWorkoutRunnable, 10);
				
			} else if (objectType == ObjectType.USER_WORKOUT) {
				this.userWorkoutId = workoutId;
				
				Runnable requestUserWorkoutRunnable = new Runnable() {
					@Override
					public void run() {
						requestData();
					}
				};
				
				Handler handler = new Handler();
				handler.postDelayed(requestUserWorkoutRunnable, 10);
			}
		}
		
		public LogWorkoutDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, UserWorkoutFormObject workoutForm) {
			super(context, delegate, selectionDelegate);
			
			// planWorkout and userWorkout stay null on this path, so processExercisesResponse only
			// fills the exercises of this form.
			this.userId = workoutForm.getUserId();
			this.workoutForm = workoutForm;
			this.exercises = new HashMap<>();
			
			Runnable requestUserRunnable = new Runnable() {
				@Override
				public void run() {
					requestData();
				}
			};
			
			android.os.Handler handler = new android.os.Handler();
			handler.postDelayed(requestUserRunnable, 10);
		}

		public Map<Long, Exercise> getExercises() {
			return exercises;
		}

		public Map<Long, Favorite> getFavorites() {
			return favorites;
		}
		
		/*
		 * Request data
		 */

		@Override
		public void requestData() {
			// The user and favorites requests run side by side; the rest of the chain starts from
			// processUserResponse.
			requestUser();
			requestFavorites();
		}
		
		private void requestUser() {
			// A request that is already in flight is not started again. Otherwise its loaded and
			// failed flags are reset before the call, and every request method here repeats this
			// pattern.
			if (isLoading(REQUEST_USER)) {
				return;
			}
			
			setLoading(REQUEST_USER);
			clearLoaded(REQUEST_USER);
			clearFailed(REQUEST_USER);

			notifyDelegateRequestStarted("user");
			
			User.show(this.userId, null, Api.HTTPCachePolicy.XOR)
				.done(new DoneCallback() {
					@Override
					public void onDone(Object result) {
						// The loaded flag is set before processing, because processing may start
						// the next requests in the chain.
						setLoaded(REQUEST_USER);
						Api.ApiResponse response = (Api.ApiResponse) result;
						processUserResponse((User)response.getResult());
						notifyDelegateDataUpdated("user");
					}
				})
				.fail(new FailCallback() {
					@Override
					public void onFail(Object result) {
						setFailed(REQUEST_USER);
					}
				})
				.always(new AlwaysCallback() {
					@Override
					public void onAlways(Promise.State state, Object resolved, Object rejected) {
						// Runs after either done or fail, so the loading flag is cleared and the
						// delegate is told the request resolved in both cases.
						clearLoading(REQUEST_USER);
						notifyDelegateRequestResolved("user");
					}
				});
		}
		
		private void requestFavorites() {
			if (isLoading(REQUEST_FAVORITES)) {
				return;
			}
			
			setLoading(REQUEST_FAVORITES);
			clearLoaded(REQUEST_FAVORITES);
			clearFailed(REQUEST_FAVORITES);

			notifyDelegateRequestStarted("favorites");
			
			// Requests all favorites of type exercise in a single call.
			Map<String, Object> params = new HashMap<>();
			final String type = "exercise";
			params.put("type", type);
			params.put("fetch_all", true);
			
			Favorite.index(params, Api.HTTPCachePolicy.PriorityCache)
				.done(new DoneCallback() {
					@Override
					public void onDone(Object result) {
						// The favorites flag is cleared before processing, because the rows are
						// only built when canShowData finds no request loading.
						LogWorkoutDataSource.this.clearLoading(REQUEST_FAVORITES);
						LogWorkoutDataSource.this.setLoaded(REQUEST_FAVORITES);
						
						// process favorites
						Api.ApiResponse response = (Api.ApiResponse) result;
						List<Favorite> r = (List<Favorite>)response.getResult();
						
						processFavoritesResponse(r);
						
						notifyDelegateDataUpdated("favorites");
					}
				})
				.fail(new FailCallback() {
					@Override
					public void onFail(Object result) {
						setFailed(REQUEST_FAVORITES);
					}
				})
				.always(new AlwaysCallback() {
					@Override
					public void onAlways(Promise.State state, Object resolved, Object rejected) {
						clearLoading(REQUEST_FAVORITES);
						notifyDelegateRequestResolved("favorites");
					}
				});
		}
		
		private void requestPlanWorkout() {
			if (isLoading(REQUEST_PLAN_WORKOUT)) {
				return;
			}
			
			setLoading(REQUEST_PLAN_WORKOUT);
			clearLoaded(REQUEST_PLAN_WORKOUT);
			clearFailed(REQUEST_PLAN_WORKOUT);

			notifyDelegateRequestStarted("planWorkout");
			
			PlanWorkout.show(this.planWorkoutId, null, Api.HTTPCachePolicy.PriorityCache)
				.done(new DoneCallback() {
					@Override
					public void onDone(Object result) {
						LogWorkoutDataSource.this.clearLoading(REQUEST_PLAN_WORKOUT);
						LogWorkoutDataSource.this.setLoaded(REQUEST_PLAN_WORKOUT);
						
						Api.ApiResponse response = (Api.ApiResponse) result;
						PlanWorkout r = (PlanWorkout)response.getResult();
						
						processPlanWorkoutResponse(r);
						
						notifyDelegateDataUpdated("planWorkout");
					}
				})
				.fail(new FailCallback() {
					@Override
					public void onFail(Object result) {
						setFailed(REQUEST_PLAN_WORKOUT);
					}
				})
				.always(new AlwaysCallback() {
					@Override
					public void onAlways(Promise.State state, Object resolved, Object rejected) {
						clearLoading(REQUEST_PLAN_WORKOUT);
						notifyDelegateRequestResolved("planWorkout");
					}
				});
		}
		
		private void requestUserWorkout() {
			if (isLoading(REQUEST_USER_WORKOUT)) {
				return;
			}
			
			setLoading(REQUEST_USER_WORKOUT);
			clearLoaded(REQUEST_USER_WORKOUT);
			clearFailed(REQUEST_USER_WORKOUT);

			notifyDelegateRequestStarted("userWorkout");
			
			final Map<String, Object> params = new HashMap<>();
			params.put("all_fields", true);
			
			UserWorkout.show(this.userWorkoutId, params, Api.HTTPCachePolicy.PriorityCache)
				.done(new DoneCallback() {
					@Override
					public void onDone(Object result) {
						LogWorkoutDataSource.this.clearLoading(REQUEST_USER_WORKOUT);
						LogWorkoutDataSource.this.setLoaded(REQUEST_USER_WORKOUT);
						
						Api.ApiResponse response = (Api.ApiResponse) result;
						UserWorkout r = (UserWorkout)response.getResult();
						
						processUserWorkoutResponse(r);
						
						notifyDelegateDataUpdated("userWorkout");
					}
				})
				.fail(new FailCallback() {
					@Override
					public void onFail(Object result) {
						setFailed(REQUEST_USER_WORKOUT);
					}
				})
				.always(new AlwaysCallback() {
					@Override
					public void onAlways(Promise.State state, Object resolved, Object rejected) {
						clearLoading(REQUEST_USER_WORKOUT);
						notifyDelegateRequestResolved("userWorkout");
					}
				});
		}

		/**
		 * Fetches the history for each given exercise id, then passes the same ids on to
		 * requestExercises.
		 */
		private void requestUserWorkoutBlockExercises(final List<Long> exerciseIds) {
			if (isLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES)) {
				return;
			}
			
			// With no ids, the network is skipped and processing continues with no history, so the
			// chain still reaches requestExercises.
			if (exerciseIds.size() < 1) {
				this.processUserWorkoutBlockExercisesResponse(exerciseIds, null);
				return;
			}
			
			List<Promise> promises = new ArrayList<>();

			for (final Long id : exerciseIds) {
				// One request per exercise, with page size 1 and sorted by workout date
				// descending, so each returns at most that exercise's latest logged entry.
				final Map<String, Object> params = new HashMap<String, Object>(){{
					put("exercise_id", id);
					put("per", 1);
					put("q[s]", "workout_workout_date desc");
				}};
				
				promises.add(UserWorkoutBlockExercise.index(this.userId, params, Api.HTTPCachePolicy.XOR));
			}
			
			// The flags are set only after the early returns, so an empty id list never marks this
			// request as loading.
			setLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
			clearLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
			clearFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

			notifyDelegateRequestStarted("userWorkoutBlockExercises");
			
			DeferredManager dm = new DefaultDeferredManager();
			
			// when() joins all the requests. done receives every result, and the joined promise
			// fails as soon as any single request fails.
			dm.when(promises.toArray(new Promise[promises.size()]))
				.done(new DoneCallback<MultipleResults>() {
			        @Override
			        public void onDone(MultipleResults results) {
						List<UserWorkoutBlockExercise> resultsList = new ArrayList<>();
						
						for (OneResult item : results) {
							Api.ApiResponse response = (Api.ApiResponse) item.getResult();
							List<UserWorkoutBlockExercise> list = (List<UserWorkoutBlockExercise>) response.getResult();
							resultsList.addAll(list);
						}
						
						LogWorkoutDataSource.this.clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
						LogWorkoutDataSource.this.setLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
						
						processUserWorkoutBlockExercisesResponse(exerciseIds, resultsList);
						
						notifyDelegateDataUpdated("userWorkoutBlockExercises");
					}
			    })
				.fail(new FailCallback() {
					@Override
					public void onFail(Object result) {
						setFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
					}
				})
				.always(new AlwaysCallback() {
					@Override
					public void onAlways(Promise.State state, Object resolved, Object rejected) {
						clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
						notifyDelegateRequestResolved("userWorkoutBlockExercises");
					}
				});
		}
		
		/**
		 * Loads each exercise by id in parallel and hands the list to processExercisesResponse,
		 * which builds the form.
		 */
		private void requestExercises(final List<Long> exerciseIds) {
			if (isLoading(REQUEST_EXERCISES)) {
				return;
			}

			// With no ids, the exercise map is emptied and the form is still built, for example
			// for a workout that has no exercises.
			if (exerciseIds.size() < 1) {
				this.processExercisesResponse(null);
				return;
			}
			
			List<Promise> promises = new ArrayList<>();

			for (Long id : exerciseIds) {
				promises.add(Exercise.show(id, null, Api.HTTPCachePolicy.XOR));
			}
			
			setLoading(REQUEST_EXERCISES);
			clearLoaded(REQUEST_EXERCISES);
			clearFailed(REQUEST_EXERCISES);

			notifyDelegateRequestStarted("exercises");
			
			DeferredManager dm = new DefaultDeferredManager();
			
			dm.when(promises.toArray(new Promise[promises.size()]))
				.done(new DoneCallback<MultipleResults>() {
			        @Override
			        public void onDone(MultipleResults results) {
			        	try{
							List<Exercise> resultsList = new ArrayList<>();
							
							for (OneResult item : results) {
								Api.ApiResponse response = (Api.ApiResponse) item.getResult();
								Exercise exercise = (Exercise) response.getResult();
								resultsList.add(exercise);
							}
							
							LogWorkoutDataSource.this.clearLoading(REQUEST_EXERCISES);
							LogWorkoutDataSource.this.setLoaded(REQUEST_EXERCISES);
							
							processExercisesResponse(resultsList);
							
							notifyDelegateDataUpdated("exercises");
			        	}
			        	catch(Exception e){
			        		// An exception while unpacking is logged and reported to Crashlytics.
			        		// The always callback still clears the flag and resolves the request.
			        		final String trace = Log.getStackTraceString(e);
			    	    	
			    	    	Log.e("ScreenDataSourceAdapter", e.getMessage());
			    	    	Log.e("ScreenDataSourceAdapter", trace);
			    	    	Crashlytics.log(e.getMessage() + "");
			    	    	Crashlytics.log(trace);
			    	    	Crashlytics.logException(new Error("ScreenDataSourceAdapter"));
			        	}
					}
			    })
				.fail(new FailCallback() {
					@Override
					public void onFail(Object result) {
						setFailed(REQUEST_EXERCISES);
					}
				})
				.always(new AlwaysCallback() {
					@Override
					public void onAlways(Promise.State state, Object resolved, Object rejected) {
						clearLoading(REQUEST_EXERCISES);
						notifyDelegateRequestResolved("exercises");
					}
				});
		}
		
		/*
		 * Process response
		 */
		
		private void processUserResponse(User aUser) {
			this.user = aUser;
			
			// Once the user is known, the next step depends on the source: the plan workout, the
			// user workout, or the history of a passed-in form's exercises.
			if (this.planWorkoutId != null) {	
                this.requestPlanWorkout();
			} else if (this.userWorkoutId != null) {
				this.requestUserWorkout();
			}
			
			if (this.workoutForm != null) {
				this.requestUserWorkoutBlockExercises(this.workoutForm.allExerciseIds());
			}
		}
		
		private void processFavoritesResponse(List<Favorite> results) {
			// Keyed by getFavoriteableId(); a later entry with the same id replaces an earlier
			// one.
			favorites = new HashMap<>();
			
			for (Favorite fav : results) {
				favorites.put(fav.getFavoriteableId(), fav);
			}

			this.generateViewModel();
		}
		
		private void processPlanWorkoutResponse(PlanWorkout aPlanWorkout) {
			planWorkout = aPlanWorkout;
			// The next step fetches the history for every exercise in the plan.
			this.requestUserWorkoutBlockExercises(planWorkout.allExerciseIds());
		}
		
		private void processUserWorkoutResponse(UserWorkout aUserWorkout) {
			userWorkout = aUserWorkout;
			this.requestUserWorkoutBlockExercises(userWorkout.allExerciseIds());
		}
		
		private void processUserWorkoutBlockExercisesResponse(List<Long> exerciseIds, List<UserWorkoutBlockExercise> results) {
			// The map is rebuilt keyed by exercise id. A null results list, as in the empty-id
			// case, leaves it empty.
			this.exerciseHistory = new HashMap<>();

			if (results != null) {
				for (UserWorkoutBlockExercise exercise : results) {
					this.exerciseHistory.put(exercise.getExerciseId(), exercise);
				}
			}

			// The exercises are requested for the same id list.
			this.requestExercises(exerciseIds);
		}
		
		private void processExercisesResponse(List<Exercise> results) {
			this.exercises = new HashMap<>();
			
			if (results != null) {
				for (Exercise exercise : results) {
					this.exercises.put(exercise.getExerciseId(), exercise);
				}
			}
			
			// The form source follows this order. A plan workout is used first. A user workout
			// with a date becomes a new unsaved copy: id 0, not a favorite, and dated on that day.
			// A user workout without a date keeps its id and is later updated. Otherwise the
			// passed-in form only has its exercises filled.
			if (this.planWorkout != null) {
				this.workoutForm = new UserWorkoutFormObject(this.planWorkout, results, this.exerciseHistory, this.userId, this.date);
			} else if (this.userWorkout != null && this.date != null) {
				this.workoutForm = new UserWorkoutFormObject(this.userWorkout, results, this.exerciseHistory);
				this.workoutForm.setUserWorkoutId(0l);
				this.workoutForm.setFavorite(false);
				
				this.workoutForm.populateWorkoutDateFromLocalDate(this.date);
				this.workoutForm.populateLoggedAtFromLocalDate(this.date);

			} else if (this.userWorkout != null) {
				this.workoutForm = new UserWorkoutFormObject(this.userWorkout, results, this.exerciseHistory);
			} else if (this.workoutForm != null) {
				this.workoutForm.fillExercises(this.exercises);
			}				
			
			this.generateViewModel();
		}
		
		@Override
		protected void generateViewModelDebounced() {
			// Rows are built only once the user, the form and the favorites are all present and
			// nothing is loading.
			if (!this.canShowData()) {
				return;
			}

        	sections = new ArrayList<>();

            // One section per block, with one row per exercise. A row's itemId, for example "2:0"
            // for the first exercise of the third block, is the value that the tap (log) and swipe
            // (delete) actions send back to selected.
            for (int blockIndex = 0; blockIndex < this.workoutForm.getBlocks().size(); blockIndex++) {

            	final UserWorkoutBlockForm blockForm = this.workoutForm.getBlocks().get(blockIndex);

                List<Map<String, Object>> rows = new ArrayList<>();
                sections.add(new HashMap<String, Object>() {{
                    put("rows", rows);
                }});
                
                for (int exerciseIndex = 0; exerciseIndex < blockForm.getExercises().size(); exerciseIndex++) {
                	final UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);
                	
                	// The lookup returns null when the exercise is not in the map, and the row
                	// then carries null.
                	final Exercise exercise = this.exercises.get(exerciseForm.getExerciseId());
                	
                	final String itemId = blockIndex + ":" + exerciseIndex;
                	
                	rows.add(new HashMap<String, Object>() {
    					{
    						put("type", LogWorkoutBlockExerciseCellView.class);
    						put("blockForm", blockForm);
    						put("exerciseForm", exerciseForm);
    						put("exercise", exercise);
    						put("workoutHasSpecialBlocks", LogWorkoutDataSource.this.workoutForm.getHasSpecialBlocks());
    						
    						put("tap", new HashMap<String, Object>() {
    							{
    								put("action", "log");
    								put("type", "exercise");
    								put("value", itemId);
    							}
    						});
    						
    						put("swipe", new HashMap<String, Object>() {
    							{
    								put("action", "delete");
    								put("type", "exercise");
    								put("value", itemId);
    							}
    						});
    					}
    				});
                }
            }
            
            // A plan description that is not empty becomes one extra section after all the blocks.
            if (this.planWorkout != null) {
            	if (StringUtils.stringNotNullOrEmpty(this.planWorkout.getWorkoutDescription())) {
            		List<Map<String, Object>> rows = new ArrayList<>();
            		
            		sections.add(new HashMap<String, Object>() {{
                        put("rows", rows);
                    }});
            		
            		rows.add(new HashMap<String, Object>() {
    					{
    						put("type", PlanWorkoutDescriptionCellView.class);
    						put("workout", LogWorkoutDataSource.this.planWorkout);
    					}
    				});
            	}
            }
            
            this.notifyDataSetChanged();
        }
		
		/*
		 * Data Source
		 */
		
		@Override
		public Boolean canShowData() {
			// The loading state comes from the base class's isLoading() called without a flag.
			return (this.user != null
					&& this.workoutForm != null
					&& this.favorites != null
					&& !this.isLoading());
		}
		
		/*
		 * Modify workout
		 */
		
		private Integer replaceExerciseIndex(Integer blockIndex, Integer exerciseIndex, Long newExerciseId) {
			// Looks for newExerciseId among the exercise's alternates, comparing int values. The
			// matching alternate becomes a new exercise form that keeps the alternates list and
			// plan notes and is placed at the same index. Returns the alternate's position, or -1
			// with nothing changed when no alternate matches.
			UserWorkoutBlockForm blockForm = this.workoutForm.getBlocks().get(blockIndex);
			UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);
			
			for (int i = 0; i < exerciseForm.getAllAlternateExercises().size(); i++) {
				AltExercise alt = exerciseForm.getAllAlternateExercises().get(i);
				
				if (alt.getExerciseId().intValue() == newExerciseId.intValue()) {
					
					Exercise newExercise = this.exercises.get(newExerciseId);
					UserWorkoutBlockExerciseForm updatedExerciseForm = new UserWorkoutBlockExerciseForm(alt, newExercise, this.exerciseHistory);
					
					updatedExerciseForm.setAllAlternateExercises(exerciseForm.getAllAlternateExercises());
					updatedExerciseForm.setPlanWorkoutExerciseNotes(exerciseForm.getPlanWorkoutExerciseNotes());
					blockForm.getExercises().set(exerciseIndex, updatedExerciseForm);
					
					this.generateViewModel();
					
					return i;
				}
			}
			
			return -1;
		}

		public Promise addExercises(List<String> exerciseIds) {
			// For an empty list, returns a promise that a Handler resolves with null 100 ms later,
			// so the caller's done callback still runs.
			if (exerciseIds.size() < 1) {
				final Deferred dfd = new DeferredObject<>();
				final Promise promise = dfd.promise();
				
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						dfd.resolve(null);
					}
				}, 100);
				
				return promise;
			}
			
			List<Promise> promises = new ArrayList<>();
	
			// Two requests per id: the exercise itself and its latest history entry. For example,
			// ids "7" and "9" make four promises.
			for (final String item : exerciseIds) {
				promises.add(Exercise.show(Long.valueOf(item), null, Api.HTTPCachePolicy.XOR));
				
				final Map<String, Object> params_h = new HashMap<String, Object>(){
					{
						put("exercise_id", item);
						put("per", 1);
						put("q[s]", "workout_workout_date desc");
					}
				};
				
				promises.add(UserWorkoutBlockExercise.index(this.userId, params_h, Api.HTTPCachePolicy.XOR));
			}
			
			DeferredManager dm = new DefaultDeferredManager();
			
			Promise promise = dm.when(promises.toArray(new Promise[promises.size()]))
								.then(new DoneCallback<MultipleResults>() {
						        	@Override
						        	public void onDone(MultipleResults results) {
						        		// Results are told apart by type. An Exercise goes into
						        		// the exercise map, and a non-empty list gives its first
						        		// entry to the history map.
						        		for (OneResult result : results) {
											Api.ApiResponse response = (Api.ApiResponse) result.getResult();
											
											if (response.getResult() instanceof Exercise) {
												Exercise r = (Exercise) response.getResult();
												exercises.put(r.getExerciseId(), r);
											}
											
											if (response.getResult() instanceof List) {
												if (((List<UserWorkoutBlockExercise>) response.getResult()).size() > 0) {
													UserWorkoutBlockExercise e = ((List<UserWorkoutBlockExercise>) response.getResult()).get(0);
													exerciseHistory.put(e.getExerciseId(), e);
												}
											}
										}
						        		
						        		List<Exercise> exercises_array = new ArrayList<>();
										
										// Exercises are passed to the form in the order the ids
										// were given, read back from the map.
										for (String item : exerciseIds) {
											Long idl = Long.valueOf(item);
											exercises_array.add(exercises.get(idl));
										}

										workoutForm.addExercises(exercises_array, exerciseHistory);
										generateViewModel();
						        	}
						        });
			
			return promise;
		}
		
		public void removeExercise(Integer blockIndex, Integer exerciseIndex) {
			UserWorkoutBlockForm blockForm = this.workoutForm.getBlocks().get(blockIndex);
			// Calling intValue() selects List.remove(int), which removes by position; passing the
			// Integer itself would call remove(Object).
			blockForm.getExercises().remove(exerciseIndex.intValue());
			
			// A block left empty is removed as well, which shifts the later blocks' indices down.
			// The rows are rebuilt right away so that their "block:exercise" values match again.
			if (blockForm.getExercises().size() < 1) {
				this.workoutForm.getBlocks().remove(blockForm);
			}
			
			generateViewModelDebounced();
		}
	}
}
