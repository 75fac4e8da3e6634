/*
 * A footer bar with three tappable labels for tagging a gym, tagging users and picking a mood.
 * setUserWorkout fills the labels from a UserWorkout, looking up a saved gym search by gym id
 * through the shared SingleDBManager, and the click methods forward each tap to an optional
 * Responder. Taps before setResponder, or after it is given null, are ignored.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateTextView;

public class WorkoutDetailsFooterView extends LinearLayout {

    public interface Responder {
        public void onTagGym();
        public void onTagUsers();
        public void onMood();
    }

    @PIView private PressStateTextView tagGym;
    @PIView private PressStateTextView tagUsers;
    @PIView private PressStateTextView mood;

    private Responder mResponder;

    public WorkoutDetailsFooterView(Context context) {
        super(context);
        // Each constructor inflates the layout, so the labels are bound whether the view is built
        // from code or from XML.
        setupUI(context);
    }

    public WorkoutDetailsFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public WorkoutDetailsFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_workout_details_footer);
    }

    public void setResponder(Responder responder) {
        mResponder = responder;
    }

    public void setUserWorkout(UserWorkout userWorkout) {
        // The users label changes only when there is at least one buddy, e.g. 3 buddies give "3
        // Users Tagged"; with none it keeps its current text.
        if (userWorkout.getBuddys().size() > 0) tagUsers.setText(String.format("%1s Users Tagged", userWorkout.getBuddys().size()));

        Gym gym = userWorkout.getGym();
        GymSearchObject gymSearch = null;
        // Only a positive gym id triggers the lookup; a saved search found this way wins over the
        // Gym object and shows its term, the gym summary is used only when no search is found, and
        // the tag_gym string when neither exists.
        if (userWorkout.getGymId() > 0) gymSearch = SingleDBManager.getSharedInstance().getObjectById(GymSearchObject.class, userWorkout.getGymId());
        if (gym != null && gymSearch == null) tagGym.setText(gym.gymSummary());
        else if (gymSearch != null) tagGym.setText(gymSearch.getTerm());
        else tagGym.setText(R.string.tag_gym);

        String moodName = userWorkout.moodName();
        // Null and empty mood names both fall back to the prompt text.
        if (moodName != null && moodName.length() > 0) mood.setText(moodName);
        else mood.setText("How Did You Feel");
    }

    @PIMethod
    private void onClickTagGym() {
        // The null check lets the footer take taps before any responder is set.
        if (mResponder != null) mResponder.onTagGym();
    }

    @PIMethod
    private void onClickTagUsers() {
        if (mResponder != null) mResponder.onTagUsers();
    }

    @PIMethod
    private void onClickMood() {
        if (mResponder != null) mResponder.onMood();
    }
}
