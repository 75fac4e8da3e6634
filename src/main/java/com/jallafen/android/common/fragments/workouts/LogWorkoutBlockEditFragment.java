/*
 * Edits one workout block: the incoming block form is replaced by its clone(), shown as a name, a
 * type chosen from a segmented radio group, a rounds count and a time in seconds, then sent back
 * on Done. onCreate locks the drawer and builds the type-to-button map, and onViewCreated installs
 * the type listener and fills the views from the form. The time picker writes seconds straight
 * into the form, while name, type and rounds are read from the views only when Done is pressed.
 * The result goes to the fragment registered under the edit tag through EditBlockDelegate.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.concurrent.TimeUnit;

public class LogWorkoutBlockEditFragment extends ContentFragment {

	/**
	 * Also used as the screen name in the analytics event and the Crashlytics log.
	 */
	private static final String TAG = "LogWorkoutBlockEditFrag";
	@PIArg private UserWorkoutBlockForm blockForm;
	@PIArg private Integer blockIndex;
	@PIView private EditText blockNameFieldView;
	@PIView private SegmentedGroup blockTypeView;
	@PIView private EditText roundsFieldView;
	@PIView private View roundsWrapperView;
	@PIView private EditText timeFieldView;
	@PIView private View timeWrapperView;
	/**
	 * Holds three pairs of type string and radio button id; the inverse view turns the checked
	 * button id back into the type string.
	 */
	private BiMap<String, Integer> blockTypes;

	@Override public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class runs.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);

		// disable drawer slider on this form
		getMainActivity().getDrawerLayoutModule().setLocked(true);

		mLayout = R.layout.fragment_log_workout_block_edit_workout;
		mTitle = getString(R.string.edit_block);
		blockForm = blockForm.clone();

		blockTypes = HashBiMap.create();
		blockTypes.put("normal", R.id.radioButtonNormalView);
		blockTypes.put("circuit", R.id.radioButtonCircuitView);
		blockTypes.put("superset", R.id.radioButtonSupersetView);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Changing type clears values the new type does not show: superset drops the time, normal
		// drops rounds text and time, circuit keeps both.
		blockTypeView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String blockType = blockTypes.inverse().get(blockTypeView.getCheckedRadioButtonId());

				if(blockType.equals("superset")) {
					timeFieldView.setText("");
					blockForm.setTime(0L);
				} else if(blockType.equals("normal")) {
					roundsFieldView.setText("");
					timeFieldView.setText("");
					blockForm.setTime(0L);
				}
				updateRoundsAndTimeUiVisibility();
			}
		});

		updateMainUi();
	}

	@Override public void onResume() {
		super.onResume();
		showBackCaret();
		TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
		Crashlytics.log(TAG);
	}

	/**
	 * Releases the drawer lock taken in onCreate.
	 */
	@Override public void onDestroy() {
		getMainActivity().getDrawerLayoutModule().setLocked(false);
		super.onDestroy();
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The Done item is added only while the drawer is closed.
		if(!getMainActivity().isDrawerOpen()) {
			MenuItem item = menu.add(0, R.id.done, 0, getString(R.string.done));
			item.setIcon(R.drawable.ic_white_check)
			    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			// Lets PowerInflater connect the menu's clicks to this fragment's @PIMethod handlers.
			PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
		}
	}

	@PIMethod private void onMenuItemClickDone(MenuItem item){
		blockForm.setName("" + blockNameFieldView.getText());
		String blockType = blockTypes.inverse().get(blockTypeView.getCheckedRadioButtonId());
		blockForm.setBlockType(blockType);
		// An empty rounds field is stored as 0 rather than left unchanged.
		if(roundsFieldView.getText() != null && roundsFieldView.getText().length() > 0)
			blockForm.setRounds(Long.valueOf("" + roundsFieldView.getText()));
		else blockForm.setRounds(0L);

		// If the tagged fragment does not implement EditBlockDelegate, the cast fails, the error
		// is logged and the edit is not delivered.
		try {
			((EditBlockDelegate)getFragmentManager().findFragmentByTag(getString(R.string.tag_log_workout_edit)))
					.blockDidChange(blockIndex, blockForm);
		} catch(ClassCastException e) {
			Log.e(TAG, "" + e.getMessage());
			Log.e(TAG, "" + Log.getStackTraceString(e));
		}
	}

	@PIMethod private void onClickTimeButtonView(){
		HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener() {
			@Override public void onTimeSet(HourMinuteSecondView hourMinuteSecondView) {
				int hour = hourMinuteSecondView.getCurrentHour();
				int minute = hourMinuteSecondView.getCurrentMinute();
				int second = hourMinuteSecondView.getCurrentSecond();

				// For example, 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723 seconds.
				Long seconds = TimeUnit.HOURS.toSeconds(hour) + TimeUnit.MINUTES.toSeconds(minute) + second;

				blockForm.setTime(seconds);
				// A zero total leaves the field empty, matching how updateMainUi shows unset time.
				if(seconds > 0) {
					timeFieldView.setText(DateUtils.getTimerTime((blockForm.getTime()) * 1000L));
				} else {
					timeFieldView.setText(null);
				}
			}
		});
		// A null time opens the picker at zero; the form stores seconds, the dialog takes
		// milliseconds.
		Long time = blockForm.getTime();
		if(time == null)
			time = 0L;
		dialog.setTotalTimeMillis(time * 1000L);
		dialog.setTitle(getContext().getString(R.string.alert_select_time));
		dialog.show();
	}

	@Override protected void updateMainUi() {
		super.updateMainUi();

		blockNameFieldView.setText(blockForm.getName());
		Integer checkedId = blockTypes.get(blockForm.getBlockType());
		// check can fire the listener set in onViewCreated, which may zero the form's time for
		// superset or normal before the fields below are filled.
		blockTypeView.check(checkedId);

		if(blockForm.getRounds() != null && blockForm.getRounds() > 0)
			roundsFieldView.setText("" + blockForm.getRounds());
		else roundsFieldView.setText("");

		if(blockForm.getTime() != null && blockForm.getTime() > 0)
			timeFieldView.setText(DateUtils.getTimerTime(blockForm.getTime() * 1000L));
		else timeFieldView.setText("");

		updateRoundsAndTimeUiVisibility();
	}

	protected void updateRoundsAndTimeUiVisibility(){
		// Both rows are hidden first, then circuit shows rounds and time, superset shows only
		// rounds, and normal shows neither.
		roundsWrapperView.setVisibility(View.INVISIBLE);
		timeWrapperView.setVisibility(View.INVISIBLE);

		String blockType = blockTypes.inverse().get(blockTypeView.getCheckedRadioButtonId());
		if(blockType.equals("circuit")) {
			roundsWrapperView.setVisibility(View.VISIBLE);
			timeWrapperView.setVisibility(View.VISIBLE);
		} else if(blockType.equals("superset"))
			roundsWrapperView.setVisibility(View.VISIBLE);
	}

	/**
	 * Receives the block's index and the edited form when Done is pressed.
	 */
	public interface EditBlockDelegate {
		void blockDidChange(Integer blockIndex, UserWorkoutBlockForm blockForm);
	}
}
