/*
 * Edits free-text notes for a workout or for a single exercise, plus a body-weight value that is
 * shown only for workouts. The view setup methods fill the fields from the first source present: a
 * workout form, a saved user workout, or an exercise form. Only after that do they attach change
 * listeners that set isChanged. Done writes the notes, and the weight where it applies, either to
 * the workout details fragment when it is found by tag or straight into the form, then goes back.
 * Pressing back with unsaved edits asks first, and answering yes runs the same Done path.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.DecimalDigitsInputFilter;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class NotesFragment extends AppFragment {

    @PIView(id = R.id.notes)
    private EditText notesInput;

    @PIArg(argName = "WorkoutForm")
    private UserWorkoutFormObject mWorkoutForm;

    @PIArg(argName = "userWorkout")
    private UserWorkout userWorkout;

    @PIArg
    private UserWorkoutBlockExerciseForm mExerciseForm;

    /**
     * Defaults to false, so notes are treated as exercise notes and the weight row is hidden
     * unless the "workout" argument says otherwise.
     */
    @PIArg(argName = "workout")
    private boolean isWorkout = false;

    @PIView
    private DSEditText lbsInput;

    @PIView
    private View notesDivider;


    private static final String TAG = "NotesFragment";

    /**
     * Set by either text watcher and cleared before any navigation away that this fragment starts
     * itself.
     */
    private boolean isChanged = false;


    //region AppFragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // isWorkout is an argument field, so the title is chosen only after super.onCreate, which
        // follows setLoadArgs(true).
        mTitle = getString(isWorkout ? R.string.workout_notes : R.string.exercise_notes);

        mLayout = R.layout.fragment_notes;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The Done item and the click bindings are added only while the navigation drawer is
        // closed.
        if (!getMainActivity().isDrawerOpen()) {
            MenuItem done = menu.add(0, R.id.done, 0, getString(R.string.done));
            done.setIcon(R.drawable.ic_white_check);
            done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }
    //endregion

    //region Actions
    @PIMenuMethod
    private void onMenuItemClickDone() {
        String note = notesInput.getText().toString();
        // The sources are checked in order: workout form, then saved workout, then exercise form.
        // The exercise path stores only the note text, never a weight.
        if (mWorkoutForm != null) {
            long weight = 0;
            if (!StringUtils.stringNullOrEmpty(lbsInput.getInputText())) {
                // Parsed as a double and then truncated: "72.9" becomes 72. An empty field gives
                // 0, which setupWeight later treats as "no weight set".
                weight = Double.valueOf(lbsInput.getInputText()).longValue();
            }
            UserWorkoutFragment userWorkoutFragment = (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
            // When the workout details fragment is present, it receives the values and the form is
            // left untouched. Otherwise they are written straight into the form.
            if (userWorkoutFragment != null) {
                userWorkoutFragment.setWorkoutNotes(weight, note);
            } else {
                mWorkoutForm.setNotes(note);
                mWorkoutForm.setBodyWeight(weight);
            }
        } else {
            if(userWorkout != null){
                long weight = 0;
                if (!StringUtils.stringNullOrEmpty(lbsInput.getInputText())) {
                    weight = Double.valueOf(lbsInput.getInputText()).longValue();
                }
                UserWorkoutFragment userWorkoutDetailsFragment = (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
                // For a saved workout there is no fallback. Without the details fragment, the edit
                // is dropped.
                if (userWorkoutDetailsFragment != null) {
                    userWorkoutDetailsFragment.setWorkoutNotes(weight, note);
                }
            }
            else if (mExerciseForm != null) {
                mExerciseForm.setNotes(note);
            }
        }
        // Cleared before going back so that onBackPressed, if it is consulted, finds nothing
        // pending and does not raise the unsaved-changes dialog.
        isChanged = false;
        getMainActivity().onBackPressed();
    }

    //region App Bar
    @Override
    public void actionBarForFragment(boolean shown) {
        super.actionBarForFragment(shown);
        if (!shown) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }
    //endregion

    //region Accessor Overrides

    @PIMethod
    private void setupWeightContainer(LinearLayout weightContainer) {
        ViewUtils.setViewVisibilityWithCondition(isWorkout, weightContainer);
    }

    @PIMethod(id = R.id.lbsInput)
    private void setupWeight(DSEditText lbsInput) {
        notesDivider.setVisibility(View.VISIBLE);
        if (mWorkoutForm != null) {
            // A stored weight of 0 means none was recorded, so the cached profile weight is shown
            // instead. Both values are rounded and then cast to int.
            if (mWorkoutForm.getBodyWeight() == 0) {
                lbsInput.setInputText(((int) UnitsWrapper.roundDecimal(UserInfoCache.getSharedInstance().getData().getWeight())) + "");
            } else {
                lbsInput.setInputText(((int) UnitsWrapper.roundDecimal(mWorkoutForm.getBodyWeight())) + "");
            }
            lbsInput.setLabel(UnitsWrapper.getWeightUnitsString());
            lbsInput.getLabel().setTextSize(18f);
            lbsInput.setHint("");
        } else if (userWorkout != null) {
            lbsInput.setInputText(((int) UnitsWrapper.roundDecimal(UserInfoCache.getSharedInstance().getData().getWeight())) + "");
        }
        // Attached only after the prefill, so filling in the initial value does not mark the
        // screen as changed.
        lbsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new DecimalDigitsInputFilter(3, 1);
        // setFilters replaces any existing filters on the inner EditText with this single one.
        lbsInput.getInputEditText().setFilters(filterArray);
    }

    @PIMethod(id = R.id.generalNotesTextDisplay)
    private void setupTextDisplay(TypefacedTextView textView){
        if(!isWorkout){
            textView.setText(getString(R.string.generalExerciseNotes));
        }else{
            textView.setText(getString(R.string.generalWorkoutNotes));
        }
    }

    @PIMethod(id = R.id.notes)
    private void setupNotes(EditText notes) {
        // The first source with non-empty notes wins. If none has any, the field keeps its layout
        // default.
        if (mWorkoutForm != null && StringUtils.stringNotNullOrEmpty(mWorkoutForm.getNotes())) {
            notes.setText(mWorkoutForm.getNotes());
        } else if(userWorkout != null  && StringUtils.stringNotNullOrEmpty(userWorkout.getNotes())){
            notes.setText(userWorkout.getNotes());
        } else if (mExerciseForm != null && StringUtils.stringNotNullOrEmpty(mExerciseForm.getNotes())) {
            notes.setText(mExerciseForm.getNotes());
        }
        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean onBackPressed() {
        if (isChanged) {
            // Yes saves through the Done path. No clears the flag and goes back, and this time
            // onBackPressed falls through to super. Cancel has no listener, so the dialog only
            // closes.
            getMainActivity().getDialogModule().makeQuestion(getString(R.string.alert_unfinished_changes), getString(R.string.alert_unfinished_title), getString(R.string.yes), getString(R.string.no), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isChanged = false;
                    NotesFragment.this.onMenuItemClickDone();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isChanged = false;
                    getMainActivity().onBackPressed();
                }
            }, null);
            // Returning true consumes the back press while the dialog decides what happens next.
            return true;
        }
        // This line is reached only when no dialog has been shown.
        return super.onBackPressed();
    }
    //endregion
}
