/*
 * Shows one logged workout as a sectioned list and lets the user edit it, add notes, favorite it
 * and change its gym, buddies or mood. The fragment wraps a private data source with summary and
 * stats headers and an action footer. The data source first fetches the workout and the workout
 * favorites. Once the workout arrives, it fetches the workout's exercises, each exercise's latest
 * logged entry and the workout's owner. List sections are built only after all five results are
 * present, and the fragment fills its headers, toolbar and owner view only then. Edits go into the
 * data source's in-memory workout and are written back by saveWorkout, whose server result
 * replaces the workout and rebuilds the list.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsBlockExerciseHeaderView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsBlockExerciseSetCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsBlockExerciseSummaryCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsNotesCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutSummaryView;
import com.jallafen.android.common.views.workouts.WorkoutDetailsFooterView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NetworkUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Receives footer taps through WorkoutDetailsFooterView.Responder and is passed to the data source
 * as both its screen delegate and its selection delegate; the toggle action that section headers
 * carry is handled in selected.
 */
public class UserWorkoutFragment extends ContentFragment implements
		WorkoutDetailsFooterView.Responder {
	/**
	 * Also used as the screen name pushed to Tag Manager and as the Crashlytics log entry in
	 * onResume.
	 */
	private static final String TAG = "UserWorkoutDetailsFrag";

	/**
	 * Id of the workout to show, taken from the fragment arguments; it is used for the favorite
	 * calls, the edit screen and the data source.
	 */
	@PIArg
	private Long userWorkoutId;
	@PIView
	private StickyListHeadersListView listView;
	@PIView
	private UserMnemonicView userMnemonicView;

	/**
	 * Created in code in onViewCreated and added as list header and footer views, not found
	 * through the view annotation.
	 */
	private UserWorkoutSummaryView summaryView;
	private UserWorkoutStatsView statsView;
	private WorkoutDetailsFooterView footerView;

	/**
	 * A single progress dialog reused for every save: saveWorkout shows it and its always callback
	 * dismisses it.
	 */
	private LoadingDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the superclass runs.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);

		// The navigation drawer stays locked for as long as this fragment exists; onDestroy
		// unlocks it.
		getMainActivity().getDrawerLayoutModule().setLocked(true);
		mLayout = R.layout.fragment_workouts;
		mTitle = getString(R.string.workout_details);

    	mDialog = new LoadingDialog(getMainActivity())
        	.setMessage(getString(R.string.alert_updating_workout))
        	.setFinalMessage(getString(R.string.alert_updated_workout));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstance) {
		super.onViewCreated(view, savedInstance);
		emptyTextView.setText("");

		// Both headers and the footer are added before any adapter is set on the list, in the
		// order summary, stats, footer.
		summaryView = new UserWorkoutSummaryView(listView.getContext());
		listView.addHeaderView(summaryView);
	
		statsView = new UserWorkoutStatsView(listView.getContext());
		statsView.setBackgroundResource(android.R.color.white);
		listView.addHeaderView(statsView);
		
		footerView = new WorkoutDetailsFooterView(listView.getContext());
		footerView.setResponder(this);
		listView.addFooterView(footerView);
		
		// When the view is rebuilt while the adapter still holds complete data, the adapter is
		// reattached without a new fetch. Otherwise a new data source starts loading, and
		// updateMainUi returns early until it can show data.
		if (adapter != null && adapter.canShowData()) {
			listView.setAdapter(adapter);
			updateMainUi();
		} else {
			initDataSource();
			updateMainUi();
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		showBackCaret();
		
		// Pushes a screenView event named by TAG on every resume and writes the same tag to the
		// Crashlytics log.
		TagManager tm = TagManager.getInstance(getContext());
		DataLayer dl = tm.getDataLayer();
		dl.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
		Crashlytics.log(TAG);
	}

	@Override
	public void onDestroy() {
		// Releases the drawer lock taken in onCreate.
		getMainActivity().getDrawerLayoutModule().setLocked(false);
		super.onDestroy();
	}

	@Override
	public void actionBarForFragment(boolean blnIsRootFragment) {
		super.actionBarForFragment(blnIsRootFragment);
		// Root fragments keep the superclass action bar; other fragments get a back caret and a
		// hidden bottom bar.
		if (blnIsRootFragment)
			return;
		showBackCaret();
		getMainActivity().hideBottomBar();
	}

	// OptionsMenu

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Share is turned on before the superclass builds its part of the menu. While the drawer
		// is open, none of this screen's items are added.
		setShowShare(true);
		super.onCreateOptionsMenu(menu, menuInflater);
		if (getMainActivity().isDrawerOpen())
			return;

		menu.add(
				0,
				R.id.edit,
				0,
				getString(R.string.edit))
				.setIcon(
						R.drawable.ic_wrench)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(
				0,
				R.id.notes,
				0,
				getString(R.string.log_notes))
				.setIcon(
						R.drawable.ic_notes)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// The star reflects whether favorites holds an entry for this workout id: its mask is
		// tinted with the on color and labeled unfavorite, or tinted with the foreground color and
		// labeled favorite.
		final Drawable favoriteIcon = getResources().getDrawable(
				R.drawable.favorite_mask);
		String imgLabel;

		// Any entry counts, including the empty placeholder that onMenuItemClickStar puts in
		// before the server replies.
		if (getAdapter() != null && adapter.canShowData()
				&& getAdapter().favorites.get(userWorkoutId) != null) {
			imgLabel = getString(R.string.unfavorite);
			favoriteIcon.setColorFilter(getResources().getColor(
					R.color.star_rating_on_color), PorterDuff.Mode.SRC_ATOP);
		} else {
			imgLabel = getString(R.string.favorite);
			favoriteIcon.setColorFilter(getResources().getColor(
					R.color.main_foreground_color), PorterDuff.Mode.SRC_ATOP);
		}
		menu.add(0, R.id.star, 0, imgLabel)
				.setIcon(favoriteIcon)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Dim the edit, notes and favorite items until the data is loaded
		if (adapter == null || !adapter.canShowData()) {
			// Items are chosen by position, so indices 1, 2 and 3 match edit, notes and favorite
			// only while exactly one item comes before edit. An alpha of 126 is about half of the
			// 255 maximum.
			menu.getItem(1).setEnabled(false);
			menu.getItem(1).getIcon().setAlpha(126);
			menu.getItem(2).setEnabled(false);
			menu.getItem(2).getIcon().setAlpha(126);
			menu.getItem(3).setEnabled(false);
			menu.getItem(3).getIcon().setAlpha(126);
		}

		PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
	}

	@PIMenuMethod
	private void onMenuItemClickEdit(MenuItem m) {
		// Opens the log screen for this workout under its owner's id. adapter.user is read without
		// a check, because the item stays disabled until canShowData is true.
		Bundle args = new Bundle();
		args.putLong("userId", getAdapter().user.getUserId());
		args.putLong("userWorkoutId", userWorkoutId);
		replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
	}

	@PIMenuMethod
	private void onMenuItemClickNotes() {
		// Passes the loaded workout object itself to the notes screen, with the workout flag set.
		Bundle args = new Bundle();
		args.putBoolean("workout", true);
		args.putSerializable("userWorkout", getAdapter().getUserWorkout());
		replaceFragment(NotesFragment.class, args, true,
				getString(R.string.tag_notes));
	}

	@PIMethod
	private void onMenuItemClickStar() {
		// Updates favorites at once and then reconciles with the server. The menu is redrawn from
		// the map, so the star follows whatever the map holds at each step.
		Favorite favorite = null;
		if (getAdapter() != null && getAdapter().canShowData()) 
			favorite = getAdapter().favorites.get(userWorkoutId);

		if (favorite != null) {
			// Remove
			getAdapter().favorites.remove(userWorkoutId);
			// Removal: the entry is dropped before the delete is sent, and it is put back and the
			// menu redrawn if the delete fails.
			final Favorite removedFavorite = favorite;
			Favorite.delete(favorite.getFavoriteId())
			.fail(new FailCallback() {
				@Override
				public void onFail(Object result) {
					getAdapter().favorites.put(userWorkoutId, removedFavorite);
					updateToolbarUi();
				}
			});
		} else {
			// Add
			getAdapter().favorites.put(userWorkoutId, new Favorite());

			// Adding: an empty Favorite marks the workout as favorited until the create call
			// returns. The entry is removed again if the call fails.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("favorite_type", "workout");
			params.put("favorite_id", userWorkoutId);
			Favorite.create(params)
			.done(new DoneCallback() {
				@Override
				public void onDone(Object result) {
					Api.ApiResponse response = (Api.ApiResponse) result;
					// Swaps the placeholder for the server's record, so a later unfavorite sends a
					// real favorite id.
					getAdapter().favorites.put(userWorkoutId, (Favorite) response.getResult());
				}
			})
			.fail(new FailCallback() {
				@Override
				public void onFail(Object result) {
					getAdapter().favorites.remove(userWorkoutId);
					updateToolbarUi();
				}
			});
		}
		// Runs before either request settles, so the star flips right away.
		updateToolbarUi();
	}

	// Responder

	@Override
	public void onTagGym() {
		// Each responder action does nothing unless the logged-in and network check passes. It
		// then opens a picker seeded with the workout's current gym, buddies or mood.
		if (!canPerformActionWithLoggedInAndNetwork()) return;
		
		Bundle args = new Bundle();
		args.putSerializable("gym", getAdapter().getUserWorkout().getGym());
		replaceFragment(SelectGymFragment.class, args, true, getString(R.string.tag_select_gym));
	}

	@Override
	public void onTagUsers() {
		if (!canPerformActionWithLoggedInAndNetwork()) return;
		
		Bundle args = new Bundle();
		args.putSerializable("users", getAdapter().getUserWorkout().getBuddys());
		replaceFragment(TagUsersFragment.class, args, true, getString(R.string.tag_tag_users));
	}

	@Override
	public void onMood() {
		if (!canPerformActionWithLoggedInAndNetwork()) return;
		
		Bundle args = new Bundle();
		args.putSerializable("mood", getAdapter().getUserWorkout().getMood());
		replaceFragment(SelectMoodFragment.class, args, true, getString(R.string.tag_select_mood));
	}

	// ContentFragment

	@Override
	protected void updateMainUi() {
		// Stops after the superclass update until every result has loaded, so the helpers below
		// run only when the workout and owner are present.
		super.updateMainUi();

		if (adapter == null || !adapter.canShowData()) return;
		
		summaryView.setUserWorkout(getAdapter().getUserWorkout());
		updateToolbarUi();
		updateStatsUi();
		updateFooterUi();
		updateUserUi();
	}
	
	protected void updateToolbarUi() {
		Activity activity = getActivity();
		if (activity == null) return;
		// Invalidating rebuilds the menu through onCreateOptionsMenu, which is how the star and
		// the enabled state of the items follow the data.
		activity.invalidateOptionsMenu();
		
		if (adapter == null || !adapter.canShowData()) return;
		// Share text is the workout name and its link joined by a comma and a space.
		mShareText = getAdapter().getUserWorkout().getName() + ", "
				+ getAdapter().getUserWorkout().getLink();
	}
	
	protected void updateStatsUi() {
		// These guards let the method be called before the view or the data exists.
		if (getAdapter() == null || getAdapter().getUserWorkout() == null) return;
		if (statsView == null) return;
		statsView.setStats(getAdapter().getUserWorkout());
	}
	
	protected void updateFooterUi() {
		if (getAdapter() == null || getAdapter().getUserWorkout() == null) return;
		if (footerView == null) return;
		footerView.setUserWorkout(getAdapter().getUserWorkout());
	}
	
	protected void updateUserUi() {
		// Has no null checks of its own and relies on updateMainUi calling it only after
		// canShowData. A null owner id, or one equal to the signed-in user's id, hides the owner
		// view: owner 42 with signed-in user 42 hides it, and owner 42 with user 7 shows it.
		User user = getAdapter().user;
		Long userId = user.getUserId();
		Boolean currentUser = userId == null
				|| userId.intValue() == User.currentUser().getUserId().intValue();
		userMnemonicView.setVisibility(currentUser ? View.GONE : View.VISIBLE);
		userMnemonicView.setUser(user);
	} 

	@Override
	public void selected(String action, String type, String value) {
		// Header taps carry action toggle, type section and the section index as a string; a value
		// of "3" toggles sections.get(3).
		if (action.equals("toggle") && type.equals("section")) {
			Long sectionId = new Long(value);
			getAdapter().toggleSectionVisibility(sectionId);
		} else {
			super.selected(action, type, value);
		}
	}

	protected void initDataSource() {
		// The fragment serves as both delegates. The data source keeps its own copy of the workout
		// id and begins fetching shortly after construction.
		adapter = new UserWorkoutDetailsDataSource(listView.getContext(), this, this, userWorkoutId);
		listView.setAdapter(adapter);
	}

	public void setTaggedUsers(ArrayList<UserObject> users) {
		// A null list clears every tagged buddy rather than leaving the buddies as they were. Only
		// the ids are copied into the workout before it is saved.
		if (users == null)
			users = new ArrayList<UserObject>();
		ArrayList<Long> userIds = new ArrayList<Long>();
		for (UserObject u : users) {
			userIds.add(new Long(u.getId()));
		}
		getAdapter().getUserWorkout().setBuddys(userIds);
		saveWorkout();
	}

	public void setMood(UserWorkoutObject.Mood mood) {
		// The mood is stored as its enum ordinal, so a mood at ordinal 2 is saved as 2. Null is
		// stored as -1.
		if (mood != null)
			getAdapter().getUserWorkout().setMood(new Long(mood.ordinal()));
		else
			getAdapter().getUserWorkout().setMood(-1L);
		saveWorkout();
	}

	public void setGym(long gymId) {
		getAdapter().getUserWorkout().setGymId(gymId);
		saveWorkout();
	}

	public void setWorkoutNotes(long userWorkoutId, String notes) {
		// Notes are written onto the loaded workout, which is then saved.
		getAdapter().getUserWorkout().setNotes(notes);
		saveWorkout();
	}

	private void saveWorkout() {
		// With no connection nothing is sent, and any change the setters already made stays only
		// in memory.
		if (!NetworkUtils.haveNetworkConnection(getActivity())) {
			showNoNetworkConnection();
			return;
		}
		// The adapter's own done callback swaps in the server's workout and rebuilds the list.
		// This chain then refreshes the footer, shows a dialog on failure and dismisses the
		// progress dialog whatever the outcome.
		mDialog.show();
		getAdapter().saveWorkout()
		.then(new DoneCallback() {
			@Override
			public void onDone(Object result) {
				updateFooterUi();
			}
		})
		.fail(new FailCallback() {
			@Override
			public void onFail(Object result) {
				Log.i(TAG, result+"");
				// The fragment may be detached by the time the request fails, and then no dialog
				// is attempted.
				if (getMainActivity() == null) {
					return;
				}
				getMainActivity().getDialogModule().makeDialog(
						UserWorkoutFragment.this.getString(R.string.updating_workout_failed),
						UserWorkoutFragment.this.getString(R.string.update_failure_title),
						null);
			}
		})
		.always(new AlwaysCallback() {
			@Override
			public void onAlways(Promise.State state, Object result, Object rejection) {
				mDialog.dismiss();
			}
		});
	}

	// ScreenDataSourceAdapter with StickyHeadersAdapter

	private UserWorkoutDetailsDataSource getAdapter() {
		// Casts the inherited adapter field to the data source created in initDataSource.
		return (UserWorkoutDetailsDataSource) adapter;
	}

	/**
	 * Holds the fetched workout, exercises, history, owner and favorites, and turns them into
	 * sections of header and row maps for the sticky-header list.
	 */
	private class UserWorkoutDetailsDataSource extends
			ScreenDataSourceAdapter implements StickyListHeadersAdapter,
			ScreenDataSourceAdapter.SelectionDelegate {

		/**
		 * Each request kind has its own power-of-two id (1, 2, 4, 8, 16), used with the loading,
		 * loaded and failed helpers, so no two kinds share a bit.
		 */
		private static final int REQUEST_USER_WORKOUT = 1;
		private static final int REQUEST_EXERCISES = 2;
		private static final int REQUEST_USER_WORKOUT_BLOCK_EXERCISES = 4;
		private static final int REQUEST_USER = 8;
		private static final int REQUEST_FAVORITES = 16;

		/**
		 * Favorites are keyed by favorited object id, exercises by exercise id, and history by
		 * exercise id, holding the latest logged block exercise. Each map stays null until its
		 * request completes, and canShowData treats non-null as loaded.
		 */
		private Map<Long, Favorite> favorites;
		private Map<Long, Exercise> exercises;
		private Map<Long, UserWorkoutBlockExercise> exerciseHistory;

		/**
		 * Set once in the constructor and used for fetching and for saving.
		 */
		private Long userWorkoutId;
		private UserWorkout userWorkout;
		private User user;

		public UserWorkout getUserWorkout() {
			return userWorkout;
		}

		/**
		 * Called after a save; regenerating makes the list reflect the new workout.
		 */
		public void setUserWorkout(UserWorkout userWorkout) {
			this.userWorkout = userWorkout;
			generateViewModel();
		}

		public UserWorkoutDetailsDataSource(Context context,
				ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate,
				ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, Long userWorkoutId) {
			super(context, delegate, selectionDelegate);
			this.userWorkoutId = userWorkoutId;

			// Posted with a 10 ms delay on the creating thread's looper, so the first fetch starts
			// after the constructor has returned and initDataSource has attached the adapter.
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					requestData();
				}
			};
			new Handler().postDelayed(r, 10);
		}

		@Override
		public void requestData() {
			// Only these two requests start together. The other three need the workout and start
			// from processUserWorkoutResponse.
			requestUserWorkout();
			requestFavorites();
		}

		private void requestUserWorkout() {
			// A second call while this request is in flight is ignored. Otherwise the loaded and
			// failed flags are reset and the delegate is told a request has started.
			if (isLoading(REQUEST_USER_WORKOUT))
				return;
			setLoading(REQUEST_USER_WORKOUT);
			clearLoaded(REQUEST_USER_WORKOUT);
			clearFailed(REQUEST_USER_WORKOUT);
			notifyDelegateRequestStarted("userWorkout");

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("all_fields", true);
			UserWorkout
					.show(userWorkoutId, params,
							Api.HTTPCachePolicy.PriorityCache)
					.done(new DoneCallback() {
						@Override
						public void onDone(Object result) {
							clearLoading(REQUEST_USER_WORKOUT);
							setLoaded(REQUEST_USER_WORKOUT);
							Api.ApiResponse response = (Api.ApiResponse) result;
							processUserWorkoutResponse((UserWorkout) response
									.getResult());
							notifyDelegateDataUpdated("userWorkout");
						}
					}).fail(new FailCallback() {
						@Override
						public void onFail(Object result) {
							setFailed(REQUEST_USER_WORKOUT);
						}
					}).always(new AlwaysCallback() {
						@Override
						public void onAlways(Promise.State state, Object result,
								Object rejection) {
							// clearLoading is repeated here so the flag is also cleared on
							// failure; resolved is reported for both outcomes.
							clearLoading(REQUEST_USER_WORKOUT);
							notifyDelegateRequestResolved("userWorkout");
						}
					});
		}

		private void requestExercises(List<Long> ids) {
			if (isLoading(REQUEST_EXERCISES))
				return;

			// With no exercise ids, no request is sent and an empty map is stored, so canShowData
			// can still become true.
			if (ids.size() < 1) {
				processExercisesResponse(null);
				return;
			}

			// One request is sent per exercise id. The combined promise resolves only after every
			// request resolves, and it is rejected if any request is rejected.
			List<Promise> promises = new ArrayList<Promise>();
			for (Long id : ids)
				promises.add(Exercise.show(id, null,
						Api.HTTPCachePolicy.XOR));

			setLoading(REQUEST_EXERCISES);
			clearLoaded(REQUEST_EXERCISES);
			clearFailed(REQUEST_EXERCISES);
			notifyDelegateRequestStarted("exercises");
			DefaultDeferredManager dm = new DefaultDeferredManager();
			dm.when(
					promises
							.toArray(new Promise[promises.size()]))
					.done(new DoneCallback<MultipleResults>() {
						@Override
						public void onDone(MultipleResults results) {
							List<Exercise> exercises = new ArrayList<Exercise>();
							for (OneResult result : results)
								exercises
										.add((Exercise) ((Api.ApiResponse) result
												.getResult()).getResult());
							clearLoading(REQUEST_EXERCISES);
							setLoaded(REQUEST_EXERCISES);
							processExercisesResponse(exercises);
							notifyDelegateDataUpdated("exercises");
						}
					}).fail(new FailCallback() {
						@Override
						public void onFail(Object result) {
							setFailed(REQUEST_EXERCISES);
						}
					}).always(new AlwaysCallback() {
						@Override
						public void onAlways(Promise.State state, Object result,
								Object rejection) {
							clearLoading(REQUEST_EXERCISES);
							notifyDelegateRequestResolved("exercises");
						}
					});
		}

		private void requestUserWorkoutBlockExercises(List<Long> exerciseIds) {
			if (isLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES))
				return;

			if (exerciseIds.size() < 1) {
				processUserWorkoutBlockExercisesResponse(null);
				return;
			}

			List<Promise> promises = new ArrayList<Promise>();
			
			// Latest logged entry of each exercise
			for (Long exerciseId : exerciseIds) {
				// Each query asks for the owner's logged entries of one exercise, newest workout
				// date first and one per page, so each response holds at most that exercise's
				// latest entry.
				HashMap<String, Object> queryParams = new HashMap<String, Object>() {{
					put("exercise_id", exerciseId);
					put("per", 1);
					put("q[s]", "workout_workout_date desc");
				}};
				promises.add(UserWorkoutBlockExercise.index(userWorkout.getUserId(), queryParams, Api.HTTPCachePolicy.XOR));
			}

			setLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
			clearLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
			clearFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
			notifyDelegateRequestStarted("userWorkoutBlockExercises");
			DefaultDeferredManager dm = new DefaultDeferredManager();
			dm.when(
					promises.toArray(new Promise[promises.size()]))
						.done(new DoneCallback<MultipleResults>() {
							@Override
							public void onDone(MultipleResults results) {
								List<UserWorkoutBlockExercise> allUserWorkoutBlockExercises = new ArrayList<UserWorkoutBlockExercise>();
								for (OneResult result : results) {
									// Each response is a list. The lists are flattened into one,
									// and an exercise with no history adds nothing.
									List<UserWorkoutBlockExercise> userWorkoutBlockExercises = (List<UserWorkoutBlockExercise>) ((Api.ApiResponse) result.getResult()).getResult();
									allUserWorkoutBlockExercises.addAll(userWorkoutBlockExercises);
								}
								clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
								setLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
								processUserWorkoutBlockExercisesResponse(allUserWorkoutBlockExercises);
								notifyDelegateDataUpdated("userWorkoutBlockExercises");
							}
						}).fail(new FailCallback() {
							@Override
							public void onFail(Object result) {
								setFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
							}
						}).always(new AlwaysCallback() {
							@Override
							public void onAlways(Promise.State state, Object result,
									Object rejection) {
								clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
								notifyDelegateRequestResolved("userWorkoutBlockExercises");
							}
						});
		}
		
		/**
		 * Loads the workout's owner, which the owner view, the edit screen arguments and
		 * canShowData all need.
		 */
		private void requestUser() {
			if (isLoading(REQUEST_USER)) return;
			setLoading(REQUEST_USER);
			clearLoaded(REQUEST_USER);
			clearFailed(REQUEST_USER);
			notifyDelegateRequestStarted("user");
			User.show(userWorkout.getUserId(), null, Api.HTTPCachePolicy.XOR)
			.done(new DoneCallback() {
				@Override
				public void onDone(Object result) {
					setLoaded(REQUEST_USER);
					Api.ApiResponse response = (Api.ApiResponse) result;
					processUserResponse((User) response.getResult());
					notifyDelegateDataUpdated("user");
				}
			}).fail(new FailCallback() {
				@Override
				public void onFail(Object result) {
					setFailed(REQUEST_USER);
				}
			}).always(new AlwaysCallback() {
				@Override
				public void onAlways(Promise.State state, Object result, Object rejection) {
					clearLoading(REQUEST_USER);
					notifyDelegateRequestResolved("user");
				}
			});
		}
	
		/**
		 * Fetches every favorite of type workout with fetch_all, not just the one for this id. The
		 * menu looks this workout up in the resulting map.
		 */
		private void requestFavorites() {
			if (isLoading(REQUEST_FAVORITES))
				return;
			setLoading(REQUEST_FAVORITES);
			clearLoaded(REQUEST_FAVORITES);
			clearFailed(REQUEST_FAVORITES);
			notifyDelegateRequestStarted("favorites");

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", "workout");
			params.put("fetch_all", true);
			Favorite.index(params, Api.HTTPCachePolicy.PriorityCache)
					.done(new DoneCallback() {
						@Override
						public void onDone(Object result) {
							clearLoading(REQUEST_FAVORITES);
							setLoaded(REQUEST_FAVORITES);
							Api.ApiResponse response = (Api.ApiResponse) result;
							List<Favorite> favorites = (List<Favorite>) response
									.getResult();
							processFavoritesResponse(favorites);
							notifyDelegateDataUpdated("favorites");
						}
					}).fail(new FailCallback() {
						@Override
						public void onFail(Object result) {
							setFailed(REQUEST_FAVORITES);
						}
					}).always(new AlwaysCallback() {
						@Override
						public void onAlways(Promise.State state, Object result,
								Object rejection) {
							clearLoading(REQUEST_FAVORITES);
							notifyDelegateRequestResolved("favorites");
						}
					});
		}

		private void processUserWorkoutResponse(UserWorkout userWorkout) {
			// The workout is stored first because all three dependent requests read userWorkout.
			this.userWorkout = userWorkout;
			requestExercises(this.userWorkout.allExerciseIds());
			requestUserWorkoutBlockExercises(this.userWorkout.allExerciseIds());
			requestUser();
		}
		
		private void processExercisesResponse(List<Exercise> exercises) {
			// A new map replaces the old one each time. A null list, from the no-ids case, leaves
			// the map empty but non-null.
			this.exercises = new HashMap<Long, Exercise>();
			if (exercises != null) {
				for (Exercise e : exercises)
					this.exercises.put(e.getExerciseId(), e);
			}
			generateViewModel();
		}
		
		private void processUserWorkoutBlockExercisesResponse(List<UserWorkoutBlockExercise> userWorkoutBlockExercises) {
			// Keyed by exercise id; if two entries share an exercise id, the later one in the list
			// wins.
			exerciseHistory = new HashMap<Long, UserWorkoutBlockExercise>();
			if (userWorkoutBlockExercises != null) {
				for (UserWorkoutBlockExercise uwbe : userWorkoutBlockExercises)
					exerciseHistory.put(uwbe.getExerciseId(), uwbe);
			}
			generateViewModel();
		}
		
		private void processUserResponse(User user) {
			this.user = user;
			generateViewModel();
		}
		
		private void processFavoritesResponse(List<Favorite> favorites) {
			// Keyed by getFavoriteableId, which is the key the menu and the star handler look up
			// with userWorkoutId.
			this.favorites = new HashMap<Long, Favorite>();
			for (Favorite f : favorites) {
				this.favorites.put(f.getFavoriteableId(), f);
			}
			generateViewModel();
		}

		@Override
		protected void generateViewModelDebounced() {
			if (!canShowData())
				return;

			sections = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < userWorkout.getBlocks().size(); i++) {
				final UserWorkoutBlock block = userWorkout.getBlocks().get(i);
				for (int j = 0; j < block.getExercises().size(); j++) {
					final UserWorkoutBlockExercise blockExercise = block
							.getExercises().get(j);
					final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
					sections.add(new HashMap<String, Object>() {
						{
							put("header", new HashMap<String, Object>() {
								{
									put("type", UserWorkoutDetailsBlockExerciseHeaderView.class);
									put("expanded", true);
									put("userWorkoutBlock", block);
									put("userWorkoutBlockExercise", blockExercise);
									put("exercise", exercises.get(blockExercise.getExerciseId()));
									put("workoutHasSpecialBlocks", userWorkout.getHasSpecialBlocks());
									put("tap", new HashMap<String, Object>() {{
											put("action", "toggle");
											put("type", "section");
											// The initializer runs before sections.add, so
											// sections.size() here is the index this section will
											// get: the first header carries "0", the second "1".
											put("value", "" + sections.size());
										}
									});
								}
							});
							put("rows", rows);
						}
					});
					for (int k = 0; k < blockExercise.getSets().size(); k++) {
						final UserWorkoutBlockExerciseSet set = blockExercise
								.getSets().get(k);
						// True for every set except the last one of its exercise; with 3 sets that
						// gives true, true, false.
						final Boolean shouldShowSeparator = k < blockExercise
								.getSets().size() - 1;
						rows.add(new HashMap<String, Object>() {
							{
								put("type", UserWorkoutDetailsBlockExerciseSetCellView.class);
								put("userWorkoutBlock", block);
								put("userWorkoutBlockExerciseSet", set);
								put("shouldShowSeparator", shouldShowSeparator);
							}
						});
					}
					rows.add(new HashMap<String, Object>() {
						{
							put("type", UserWorkoutDetailsBlockExerciseSummaryCellView.class);
							put("userWorkoutBlock", block);
							put("userWorkoutBlockExercise", blockExercise);
						}
					});
				}
			}
			// A notes section is added only when the notes are non-empty. It has no header, so no
			// toggle action points at it.
			if (userWorkout.getNotes() != null && userWorkout.getNotes().length() > 0) {
				final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				sections.add(new HashMap<String, Object>() {
						{
							put("rows", rows);
						}
					});
				rows.add(new HashMap<String, Object>() {
					{
						put("type", UserWorkoutDetailsNotesCellView.class);
						put("userWorkout", userWorkout);
					}
				});
			}

			notifyDataSetChanged();
		}

		@Override
		public Boolean canShowData() {
			// All five results must have arrived.
			return userWorkout != null && exercises != null
					&& exerciseHistory != null && user != null
					&& favorites != null;
		}

		public void toggleSectionVisibility(Long sectionId) {
			// sectionId is the index from the header's tap value. Sections whose header is not a
			// block exercise header are left as they are; otherwise expanded is flipped and the
			// list is redrawn.
			final Map<String, Object> section = sections.get(sectionId.intValue());
			final Map<String, Object> header = (Map<String, Object>) section.get("header");

			if ((Class) header.get("type") != UserWorkoutDetailsBlockExerciseHeaderView.class)
				return;

			header.put("expanded", !(Boolean) header.get("expanded"));
			notifyDataSetChanged();
		}

		// networking

		private Promise saveWorkout() {

			// The form object is built from the workout, all loaded exercises and the history,
			// then deep-copied through Java serialization, so the submission JSON is built from a
			// copy that shares no objects with the displayed workout.
			UserWorkoutFormObject wo = SerializationUtils.clone(new UserWorkoutFormObject(userWorkout, new ArrayList<Exercise>(exercises.values()), exerciseHistory));
			final JSONObject json = wo.getSubmissionJson();
			// WriteMapNullValue keeps null-valued keys in the logged JSON, so the log shows every
			// parameter that is sent.
			Log.i("ScreenDataSourceAdapter", "params: " + JSON.toJSONString(json, SerializerFeature.WriteMapNullValue));

			// On success the server's workout replaces the local one through setUserWorkout, which
			// rebuilds the list. The promise is returned so the fragment can attach its own
			// callbacks.
			return UserWorkout.update(userWorkoutId, json)
			.done(new DoneCallback() {
				@Override
				public void onDone(Object result) {
					UserWorkout uw = (UserWorkout) ((Api.ApiResponse) result).getResult();
					setUserWorkout(uw);
				} 
			});
		}

	}

}
