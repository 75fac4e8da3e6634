/*
 * Presents a run of consecutive days as an endless sticky-header list, with one WorkoutDayView row
 * per day. setCurrentDay seeds a LinkedList of fourteen WorkoutDayAdapter objects around a start
 * day. getCount reports Integer.MAX_VALUE so the list keeps scrolling. getItem maps each list
 * position through the list view's getIndexFromStart plus getStartingIndex, then handleNewPage
 * appends or prepends a day when the index runs off either end. getHeaderView also tracks the
 * visible day: rendering a header updates mSelectedDay and notifies the OnDayChangeListener.
 */
package com.jallafen.android.common.adapters.dashboard;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.EndlessDayAdapter;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.WorkoutDayView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessStickyListView;
import com.lorretor.android.poweradapter.PowerObjectAdapter;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.LinkedList;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EndlessListAdapter extends PowerObjectAdapter<LinkedList<WorkoutDayAdapter>, WorkoutDayAdapter> implements EndlessAdapter, StickyListHeadersAdapter {

    /**
     * Anchors list positions: getStartingIndex looks for this day of year to find where index zero
     * of the list view lands.
     */
    private DateTime mStartDay;
    /**
     * Last day seen while rendering a header; getHeaderView updates it and getSelectedDay exposes
     * it.
     */
    private DateTime mSelectedDay;

    private EndlessStickyListView mListView;
    private OnDayChangeListener mListener;
    private EndlessDayAdapter.WorkoutResponder mResponder;

    /**
     * The list view must be set before any getItem call, because getItem asks it to translate
     * positions.
     */
    public EndlessListAdapter(EndlessStickyListView view, DateTime day, EndlessDayAdapter.WorkoutResponder responder) {
        mListView = view;
        mObjects = new LinkedList<>();
        mResponder = responder;
        setCurrentDay(day);
    }

    public void setCurrentDay(DateTime day) {
        // A null day falls back to DateUtils.getLenientDay().
        mStartDay = (day == null ? DateUtils.getLenientDay() : day);
        mSelectedDay = mStartDay;

        // Clearing drops any days added by handleNewPage, so the list restarts as exactly fourteen
        // entries.
        mObjects.clear();

        int day_of_year = mStartDay.getDayOfYear();

        // The offsets i - day_of_year run from -7 to +6. For day_of_year 100, i goes from 93 to
        // 106, which puts the start day at index 7 with seven days before it and six after. Only
        // the offset is used, so a start near a year boundary still yields consecutive dates.
        for(int i = day_of_year - 7; i < day_of_year + 7; i++) {
            DateTime dt = mStartDay.plusDays(i - day_of_year);
            WorkoutDayAdapter workoutDayAdapter = new WorkoutDayAdapter(dt, null);
            mObjects.add(workoutDayAdapter);
        }
    }

    public void setOnDayChangeListener(OnDayChangeListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkoutDayView workoutDayView;
        if (convertView == null) {
            workoutDayView = new WorkoutDayView(parent.getContext());
        }else{
            workoutDayView = (WorkoutDayView) convertView;
            workoutDayView.removeAllViews();
        }
        WorkoutDayAdapter workoutDayAdapter = getItem(position);
        workoutDayView.setWorkoutDayAdapter(workoutDayAdapter);
        workoutDayView.setWorkoutResponder(mResponder);

        return workoutDayView;
    }

    @Override
    public int getCount() {
        // Reporting the largest int makes the list view treat the list as unbounded; the real
        // number of built days is getRealCount.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getRealCount() {
        return mObjects.size();
    }

    @Override
    public WorkoutDayAdapter getItem(int position) {
        // The translated index can fall outside mObjects, so handleNewPage turns it into a valid
        // index, growing the list by one day if needed, before the superclass lookup.
        position = handleNewPage(mListView.getIndexFromStart(position) + getStartingIndex());
        return super.getItem(position);
    }

    @Override
    public int handleNewPage(int position) {
        if(position >= mObjects.size()) {
            DateTime dt = mObjects.get(mObjects.size() - 1).getDay().plusDays(1);
            mObjects.add(mObjects.size(), new WorkoutDayAdapter(dt, null));
            position = mObjects.size() - 1;
        } else if(position < 0) {
            DateTime dt = mObjects.get(0).getDay().minusDays(1);
            mObjects.add(0, new WorkoutDayAdapter(dt, null));
            position = 0;
        }
        return position;
    }

    @Override
    public int getStartingIndex() {
        // Search from the middle of the list towards the end
        for(int i = mObjects.size() / 2; i < mObjects.size(); i++) {
            if(mObjects.get(i).getDay().getDayOfYear() == mStartDay.getDayOfYear()) {
                return i;
            }
        }
        // Didn't find it, so let's check before that point
        for(int i = mObjects.size() / 2 - 1; i > 0; i--) {
            if(mObjects.get(i).getDay().getDayOfYear() == mStartDay.getDayOfYear()) {
                return i;
            }
        }

        // End game, let's return with a 0
        return 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TypefacedTextView header;
        // Styling happens only when the header is created. A recycled header keeps its font and
        // padding, while its colors and text are reset below on every call.
        if (convertView == null) {
            header = new TypefacedTextView(parent.getContext());
            header.setTextSize(14f);
            header.setFontName(parent.getContext().getString(R.string.font_roboto_light));
            int pad = DeviceInfo.dip(5, parent.getContext());
            header.setPadding(pad * 2, pad, pad, pad);
            header.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            header.setGravity(Gravity.LEFT);
        } else {
            header = (TypefacedTextView) convertView;
        }

        WorkoutDayAdapter workoutDayAdapter = getItem(position);
        DateTime day = workoutDayAdapter.getDay();

        // Check if the day has changed, and if so, send an update event to any listeners
        if(day != mSelectedDay) {
            mSelectedDay = day;

            if (mListener != null) {
                mListener.onDayChanged(mSelectedDay);
            }
        }

        String headerText;
        // The header text is "Today", "Yesterday " or the capitalized weekday name, followed by "
        // - " and DateUtils.getMonthDayYear. Only today gets the dark background with white text.
        if(DateUtils.isCurrentDay(mSelectedDay))
        {
            header.setBackgroundColor(parent.getResources().getColor(R.color.section_header_dark_color));
            header.setTextColor(parent.getResources().getColor(android.R.color.white));
            headerText = "Today";
        } else {
            header.setBackgroundColor(parent.getContext().getResources().getColor(R.color.section_header_light_color));
            header.setTextColor(parent.getContext().getResources().getColor(R.color.workout_day_header_color));

            if(DateUtils.isYesterday(mSelectedDay)) {
                headerText = "Yesterday ";
            } else {
                headerText = StringUtils.capitalizeFirstLetter(DateUtils.getFullDayString(mSelectedDay.getDayOfWeek()));
            }
        }
        headerText += " - " + DateUtils.getMonthDayYear(mSelectedDay);

        header.setText(headerText);
        return header;
    }

    /**
     * Each item is a single day, so every row gets its own sticky header.
     */
    @Override
    public long getHeaderId(int position) {
        // uniquely identify header by dayofyear day
        return getItem(position).getDay().getDayOfYear();
    }

    public DateTime getSelectedDay() {
        return mSelectedDay;
    }

    /**
     * Callback fired from getHeaderView whenever the day of the rendered header changes.
     */
    public interface OnDayChangeListener {
        public void onDayChanged(DateTime day);
    }
}
