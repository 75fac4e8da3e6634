/*
 * Presents every mood as a single-choice list of check boxes, where tapping the checked row again
 * clears the choice. The selection is held as the mood's ordinal in a Long. setViewData compares
 * each row's ordinal with it, onItemClick toggles it and redraws the list, and getSelected turns
 * it back into a Mood through Mood.fromInt. Taps change the selection only when this adapter is
 * also installed as the list's item click listener.
 */
package com.jallafen.android.common.adapters.workouts;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject.Mood;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.array.PowerArrayObjectViewAdapter;
import com.lorretor.android.widgets.TypefacedCheckBox;

public class MoodAdapter extends PowerArrayObjectViewAdapter<Mood, FrameLayout> implements OnItemClickListener {
    /**
     * Ordinal of the chosen mood, or null for no choice. The constructor stores its argument as
     * given, so callers must pass the same zero-based ordinal numbering.
     */
    private Long mChecked;

    public MoodAdapter(Long checkedMood) {
        super(FrameLayout.class, Mood.class);
        mChecked = checkedMood;
        setObjects(Mood.adapterValues());
    }

    @Override
    public void setViewData(FrameLayout view, int position) {
        view.setBackgroundResource(android.R.color.white);
        final TypefacedCheckBox checkBox;
        // A recycled container already holds its check box as child 0, so only a fresh container
        // builds and styles one; building it every time would stack several boxes in one row.
        if (view.getChildCount() > 0) {
            checkBox = (TypefacedCheckBox) view.getChildAt(0);
        } else {
            checkBox = new TypefacedCheckBox(view.getContext());
            checkBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            checkBox.setFocusable(false);
            // The box neither takes focus nor handles clicks, so a tap goes to the list row and
            // reaches onItemClick instead of toggling the box directly.
            checkBox.setClickable(false);
            checkBox.setTextColor(checkBox.getContext().getResources().getColor(R.color.select_mood_black));
            checkBox.setFontName(Application.getInstance().getString(R.string.font_roboto_light));
            checkBox.setBackgroundResource(android.R.color.white);
            final int dp = DeviceInfo.dip(10, checkBox.getContext());
            ViewUtils.setPadding(checkBox, DeviceInfo.dip(20, checkBox.getContext()), DeviceInfo.dip(40, checkBox.getContext()), dp, dp, dp);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = DeviceInfo.dip(10, view.getContext());
            view.addView(checkBox, params);
        }
        Mood mood = getItem(position);
        // Labels count from one: the mood with ordinal 2 reads "3 - " followed by its description.
        checkBox.setText((mood.ordinal() + 1) + " - " + mood.description());
        // Comparing with equals also covers a null mChecked, which leaves every row unchecked.
        checkBox.setChecked(new Long(mood.ordinal()).equals(mChecked));
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
        Mood value = getItem(position);
        Long valueId = new Long(value.ordinal());
        // With ordinal 1 checked, tapping ordinal 1 sets the choice to null, while tapping ordinal
        // 3 moves it to 3.
        if (valueId.equals(mChecked)) {
            mChecked = null;
        } else {
            mChecked = valueId;
        }
        // The redraw is required because check state is applied only in setViewData.
        notifyDataSetChanged();
    }

    /**
     * Returns null when no mood is checked.
     */
    public Mood getSelected() {
        if (mChecked != null) {
            return Mood.fromInt(mChecked.intValue());
        }
        return null;
    }
}
