/*
 * Lists the workouts for one day, built from CalendarCache. Scheduled events come first, or a
 * placeholder string when none are scheduled, followed by workouts logged without a schedule.
 * refreshData rebuilds that list and passes the change on to the adapter's own observers, a single
 * stored DataSetObserver and the stats listener. getHeaderId splits the rows into two
 * sticky-header sections, and the String placeholder gets its own view type and layout. Row clicks
 * come back through onClick, which reads the row's position from the view id.
 */
package com.jallafen.android.common.adapters.dashboard;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.PowerAdapterUtils;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class WorkoutDayAdapter extends PowerObjectViewAdapter<List<Object>, Object, GroupCell> implements StickyListHeadersAdapter, View.OnClickListener {

    /**
     * Kept only while the list has at most one item; refreshData calls it and keeps it for later
     * refreshes.
     */
    private DataSetObserver mObserver;

    /**
     * The day this adapter lists; EndlessListAdapter also reads it to chain neighbouring days.
     */
    private DateTime mDay;
    private UserWorkoutStatsView.UserStatsChangedListener mListener;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public WorkoutDayAdapter(DateTime day, UserWorkoutStatsView.UserStatsChangedListener listener) {
        super(GroupCell.class);
        mDay = day;
        mListener = listener;
        // Data is loaded in the constructor, so CalendarCache is queried as soon as an adapter is
        // created.
        init();
    }

    private void init() {
        refreshData();
    }

    public void refreshData() {
        CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(mDay);

        List<Object> objects = new ArrayList<>();
        // Scheduled cells
        if (calendarDay.allScheduledWorkouts().size() < 1) {
            objects.add(Application.getResourceString(R.string.no_scheduled_workout));
        } else {
            for (Event e : calendarDay.allScheduledWorkouts()) {
                objects.add(e);
            }
        }

        // Logged but unscheduled workouts always follow the scheduled part, which is the order
        // getHeaderId assumes.
        objects.addAll(calendarDay.loggedNotScheduledWorkouts());
        setObjects(objects);

        notifyDataSetChanged();

        if (mObserver != null) {
            mObserver.onChanged();
        }

        // The listener receives every logged workout for the day, scheduled or not, not only the
        // unscheduled ones held in the list.
        if (mListener != null)
        {
            List<Event> loggedWorkouts = calendarDay.allLoggedWorkouts();
            mListener.userStatsChanged(loggedWorkouts);
        }
    }

    /**
     * Example: with two scheduled events getCount is 2 and the observer fires at once. With only
     * the placeholder, the observer is stored and fires on the next refreshData.
     */
    public void setDataSetObserver(DataSetObserver observer) {
        // With more than one item, notify right away instead of keeping the observer
        if (getCount() > 1) {
            mObserver = null;
            observer.onChanged();
        } else {
            mObserver = observer;
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        // instantiate new empty text view header that mimics textViewHeader
        TypefacedTextView header = new TypefacedTextView(parent.getContext());

        // A fresh header is built on every call. Its title depends on getHeaderId.
        if (getHeaderId(position) == 0) {
            header.setText(parent.getContext().getString(R.string.scheduled_workout));
        } else {
            header.setText(parent.getContext().getString(R.string.additional_workouts));
        }
        header.setTextSize(14f);
        header.setFontName(parent.getResources().getString(R.string.font_roboto_light));
        header.setTextColor(parent.getResources().getColor(R.color.workout_day_header_color));
        int pad = DeviceInfo.dip(5, parent.getContext());
        header.setPadding(pad * 2, pad, pad, pad);
        header.setBackgroundColor(parent.getResources().getColor(R.color.section_header_light_color));
        header.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setGravity(Gravity.LEFT);

        return header;
    }

    /**
     * Example with two scheduled events and one logged workout: positions 0 and 1 give 0, and
     * position 2 gives 1. With nothing scheduled, the placeholder at position 0 gives 0 and every
     * logged workout gives 1.
     */
    @Override
    public long getHeaderId(int position) {
        // 0 for the scheduled section, 1 for additional workouts
        CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(mDay);

        if (position == 0 && calendarDay.allScheduledWorkouts().size() == 0) {
            return 0;
        }

        if (calendarDay.allScheduledWorkouts().size() > position) {
            return 0;
        }

        return 1;
    }

    @Override
    public GroupCell getView(int position, View convertView, ViewGroup parent) {
        GroupCell view;
        // New views are created per view type: type 0 rows come from PowerAdapterUtils, and type
        // 1, the placeholder, uses view_start_new_workout_plan. A recycled view is reused as it
        // is, relying on the list to hand back a view of the same type.
        if (getItemViewType(position) == 0 && convertView == null) {
            view = PowerAdapterUtils.getView(GroupCell.class, parent.getContext(), convertView);
        } else if (getItemViewType(position) == 1 && convertView == null) {
            view = new GroupCell(parent.getContext(), R.layout.view_start_new_workout_plan);
        } else {
            view = (GroupCell) convertView;
        }

        setViewData(view, position);

        return view;
    }

    @Override
    public void setViewData(GroupCell view, int position) {
        // Each object kind sets different data; placeholder strings get text and date but no click
        // handling.
        Object object = mObjects.get(position);
        if (object instanceof String) {
            view.setText((String)object);
            view.setDate(mDay);
        }
        if (object instanceof UserWorkout) {
            UserWorkout workout = (UserWorkout)object;
            view.setDate(mDay);
            view.setUserWorkout(workout, position);
            // The view id stores the row position so onClick can recover it.
            view.setId(position);
            view.setOnClickListener(this);
        }
        if (object instanceof Event) {
            Event event = (Event)object;
            view.setDate(mDay);
            view.setEvent(event, position);
            view.setId(position);
            view.setOnClickListener(this);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The only strings in the list are the no-scheduled-workout placeholder, so type 1 means
        // an empty schedule.
        if (mObjects.get(position) instanceof String) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // The item click listener gets a null AdapterView and the position as both the
            // position and the id.
            int position = v.getId();
            mOnItemClickListener.onItemClick(null, v, position, position);
        }
    }

    @Override
    public int getCount() {
        // mObjects may be null before setObjects has run, and that counts as empty.
        return mObjects == null ? 0 : mObjects.size();
    }

    public DateTime getDay() {
        return mDay;
    }
}
